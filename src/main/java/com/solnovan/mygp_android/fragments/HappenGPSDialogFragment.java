/*
 * Shows a dialog listing location records fetched over HTTP for the static data value and the
 * device's current coordinates, and offers actions on a tapped row. onAttach takes the GPSTracker
 * from the host MainActivity. onCreateView places the list layout inside the AlertDialog built in
 * onCreateDialog, and onViewCreated binds the views and starts the request. The response goes
 * through g.XMLtoJsonArray, and the resulting JSONArray is wrapped in MerchantGPSArrayAdapter. Row
 * taps read the same array through getJSONItem and open a PopUpMenu whose choices launch
 * navigation or dialing intents.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.lib.PopUpMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HappenGPSDialogFragment extends DialogFragment{
    ProgressBar pb;
    ListView listview;
    RelativeLayout rl;
    TextView tv;
    /**
     * Static, so this one value is shared by every instance of this class; the latest
     * newFragmentWithData call on any instance decides what loadGPS sends.
     */
    static String data;

    /**
     * Replaced on each successful load; the row click handler reads records through it, so it has
     * to hold the same JSONArray the ListView shows.
     */
    MerchantGPSArrayAdapter adapter;

    General g=new General();
    Activity a;
    Context c;
    GPSTracker gps;


    /**
     * Only a Cancel button is set here; the list content comes from onCreateView, which hands it
     * to this dialog.
     */
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dismiss();
                            }
                        }).create();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        c=activity;
        a=activity;
        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException during attach.
        gps=((MainActivity)getActivity()).getGPS();
    }
    /**
     * DialogFragment builds the dialog before asking for the view, so getDialog() already returns
     * the AlertDialog from onCreateDialog and the inflated list becomes its content.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /** Inflating the layout for this fragment **/
        View m = inflater.inflate(R.layout.list_normal, container, false);
        ((AlertDialog) getDialog()).setView(m);
        return m;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An exception in either step, such as a missing view id, is swallowed and leaves the
        // dialog with neither list content nor an error message.
        try {
            initControl(view);
            initData();
        }catch (Exception ex){}
    }

    /**
     * Binds the list, message label, spinner and the overlay that holds them; loadGPS writes to
     * these fields, so this has to run first.
     */
    protected void initControl(View m){
        listview=(ListView)m.findViewById(R.id.list_normal);
        tv=(TextView)m.findViewById(R.id.lblMsg);
        pb=(ProgressBar)m.findViewById(R.id.prgLoadBar);
        rl=(RelativeLayout)m.findViewById(R.id.prgLoad);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // getJSONItem returns null instead of throwing when the position holds no
                    // JSONObject, hence the check before building the menu.
                    JSONObject dataItem = adapter.getJSONItem(position);
                    if (dataItem != null) {
                        makeMenu(view,dataItem);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Navigate is always added, and Call only when Mer_BranchTel is non-empty. A record without a
     * Mer_BranchTel key makes getString throw, and the outer catch then shows no menu at all.
     */
    protected void makeMenu(View v,final JSONObject dataItem){
        try{
            PopUpMenu menu = new PopUpMenu(c, v);
            menu.getMenu().add(1,1, 1, "Navigate").setIcon(R.drawable.navigate);
            if(dataItem.getString("Mer_BranchTel").length()>0)
                menu.getMenu().add(3,3, 3, "Call "+dataItem.getString("Mer_BranchTel")).setIcon(R.drawable.call);
            menu.setShowIcon(true);
            menu.show();
            menu.setOnMenuItemClickListener(new PopUpMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem mi) {
                    try {
                        // Navigate hands ACTION_VIEW a URI of the form geo:lat,long, for example
                        // geo:3.1,101.6 from latitude "3.1" and longitude "101.6". If no app
                        // handles it, the exception is swallowed by the catch below.
                        if (mi.getItemId() == 1) {
                            String title = dataItem.getString("Mer_CompName") + " " + dataItem.getString("Mer_BranchName");
                            String pLat = dataItem.getString("Mer_Latitude");
                            String pLong = dataItem.getString("Mer_Longitude");
                            String query = pLat + "," + pLong + "(" + title + ")";
                            String encodedQuery = Uri.encode(query);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + pLat+ "," + pLong));
                            startActivity(intent);
                        } else if (mi.getItemId() == 2) {
                            //MAP
                            String title = dataItem.getString("Mer_CompName");
                            String desc = dataItem.getString("Mer_BranchName");
                            String pLat = dataItem.getString("Mer_Latitude");
                            String pLong = dataItem.getString("Mer_Longitude");
                            ((MainActivity) getActivity()).setMapSINGLE(title, desc, pLat, pLong);
                        } else if (mi.getItemId() == 3) {
                            // ACTION_DIAL only opens the dialer with the number filled in; the
                            // user still places the call, so no call permission is involved.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dataItem.getString("Mer_BranchTel")));
                            startActivity(intent);
                        } else if (mi.getItemId() == 4) {
                            String pName = dataItem.getString("Mer_CompName") + " - " + dataItem.getString("Mer_BranchName");
                            String URL = "http://m.rewardly.example/mr/mbr.aspx?m=" + dataItem.getString("SN") + "&b=" + dataItem.getString("ID");
                            sharer(URL, pName);
                        }
                    }catch (Exception ex){
                    }
                    return false;
                }
            });
        }catch (Exception exx){
        }
    }

    /**
     * Builds one plain-text message from the name and link, then wraps the ACTION_SEND intent in a
     * chooser so the user picks the target app each time.
     */
    protected void sharer(String URL,String NAME){
        String finalShare="Lets meet at "+NAME+"("+URL+") \n\nor Download Rewardly Online Loyalty apps http://d.rewardly.example";
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalShare);
        startActivity(Intent.createChooser(sharingIntent, "Share To:"));
    }

    protected void initData(){
        loadGPS();
    }

    /**
     * The overlay rl holds both the spinner and the message label. It is shown with an empty
     * message while the request runs and hidden only when rows arrive. Otherwise it stays visible,
     * with the spinner hidden and an error or empty-result message shown.
     */
    protected void loadGPS(){
        rl.setVisibility(View.VISIBLE);
        pb.setVisibility(View.VISIBLE);
        tv.setText("");

        g.Apps_HappenningLocationList(data, gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler(){
            @Override
            public void onFailure(Throwable arg0, String arg1) {
                super.onFailure(arg0, arg1);
                tv.setText("Please check your internet status and try again!");
                pb.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onSuccess(String response) {
                try {
                    JSONArray result=g.XMLtoJsonArray(response);

                    // The adapter is installed before the length check. For an empty array it is
                    // detached again and the empty-result message appears, while adapter still
                    // refers to that empty array.
                    adapter=new MerchantGPSArrayAdapter(c, result);
                    listview.setAdapter(adapter);
                    if(result.length()>0)
                        rl.setVisibility(View.GONE);
                    else{
                        listview.setAdapter(null);
                        tv.setText("Ops! No GPS found!");
                        pb.setVisibility(View.INVISIBLE);
                    }
                } catch (Exception ex) {
                    // A parsing failure shows the same text as a network failure, so the two look
                    // identical to the user.
                    tv.setText("Please check your internet status and try again!");
                    tv.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Returns this same instance rather than a new one. d goes into the static data field that
     * loadGPS reads, so it has to be set before the dialog's view is created to affect the first
     * load.
     */
    public Fragment newFragmentWithData(String d) {
        data = d;
        return this;
    }

    protected void redirectFragment(Fragment fragment){
        ((MainActivity)getActivity()).addFragment(fragment);
    }

    /**
     * getItem and getItemId both return the position, not the record, so callers needing the
     * JSONObject use getJSONItem.
     */
    public class MerchantGPSArrayAdapter extends BaseAdapter {
        private JSONArray values;
        private final Context context;

        public MerchantGPSArrayAdapter(Context context, JSONArray values) {
            this.context = context;
            this.values = values;
        }

        /**
         * values is replaced only if g.concatArray returns; on JSONException the current rows stay
         * and the error is dropped. The method does not call notifyDataSetChanged.
         */
        public void addAll(JSONArray valuesAdd){
            try {
                values=g.concatArray(values,valuesAdd);
            }catch (JSONException jx){}
        }

        /**
         * Yields null rather than throwing for a position outside the array or an element that is
         * not a JSONObject.
         */
        public JSONObject getJSONItem(int position){
            JSONObject object=null;
            try {
                object=values.getJSONObject(position);
            }catch (JSONException jx){}
            return object;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return cardVoucher(position,convertView,parent);
        }

        @Override
        public int getCount() {
            return values == null ? 0 : values.length();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /* private view holder class */
        class ViewHolder {
            public TextView lblTitle;
            public TextView lblAddress;
            public TextView lblTel;
        }

        /**
         * Reuses convertView and its ViewHolder tag, so findViewById runs only when a row is first
         * inflated. Html.fromHtml(...).toString() turns name and address into plain text, e.g. "A
         * &amp; B" shows as "A & B". A JSONException stops filling at the first missing field,
         * leaving the remaining labels with the reused row's text; any other failure yields an
         * empty View.
         */
        protected View cardVoucher(int position,View convertView, ViewGroup parent){
            View rowView = convertView;
            try {

                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.row_merchantgps, parent, false);
                    ViewHolder viewHolder = new ViewHolder();
                    viewHolder.lblTitle = (TextView) rowView.findViewById(R.id.lblTitle);
                    viewHolder.lblAddress = (TextView) rowView.findViewById(R.id.lblAddress);
                    viewHolder.lblTel = (TextView) rowView.findViewById(R.id.lblTel);
                    rowView.setTag(viewHolder);
                }
                // fill data
                ViewHolder holder = (ViewHolder) rowView.getTag();

                try {
                    JSONObject node = (JSONObject) values.get(position);
                    String htmlText = Html.fromHtml(node.getString("Mer_BranchName")).toString();
                    String htmlAdd = Html.fromHtml(node.getString("Mer_BranchAddr04")).toString();
                    holder.lblTitle.setText(htmlText);
                    holder.lblAddress.setText(htmlAdd);
                    holder.lblTel.setText(node.getString("Mer_BranchTel"));
                } catch (JSONException ex) {
                }
            } catch (Exception e) {
                rowView=new View(c);
            }
            return rowView;
        }
    }

}
