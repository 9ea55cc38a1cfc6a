/*
 * Serves every landing pager page from one class. StoreData picks which layout onCreateView
 * inflates (0 the page holding imgAuthor, 1 the intro with login and sign-up buttons, any other
 * value the login layout) and supplies the pager the intro buttons move. Each page then fetches
 * settings 1102 and 1103 in sequence, and the first is loaded as an image only when both come back
 * non-empty. Leaving through the skip link passes a privacy policy dialog whose agreement returns
 * to the previous screen or starts MainActivity, depending on LandingActivity.isLogin().
 */
package com.solnovan.mygp_android.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.LandingActivity;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.widget.ParallaxViewPager;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;

public class LandingFragment extends Fragment {
    Context c;

    private ParallaxViewPager mVP;
    General g=new General();

    int selection=0;
    ImageView imgAuthor;

    String authorImgURL="";
    String authorPathURL="";

    /**
     * Has to be called before the view is created; onCreateView reads selection and the intro
     * button handlers use mVP.
     */
    public void StoreData(int sel, ParallaxViewPager vp){
        selection=sel;
        mVP=vp;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        c = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View m;
        try {
            if (selection == 0) {
                m = inflater.inflate(R.layout.activity_landing_item0, container, false);
                imgAuthor=(ImageView)m.findViewById(R.id.imgAuthor);
            } else if (selection == 1) {
                m = inflater.inflate(R.layout.activity_landing_item1, container, false);

                // The host must be LandingActivity; login state sets the skip label here and
                // decides openPage's outcome later.
                boolean isLogin=((LandingActivity)getActivity()).isLogin();

                Button btnLoginNavi=(Button)m.findViewById(R.id.btnLoginNavi);
                btnLoginNavi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Scrolls the shared pager to index 2 with animation; mVP must already be
                        // set through StoreData.
                        mVP.setCurrentItem(2,true);
                    }
                });

                Button btnSignUpNavi=(Button)m.findViewById(R.id.btnSignUpNavi);
                btnSignUpNavi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openPageReg();
                    }
                });

                TextView lblSkip = (TextView) m.findViewById(R.id.lnkSkip);
                // ORs in the underline flag so the view's existing paint flags are kept.
                lblSkip.setPaintFlags(lblSkip.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                // A logged-in user sees "Cancel", but tapping it still goes through the policy
                // dialog.
                if(isLogin){
                    lblSkip.setText("Cancel");
                }

                lblSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPolicy();
                    }
                });
            }else
                m = inflater.inflate(R.layout.login, container, false);
        }catch (Exception ex){
            // Any inflation or lookup failure, such as a missing view id, gives an empty View so
            // the pager still receives a page.
            ex.printStackTrace();
            m=new View(c);
        }
        return m;
    }

    /**
     * Shows the policy from a bundled raw HTML resource in a WebView inside a dialog that ignores
     * back presses. Only I Agree goes on: it passes "-1" to g.Session_SetMemID and calls openPage
     * before closing, while Cancel just closes.
     */
    private void showPolicy(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        alertDialogBuilder.setTitle("Privacy Policy");

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("I Agree",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        g.Session_SetMemID(c,"-1");
                        openPage();
                        dialog.cancel();
                    }
                })
                .setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        WebView wv = new WebView(c);
        wv.loadUrl("file:///android_res/raw/privacypolicy.html");
        alertDialogBuilder.setView(wv);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Reads isLogin again at agreement time. When logged in it returns via onBackPressed;
     * otherwise it calls setCloseLanding(true) on LandingActivity before starting MainActivity.
     */
    private void openPage(){
        boolean isLogin=((LandingActivity)getActivity()).isLogin();
        if(isLogin){
            ((LandingActivity)getActivity()).onBackPressed();
        }
        else{
            ((LandingActivity)getActivity()).setCloseLanding(true);
            Intent intent = new Intent(c,MainActivity.class);
            startActivity(intent);
        }
    }

    private void openPageReg(){
        ((LandingActivity)getActivity()).openPageReg();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs for every page type, not only selection 0.
        loadBackDropAuthor();
    }

    /**
     * First of two chained requests: the second starts only from this success handler, so 1103 is
     * never fetched when this request fails or its parse throws. There is no failure override, so
     * errors leave the page unchanged.
     */
    private void loadBackDropAuthor(){
        g.App_Setting_ByCode("1102", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray = g.XMLtoJsonArray(response);
                    JSONObject node = (JSONObject) jArray.get(0);
                    authorImgURL = node.getString("Set_Value");

                    loadBackDropAuthorPath();
                }catch (Exception ex){}
            }
        });
    }

    private void loadBackDropAuthorPath(){
        g.App_Setting_ByCode("1103", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray = g.XMLtoJsonArray(response);
                    JSONObject node = (JSONObject) jArray.get(0);
                    authorPathURL = node.getString("Set_Value");

                    // Both values must be non-empty; authorPathURL becomes the image's tag and
                    // authorImgURL is loaded into it by Picasso. imgAuthor is bound only for
                    // selection 0, so on other pages this step throws inside the try and nothing
                    // is shown.
                    if (!authorImgURL.equals("") && !authorPathURL.equals("")) {
                        imgAuthor.setTag(authorPathURL);
                        Picasso.with(c).load(authorImgURL).into(imgAuthor);
                    }
                }catch (Exception ex){}
            }
        });
    }
}
