/*
 * Shows one advertisement image and turns a tap on it into navigation. The host first hands the
 * fragment its ad record and image address through StoreData. Once the view exists, initControl
 * sizes the image to the session ad height, loads it with Picasso and attaches a click handler.
 * The handler reads the ad's action type from the stored JSON and either opens a browser or pushes
 * a merchant or voucher fragment through MainActivity.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class AdsFragment extends Fragment{
    Context context;
    Activity activity;
    GPSTracker gps;
    General general = new General();
    ImageView img;
    /**
     * data holds the image address that initControl passes to Picasso.
     */
    String URL, data;
    /**
     * Ad record set by StoreData; the click handler reads AdsLocation, ActionType and
     * ActionParamID from it.
     */
    JSONObject jsonData;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context=activity;
        this.activity=activity;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    Bundle savedInstanceState) {
        return inflater.inflate(R.layout.row_ads, container, false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception thrown while wiring the view is dropped, leaving the inflated layout
        // without an image or click handler.
        try{
            initControl(view);
        }catch (Exception e){

        }

    }

    protected void initControl(View view){
        img=(ImageView)view.findViewById(R.id.imageContent);
        int size=general.Session_GetAdsHeight(context);
        // Width fills the parent, while the height is the pixel value kept in the session, so
        // every ad row has the same height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, size);

        img.setLayoutParams(params);

        Picasso.with(context)
                .load(data)
                .into(img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // All three keys must exist; a missing one throws JSONException, caught below,
                    // so the tap does nothing.
                    String adsLocation = jsonData.getString("AdsLocation");
                    String adsActionType = jsonData.getString("ActionType");
                    String adsActionParam = jsonData.getString("ActionParamID");
                    // An empty ActionParamID falls back to AdsLocation; for example, a WEB ad with
                    // ActionParamID "" opens its AdsLocation address.
                    if(adsActionParam.equals("")){
                        adsActionParam = adsLocation;
                    }
                    if (adsActionType.equals("WEB"))
                    {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsActionParam));
                        startActivity(browserIntent);
                    } else if (adsActionType.equals("MERCHANT"))
                    {
                        Fragment fragment = Fragment.instantiate(getContext(), MerchantInfoFragment.class.getName());
                        ((MerchantInfoFragment) fragment).storeData(adsActionParam);
                        redirectFragment(fragment);
                    } else if (adsActionType.equals("VOUCHER"))
                    {
                        Fragment fragment = Fragment.instantiate(getContext(), VoucherDetailFragment.class.getName());
                        ((VoucherDetailFragment) fragment).storePromo(adsActionParam);
                        redirectFragment(fragment);
                    } else{
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adsLocation));
                        startActivity(browserIntent);
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Must be called before the view is created, because initControl loads d right away and the
     * click handler later reads jsd.
     */
    public void StoreData(JSONObject jsd, String d, String u){
        jsonData = jsd;
        data=d;
        URL=u;
    }
    /**
     * Casts the host to MainActivity, so the ad can only navigate inside that activity.
     */
    protected void redirectFragment(Fragment pfrag){
        ((MainActivity)getActivity()).addFragment(pfrag);
    }
}
