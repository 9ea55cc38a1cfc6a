/*
 * Lets the user enter the SMS code for the number saved during registration, either to verify it
 * or to ask for the SMS again. Both actions send the number read by General.Session_GetHPNum and
 * read the "result" field of the first element of the converted XML reply. Verification succeeds
 * only when that result is a number greater than zero. Then the first-load value is set to 0, the
 * result is returned as "param" with RESULT_OK and the activity finishes, after which
 * RegisterActivity passes it on. Every other outcome shows an alert and leaves this screen open.
 */
package com.solnovan.mygp_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONObject;

public class VerifyActivity extends Activity{

    Button btnResend;
    Button btnVerify;
    EditText txtVer;
    ProgressDialog progress;
    General general = new General();
    /**
     * Captures the activity for use inside the HTTP callbacks, where this refers to the handler.
     */
    final Context context = this;
    @Override
    protected void onCreate(Bundle sSavedInstanceState)
    {
        super.onCreate(sSavedInstanceState);
        setContentView(R.layout.verify);

        initInterface();
    }

    protected void initInterface() {
        btnResend = (Button)findViewById(R.id.btnResend);
        btnVerify = (Button)findViewById(R.id.btnVerify);
        txtVer = (EditText)findViewById(R.id.txtVerifyCode);

        btnResend.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View arg0)
            {
                submitResend();
            }
        });

        btnVerify.setOnClickListener(new View.OnClickListener(){
            @Override public void onClick(View arg0)
            {
                submitVerification(txtVer.getText().toString());
            }
        });
    }

    /**
     * A numeric result above zero confirms that the SMS is on its way. A numeric result of zero or
     * less closes the progress dialog without any message, and non-numeric text is shown as the
     * failure reason.
     */
    protected void submitResend() {
        progress = ProgressDialog.show(this, "", "Resending SMS...", true);

        general.Apps_MemberVerResend(general.Session_GetHPNum(this), new AsyncHttpResponseHandler() {

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        super.onFailure(throwable, s);
                        progress.cancel();
                        showAlert("Fail", "Please check your internet status and try again!");
                    }

                    @Override
                    public void onSuccess(String response) {
                        try
                        {
                            // The progress dialog is cancelled before the reply is parsed, so
                            // every success path closes it, including the silent zero case.
                            progress.cancel();
                            String resultStr = ((JSONObject) general.XMLtoJsonArray(response).get(0)).getString("result");
                            if(general.isNumeric(resultStr)) {
                                if(Integer.parseInt(resultStr) > 0) {
                                    showAlert("", "The SMS will be send to you shortly.");
                                }
                            }
                            else
                            {
                                progress.dismiss();
                                showAlert("Fail", resultStr);
                            }
                        } catch (Exception e)
                        {
                            progress.dismiss();
                            showAlert("Fail", "Please check your internet status and try again!");
                        }
                    }
                }
        );
    }

    /**
     * An empty code shows a warning without sending any request.
     */
    protected void submitVerification(String ver) {
        if(checkInput()) {
            progress = ProgressDialog.show(this, "Login", "Verifying your account...", true);

            general.Apps_MemberVerify( general.Session_GetHPNum(this), ver, new AsyncHttpResponseHandler() {
                        @Override
                        public void onFailure(Throwable throwable, String s) {
                            super.onFailure(throwable, s);
                            progress.dismiss();
                            showAlert("Fail", "Please check your internet status and try again!");
                        }

                        @Override
                        public void onSuccess(String response) {
                            try
                            {
                                String resultStr = ((JSONObject) general.XMLtoJsonArray(response).get(0)).getString("result");
                                if(general.isNumeric(resultStr)) {
                                    // For example, "1523" is returned as "param", while "0" or a
                                    // negative number means the code was wrong. Non-numeric text
                                    // is shown as the server's message.
                                    if(Integer.parseInt(resultStr) > 0) {
                                        // Set Session Manager
                                        general.Session_SetFirstLoad(context, 0);

                                        Intent resultData = new Intent();
                                        resultData.putExtra("param", resultStr);
                                        setResult(Activity.RESULT_OK, resultData);

                                        progress.dismiss();
                                        finish();
                                    }
                                    else
                                    {
                                        progress.dismiss();
                                        showAlert("Fail", "Please check your verification code and try again!");
                                    }
                                }
                                else
                                {
                                    progress.dismiss();
                                    showAlert("Login Fail", resultStr);
                                }


                            } catch (Exception e) {
                                progress.dismiss();
                                showAlert("Login Fail", "Please check your internet status and try again!");
                            }
                        }
                    }
            );
        }
        else
        {
            showAlert("Warning", "Please fill in the verification code!");
        }
    }

    /**
     * Rejects only an empty field, so a code made of spaces is still sent.
     */
    protected boolean checkInput() {
        boolean check = true;
        if(txtVer.getText().toString().equals("") )
        {
            check = false;
        }

        return check;
    }

    /**
     * Shows a message that can only be closed with its Ok button, the same as
     * RegisterActivity.showAlert.
     */
    private void showAlert(String title, String msg) {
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
}
