/*
 * Shows and edits the signed-in member's profile: name, email, gender, birthday, an avatar and a
 * Facebook link button. initData fills the form from the member record cached in the session. save
 * sends the edited fields once checkValid passes, and on success submitGetMemInfo fetches the
 * record again, stores it in the session and calls initData to redraw. fbLoginAfterMethod takes a
 * Facebook login result, reads the user's graph fields, sends them to the server and then does the
 * same refresh. Dates move between three formats: month-first from the stored record, day-first on
 * the birthday button and year-first in the update request.
 */
package com.solnovan.mygp_android.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileFragment extends Fragment {

    Context context;
    General api = new General();
    Button btnFB, btnSave,btnBday;
    CallbackManager callbackManager;
    EditText txtEmail, txtFullName;
    RadioGroup rdGender;
    ImageView imageView_Profile;
    RadioButton rdMale, rdFemale;
    DatePickerDialog DPD;

    /**
     * Static, so every instance shares it; it keeps the last picked birthday, so the picker
     * reopens on it, and starts at the time the class was loaded.
     */
    private static final Calendar CALENDAR = Calendar.getInstance();
    /**
     * Example of one date in the three formats: stored "03/14/1990", shown "14/03/1990", sent
     * "1990-03-14".
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    private static final DateFormat DATE_FORMAT_DB = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat DATE_FORMAT_FROMDB = new SimpleDateFormat("MM/dd/yyyy");


    ProgressDialog progress;
    GPSTracker gps;
    boolean isZoomedIn;

    public MyProfileFragment()
    {

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be MainActivity; the tracker is taken from it at attach time.
        gps = ((MainActivity) getActivity()).getGPS();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.myprofile, container,
                false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initControl must run before initData, which writes into the views it looks up.
        try
        {
            initControl(view);
            initData();
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * True whenever the Facebook SDK holds a current profile, whatever the session flag says.
     */
    private boolean FB_isConnect()
    {
        boolean returnValue = false;
        Profile loginProfile = Profile.getCurrentProfile();
        if (loginProfile != null)
            returnValue = true;
        return returnValue;
    }

    /**
     * Runs only when a Facebook profile exists. In the callback a missing email or birthday field
     * throws before anything is stored or sent. Otherwise it sets the session social flag to 1,
     * sends the member id, the profile id (passed twice), name, profile link, birthday, a picture
     * URL built from the profile id and the email, and on success refreshes the member info.
     */
    public void fbLoginAfterMethod(LoginResult loginResult) {
        Profile loginProfile = Profile.getCurrentProfile();
        if (loginProfile != null) {

            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            Log.v("LoginActivity", response.toString());

                            try {
                                String email = object.getString("email");
                                String dob = object.getString("birthday");
                                api.Session_SetSocialConnect(MyProfileFragment.this.context, 1);

                                Profile profile = Profile.getCurrentProfile();

                                String pProPic = "https://graph.facebook.com/" + profile.getId() + "/picture?type=normal&return_ssl_results=1";

                                api.Apps_SocialInsert(api.Session_GetMemID(MyProfileFragment.this.context), profile.getId(), profile.getName(), profile.getId(), profile.getLinkUri().toString(), dob, pProPic, email, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(String insertResponse) {
                                        Log.d("Apps_SocialInsert", insertResponse);
                                        submitGetMemInfo(api.Session_GetMemID(MyProfileFragment.this.context));
                                    }

                                });


                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
            Bundle parameters = new Bundle();
            // Limits the graph response to these fields, which include the email and birthday read
            // above.
            parameters.putString("fields", "id,name,email,gender,birthday");
            request.setParameters(parameters);
            request.executeAsync();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void initControl(View rootView)
    {
        // Requires the host activity to have a platform action bar, since getActionBar is used
        // here.
        getActivity().getActionBar().setTitle("Profile");
        getActivity().getActionBar().setSubtitle("");



        btnFB = (Button)rootView.findViewById(R.id.btnFB);
        btnSave = (Button)rootView.findViewById(R.id.btnSave);
        btnBday = (Button)rootView.findViewById(R.id.btnBday);
        txtEmail = (EditText)rootView.findViewById(R.id.txtEmail);
        txtFullName = (EditText)rootView.findViewById(R.id.txtFullName);
        rdGender = (RadioGroup)rootView.findViewById(R.id.rdGender);
        imageView_Profile = (ImageView)rootView.findViewById(R.id.imageView_Profile);
        rdMale = (RadioButton)rootView.findViewById(R.id.rdMale);
        rdFemale = (RadioButton)rootView.findViewById(R.id.rdFemale);


        btnBday.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(checkValid())
                    save();
                else
                    showAlert("Error", "Please fill up all your information!");
            }
        });

        btnFB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ((MainActivity) getActivity()).loginFB();
            }
        });

    }

    /**
     * Passes only when name and email are non-blank, the birthday button no longer shows its
     * "Select Date" label, and exactly one of the two gender buttons is checked; any failing test
     * turns the result false.
     */
    protected boolean checkValid() {
        boolean check = true;
        if(txtFullName.getText().toString().equals("") || txtFullName.getText().toString().isEmpty())
            check = false;
        if(txtEmail.getText().toString().equals("") || txtEmail.getText().toString().isEmpty())
            check = false;
        if(btnBday.getText().toString().equals("Select Date"))
            check = false;
        int selectedId = rdGender.getCheckedRadioButtonId();

        if(selectedId != com.solnovan.mygp_android.R.id.rdMale && selectedId != com.solnovan.mygp_android.R.id.rdFemale)
            check = false;

        return check;
    }

    /**
     * Opens the picker on the date in the shared CALENDAR.
     */
    protected void openDatePicker(){
        int mYear = CALENDAR.get(Calendar.YEAR);
        int mMonth = CALENDAR.get(Calendar.MONTH);
        int mDay = CALENDAR.get(Calendar.DAY_OF_MONTH);
        DPD = new DatePickerDialog(getActivity(), mDateSetListener, mYear, mMonth, mDay);
        DPD.setCancelable(true);

        DPD.show();
    }

    protected void closeDatePicker(){
        DPD.dismiss();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker dialog, int year, int monthOfYear, int dayOfMonth) {
            CALENDAR.set(Calendar.YEAR, year);
            CALENDAR.set(Calendar.MONTH, monthOfYear);
            CALENDAR.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            btnBday.setText(DATE_FORMAT.format(CALENDAR.getTime()));
            closeDatePicker();
        }
    };

    public void initData()
    {

        try
        {
            // The SDK is set up before FB_isConnect asks it for the current profile.
            FacebookSdk.sdkInitialize(getContext());

            // Any missing key in the cached record jumps to the outer catch, leaving the rest of
            // the form as it was.
            JSONObject meminfo = api.Session_GetMemInfor(this.context);
            txtEmail.setText(meminfo.getString("mem_Email"));
            txtFullName.setText(meminfo.getString("mem_FullName"));
            String gen = meminfo.getString("mem_Gender");
            if(gen.equals("Male"))
                rdGender.check(rdMale.getId());
            else if (gen.equals("Female"))
                rdGender.check(rdFemale.getId());

            String bday = "";
            try
            {
                // If the stored birthday does not parse month-first, the button is left blank.
                Date dob = DATE_FORMAT_FROMDB.parse(meminfo.getString("mem_DOB"));
                bday = DATE_FORMAT.format(dob);
            }
            catch(Exception ex)
            {

            }
            btnBday.setText(bday);
            // The button offers to disconnect only when both the SDK profile and the session flag
            // say the account is linked.
            if(FB_isConnect() && api.Session_GetSocialConnect(this.context) == 1)
            {
                btnFB.setText("Disconnect Facebook");
            }
            else
            {
                btnFB.setText("Use Facebook profile picture");
            }

            // Uses the stored social picture URL when it is non-empty, otherwise the bundled
            // avatar.
            if(meminfo.getString("SocialProfilePic").length() > 0)
            {
                Picasso.with(this.context).load(meminfo.getString("SocialProfilePic")).into(imageView_Profile);
            }
            else
            {
                Picasso.with(this.context).load(R.drawable.avatar).into(imageView_Profile);
            }



            ((MainActivity) getActivity()).refreshInfo();

        }
        catch(JSONException ex)
        {

        }
    }
    /**
     * Shows a blocking progress dialog until a reply arrives. Gender defaults to "Female" unless
     * the male button is checked, which checkValid has ensured is one of the two. The birthday is
     * converted from day-first to year-first, and a parse failure sends an empty string.
     */
    protected void save() {
        progress = ProgressDialog.show(this.context, "", "Saving your information...", true);
        String name = txtFullName.getText().toString();
        String email = txtEmail.getText().toString();
        int selectedId = rdGender.getCheckedRadioButtonId();
        String gender = "Female";
        if(selectedId == com.solnovan.mygp_android.R.id.rdMale)
            gender = "Male";

        String bday = "";
        try
        {
            Date b = DATE_FORMAT.parse(btnBday.getText().toString());
            bday = DATE_FORMAT_DB.format(b);
        }
        catch(Exception ex)
        {

        }


        api.Apps_MemberInforUpdate(api.Session_GetMemID(this.context), name, gender, email, bday, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                progress.cancel();
                showAlert("Fail", "Please check your internet status and try again!");

            }
            @Override
            public void onSuccess(String response) {
                try {
                    progress.cancel();
                    Log.d("Test", response);

                    // Removes the fixed XML prologue and the wrapping element so the remaining
                    // text parses as a JSON array.
                    String res = response.replace("<?xml version=\"1.0\" encoding=\"utf-8\"?>", "");
                    res = res.replace("<anyType xmlns:q1=\"http://www.w3.org/2001/XMLSchema\" d1p1:type=\"q1:string\" xmlns:d1p1=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://tempuri.org/\">","");
                    res = res.replace("</anyType>","");
                    JSONArray j= new JSONArray(res);
                    // An empty array shows nothing, although the progress dialog is already
                    // closed.
                    if(j.length() > 0)
                    {
                        JSONObject node = (JSONObject)j.get(0);
                        submitGetMemInfo(api.Session_GetMemID(MyProfileFragment.this.context));
                        showAlert("Success", "Profile Updated!");
                    }
                }
                catch(Exception ex)
                {
                }
            }
        });
    }

    /**
     * Also called from the Facebook path, where no save may have opened the progress dialog, hence
     * the null check. Only the first element of the reply is used; an empty reply throws at get(0)
     * and is swallowed, so the session and the form stay unchanged. A non-empty node replaces the
     * session record and initData redraws from it.
     */
    private void submitGetMemInfo(String pMemID) {
        api.Apps_MemberInfoGet(pMemID, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    if(progress != null)
                        progress.cancel();

                    JSONArray jArray = api.XMLtoJsonArray(response);
                    JSONObject node = (JSONObject) jArray.get(0);

                    if(node.length() > 0) {
                        Log.d("submitGetMemInfo", response);
                        api.Session_SetMemInfor(context, node);
                        initData();
                    }
                } catch (Exception ex) {

                }
            }

        });
    }
    /**
     * The dialog cannot be dismissed by back or an outside tap; only its Ok button closes it.
     */
    private void showAlert(String title, String msg)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }


}
