/*
 * Collects a phone number and an amount for the service passed under the "SERV" intent extra and
 * sends a request for it to the server. The number can be typed with suggestions from
 * ContactDatabase, chosen from that suggestion list, or picked from the phone contacts. Sending,
 * from the button or the keyboard Done action, needs validateInputs and isAmountValid to pass,
 * then asks for confirmation: a PIN dialog when the service's confirm mode is 1, otherwise a
 * yes/no dialog. Both lead to sendRequest, which validates again, builds nested encoded parameters
 * and runs SendRequestTask in the background; a VALID response stores the number and shows a
 * result dialog.
 */
package com.norsalix;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.ngload.EzzeLib;
import com.norsalix.adapter.ContactCursorAdapter;
import com.norsalix.database.ContactDatabase;
import com.norsalix.model.ApiKeys;
import com.norsalix.model.Service;
import com.norsalix.model.SmsRecord;
import com.norsalix.network.ApiClient;
import com.norsalix.network.HttpRequest;
import com.norsalix.network.NetworkUtil;
import com.norsalix.util.AppConfig;
import com.norsalix.util.InputValidator;
import com.norsalix.util.KeyboardUtil;
import com.norsalix.util.Logger;
import com.norsalix.util.ParamEncoder;
import com.norsalix.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestActivity extends AppCompatActivity implements View.OnClickListener,AdapterView.OnItemClickListener{

    /**
     * Saved and restored under "DOMAIN" as well as recomputed in onCreate.
     */
    private String baseUrl;
    private Button sendButton, pickNumberButton;
    private AutoCompleteTextView numberInput;
    private EditText amountInput;
    private Service service;
    private RadioGroup typeGroup;
    private RadioButton prepaidButton, postpaidButton;
    /**
     * True only for the "flexiload" and "bkash" service codes; it decides whether the PIN dialog
     * shows the chosen radio label and whether sendRequest sends the type as "1" or "2" or as an
     * empty string.
     */
    private boolean hasTypeOptions = false;
    /**
     * Opened and closed around each use: the suggestion setup, and saving the number after a
     * successful response.
     */
    private ContactDatabase database;
    private EzzeLoadApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_layout);

        // Back Option enabled
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


       // Initialize the EzzeLoadApplication Object
        app = (EzzeLoadApplication) getApplicationContext();

        // Created before setupNumberSuggestions runs at the end of onCreate, which opens it.
        database = new ContactDatabase(this);

        // Initialize base url
        if (AppConfig.getDomain(this) != null)
            baseUrl = AppConfig.getDomain(this) + "/" + EzzeLib.getController() ;
        else
            baseUrl = "https://service.example/" + EzzeLib.getController();

        // Initialize the Service Object
        service = (Service)getIntent().getSerializableExtra("SERV");

        // Set Custom Title
        getSupportActionBar().setTitle(service.getName());

        // Initialize View
        numberInput = (AutoCompleteTextView) findViewById(R.id.etNumber);
        // Set item click listener
        numberInput.setOnItemClickListener(this);
        amountInput = (EditText) findViewById(R.id.etAmount);
        typeGroup = (RadioGroup) findViewById(R.id.rdGroup);
        prepaidButton = (RadioButton) findViewById(R.id.rdPrepaid);
        postpaidButton = (RadioButton) findViewById(R.id.rdPostpaid);
        pickNumberButton = (Button) findViewById(R.id.btnPickNumber);
        // The radio group and buttons must be looked up before configureTypeOptions below sets
        // their visibility and labels.
        sendButton = (Button) findViewById(R.id.btnSendNow);

        // Set OnClickListener
        sendButton.setOnClickListener(this);
        pickNumberButton.setOnClickListener(this);

        // configure type options
        configureTypeOptions();

        // Key Listener for EditText
        amountInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed; it runs the same validation and confirmation
                // path as the send button, and returns true even when validation fails, so the
                // action is not passed on.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if(validateInputs() && isAmountValid()){
                        // Confirm mode 1 asks for a PIN that is sent with the request; any other
                        // mode uses a plain yes/no dialog and sends an empty PIN.
                        if(service.getConfirmMode() == 1) // 1 = pin
                            showPinDialog();
                        else
                            showConfirmDialog();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Set Number Suggestions
        setupNumberSuggestions();
    }

    /**
     * Attaches a ContactCursorAdapter seeded with a search for the empty string, and the threshold
     * of 1 makes suggestions appear after the first typed character. Any exception thrown here is
     * only logged.
     */
    private void setupNumberSuggestions() {
        try {
            // Open Database
            database.open();
            Cursor cursor = database.searchNumbers("");
            ContactCursorAdapter cursorAdapter = new ContactCursorAdapter(this,cursor,0,database);
            numberInput.setAdapter(cursorAdapter);

            // Set Threshold value
            numberInput.setThreshold(1);

            // Close cursor
            cursor.close();
            // Close Database
            database.close();
        }catch (Exception ex){
            Logger.log(ex.getMessage()+" ");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the URL and the service across recreation of the activity.
        savedInstanceState.putString("DOMAIN",baseUrl);
        savedInstanceState.putSerializable("SER",service);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            baseUrl = savedInstanceState.getString("DOMAIN");
            service = (Service) savedInstanceState.getSerializable("SER");
        }
    }

    /**
     * Yes sends with a null PIN, which sendRequest replaces with an empty value unless confirm
     * mode is 1; No only closes the dialog. The dialog cannot be cancelled with Back.
     */
    private void showConfirmDialog () {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        dialog.setCancelable(false);
        dialog.setTitle(service.getName());
        dialog.setMessage(this.getResources().getString(R.string.send_title));
        dialog.setPositiveButton(this.getResources().getString(R.string.yes),new DialogInterface.OnClickListener() {
            public void  onClick(DialogInterface dialog, int which){
                sendRequest(null);
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(this.getResources().getString(R.string.no),new DialogInterface.OnClickListener() {
            public void  onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Shows the chosen type, number and amount for review above a PIN field. Confirm hides the
     * keyboard and sends only when the PIN field passes isFilled; with an empty PIN it only closes
     * the dialog. The TextWatcher disables Confirm while the trimmed PIN is empty, but only after
     * the first edit, so the button starts out enabled.
     */
    private void showPinDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_pin_dialog, null);

        // Initialize Widget in Dialog View
        final TextView serviceType = (TextView) view.findViewById(R.id.txtType);
        final TextView serviceNumber = (TextView) view.findViewById(R.id.txtNumber);
        final TextView serviceAmount = (TextView) view.findViewById(R.id.txtAmount);
        final EditText pinNumber = (EditText) view.findViewById(R.id.etPinNumber);
        final TextView dialogTitle = (TextView)view.findViewById(R.id.txtDialogTitle);
        dialogTitle.setText(RequestActivity.this.getResources().getString(R.string.pinconfm));

        // Initialize Buttons in Dialog View
        final Button btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        // Set Button text
        btnConfirm.setText(getResources().getString(R.string.conf));
        btnCancel.setText(getResources().getString(R.string.cancel));

        // Set Custom Dialog View
        builder.setView(view);
        final AlertDialog dialog = builder.create();

        // set captions in dialog
        if(hasTypeOptions){
            // The first label is shown when its radio is checked and the second label in every
            // other case; services without options show the R.string.trns text instead.
            if(prepaidButton.isChecked())
                serviceType.setText(prepaidButton.getText().toString());
            else
                serviceType.setText(postpaidButton.getText().toString());
        }else{
            serviceType.setText(this.getResources().getString(R.string.trns));
        }

        serviceNumber.setText(numberInput.getText().toString().trim());
        serviceAmount.setText(amountInput.getText().toString().trim());

        // set OnClickListener for confirm , cancel buttons
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide soft keyboard
                KeyboardUtil.hideKeyboard(pinNumber, RequestActivity.this);

                if (isEditTextValid(pinNumber)) {
                    sendRequest(pinNumber.getText().toString());
                    dialog.dismiss();
                }else{
                    dialog.dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Add TextWatcher to pinText EditText
        pinNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (pinNumber.getText().toString().trim().length() > 0) {
                    btnConfirm.setEnabled(true);
                } else {
                    btnConfirm.setEnabled(false);
                }
            }
        });

        // Neither a touch outside nor Back can close the dialog, so only Confirm or Cancel ends
        // it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * For Specific Service Type Two Radio Button displayed
     */
    private void configureTypeOptions() {
        // The service code is matched exactly; any other code hides the group with GONE, so it
        // takes no layout space, and clears hasTypeOptions.
        switch (service.getCode()) {
            case "flexiload":
                hasTypeOptions = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Prepaid");
                postpaidButton.setText("Postpaid");
                break;
            case "bkash":
                hasTypeOptions = true;
                typeGroup.setVisibility(View.VISIBLE);
                prepaidButton.setText("Cash In");
                postpaidButton.setText("Cash Out");
                break;
            default:
                hasTypeOptions = false;
                typeGroup.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean backOptionSelected = true;
        switch (item.getItemId()) {
            case android.R.id.home:
               finish();
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                break;
            default:
                backOptionSelected = super.onOptionsItemSelected(item);
        }
        return backOptionSelected;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean backOptionSelected = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
                break;
            default:
                backOptionSelected = super.onKeyDown(keyCode,event);
        }
        return backOptionSelected;
    }

    /**
     *
     * @param edt, EditText
     * @return (boolean) true for valid, false for invalid
     */
    private boolean isEditTextValid(EditText edt) {
        // Delegates to InputValidator.isFilled; used here for the PIN field only.
        return InputValidator.isFilled(edt);
    }

    /**
     * Validates the number and amount fields; every check runs so each field shows its own error
     * @return true if all checks pass
     */
    private boolean validateInputs() {
        // With no service, both length checks are given 0 as their limit.
        boolean isValid = true;

        // Check for Empty Number
        if (!InputValidator.isFilled(numberInput)) {
            isValid = false;
        }

        // Check for Empty Amount
        if (!InputValidator.isFilled(amountInput)) {
            isValid = false;
        }

        // Check number against the service's first rule
        if (!InputValidator.hasMinLength(numberInput, "Number", (service != null) ? service.getNumberMinLength() : 0)) {
            isValid = false;
        }

        // Check number against the service's second rule
        if (!InputValidator.hasMaxLength(numberInput,"Number",(service != null) ? service.getNumberMaxLength() : 0)) {
            isValid = false;
        }

        return isValid;
    }

    /**
     *
     * @return true false
     */
    public boolean isAmountValid() {
       // Reads both bounds from service with no null check, so callers must already have a
       // service; the range test itself is InputValidator's.
       return InputValidator.isAmountInRange(amountInput,service.getMinAmount(),service.getMaxAmount());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The send button runs the same validation and confirmation as the keyboard Done
            // action, with an extra null check on service first.
            case R.id.btnSendNow:
                if(service != null && validateInputs() && isAmountValid()){
                    if(service.getConfirmMode() == 1) // 1 = pin
                        showPinDialog();
                    else
                        showConfirmDialog();
                }
                break;
            // Opens the contacts picker limited to phone numbers; the request code 1202 is the one
            // matched in onActivityResult.
            case R.id.btnPickNumber:
                // Request for Phone Number
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 1202);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with request code 1202 is handled; the first row of the returned
        // contact URI supplies the NUMBER column.
        if (requestCode == 1202 && resultCode == RESULT_OK) {
            // Get the URI and query the content provider for the phone number
            Uri contactUri = data.getData();
            // Query the content provider for the phone number
            Cursor phone = this.getContentResolver().query(
                    contactUri, null, null, null, null);
            // Move to the picked row
            phone.moveToFirst();
            // The column in which the phone number resides
            int phoneIndex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String number = phone.getString(phoneIndex).trim();
            // After the cursor is closed, the number is cut down to digits and local prefixes are
            // stripped. For example "+880 1712-345678" becomes "8801712345678", then "880" is
            // swapped for "0" to give "01712345678"; "008801712345678" loses "0088" and gives the
            // same result; a leading "00" that is still there after that is removed.
            phone.close();

            // Filter phone number
            number = number.replaceAll("[\\D]","");
            // Remove Dash
            if (number.contains("-"))
                number = number.replace("-","");
            // If number start with 880
            if(number.startsWith("880"))
                number = "0" + number.substring(3);
            // If number start with 0088
            if(number.startsWith("0088"))
                number = number.substring(4);
            // if number start with 00
            if(number.startsWith("00"))
                number = number.substring(2);

            // Set the number on text field
            numberInput.setText(number);
        }
    }

    // Send Request with pin
    private void sendRequest(String pinNumber) {
        // Hide softkeyboard
        KeyboardUtil.hideKeyboard(amountInput,this);
        // Validation runs again here, so a request is built only from fields that still pass; if
        // they fail, nothing is sent.
        if(validateInputs() && isAmountValid()) {
            // Init Parameters
            Map<String,String> params = new HashMap<>();
            // Two layers of parameters: the outer map holds the service code as the action and the
            // session token, and the inner map holds the request fields. The inner map is encoded
            // into one string stored under the parameter key, and then the whole outer map is
            // encoded as the single value of the default-action parameter.
            params.put(EzzeLib.getAction(),service.getCode().trim());
            // Set security token
            params.put(EzzeLib.getToken(), SessionUtil.getToken(this));

            // Add post back params
            Map<String, String> postParams = new HashMap<>();
            // requestKeys indexes 0 to 4 carry the number, the amount, the type and two fields
            // that are always sent as "-1".
            postParams.put(ApiKeys.requestKeys[0], numberInput.getText().toString().trim());
            postParams.put(ApiKeys.requestKeys[1], amountInput.getText().toString().trim());

            // Check for Type  [1 first option , 2 second option ]
            if (hasTypeOptions) {
                // The type is "1" when the first radio is checked, "2" otherwise, and empty for
                // services without options.
                if (prepaidButton.isChecked())
                    postParams.put(ApiKeys.requestKeys[2], "1");
                else
                    postParams.put(ApiKeys.requestKeys[2], "2");
            } else
                postParams.put(ApiKeys.requestKeys[2], "");

            // Set pin for Pin base service
            if (service.getConfirmMode() == 1) // 1 = pin
                postParams.put(ApiKeys.getPinKey(), pinNumber);
            else
                postParams.put(ApiKeys.getPinKey(), "");

            postParams.put(ApiKeys.requestKeys[3], "-1");
            postParams.put(ApiKeys.requestKeys[4], "-1");

            // Set post back encoded params
            params.put(EzzeLib.getParameter(), ParamEncoder.encode(postParams));

            // Get encoded params
            String encodedParams = ParamEncoder.encode(params);
            Logger.log(baseUrl);

            //SendRequest to server
            HttpRequest request = new HttpRequest();
            request.setUrl(baseUrl);
            request.setMethod(EzzeLib.getMethod());
            // The connectivity check comes only after the parameters are built; offline, a long
            // no-internet toast is shown and no task starts.
            request.addParam(EzzeLib.getDefaultAction(), encodedParams);

            // Check for Internet
            if (NetworkUtil.isConnected(RequestActivity.this)) {
                new SendRequestTask(RequestActivity.this, request).execute();
            } else {
                Toast.makeText(RequestActivity.this, RequestActivity.this.getResources().getString(R.string.no_internet), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The suggestion adapter's item is a Cursor positioned at the clicked row, and column
        // index 1 holds the number.
        Cursor c =  (Cursor) parent.getAdapter().getItem(position);
        // Get Number
        String number = c.getString(1);
        numberInput.setText(number);
        // Close cursor
        c.close();
    }

    // Send Request Task
    private class SendRequestTask extends AsyncTask<Void , Void , String> {
        /**
         * The activity that created the task, used for resources in the result dialogs.
         */
        private Context context;
        private HttpRequest request;
        /**
         * Owned by this task: shown in onPreExecute and set to null in handleResponse.
         */
        private ProgressDialog progressDialog;

        public SendRequestTask(Context _context,HttpRequest _request){
            this.context = _context;
            this.request = _request;
        }

        protected void onPreExecute() {
            // Shown on the main thread before doInBackground starts; this is the dialog that
            // handleResponse dismisses.
            progressDialog = ProgressDialog.show(RequestActivity.this, "", RequestActivity.this.getResources().getString(R.string.sending));
        }

        /**
         * Runs off the main thread; a null return from ApiClient.send is later reported as a
         * server error.
         */
        protected String doInBackground(Void... arguments) {
            return ApiClient.send(request);
        }

        /**
         * Runs on the main thread, so handleResponse may touch views and show dialogs.
         */
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        protected void handleResponse(String httpResponse){
            // Dismiss progress dialog
            try{
                // Any exception from dismissing is only logged, and finally drops the reference on
                // every path.
                if(progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            }catch (IllegalArgumentException ex){
                Logger.log(ex.getMessage()+" ");
            }catch (Exception ex){
                Logger.log(ex.getMessage()+" ");
            } finally {
                progressDialog = null;
            }

            // Parse the httpResponse and show the result to the user
            if(httpResponse != null){
                Logger.log(httpResponse);
                try {
                    // Success needs a JSON object whose "data" value parses as a JSON object with
                    // a "msg" field and whose "response" equals "VALID" in any case; for example
                    // {"response":"valid","data":"{\"msg\":\"Done\"}"} succeeds. A missing key or
                    // bad JSON lands in the JSONException branch and shows the generic server
                    // error.
                    JSONObject response = new JSONObject(httpResponse.trim());
                    JSONObject data = new JSONObject(response.getString("data"));
                    // Success Response
                    if (response.getString("response").equalsIgnoreCase("VALID")) {
                        // Create SmsRecord
                        SmsRecord record = new SmsRecord();
                        // The record is built from the fields as they read when the response
                        // arrives, not when the request was sent.
                        record.setNumber(numberInput.getText().toString().trim());
                        record.setAmount(Double.parseDouble(amountInput.getText().toString().trim()));
                        record.setType(service.getType());
                        record.setServiceCode(service.getCode());

                        // Store the recharged number
                        // Open Database
                        database.open();
                        // If the number is already stored, its record is updated instead of
                        // inserting another.
                        if(database.hasNumber(numberInput.getText().toString().trim()))
                            database.updateRecord(record);
                        else
                            database.insertRecord(record);
                        // Close Database
                        database.close();
                        showResultDialog(context, "Success", data.getString("msg"), true);
                    } else { // Failed Response
                        // Any response other than VALID shows the server's msg under an Error
                        // title, and the fields keep what was entered.
                        showResultDialog(context, "Error", data.getString("msg"), false);
                    }
                } catch (JSONException e) {
                    Logger.log(""+e.getMessage());
                    showResultDialog(context, "Error", context.getResources().getString(R.string.serv_error), false);
                }
            } else {
                // A null body gets the same generic server error as unparseable JSON.
                showResultDialog(context, "Error", context.getResources().getString(R.string.serv_error), false);
            }
        }
    }

    /**
     * The title and message are shown as given; only when isValid is true does OK clear the number
     * and amount, so failed attempts keep their input for another try.
     */
    private void showResultDialog(Context context,String title,String message,final boolean isValid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(context.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which){
                // Clean input fields
                if(isValid)
                    clearInputs();
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // Clear input fields
    private void clearInputs(){
        // Called only from the OK button of a success dialog.
        numberInput.setText("");
        amountInput.setText("");
    }

}
