/*
 * Lets a signed-in member change their password by entering the current password and the new one
 * twice. The button handler calls checkInput, which checks that all three fields are filled and
 * raises its own alert when the new password and its retype differ. submitChgPwd then sends both
 * passwords with the session member ID and the GPS position through General and shows the server's
 * answer in a dialog. The tracker comes from the host MainActivity during onAttach, which must
 * therefore happen before a submit.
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

public class ChgPwdFragment extends Fragment{
    Context context;
    Activity activity;
    EditText txtPwd, txtNewPwd, txtReNewPwd;
    Button btnChgPwd;
    ProgressDialog progress;
    General general = new General();
    GPSTracker gps;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context=activity;
        this.activity=activity;
        // The cast means the fragment must be hosted by MainActivity, or attaching throws
        // ClassCastException.
        gps = ((MainActivity) getActivity()).getGPS();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chgpwd, container, false);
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
        txtPwd = (EditText)view.findViewById(R.id.txtPwd_chg);
        txtNewPwd = (EditText)view.findViewById(R.id.txtNewPwd_chg);
        txtReNewPwd = (EditText)view.findViewById(R.id.txtReNewPwd_Chg);
        btnChgPwd = (Button)view.findViewById(R.id.btnChgPwd);

        btnChgPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: new "abc" with retype "abd" shows only the mismatch alert from
                // checkInput; a blank current password with matching new entries shows the fill-in
                // alert instead.
                if(checkInput()){
                    submitChgPwd(txtPwd.getText().toString(), txtNewPwd.getText().toString());

                }else if(txtNewPwd.getText().toString().equals(txtReNewPwd.getText().toString())){ // a mismatch has shown its own alert
                    showAlert("Error", "Please fill in all field!");
                }
            }
        });
    }
    /**
     * Any empty field or a mismatch between the new password and its retype yields false, and only
     * the mismatch shows an alert here.
     */
    protected boolean checkInput(){
        boolean check=true;
        if(txtPwd.getText().toString().equals("") || txtPwd.getText().toString().isEmpty()) {check=false;}
        if(txtNewPwd.getText().toString().equals("") || txtNewPwd.getText().toString().isEmpty()) {check=false;}
        if(txtReNewPwd.getText().toString().equals("") || txtReNewPwd.getText().toString().isEmpty()) {check=false;}
        if (!txtNewPwd.getText().toString().equals(txtReNewPwd.getText().toString())) {showAlert("Error", "Please make sure the new password is the same in retype new password!");;check=false;}
        return check;
    }

    protected void submitChgPwd(String pOldPwd, String pNewPwd){
        // This indeterminate dialog blocks the screen until a callback below dismisses it.
        progress=ProgressDialog.show(context, "Saving", "Saving your account...", true);
        // Current and new password, session member ID and the tracker's coordinates go out
        // together in one call.
        general.Apps_MemberChgPwd(pOldPwd, pNewPwd, general.Session_GetMemID(context), gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler(){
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
                    // Only the "result" field of the first element produced by
                    // General.XMLtoJsonArray is used; a parse failure, missing field or wrong
                    // element type drops to the catch below.
                    JSONObject node = (JSONObject) general.XMLtoJsonArray(response).get(0);
                    String resultStr = node.getString("result");
                    // A numeric result means the change succeeded; any other result text is shown
                    // as the error.
                    if(general.isNumeric(resultStr)){
                        showAlert("Success", "Password Changed!");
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
     * The dialog ignores the back button; only its Ok button closes it.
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
