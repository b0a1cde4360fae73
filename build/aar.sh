#!/bin/bash
# Unpacks the AARs copied to target/dependency into target/(test-)classes, then makes R and resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
res=(); pk=()
for a in $(find target/dependency -name '*.aar'); do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  case $a in */androidx/test/*) c=target/test-classes;; *) c=target/classes;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $c; done
  rm -f $c/META-INF/MANIFEST.MF
  [ -n "$(ls -A $d/res 2>/dev/null)" ] || continue
  res+=(-S $d/res); pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pk[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
