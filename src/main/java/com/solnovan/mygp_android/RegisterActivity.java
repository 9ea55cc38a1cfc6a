/*
 * Collects new-member details and submits them only after the privacy policy is accepted, the
 * input passes its checks and the phone number is confirmed. The request goes through
 * General.Apps_MemberReg along with GPS coordinates. A numeric server result records the phone
 * number and opens VerifyActivity with request code 7702. When verification returns RESULT_OK, the
 * member id in "param" is passed back to this activity's caller and the activity finishes. The
 * birthday is picked in a DatePickerDialog, shown as "d MMM y" and sent as "yyyy-MM-dd".
 */
package com.solnovan.mygp_android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.widget.SimpleMenuAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {

    /**
     * Its text holds the chosen country prefix and is what askConfirm combines with the phone
     * number; txtPhonePrefix is set to the same value.
     */
    Button btnPhonePrefix;

    General general = new General();

    TextView txtPhonePrefix;

    Button btnBday;
    Button btnReg;

    TextView txtFullName;
    TextView txtPwd;
    TextView txtRePwd;
    TextView txtPhone;
    TextView txtRephone;
    TextView txtEmail;
    TextView txtRef;

    DatePickerDialog DPD;
    /**
     * Static, so one instance is shared by all instances of the activity and survives recreation.
     * The picker therefore reopens at the last picked date, or at the class-load time if none has
     * been picked.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();
    /**
     * Display format, also used to parse the button text back. The month name follows the default
     * locale, so 7 March 1990 shows as "7 Mar 1990" in English.
     */
    private static final DateFormat DATE_FORMAT
            = new SimpleDateFormat("d MMM y");
    /**
     * Submission format, so the same date becomes "1990-03-07".
     */
    private static final DateFormat DATE_FORMAT_DB
            = new SimpleDateFormat("yyyy-MM-dd");

    ProgressDialog progress;

    @Override
    protected void onCreate(Bundle sSavedInstanceState)
    {
        super.onCreate(sSavedInstanceState);
        setContentView(R.layout.register);

        // create ActionBar
        ActionBar ab = getActionBar();
        // The Up button is handled in onOptionsItemSelected, which treats it as Back.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setIcon(R.drawable.logomenu2);
        ab.setTitle("Registration");

        initInterface();
    }

    /**
     * The Register button opens the policy dialog rather than submitting, so validation happens
     * only after the user agrees.
     */
    public void initInterface() {
        btnPhonePrefix = (Button)findViewById(R.id.btnPhone);
        txtPhonePrefix = (TextView)findViewById(R.id.txtPhonePrefix);
        btnBday = (Button)findViewById(R.id.btnBday);
        btnReg = (Button)findViewById(R.id.btnReg);

        txtFullName= (TextView)findViewById(R.id.txtFullName);
        txtPwd = (TextView)findViewById(R.id.txtPassword_reg);
        txtRePwd = (TextView)findViewById(R.id.txtRePassword_reg);
        txtPhone = (TextView)findViewById(R.id.txtPhone_reg);
        txtRephone = (TextView)findViewById(R.id.txtRePhone_reg);
        txtEmail = (TextView)findViewById(R.id.txtEmail_reg);
        txtRef = (TextView)findViewById(R.id.txtRef_reg);

        btnBday.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View arg0)
            {
                openDatePicker();
            }
        });

        btnReg.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showPolicy();
            }
        });

        btnPhonePrefix.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                selectPhonePrefix();
            }
        });

    }

    /**
     * The dialog cannot be dismissed by tapping outside or pressing Back, so the user must choose.
     * Only "I Agree" leads on to askConfirm.
     */
    private void showPolicy() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Personal Data Protection");
        WebView wv = new WebView(this);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("I Agree",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        askConfirm();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        wv.loadUrl("file:///android_res/raw/privacypolicy.html");

        alertDialogBuilder.setView(wv);

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }

    /**
     * Builds two parallel lists from the stored phone JSON array: the bare prefixes, and labels
     * made of the country name followed by the prefix in brackets. Both lists go to the adapter so
     * a tapped row maps back to its prefix. A JSON error is only logged, and no dialog appears.
     */
    protected void selectPhonePrefix() {
        try {
            ArrayList<String> phone_ID = new ArrayList<String>();
            ArrayList<String> phone_Str = new ArrayList<String>();


            JSONArray result =  new JSONArray(general.Session_getPhoneList(this));
            for (int i = 0; i < result.length(); i++) {
                JSONObject d = (JSONObject) result.get(i);
                phone_ID.add(d.getString("country_PhonePrefix"));
                phone_Str.add(d.getString("country_name") + "(" + d.getString("country_PhonePrefix") + ")");

            }

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Select the country prefix");

            final SimpleMenuAdapter sim = new SimpleMenuAdapter(this, phone_Str, phone_ID);

            alert.setAdapter(sim, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    // The button text is what gets submitted, while txtPhonePrefix just mirrors
                    // it.
                    btnPhonePrefix.setText(sim.getID(which));
                    txtPhonePrefix.setText(sim.getID(which));
                }
            });

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            alert.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Name, password, retyped password and phone must be non-empty, and a field holding only
     * spaces counts as filled. Email and referral are optional. The retyped phone must equal the
     * phone. At most one alert is shown per call: missing fields first, then a password mismatch,
     * then a phone mismatch.
     */
    protected boolean checkInput() {
        boolean check = true;

        if(txtFullName.getText().toString().equals("") || txtFullName.getText().toString().isEmpty() )
        {
            check = false;
        }

        if(txtPwd.getText().toString().equals("") || txtPwd.getText().toString().isEmpty() )
        {
            check = false;
        }

        if(txtRePwd.getText().toString().equals("") || txtRePwd.getText().toString().isEmpty() )
        {
            check = false;
        }

        if(txtPhone.getText().toString().equals("") || txtPhone.getText().toString().isEmpty() )
        {
            check = false;
        }

        if(check == false)
        {
            showAlert("Registration", "Please fill in all your required field!");
            check = false;
        }
        else
        {
            if(!txtPwd.getText().toString().equals(txtRePwd.getText().toString()))
            {
                showAlert("Registration", "Please make sure the password is the same in retype password!");
                check = false;
            }
            else
            {
                if(!txtPhone.getText().toString().equals(txtRephone.getText().toString()))
                {
                    showAlert("Registration", "Please make sure the phone is the same in retype password!");
                    check = false;
                }
            }
        }

        return check;
    }

    /**
     * Shows the confirmation only when checkInput passes, since checkInput has already shown its
     * own alert on failure.
     */
    protected void askConfirm() {

        if(checkInput()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle("Confirm your phone number");

            // set dialog message
            alertDialogBuilder
                    .setMessage("Please confirm that the verification code will be send to your phone number which is: " + txtPhone.getText().toString())
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String bday = "";
                            try {
                                Date b;

                                // The button text is parsed with the display format and
                                // reformatted, so "7 Mar 1990" becomes "1990-03-07". Text that
                                // does not parse leaves bday empty.
                                b = DATE_FORMAT.parse(btnBday.getText().toString());
                                bday = DATE_FORMAT_DB.format(b);
                            } catch (Exception e) {
                                // no birthday chosen: leave it empty
                            }

                            //+60 XXX XXXXXXX
                            String prefix = btnPhonePrefix.getText().toString();
                            String pUsername = txtPhone.getText().toString();
                            // The prefix and the typed number are combined by
                            // General.phonePrefixAndNumberCheck, and the result is sent as the
                            // phone argument.
                            pUsername = general.phonePrefixAndNumberCheck(prefix, pUsername);

                            // The username is sent empty and the raw PIN as the fixed "1234". The
                            // remaining arguments follow submitReg's parameter order.
                            submitReg(pUsername, "", txtPwd.getText().toString(), txtRef.getText().toString(), "1234", txtFullName.getText().toString(), bday, txtEmail.getText().toString());
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * Shows a blocking progress dialog and sends the registration with the current GPS latitude
     * and longitude. The XML reply is converted by General.XMLtoJsonArray, and the "result" field
     * of its first element decides the outcome. A numeric result moves on to verification, and any
     * other text is shown as the error. A reply that cannot be read is reported like a network
     * failure.
     */
    protected void submitReg(String pHPNum, String pUsrname, String pPwd,String pSponsorUsername, String pRawPin,String pFullName, String pBOD,String pEmail) {
        progress = ProgressDialog.show(this, "Register", "Registering your account...", true);
        GPSTracker gps = new GPSTracker(this);
        // Inside the handler, this refers to the handler, so the activity is captured for use as a
        // Context.
        final Activity activity = this;

        general.Apps_MemberReg(pHPNum,pUsrname,pPwd,pSponsorUsername,pRawPin,pFullName,pBOD,pEmail,gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable arg0, String arg1) {
                        super.onFailure(arg0, arg1);
                        progress.dismiss();
                        showAlert("Fail", "Please check your internet status and try again!");
                    }

                    @Override
                    public void onSuccess(String result) {

                        try {
                            String resultStr = ((JSONObject) general.XMLtoJsonArray(result).get(0)).getString("result");
                            if(general.isNumeric(resultStr)) {
                                // Stores the phone field as typed, without the prefix sent in
                                // pHPNum. VerifyActivity later reads the number back with
                                // Session_GetHPNum.
                                general.Session_SetHPNum(activity, txtPhone.getText().toString());
                                progress.dismiss();
                                redirectVerify();
                            }
                            else
                            {
                                progress.dismiss();
                                showAlert("Error", resultStr);
                            }
                        } catch (Exception e) {
                            progress.dismiss();
                            showAlert("Fail", "Please check your internet status and try again!");
                        }
                    }
                }
        );
    }

    /**
     * Opens at the date held in the shared CALENDAR: today on first use, then the last picked
     * date.
     */
    protected void openDatePicker() {
        try
        {
            int mYear = CALENDAR.get(Calendar.YEAR);
            int mMonth = CALENDAR.get(Calendar.MONTH);
            int mDay = CALENDAR.get(Calendar.DAY_OF_MONTH);

            DPD = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);

            DPD.setCancelable(true);

            DPD.show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void closeDatePicker() {
        DPD.dismiss();
    }

    /**
     * The picker's zero-based month matches Calendar.MONTH, so it is set directly. The date is
     * written into the shared CALENDAR before being shown on the button, and askConfirm later
     * parses it back from there.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                      int dayOfMonth) {
                    CALENDAR.set(Calendar.YEAR, year);
                    CALENDAR.set(Calendar.MONTH, monthOfYear);
                    CALENDAR.set(Calendar.DATE, dayOfMonth);
                    btnBday.setText(DATE_FORMAT.format(CALENDAR.getTime()));
                    closeDatePicker();
                }
            };

    protected void redirectVerify() {
        Intent intent = new Intent(this, VerifyActivity.class);
        // The request code 7702 must match the check in onActivityResult.
        startActivityForResult(intent, 7702);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Shows a message that can only be closed with its Ok button.
     */
    private void showAlert(String title, String msg)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(title);

        // set dialog message
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed verification leaves this screen open, so the user can try again.
        if (requestCode == 7702) { // Validation Page
            if (resultCode == RESULT_OK) {

                // Forwards VerifyActivity's positive verification result, which is its member id,
                // to this activity's caller under the same "param" key.
                String memID = data.getStringExtra("param");

                Intent resultData = new Intent();
                resultData.putExtra("param", memID);
                setResult(Activity.RESULT_OK, resultData);

                finish();
            }
        }
    }
}
