/*
 * Runs the sign-in and registration screen, whose panels sit in a ViewFlipper moved through
 * FlipperHelper. Login and registration both build a two-level encoded request to the server URL
 * resolved in onCreate. Each request goes to an AsyncTask that shows a progress dialog, sends it
 * with ApiClient off the main thread and parses the JSON reply back on it. A valid login stores
 * the session and auth token, then opens PhoneVarificationActivity or shows ConfirmDialog,
 * depending on the reply's 2STEP field. A valid registration stores a session and immediately
 * reuses the login path through autoLogin. On every resume, permissions are requested and, once
 * granted, stored credentials start that login without user input.
 */
package com.norsalix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.appbase.permission.AppBaseActivity;
import com.appbase.permission.PermissionHelper;
import com.ngload.EzzeLib;
import com.norsalix.dialog.ConfirmDialog;
import com.norsalix.listener.OnLoginSuccessListener;
import com.norsalix.model.ApiKeys;
import com.norsalix.model.Credentials;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.DeviceInfo;
import com.norsalix.util.FlipperHelper;
import com.norsalix.util.InputValidator;
import com.norsalix.util.KeyboardUtil;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for every button and link wired in onCreate, and as the
 * OnLoginSuccessListener whose callback ends this screen.
 */
public class MainActivity extends AppBaseActivity implements View.OnClickListener,OnLoginSuccessListener {

    private TextView brandNameText;
    private TextView brandNameTwoText;

    private EditText signInEmailField;
    private EditText signInPasswordField;
    private EditText userNameField;
    private EditText emailField;
    private EditText mobileField;
    private EditText passwordField;


    /**
     * Application object cast from getApplicationContext; here it only receives the resolved
     * serverUrl.
     */
    private EzzeLoadApplication application;

    private ViewFlipper viewFlipper;
    private static boolean isSessionActive = false;
    /**
     * Endpoint for every request on this screen; set once in onCreate, before any resume or click
     * can start a task.
     */
    private String serverUrl;

    private Button loginButton;
    private TextView gotoLoginText;

    private Button registerButton;
    private TextView poweredByText;

    private TextView createAccountText;
    private TextView forgotPasswordText;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        application = ((EzzeLoadApplication)getApplicationContext());

        viewFlipper = (ViewFlipper) findViewById(R.id.vwflipper);

        createAccountText=(TextView)findViewById(R.id.btnCreateAccount);
        forgotPasswordText=(TextView)findViewById(R.id.btnForgetPass);
        loginButton=(Button)findViewById(R.id.btnLogIn);
        registerButton=(Button)findViewById(R.id.btnRegister);

        gotoLoginText=(TextView)findViewById(R.id.btnGotoLogin);

        forgotPasswordText.setOnClickListener(this);
        createAccountText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        gotoLoginText.setOnClickListener(this);

        signInEmailField=(EditText)findViewById(R.id.etEmailSignIn);
        signInPasswordField=(EditText)findViewById(R.id.etPasswordSignIn);

        userNameField=(EditText)findViewById(R.id.etTextUserName);
        emailField=(EditText)findViewById(R.id.etTextEmail);
        mobileField=(EditText)findViewById(R.id.etTextMobile);
        passwordField=(EditText)findViewById(R.id.etTextPassword);

        brandNameText=(TextView)findViewById(R.id.txtBrandName);
        brandNameTwoText=(TextView)findViewById(R.id.txtBrandNameTwo);
        poweredByText=(TextView)findViewById(R.id.txtPoweredBy);

        poweredByText.setOnClickListener(this);

        // Both brand labels show the same configured name; the second copies the first label's
        // text rather than reading config again.
        brandNameText.setText(AppConfig.getBrandName(this));
        brandNameTwoText.setText(brandNameText.getText().toString());

        if (AppConfig.getDomain(this) != null) {
            serverUrl = AppConfig.getDomain(this) + "/" + EzzeLib.getController();
            Logger.log(serverUrl + " ");
            application.setServerUrl(serverUrl);
        }else{
            serverUrl = "https://loadservice.example/"+ EzzeLib.getController();
            application.setServerUrl(serverUrl);
        }



