/*
 * Fills one WebView from a server setting: selection 0 loads how-to HTML text, and any other value
 * loads the about-us URL. setSelection has to be called before the view is created, because
 * onCreateView reads selection once and starts the matching request. Both paths report failures
 * through a modal alert.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class HowToFragment extends Fragment {
    int selection=0;

    WebView wv;
    View m;
    General g=new General();
    Activity a;
    Context c;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        c=activity;
        a=activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m = inflater.inflate(R.layout.howto, container, false);
        // initControl has to run before either load, since the asynchronous handlers write into
        // wv.
        initControl(m);
        if(selection==0){
            loadPointHowTo();
        }else{
            loadAboutUs();
        }
        return m;
    }
    public void setSelection(int sel){
        selection=sel;
    }
    protected void initControl(View m){
        wv=(WebView)m.findViewById(R.id.webView_howto);
    }

    /**
     * Uses only the first element of the response; an empty array makes get(0) throw, which shows
     * the same alert as a network failure. The HowTo text passes through Html.fromHtml, which
     * decodes entities such as &lt;p&gt; into <p>, and the result is loaded as an HTML document.
     */
    protected void loadPointHowTo(){
        g.App_HowTo_Get(new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                showAlert("Fail", "Please check your internet status and try again!");
            }
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray=g.XMLtoJsonArray(response);
                    JSONObject node=(JSONObject)jArray.get(0);
                    String html= Html.fromHtml(node.getString("HowTo")).toString();
                    wv.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
                } catch (Exception e) {
                    showAlert("Fail", "Please check your internet status and try again!");
                }
            }
        });
    }

    /**
     * Follows the same first-element rule as loadPointHowTo, but treats Set_Value as a URL and
     * opens it with loadUrl.
     */
    protected void loadAboutUs(){
        g.App_Setting_AboutUS(new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                showAlert("Fail", "Please check your internet status and try again!");
            }
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray jArray=g.XMLtoJsonArray(response);
                    JSONObject node=(JSONObject)jArray.get(0);
                    String url= Html.fromHtml(node.getString("Set_Value")).toString();
                    wv.loadUrl(url);
                } catch (Exception e) {
                    showAlert("Fail", "Please check your internet status and try again!");
                }
            }
        });
    }

    /**
     * Builds the alert on the context stored in onAttach; it ignores back presses and closes only
     * through Ok.
     */
    private void showAlert(String title,String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
