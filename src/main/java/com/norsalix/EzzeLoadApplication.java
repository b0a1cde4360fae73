/*
 * Application class whose only state is a base URL that setServerUrl stores and nothing here
 * reads.
 */
package com.norsalix;

import android.app.Application;

public class EzzeLoadApplication extends Application {

    private String baseUrl;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void setServerUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
}