        // Done on the sign-in password field submits the login like the login button; returning
        // true consumes the action, other actions keep default handling.
        signInPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginUser();
                    return true;
                }

                return false;
            }
        });

        // Done on the mobile field submits registration; other editor actions return false and
        // keep default handling.
        mobileField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    registerAccount();
                    return true;
                }

                return false;
            }
        });

        // Prefills only the email of a stored session; the password field stays empty unless
        // autoLogin fills it.
        if (SessionUtil.getSavedEmail(this) != null) {
            signInEmailField.setText(SessionUtil.getSavedEmail(this));
        }
    }

    /**
     * Asks for the listed runtime permissions each time it is called. Once they are granted,
     * stored credentials trigger autoLogin; otherwise the flipper is passed to FlipperHelper, but
     * only while child 0 is showing. Any exception on that path is logged and swallowed.
     */
    private void requestPermissions() {
        PermissionHelper.getInstance().request(new PermissionHelper.PermissionListener() {
            @Override
            public void onPermissionsGranted(PermissionHelper.PermissionToken permissionToken) {
                try {
                    if (SessionUtil.hasSavedCredentials(MainActivity.this)) {
                        autoLogin();
                    } else {
                        if (viewFlipper.getDisplayedChild() == 0) {
                            FlipperHelper.flipForward(0, viewFlipper);
                        }
                    }
                } catch (Exception e) {
                   Logger.log(e.getMessage() + " ");
                }
            }

            @Override
            public void onPermissionsDenied(PermissionHelper.DeniedPermissionResponse deniedPermissionResponse, String... permission) {
                // A denial shows a rationale dialog, passing the denied-permission response back
                // to the helper along with the dialog text.
                PermissionHelper.getInstance().showRationaleDialog(
                        "Allow Permissions",
                        "Wallet app need permissions for work properly",
                        null,
                        deniedPermissionResponse
                );
            }
        }, android.Manifest.permission.WAKE_LOCK,
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.RECEIVE_SMS,
                android.Manifest.permission.READ_SMS,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }


    /**
     * Logs in with the pair from SessionUtil, index 0 as email and index 1 as password. It copies
     * them into the sign-in fields because LoginTask later rereads and saves those fields. Unlike
     * loginUser, it skips field validation.
     */
    private void autoLogin() {

        String cred[] = SessionUtil.getCredentials(this);
        String email = cred[0];
        String password = cred[1];

        Logger.log(email);

        signInEmailField.setText(cred[0]);
        signInPasswordField.setText(cred[1]);

        if (NetworkUtil.isConnected(this)) {

            // The outer map carries the action, the device id and the inner map encoded as one
            // value. The whole outer map is then encoded again and sent as the single parameter
            // named by EzzeLib.getDefaultAction.
            Map<String, String> request = new HashMap<String, String>();
            request.put(EzzeLib.getAction(), ApiKeys.AUTH_KEYS[0]);
            request.put(ApiKeys.USER_KEYS[0], DeviceInfo.getDeviceId(this));

            Map<String, String> innerData = new HashMap<String, String>();
            innerData.put(ApiKeys.AUTH_KEYS[1], email);
            innerData.put(ApiKeys.AUTH_KEYS[5], password);

            request.put(EzzeLib.getParameter(), ParamEncoder.encode(innerData));

            String data = ParamEncoder.encode(request);

            HttpRequest req = new HttpRequest();
            req.setUrl(serverUrl);
            req.setMethod(EzzeLib.getMethod());
            req.addParam(EzzeLib.getDefaultAction(), data);

            LoginTask loginTask = new LoginTask(this, req);
            loginTask.execute();

        } else {
            // Offline, nothing is sent and only a toast appears; the stored credentials stay in
            // the fields.
            Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Runs on every resume, so each return to this screen with stored credentials starts another
     * automatic login once permissions are granted. The keep-screen-on flag added here is cleared
     * in onDestroy.
     */
    @Override
    protected void onResume() {
        super.onResume();
        requestPermissions();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Every check runs even after an earlier one fails, so each InputValidator call gets to
     * inspect its field; the result is true only if all pass. The email field goes through both
     * isFilled and validateEmail.
     */
    private boolean validateRegisterFields() {
        boolean valid = InputValidator.isFilled(userNameField);

        if (!InputValidator.isFilled(emailField)) {
            valid = false;
        }

        if (!InputValidator.validateEmail(emailField, true)) {
            valid = false;
        }

        if (!InputValidator.isFilled(mobileField)) {
            valid = false;
        }

        return valid;
    }

    /**
     * True only when both sign-in fields pass isFilled; the password check still runs when the
     * email check fails.
     */
    private boolean validateSignInFields() {
        boolean valid = InputValidator.isFilled(signInEmailField);

        if (!InputValidator.isFilled(signInPasswordField)) {
            valid = false;
        }

        return valid;
    }

    @Override
    public void onClick(View view) {
        // Dispatches on the clicked view's id; ids not listed here do nothing.
        switch (view.getId()) {
            case R.id.btnRegister:
                registerAccount();
                break;

            // Moving back happens only from child 1; on any other panel this click does nothing.
            case R.id.btnGotoLogin:
                if(viewFlipper.getDisplayedChild()==1){
                    FlipperHelper.flipBack(0,viewFlipper);
                }

                break;
            case R.id.btnLogIn:
               loginUser();
                break;

            // ForgotPassActivity opens over this one, so returning to this screen runs onResume
            // again.
            case R.id.btnForgetPass:
                startActivity(new Intent(MainActivity.this, ForgotPassActivity.class));
                this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                break;

            case R.id.btnCreateAccount:
              FlipperHelper.flipForward(1,viewFlipper);
                break;

            case R.id.txtPoweredBy:
                openWebsite();
                break;
        }
    }

    /**
     * startActivity throws when no app handles the VIEW intent, so the failure is caught and only
     * logged.
     */
    private void openWebsite() {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("http://loadservice.example/"));
            startActivity(i);
        } catch (Exception e) {
            Logger.log(e.getMessage() + " ");
        }
    }

    /**
     * Hides the keyboard first, then validates; invalid input stops here with no request. It sends
     * the trimmed name, mobile and email under the registration action, using the same nesting as
     * autoLogin, and hands the request to RegisterTask.
     */
    private void registerAccount() {

        KeyboardUtil.hideKeyboard(mobileField,MainActivity.this);

        if (validateRegisterFields()) {

            String name = userNameField.getText().toString().trim();
            String email = emailField.getText().toString().trim();
            String mobile = mobileField.getText().toString().trim();
            if (NetworkUtil.isConnected(this)) {

                Map<String, String> request = new HashMap<>();
                request.put(EzzeLib.getAction(), ApiKeys.AUTH_KEYS[3]);
                request.put(ApiKeys.USER_KEYS[0], DeviceInfo.getDeviceId(this));


                Map<String, String> innerData = new HashMap<>();
                innerData.put(ApiKeys.AUTH_KEYS[4], name);
                innerData.put(ApiKeys.USER_KEYS[2], mobile);
                innerData.put(ApiKeys.USER_KEYS[1], email);

                request.put(EzzeLib.getParameter(), ParamEncoder.encode(innerData));

                String data = ParamEncoder.encode(request);

                HttpRequest req = new HttpRequest();
                req.setUrl(serverUrl);
                req.setMethod(EzzeLib.getMethod());
                req.addParam(EzzeLib.getDefaultAction(), data);


                RegisterTask registerTask = new RegisterTask(this, req);
                registerTask.execute();


            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Validates, then sends the trimmed sign-in values under the login action. LoginTask rereads
     * these same fields to save the session, so they must still hold these values when the reply
     * arrives.
     */
    private void loginUser() {

        KeyboardUtil.hideKeyboard(signInPasswordField, MainActivity.this);

        if (validateSignInFields()) {
            if (NetworkUtil.isConnected(this)) {

                Credentials credentials = new Credentials();
                credentials.setEmail(signInEmailField.getText().toString().trim());
                credentials.setPassword(signInPasswordField.getText().toString().trim());

                Map<String, String> request = new HashMap<>();
                request.put(EzzeLib.getAction(), ApiKeys.AUTH_KEYS[0]);
                request.put(ApiKeys.USER_KEYS[0], DeviceInfo.getDeviceId(this));

                Map<String, String> innerData = new HashMap<>();
                innerData.put(ApiKeys.AUTH_KEYS[1], credentials.getEmail());
                innerData.put(ApiKeys.AUTH_KEYS[5], credentials.getPassword());

                request.put(EzzeLib.getParameter(), ParamEncoder.encode(innerData));

                String data = ParamEncoder.encode(request);

                HttpRequest req = new HttpRequest();
                req.setUrl(serverUrl);
                req.setMethod(EzzeLib.getMethod());
                req.addParam(EzzeLib.getDefaultAction(), data);

                LoginTask loginTask = new LoginTask(this, req);
                loginTask.execute();

            } else {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Runs one registration request: a progress dialog first, ApiClient.send on a background
     * thread, then reply handling on the main thread. As an inner class it reads the activity's
     * emailField and serverUrl when the reply arrives.
     */
    private class RegisterTask extends AsyncTask<Void, Void, String> {

        private Context context;
        private ProgressDialog progressDialog;
        private HttpRequest request;

        public RegisterTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.wait_msg));
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        protected String sendRequest(Void... arg0) {

            return ApiClient.send(request);
        }

        /**
         * Dismissal is wrapped so a failing dismiss is only logged; the finally drops the dialog
         * reference either way before the reply is read.
         */
        protected void handleResponse(String response) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                Logger.log(ex.getMessage() + " ");
            } catch (Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                progressDialog = null;
            }

            if (response != null) {

                try {
                    // The reply's data field is itself a JSON string and is parsed before response
                    // is checked. A reply without data therefore lands in the JSONException branch
                    // and shows the server error, whatever its response value.
                    JSONObject jsonObject = new JSONObject(response.trim());
                    JSONObject data = new JSONObject(jsonObject.getString("data"));

                    if (jsonObject.getString("response").equalsIgnoreCase("VALID")) {

                        // The email is reread from the form and stored with data's secrete_key
                        // value. That value goes in the argument position where LoginTask passes
                        // the password, with the last flag false.
                        String email = emailField.getText().toString().trim();

                        // A stored session triggers an immediate login with the new account
                        if (SessionUtil.saveSession(context, serverUrl, email, data.getString("secrete_key"), false)) {
                            autoLogin();
                        }

                    } else {
                        // Error dialogs are skipped while the activity is finishing, because
                        // showing a dialog on a closing window can fail.
                        if (!isFinishing()) {
                            showErrorDialog(context, data.getString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    Logger.log("" + e.getMessage());
                    if (!isFinishing()) {
                        showErrorDialog(context, context.getResources().getString(R.string.serv_error));
                    }
                }

            } else {
                if (!isFinishing()) {
                    showErrorDialog(context, context.getResources().getString(R.string.serv_error));
                }
            }
        }
    }


    //****** Login Task **********//

    private class LoginTask extends AsyncTask<Void, Void, String> {

        /**
         * context is the activity that started the task. onPreExecute uses MainActivity.this
         * directly, while reply handling uses context for strings, session storage and intents.
         */
        private Context context;
        private ProgressDialog progressDialog;
        private HttpRequest request;

        public LoginTask(Context context, HttpRequest request) {
            this.context = context;
            this.request = request;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getString(R.string.loging));
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendRequest(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        protected String sendRequest(Void... arg0) {
            return ApiClient.send(request);
        }

        /**
         * After dismissing the dialog as RegisterTask does, a VALID reply saves the session with
         * the form's email and password before data is read. It then stores the auth token and
         * branches on data's 2STEP value.
         */
        protected void handleResponse(String response) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (IllegalArgumentException ex) {
                Logger.log(ex.getMessage() + " ");
            } catch (Exception e) {
                Logger.log(e.getMessage() + " ");
            } finally {
                progressDialog = null;
            }

            if (response != null) {

                try {
                    JSONObject jsonObject = new JSONObject(response.trim());

                    if (jsonObject.getString("response").equalsIgnoreCase("VALID")) {

                        String email = signInEmailField.getText().toString().trim();
                        String password = signInPasswordField.getText().toString().trim();

                        SessionUtil.saveSession(context, serverUrl, email, password, true);

                        JSONObject data = new JSONObject(jsonObject.getString("data"));

                        // With token T and device id D, paramEncoded is encode(T)+D. The stored
                        // token is encode(encode(T)+D), while the intents and ConfirmDialog get
                        // the once-encoded paramEncoded.
                        String auth_token = data.getString("auth_token");
                        String paramEncoded = ParamEncoder.encode(auth_token) + DeviceInfo.getDeviceId(context);

                        SessionUtil.saveAuthToken(context, ParamEncoder.encode(paramEncoded));

                        // Second login step chosen by the server
                        switch (data.getString("2STEP")) {

                            // OTP and PIN differ only in the type string, which is both saved
                            // through SessionUtil and passed as ver_type; this activity then
                            // finishes. A 2STEP value other than OTP, PIN or NONE matches no case,
                            // leaving the session saved and the screen unchanged.
                            case "OTP":
                                SessionUtil.setVerificationType(context,"OTP");
                                Intent intent = new Intent(context, PhoneVarificationActivity.class);
                                intent.putExtra("ver_type", "OTP");
                                intent.putExtra("auth_token", paramEncoded);
                                context.startActivity(intent);
                                finish();
                                break;

                            case "PIN":
                                SessionUtil.setVerificationType(context,"PIN");
                                Intent intentX = new Intent(context, PhoneVarificationActivity.class);
                                intentX.putExtra("ver_type", "PIN");
                                intentX.putExtra("auth_token", paramEncoded);
                                context.startActivity(intentX);
                                finish();
                                break;

                            // With no second step, ConfirmDialog is added as a non-cancelable
                            // fragment tagged dg that carries the token; unlike the OTP and PIN
                            // cases, this activity stays open.
                            case "NONE":

                                ConfirmDialog cd = ConfirmDialog.newInstance();

                                if (!cd.isAdded()) {
                                    cd.setAuthToken(paramEncoded);
                                    cd.setCancelable(false);
                                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                                    ft.add(cd, "dg");
                                    ft.commit();
                                }

                                break;
                        }
                    } else {
                        // A rejected reply clears both sign-in fields before the error appears, so
                        // credentials copied in by autoLogin are wiped from the form too.
                        clearFields();
                        if (!isFinishing()) {
                            showErrorDialog(context, context.getResources().getString(R.string.invalid));
                        }
                    }
                } catch (JSONException e) {
                    Logger.log(e.getMessage() + " ");
                    clearFields();
                    if (!isFinishing()) {
                        showErrorDialog(context, context.getResources().getString(R.string.invalid));
                    }
                } catch (Exception ex) {
                    Logger.log(ex.getMessage() + " ");
                    clearFields();
                    if (!isFinishing()) {
                        showErrorDialog(context, context.getResources().getString(R.string.invalid));
                    }
                }

            } else {
                // A null reply shows the invalid-login message but, unlike a rejected reply, keeps
                // the fields.
                if (!isFinishing()) {
                    showErrorDialog(context, context.getResources().getString(R.string.invalid));
                }
            }
        }
    }


    /**
     * Back on child 0 finishes the activity; after that the displayed child is still 0, so the
     * second check does not flip. On child 1 back returns to child 0, and on any other child it
     * does nothing, since super is never called.
     */
    @Override
    public void onBackPressed() {
        if (viewFlipper.getDisplayedChild() == 0) {
            finish();
        }
        if (viewFlipper.getDisplayedChild() == 1) {
           FlipperHelper.flipBack(0,viewFlipper);
        }
    }

    /**
     * Listener callback that opens DashboardActivity with the slide animation and finishes this
     * screen, so back does not return to the sign-in form.
     */
    @Override
    public void onLoginSuccess() {
        Logger.log("From Main");
        startActivity(new Intent(this, DashboardActivity.class));
        this.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        finish();
    }


    /**
     * Only the sign-in pair is cleared; the registration fields keep their input.
     */
    private void clearFields() {
        signInEmailField.setText("");
        signInPasswordField.setText("");
    }

    /**
     * Builds the dialog on the activity itself while reading strings through the given context.
     * Because it is not cancelable, back and outside touches do not close it; only its OK button
     * does.
     */
    private void showErrorDialog(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setCancelable(false);
        builder.setTitle(context.getResources().getString(R.string.err));
        builder.setMessage(msg);
        builder.setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }



}
