/*
 * Keeps push-messaging state in the SharedPreferences given to the constructor: the notification
 * switch under NOTI, the pending-mail fields under the MAIL_ keys, and a message history under
 * PM_LIST stored as JSON array text. Registration calls pass IDs on to General, and unregistration
 * reads the ID saved under GCM. setPMList appends to the history, getPMList reads it back and
 * cleanPMList empties it.
 */
package com.solnovan.mygp_android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

import org.json.JSONArray;

public class GCM extends Activity {
	
	General general = new General();
	SharedPreferences	prefData;
	public String DATEFORMAT_DISPLAY = "dd/MM/yyyy h:mm a";
	
	public GCM(SharedPreferences prefs, Context context){
		this.prefData = prefs;
	}
	
	public void GCMRegister(String pMemID, String gcm, String pMac){
		try{
			// An empty ID skips the call; a null gcm throws, and the catch only logs it.
			if(!gcm.equals("")){
				general.Apps_MemberGCMRegister(pMemID, gcm, pMac,null);
			}
		}catch(Exception e){
			Log.i("myGP", e.toString());
		}
	}
	
	public void GCMUnRegister(String pMemID, String pMac){
		try{
			String REG_ID = prefData.getString("GCM", "");
			general.Apps_MemberGCMUnRegister(pMemID, REG_ID, pMac,null);
		}catch(Exception e){
		}
	}
	
	public int getGCMNoty(){
		// Notifications count as on until a value is stored; true maps to 1 and false to 0.
		Boolean bolGet = prefData.getBoolean("NOTI", true);
		return (bolGet)?1:0;
	}
	
	public void GCMNoty(int keyID){
		// Only 1 turns notifications on; 0, -1 or any other value turns them off.
		if(keyID==1) prefData.edit().putBoolean("NOTI", true).commit();
		else prefData.edit().putBoolean("NOTI", false).commit();
	}
	
	public void clearPM(){
		prefData.edit().putInt("MAIL_ID", 0).commit();
		prefData.edit().putInt("MAIL_merID", 0).commit();
		prefData.edit().putInt("MAIL_frenID", 0).commit();
		prefData.edit().putString("MAIL_PRO", "").commit();
		prefData.edit().putString("MAIL_MERPRO", "").commit();
		prefData.edit().putString("MAIL_TITLE", "").commit();
		prefData.edit().putString("MAIL_DATA", "").commit();
	}
	
	public void setPMList(String pMerID, String pMerProfile, String pFrenID, String pFrenProfile, String pMsg){		
		try{
			// Each entry is a six-element array that ends with the current timestamp and is
			// appended after the stored list; if any step throws, the whole stored list is reset
			// to an empty array.
			JSONArray jsonArrayItem = new JSONArray();
			jsonArrayItem.put(pMerID);
			jsonArrayItem.put(pMerProfile);	
			jsonArrayItem.put(pFrenID);
			jsonArrayItem.put(pFrenProfile);	
			jsonArrayItem.put(pMsg);
			jsonArrayItem.put(getDateNow());
			JSONArray jsonArrayMain = new JSONArray(getPMList());
			jsonArrayMain.put(jsonArrayItem);
			prefData.edit().putString("PM_LIST", jsonArrayMain.toString()).commit();
		}catch(Exception e){
			e.printStackTrace();
			prefData.edit().putString("PM_LIST", "[]").commit();
		}
	}
	
	public void cleanPMList(){
		prefData.edit().putString("PM_LIST", "[]").commit();
	}
	
	public String getPMList(){
		try{
			return new JSONArray(prefData.getString("PM_LIST", "[]")).toString();
		}catch(Exception e){
			e.printStackTrace();
			return "[]";
		}
	}
	
	public String getDateNow(){
		try{
			Date date = new Date();     
			return DateFormat.format(DATEFORMAT_DISPLAY, date).toString();
		}catch(Exception e){
			return e.toString();
		}
	}
}
