/*
 * Shows the location settings layout under an action bar titled Location with an up arrow. Its
 * button opens the system location source settings.
 */
package com.solnovan.mygp_android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class LocationSettingActivity extends Activity {
@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locationsetting);

        ActionBar ab = getActionBar();
		ab.setTitle("Location");
        ab.setDisplayHomeAsUpEnabled(true);
        
        initInterface();
    }
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, the up arrow included, acts as Back.
		onBackPressed();
		return true;
	}
	
	Button btnLocationAccess;
	public void initInterface(){
		btnLocationAccess = (Button) findViewById(R.id.btnLocationAccess);
		btnLocationAccess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			    startActivity(intent);
			}
		});
		
	}
}
