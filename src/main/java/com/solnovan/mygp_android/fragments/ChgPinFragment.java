/*
 * Lets a signed-in member change their PIN by entering the old PIN and the new one twice. The
 * button handler runs checkInput, which validates the three fields and shows its own alert on a
 * mismatch. submitChgPIN then sends the old and new PIN, with the session member ID and the
 * current GPS position, through General and reports the server's answer in a dialog. The GPS
 * tracker is taken from the host MainActivity in onAttach, so attachment must happen before any
 * submit.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;

import org.json.JSONObject;

public class ChgPinFragment extends Fragment{
    Context context;
    Activity activity;
    EditText txtPin, txtNewPin, txtReNewPin;
    Button btnChgPin;
    ProgressDialog progress;
    General general = new General();
    GPSTracker gps;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context=activity;
        this.activity=activity;
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // on attach.
        gps = ((MainActivity) getActivity()).getGPS();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chgpin, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initControl(view);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void initControl(View view){
        txtPin = (EditText)view.findViewById(R.id.txtPIN_chg);
        txtNewPin = (EditText)view.findViewById(R.id.txtNewPIN_chg);
        txtReNewPin = (EditText)view.findViewById(R.id.txtReNewPIN_Chg);
        btnChgPin = (Button)view.findViewById(R.id.btnChgPIN);

        btnChgPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: an empty old PIN with new and retype both "1234" makes checkInput false
                // without an alert, so the fill-in alert below appears; new "1234" with retype
                // "1235" shows only the mismatch alert.
                if(checkInput()){
                    submitChgPIN(txtPin.getText().toString(), txtNewPin.getText().toString());

                }else if(txtNewPin.getText().toString().equals(txtReNewPin.getText().toString())){ // a mismatch has shown its own alert
                    showAlert("Error", "Please fill in all field!");
                }
            }
        });
    }
    /**
     * Returns false if any field is empty or the new PIN differs from its retype; only the
     * mismatch case raises an alert from here.
     */
    protected boolean checkInput(){
        boolean check=true;
        if(txtPin.getText().toString().equals("") || txtPin.getText().toString().isEmpty()) {check=false;}
        if(txtNewPin.getText().toString().equals("") || txtNewPin.getText().toString().isEmpty()) {check=false;}
        if(txtReNewPin.getText().toString().equals("") || txtReNewPin.getText().toString().isEmpty()) {check=false;}
        if (!txtNewPin.getText().toString().equals(txtReNewPin.getText().toString())) {showAlert("Error", "Please make sure the new PIN is the same in retype new PIN!");;check=false;}
        return check;
    }

    protected void submitChgPIN(String pOldPin, String pNewPin){
        // The indeterminate progress dialog stays up until one of the callbacks below dismisses
        // it.
        progress=ProgressDialog.show(context, "Saving", "Saving your account...", true);
        // The old and new PIN, member ID from the session and the tracker's latitude and longitude
        // are all sent in a single request.
        general.Apps_MemberChgPin(pOldPin, pNewPin, general.Session_GetMemID(context), gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler(){
            @Override
            public void onFailure(Throwable error, java.lang.String content) {
                super.onFailure(error, content);
                progress.dismiss();
                showAlert("Fail", "Please check your internet status and try again!");
            }
            @Override
            public void onSuccess(String response) {
                try{
                    progress.dismiss();
                    // The response goes through General.XMLtoJsonArray, and only the "result"
                    // field of its first element is read; a parse error, missing key or non-object
                    // element falls into the catch below.
                    JSONObject node = (JSONObject) general.XMLtoJsonArray(response).get(0);
                    String resultStr = node.getString("result");
                    // A numeric result counts as success; any other text is shown to the member as
                    // the error message.
                    if(general.isNumeric(resultStr)){
                        showAlert("Success", "PIN Changed!");
                    }else{
                        progress.dismiss();
                        showAlert("Error", resultStr);
                    }
                }catch (Exception ex){
                    progress.dismiss();
                    showAlert("Fail", "Please check your internet status and try again!");
                }
            }
        });
    }

    /**
     * The dialog cannot be closed with back; only its Ok button dismisses it.
     */
    private void showAlert(String title, String msg){
        android.app.AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
