/*
 * Shows the member their PIN after they confirm it with their password. The button handler only
 * checks that the password field is filled, then submitGetPIN sends it with the session member ID
 * and a position from a new GPSTracker through General and shows the server's result in a dialog.
 * Unlike the change screens, this fragment builds its own GPS tracker on each submit instead of
 * taking one from the host activity, so it works under any host.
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
import com.solnovan.mygp_android.R;

import org.json.JSONObject;

public class GetPinFragment extends Fragment{
    Context context;
    Activity activity;
    EditText txtPwd;
    Button btnGetPin;
    ProgressDialog progress;
    General general = new General();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context=activity;
        this.activity=activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.getpin, container, false);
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
        txtPwd = (EditText)view.findViewById(R.id.txtPwd_getpin);
        btnGetPin = (Button)view.findViewById(R.id.btnGetPIN);

        btnGetPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkInput()){
                    submitGetPIN(txtPwd.getText().toString());

                }else{
                    showAlert("Error", "Please fill in all field!");
                }
            }
        });
    }
    /**
     * Only an empty password fails; whether it is correct is left to the server.
     */
    protected boolean checkInput(){
        boolean check=true;
        if(txtPwd.getText().toString().equals("") || txtPwd.getText().toString().isEmpty()) {check=false;}
        return check;
    }

    protected void submitGetPIN(String pPwd){
        // The indeterminate progress dialog remains until a callback below dismisses it.
        progress=ProgressDialog.show(context, "Saving", "Saving your account...", true);
        // A fresh tracker is created for every submit, and its coordinates are sent with the
        // request.
        GPSTracker gps = new GPSTracker(context);
        general.Apps_MemberGetPin(pPwd, general.Session_GetMemID(context), gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler(){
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
                    // Only the "result" field of the first element from General.XMLtoJsonArray is
                    // read; a parse error or missing field ends in the catch below.
                    JSONObject node = (JSONObject) general.XMLtoJsonArray(response).get(0);
                    String resultStr = node.getString("result");
                    // A result containing "ERR:" is shown unchanged; anything else is taken as the
                    // PIN, so "1234" is displayed as "Your PIN is: 1234".
                    if(!resultStr.contains("ERR:")){
                        resultStr = "Your PIN is: "+resultStr;
                    }
                    showAlert("Information", resultStr);
                }catch (Exception ex){
                    progress.dismiss();
                    showAlert("Fail", "Please check your internet status and try again!");
                }
            }
        });
    }

    /**
     * The alert cannot be dismissed with back; only the Ok button closes it.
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
