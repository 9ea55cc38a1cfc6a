/*
 * Fills the More page of a merchant's pager with three actions. They share a text with a link made
 * from the merchant short name, switch the member's notifications for the merchant, and ask the
 * host to show the merchant on its map. The parent pager passes the merchant id, name,
 * notification flag and short name through newFragmentWithData before the view exists. The same
 * four values go into the saved state and come back on restore, while the parent fragment is kept
 * in a static field.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;

public class MerchantMoreFragment extends Fragment {
	
	Context context;
	static Fragment parentFragment;
	General general = new General();
	Activity activity;
	
	Button btnNoti;
	Button btnShare;
	Button btnMap;
	
	/**
	 * Button labels; initData picks one of the two from NotiData.
	 */
	String OffText = "Turn Off notification";
	String OnText = "Turn On notificaiton";
	
	/**
	 * Each page's own merchant. newFragmentWithData must run before the view is created, or
	 * initData hits a null NotiData and the error is swallowed.
	 */
	String data;
	String NotiData;
	String Name;
	String SN;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		context = activity;
		this.activity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.merchant_more, container, false);
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        // A page that the fragment manager restores takes its merchant back from its saved state.
        if (savedInstanceState != null) {
            // The array order is data, Name, NotiData, SN as written in onSaveInstanceState, and
            // the parent comes from the static field, which outlives the instance.
            String[] m = savedInstanceState.getStringArray("merchant");
            newFragmentWithData(m[0], m[1], m[2], parentFragment, m[3]);
        }
        try {
            initControl(view);
        	initData();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray("merchant", new String[] { data, Name, NotiData, SN });
    }
	
    protected void initControl(View view) {
    	btnShare = (Button)view.findViewById(R.id.btnShare);
		btnMap = (Button)view.findViewById(R.id.btnShowMap);
    	btnNoti = (Button)view.findViewById(R.id.btnNoti);
    	
    	btnShare.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The share link carries the short name, not the merchant id.
				String URL = "http://m.rewardpoint.example/mr/MRTerms.aspx?m=" + SN;
				sharer(URL, Name);
			}
		});
		
		btnNoti.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) { NotiToggle(); }
		});
		
		// The host's setMapByCompID receives the merchant id.
		btnMap.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) { ((MainActivity)getActivity()).setMapByCompID(data); }
		});
    }
    
    protected void initData() {
    	// A NotiData of 1 means notifications are on, so the button offers to turn them off; any
    	// other value, including 0, offers to turn them on.
    	if(NotiData.equals("1"))
			btnNoti.setText(OffText);
		else
			btnNoti.setText(OnText);
    }
    
    protected void NotiToggle() {    	
    	// The handler overrides nothing, so the reply and any failure are ignored and the flag
    	// below flips at once: 1 becomes 0 and the button then reads the turn-on label.
    	general.Apps_MembershipNotiToggle(general.Session_GetMemID(context), data, new AsyncHttpResponseHandler() {});
    	
    	if(NotiData.equals("1"))
    		NotiData = "0";
    	else
    		NotiData = "1";
    	
    	initData();
    }
    
    protected void sharer(String URL, String NAME) {
		String finalShare = "I recommend this business to you," + NAME + " - " + URL + "\n\n" + "I also recommend you to download RewardPoint Online Loyalty apps by clicking this link http://d.rewardpoint.example";
		
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, finalShare);
		// The chooser lets the member pick any app that accepts plain text.
		startActivity(Intent.createChooser(sharingIntent, "Share To:"));
	}
    
    /**
     * Returns this so a caller can create and fill the page in one expression; the parent goes
     * into the static field shared by all instances.
     */
    public Fragment newFragmentWithData(String d, String n, String nd, Fragment pF, String shortname) {
		data = d;
		Name = n;
		NotiData = nd;
		parentFragment = pF;
		SN = shortname;
		
		return this;
	}
    
    protected void redirectFragment(Fragment fragment) {
		((MainActivity)getActivity()).addFragment(fragment);
	}

}
