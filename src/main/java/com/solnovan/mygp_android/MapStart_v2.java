/*
 * Shows a Google map once Play services report success; otherwise it shows the services error
 * dialog with request code 10. When the map is ready, loadMapItem reads the session map type:
 * SINGLE places one stored marker, ALL loads markers near the device, and COMP loads one company's
 * markers. Any other type leaves the map empty. gps is created in onCreate and read for the device
 * position in the ALL and COMP cases.
 */
package com.solnovan.mygp_android;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapStart_v2 extends FragmentActivity {
	private GoogleMap gm;
	GPSTracker gps;
	General general = new General();
	int mapPointerRes;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_v2);

		// Every marker uses this same icon.
		mapPointerRes = R.drawable.maplogo;

		// Get Location
		gps = new GPSTracker(this);

		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(getBaseContext());
		if(result == ConnectionResult.SUCCESS){
			SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			supportMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					gm = googleMap;
					loadMapItem();
				}
			});
		}else{
			int requestCode = 10;
			Dialog dialog = googleAPI.getErrorDialog(this, result, requestCode);
			dialog.show();
		}
	}

	protected void loadMapItem() {
		// The my-location layer is turned on only on Android 6.0 and up, and only when fine and
		// coarse location are both granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			gm.setMyLocationEnabled(true);
		}

		String MAPTYPE = general.Session_GetMapType(getApplicationContext());
		
		if (MAPTYPE.equals("SINGLE")) {

			// The stored latitude and longitude strings are parsed as doubles. This branch has no
			// catch, so a non-numeric value throws out of loadMapItem.
			double pLat = Double.parseDouble(general.Session_GetMapItemLang(getApplicationContext()));
			double pLong = Double.parseDouble(general.Session_GetMapItemLong(getApplicationContext()));
			gm.addMarker(new MarkerOptions().position(new LatLng(pLat, pLong)).title(general.Session_GetMapItemTitle(getApplicationContext())).snippet(general.Session_GetMapItemDesc(getApplicationContext())).icon(BitmapDescriptorFactory.fromResource(mapPointerRes)));
			// zoom uses a fixed level of 20.
			zoom(new LatLng(pLat, pLong));

		} else if (MAPTYPE.equals("ALL")) {

			try {
				double pLat = gps.getLatitude();
				double pLong = gps.getLongitude();
				// The camera moves to the device at level 15 before the request, and markers
				// appear when the response arrives.
				zoomWithAmount(new LatLng(pLat, pLong), 15);
				
				general.getMapMarker(pLat, pLong, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						try {
							double la;
							double lo;
							String dist;
							String title;
							String addr;
							// Each record supplies la and lo as coordinates, t as the title, and a
							// and d, which become the snippet "address distance". A parse error
							// stops the loop and keeps the markers already added.
							JSONArray allMerchant = general.XMLtoJsonArray(response);

							if (allMerchant != null) {
								for (int i = 0; i < allMerchant.length(); i++) {
									JSONObject jObj = allMerchant.getJSONObject(i);
									la = Double.parseDouble(jObj.getString("la"));
									lo = Double.parseDouble(jObj.getString("lo"));
									title = jObj.getString("t");
									addr = jObj.getString("a");
									dist = jObj.getString("d").trim();
									gm.addMarker(new MarkerOptions().position(new LatLng(la, lo)).title(title).snippet(addr + " " + dist).icon(BitmapDescriptorFactory.fromResource(mapPointerRes)));
								}
							}
						} catch (Exception er) {
							er.printStackTrace();
						}
					}
				});
			} catch (Exception er) {
				Toast.makeText(getApplicationContext(), er.toString(), Toast.LENGTH_LONG).show();
			}
		} else if (MAPTYPE.equals("COMP")) {
			try {
				double pLat = gps.getLatitude();
				double pLong = gps.getLongitude();
				// The camera first goes to the device at level 20 and is moved again once the
				// response arrives.
				zoom(new LatLng(pLat, pLong));
				String pComp = general.Session_GetMapItemCompID(getApplicationContext());

				general.getMapMarkerByID(pLat, pLong, pComp, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String response) {
						try {
							double la;
							double lo;
							String dist;
							String title;
							String addr;
							JSONArray allMerchant = general.XMLtoJsonArray(response);

							if (allMerchant != null) {
								// Starts at the device position and is overwritten by each record.
								// Three records put the final level-15 zoom on the third record's
								// position; zero records zoom back to the device position read at
								// response time.
								double zoomLat = gps.getLatitude();
								double zoomLong = gps.getLongitude();
								for (int i = 0; i < allMerchant.length(); i++) {
									JSONObject jObj = allMerchant.getJSONObject(i);
									
									la = Double.parseDouble(jObj.getString("la"));
									lo = Double.parseDouble(jObj.getString("lo"));
									title = jObj.getString("t");
									addr = jObj.getString("a");
									dist = jObj.getString("d").trim();
									zoomLat = la;
									zoomLong = lo;
									
									gm.addMarker(new MarkerOptions().position(new LatLng(la, lo)).title(title).snippet(addr + " " + dist).icon(BitmapDescriptorFactory.fromResource(mapPointerRes)));
								}
								zoomWithAmount(new LatLng(zoomLat, zoomLong), 15);
							}
						} catch (Exception er) {
						}
					}
				});
			} catch (Exception er) {
				Toast.makeText(getApplicationContext(), er.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	protected void zoom(LatLng myLatLng) {
		CameraPosition myPosition = new CameraPosition.Builder().target(myLatLng).zoom(20).build();
		gm.animateCamera(CameraUpdateFactory.newCameraPosition(myPosition));
	}
	
	protected void zoomWithAmount(LatLng myLatLng, int zooming) {
		CameraPosition myPosition = new CameraPosition.Builder().target(myLatLng).zoom(zooming).build();
		gm.animateCamera(CameraUpdateFactory.newCameraPosition(myPosition));
	}
}
