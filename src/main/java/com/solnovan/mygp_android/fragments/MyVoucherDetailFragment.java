/*
 * Shows the details of one voucher taken from a JSON object handed in through storeData before the
 * fragment is displayed. Once the view exists, initControl looks up the widgets and wires the
 * merchant button, then initData copies the voucher fields into them. initData also starts a
 * network request for the merchant logo and schedules drawing the voucher number as a QR code
 * image. The voucher object is held in a static field, so every instance shows whatever object was
 * stored last. The merchant button opens MerchantInfoFragment through MainActivity.addFragment.
 */
package com.solnovan.mygp_android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.GPSTracker;
import com.solnovan.mygp_android.General;
import com.solnovan.mygp_android.MainActivity;
import com.solnovan.mygp_android.R;
import com.solnovan.mygp_android.qrcode.QRCodeEncoder;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyVoucherDetailFragment extends Fragment{

	Context context;
	GPSTracker gps;
	General general = new General();
	Activity activity;
	ProgressDialog progress;
	/**
	 * Static, so storeData on any instance replaces the object every detail fragment reads; it
	 * must be set before onViewCreated runs, or initData fails on null and the screen stays empty.
	 */
	static JSONObject data;
	
	TextView lblVoucherName, lblCompName, lblExp, lblCode;
	Button btnMerchant;
	ImageView imgVoucher, imgMerchant, imgQR;
	
	WebView wvOffer, wvCondition;
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = activity;
        // Assumes the host is MainActivity; the tracker is kept for the coordinates sent in
        // loadMerchantInfor.
        gps = ((MainActivity)getActivity()).getGPS();
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(
        	R.layout.myvoucher_detail, container, false);
    }
	
	@Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	// Any exception from either step, including a null data object, is dropped here, leaving
    	// the screen partly filled.
    	try
    	{
    		initControl(view);
            initData(view);
    	}
    	catch (Exception e) { }
    }

	protected void initControl(View view)
	{
		imgVoucher = (ImageView) view.findViewById(R.id.imgVoucher_Details_my);		
		imgMerchant = (ImageView) view.findViewById(R.id.imageMerchant_Voucher_my);
		imgQR = (ImageView) view.findViewById(R.id.imgQR_my);
		
		lblVoucherName = (TextView) view.findViewById(R.id.lblVoucherName_Details_my);
		lblCompName = (TextView) view.findViewById(R.id.lblMerchantName_Voucher_my);
		lblExp = (TextView) view.findViewById(R.id.lblExp_Voucher);
		lblCode = (TextView) view.findViewById(R.id.lblVoucherCode);
		
		btnMerchant = (Button) view.findViewById(R.id.btnViewMerchant_voucher_my);
		
		wvOffer = (WebView) view.findViewById(R.id.wv_offer);
		wvCondition = (WebView) view.findViewById(R.id.wv_Condition);
		
		// The image height comes from a value General keeps in the session, while the width fills
		// the parent.
		int size = general.Session_GetVoucherHeight(context);
		imgVoucher.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, size));

        
		
		btnMerchant.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// The tag holds the MerCompID that initData stores on the button.
            	String ID = btnMerchant.getTag().toString();
            	// MerchantInfoFragment gets its input through storeData before it is added, the
            	// same pattern this class uses.
            	Fragment f = Fragment.instantiate(getContext(), MerchantInfoFragment.class.getName());
            	((MerchantInfoFragment)f).storeData(ID);
            	redirectFragment(f);
            }
        });
	}
	
	protected void initData(View view)
	{
		try
		{
			//remove html tags
			String voucherName = Html.fromHtml(data.getString("VoucherName")).toString();
			lblVoucherName.setText(voucherName);
			// The image is only requested for a non-empty URL; a missing key throws JSONException,
			// which ends initData and skips every later field.
			if (data.getString("VoucherImage").length() > 0)
				Picasso.with(context).load(data.getString("VoucherImage")).into(imgVoucher);
			
			lblCode.setText(data.getString("VoucherNo"));
			lblCompName.setText(data.getString("Mer_CompName"));
			lblExp.setText(data.getString("ExpDate"));
			
			// fromHtml followed by toString leaves plain text, so the WebViews below receive the
			// text with its tags already removed.
			String offer = Html.fromHtml(data.getString("Offer")).toString();
			String condition = Html.fromHtml(data.getString("Condition")).toString();
			wvOffer.loadDataWithBaseURL("", offer, "text/html", "UTF-8", null);
			wvCondition.loadDataWithBaseURL("", condition, "text/html", "UTF-8", null);
			
			btnMerchant.setTag(data.getString("MerCompID"));
			
			// The logo arrives asynchronously and does not hold up the rest of initData.
			loadMerchantInfor(data.getString("MerCompID"));
			
			// The QR image is built half a second later on the view's UI queue; a failure there is
			// ignored and imgQR stays blank.
			view.postDelayed(new Runnable() {

			    @Override
			    public void run() {
			    	try
			    	{
			    		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(data.getString("VoucherNo"),
				        		null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), 500);
				    	
				        Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
				        
				        imgQR.setImageBitmap(bitmap);
			    	}
			    	catch (Exception e) { }                
			    }
			}, 500);			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	protected void loadMerchantInfor(String mercompID)
	{
		// Sends the session member ID, the merchant ID and the current GPS position. Only the logo
		// path of the first element in the converted reply is used. An empty reply throws, and
		// that exception is ignored. With no failure handler, a network error leaves the logo
		// empty.
		general.Apps_MembershipInfoGet(general.Session_GetMemID(context), 
				mercompID, gps.getLatitude(), gps.getLongitude(),
	                new AsyncHttpResponseHandler() {

	                @Override
	                public void onSuccess(String response) {
	                    try {
	                		JSONArray list = general.XMLtoJsonArray(response);
	                		final JSONObject element = (JSONObject) list.get(0);
	                		
	                		String logoPath = element.getString("Mer_LogoPath");
	            			Picasso.with(context).load(logoPath).into(imgMerchant);
	                    } catch (Exception e) {}
	                }
	            });
	}
	
	/**
	 * Writes the static field, so it affects every instance and must come before the fragment is
	 * shown.
	 */
	public void storeData(JSONObject data){
		this.data = data;	
	}
	
	protected void redirectFragment(Fragment f)
	{
        ((MainActivity) getActivity()).addFragment(f);
	}
}
