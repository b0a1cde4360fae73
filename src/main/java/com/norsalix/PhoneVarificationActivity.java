/*
 * Lets the user enter a verification code, hands it to SMSService, and reacts to the result the
 * service broadcasts back. The intent extras pick the prompt text (OTP or PIN) and supply the auth
 * token that a successful check passes to ConfirmDialog. Submitting by button or the keyboard's
 * done action needs a non-blank code and a connection; it starts the service and shows a progress
 * dialog. The receiver, registered in onCreate and unregistered in onDestroy, dismisses that
 * dialog and branches on the reply. A blocked reply leads to MainActivity, and a login success
 * opens DashboardActivity.
 */
package com.norsalix;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norsalix.dialog.ConfirmDialog;
import com.norsalix.listener.OnLoginSuccessListener;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.InputValidator;
import com.norsalix.util.KeyboardUtil;
import com.norsalix.util.Logger;
import com.norsalix.services.SMSService;

import java.util.IllegalFormatException;

public class PhoneVarificationActivity extends AppCompatActivity implements View.OnClickListener, OnLoginSuccessListener {
    private EditText codeInput;
    private Button continueButton;
    private TextView infoText;
    /**
     * onCreate dereferences verType, so the launching intent must carry ver_type.
     */
    private String verType, authToken;
    /**
     * Shown while the service verifies, and cleared by the receiver on any reply.
     */
    private ProgressDialog progressDialog;
    private TextView brandText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.layout_six);
        authToken = getIntent().getStringExtra("auth_token");
        verType = getIntent().getStringExtra("ver_type");
        infoText = (TextView) findViewById(R.id.resetPasswordInfo);
        // Any other ver_type leaves the layout's own text in place.
        if (verType.equalsIgnoreCase("OTP")) {
            infoText.setText(getResources().getString(R.string.verification));
        }
        if (verType.equalsIgnoreCase("PIN")) {
            infoText.setText(getResources().getString(R.string.pinverification));
        }
        codeInput = (EditText) findViewById(R.id.etVerification);

        continueButton = (Button) findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(this);
        // The keyboard's done action submits the same way as the button.
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitCode();
                    handled = true;
                }
                return handled;
            }
        });

        brandText = (TextView) findViewById(R.id.txtBrandName);
        brandText.setText(AppConfig.getBrandName(this));
        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the button enabled only while the trimmed input is non-empty; setText
                // calls from the receiver also pass through here.
                if(codeInput.getText().toString().trim().length()>0){
                    continueButton.setEnabled(true);
                }else{
                    continueButton.setEnabled(false);
                }
            }
        });
        // smsReceiver is set by a field initializer, so it already exists when registered here; it
        // stays registered until onDestroy to catch the service's reply.
        registerReceiver(smsReceiver, new IntentFilter(SMSService.ACTION_RESP));

    }


    private boolean isCodeValid() {
        return InputValidator.isFilled(codeInput);
    }

    @Override
    public void onClick(View view) {
        submitCode();
    }

    /**
     * Does nothing for an empty field and only shows a toast when offline. The code reaches the
     * service in the VPC extra, and the result comes back later through smsReceiver.
     */
    private void submitCode() {
        KeyboardUtil.hideKeyboard(codeInput, this);
        if (isCodeValid()) {
            final String varCode = codeInput.getText().toString().trim();
            if (NetworkUtil.isConnected(this)) {
                Intent reqIntent = new Intent(this, SMSService.class);
                reqIntent.putExtra("VPC", varCode);
                startService(reqIntent);
                progressDialog = ProgressDialog.show(this, "", "Verifying...");
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen awake while this screen is shown; the flag is cleared in onDestroy.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    // Receives the verification result sent back by SMSService
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            // On every non-null reply the dialog is dismissed and the field cleared, even when
            // dismissal throws, so a later submit starts with a fresh dialog.
            if (intent != null) {
                try {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (IllegalFormatException e) {
                    Logger.log(e.getMessage() + " ");
                } catch (Exception e) {
                    Logger.log(e.getMessage() + " ");
                } finally {
                    progressDialog = null;
                }
                String resCode = intent.getStringExtra("extra_msg");
                boolean haserror = intent.getBooleanExtra("has_error", false);
                // has_error takes priority over extra_msg: the input is cleared and the button
                // disabled.
                if (haserror) {
                    codeInput.setText("");
                    continueButton.setEnabled(false);

                } else {
                    // Replies other than the three handled here only dismiss the progress dialog.
                    switch (resCode){
                        case "success":
                                continueButton.setEnabled(true);
                                // Posting runs the fragment transaction after onReceive returns,
                                // on this thread's looper; the dialog is added without a container
                                // and cannot be dismissed by the user.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
                                        if (!confirmDialog.isAdded()) {
                                            confirmDialog.setAuthToken(authToken);
                                            confirmDialog.setCancelable(false);
                                            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                            fragmentTransaction.add(confirmDialog, "dg");
                                            fragmentTransaction.commit();
                                        }
                                    }
                                });
                            break;
                        case "sms":
                            String vcode = intent.getStringExtra("extra_code");
                            // Fills in the code from extra_code; the button is disabled after
                            // setText because the text watcher would otherwise re-enable it for a
                            // non-empty code.
                            codeInput.setText(vcode);
                            continueButton.setEnabled(false);
                            break;
                        case "block":
                            continueButton.setEnabled(true);
                            showAlert("Mobile Pay", "Maximum retry limit exist");
                            break;

                    }
                }
            }
        }
    };

    /**
     * Non-cancelable, so the OK button is the only way out, and it always leads to MainActivity.
     */
    private void showAlert(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(PhoneVarificationActivity.this, R.style.AppCompatAlertDialogStyle);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                goToMain();
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    public void onLoginSuccess() {
        Logger.log("From Phone");
        startActivity(new Intent(this, DashboardActivity.class));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }
}
