/*
 * Wraps a form-POST backend, a member session kept in SharedPreferences, and small text, layout
 * and drawing helpers used across the screens. Each backend method passes its name/value pairs to
 * post, which builds the form, picks the address and sends it through one lazily built client
 * shared by all instances. Before sending, the caller's handler is wrapped by kept so it stays
 * reachable until its request finishes. Replies arrive as XML holding a JSON array in an anyType
 * element; XMLtoJsonArray unwraps that and concatArray joins arrays. Session values live in two
 * preference files, both written synchronously with commit.
 */
package com.solnovan.mygp_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend calls, session values and small helpers shared by the screens.
 * Each backend call POSTs its arguments as form fields, named as the Java parameters, to
 * service address + method name. The service address is the system property "mygp.service"
 * (default http://127.0.0.1:8080/), read at each call.
 */
public class General {

	// Created on the first backend call and shared by every General (the implicit public no-arg
	// constructor is the one the callers use).
	private static AsyncHttpClient client;

	// ---- Backend calls ----

	public void Apps_MemberReg(String hpNum, String username, String pwd, String sponsorUsername, String rawPin, String fullName, String birthday, String email, double lat, double lng, AsyncHttpResponseHandler h) {
		// lat and lng are sent as String.valueOf text, so the 0 that GPSTracker returns when it
		// has no fix goes out as "0.0" and 3.139 goes out as "3.139".
		post("Apps_MemberReg", h, "hpNum", hpNum, "username", username, "pwd", pwd, "sponsorUsername", sponsorUsername, "rawPin", rawPin, "fullName", fullName, "birthday", birthday, "email", email, "lat", lat, "lng", lng);
	}

	public void Apps_MemberVerResend(String hpNum, AsyncHttpResponseHandler h) {
		post("Apps_MemberVerResend", h, "hpNum", hpNum);
	}

	public void Apps_MemberVerify(String hpNum, String code, AsyncHttpResponseHandler h) {
		post("Apps_MemberVerify", h, "hpNum", hpNum, "code", code);
	}

	public void Apps_MemberLogin(String user, String pwd, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_MemberLogin", h, "user", user, "pwd", pwd, "lat", lat, "lng", lng);
	}

	public void Apps_MemberInfoGet(String memID, AsyncHttpResponseHandler h) {
		post("Apps_MemberInfoGet", h, "memID", memID);
	}

	public void Apps_MemberInforUpdate(String memID, String fullName, String gender, String email, String bday, AsyncHttpResponseHandler h) {
		post("Apps_MemberInforUpdate", h, "memID", memID, "fullName", fullName, "gender", gender, "email", email, "bday", bday);
	}

	public void Apps_MemberHalalToggle(String memID, AsyncHttpResponseHandler h) {
		post("Apps_MemberHalalToggle", h, "memID", memID);
	}

	public void Apps_SocialInsert(String memID, String fbId, String fbName, String fbUserId, String fbLinkUri, String dob, String picUrl, String email, AsyncHttpResponseHandler h) {
		post("Apps_SocialInsert", h, "memID", memID, "fbId", fbId, "fbName", fbName, "fbUserId", fbUserId, "fbLinkUri", fbLinkUri, "dob", dob, "picUrl", picUrl, "email", email);
	}

	public void Apps_MemberGetPin(String pwd, String memID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_MemberGetPin", h, "pwd", pwd, "memID", memID, "lat", lat, "lng", lng);
	}

	public void Apps_MemberChgPin(String oldPin, String newPin, String memID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_MemberChgPin", h, "oldPin", oldPin, "newPin", newPin, "memID", memID, "lat", lat, "lng", lng);
	}

	public void Apps_MemberChgPwd(String oldPwd, String newPwd, String memID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_MemberChgPwd", h, "oldPwd", oldPwd, "newPwd", newPwd, "memID", memID, "lat", lat, "lng", lng);
	}

	public void Apps_MemberGCMRegister(String memID, String gcmToken, String macAddress, AsyncHttpResponseHandler h) {
		post("Apps_MemberGCMRegister", h, "memID", memID, "gcmToken", gcmToken, "macAddress", macAddress);
	}

	public void Apps_MemberGCMUnRegister(String memID, String gcmToken, String macAddress, AsyncHttpResponseHandler h) {
		post("Apps_MemberGCMUnRegister", h, "memID", memID, "gcmToken", gcmToken, "macAddress", macAddress);
	}

	public void Apps_QRMake(String memID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_QRMake", h, "memID", memID, "lat", lat, "lng", lng);
	}

	public void Apps_QRScan(String scanData, String memID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_QRScan", h, "scanData", scanData, "memID", memID, "lat", lat, "lng", lng);
	}

	public void APP_Point_iMoreGet(String memID, AsyncHttpResponseHandler h) {
		post("APP_Point_iMoreGet", h, "memID", memID);
	}

	public void Apps_Suggestion_Insert(String typeID, String description, String memID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_Suggestion_Insert", h, "typeID", typeID, "description", description, "memID", memID, "lat", lat, "lng", lng);
	}

	public void Apps_ShareRecordInsert(String memID, String remarks, AsyncHttpResponseHandler h) {
		post("Apps_ShareRecordInsert", h, "memID", memID, "remarks", remarks);
	}

	public void Apps_URLDecipher(String url, AsyncHttpResponseHandler h) {
		post("Apps_URLDecipher", h, "url", url);
	}

	public void App_getPublicIP(AsyncHttpResponseHandler h) {
		// With no name/value pairs the form is sent with no fields at all.
		post("App_getPublicIP", h);
	}

	public void App_Setting_ByCode(String code, AsyncHttpResponseHandler h) {
		post("App_Setting_ByCode", h, "code", code);
	}

	public void App_Setting_RatingList(AsyncHttpResponseHandler h) {
		post("App_Setting_RatingList", h);
	}

	public void App_Setting_AboutUS(AsyncHttpResponseHandler h) {
		post("App_Setting_AboutUS", h);
	}

	public void App_HowTo_Get(AsyncHttpResponseHandler h) {
		post("App_HowTo_Get", h);
	}

	public void Apps_HowToImageGet(String data, AsyncHttpResponseHandler h) {
		post("Apps_HowToImageGet", h, "data", data);
	}

	public void App_CountryPhoneList(AsyncHttpResponseHandler h) {
		post("App_CountryPhoneList", h);
	}

	public void App_MainMenu_List(AsyncHttpResponseHandler h) {
		post("App_MainMenu_List", h);
	}

	public void Apps_LocationList(AsyncHttpResponseHandler h) {
		post("Apps_LocationList", h);
	}

	public void Apps_DefaultLocationFilter(AsyncHttpResponseHandler h) {
		post("Apps_DefaultLocationFilter", h);
	}

	public void App_Category_List(AsyncHttpResponseHandler h) {
		post("App_Category_List", h);
	}

	public void App_Category_ListDownLine(String pID, AsyncHttpResponseHandler h) {
		post("App_Category_ListDownLine", h, "pID", pID);
	}

	public void Apps_AdsList(AsyncHttpResponseHandler h) {
		post("Apps_AdsList", h);
	}

	public void Apps_FloatingAds_MainList(String memID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_FloatingAds_MainList", h, "memID", memID, "lat", lat, "lng", lng);
	}

	public void Apps_FloatingAds_ChildList(String floatingAdID, AsyncHttpResponseHandler h) {
		post("Apps_FloatingAds_ChildList", h, "floatingAdID", floatingAdID);
	}

	public void Voucher_ListByGPS(String memID, String categoryID, String page, String locationID, String sortID, double lat, double lng, String typeID, String search, AsyncHttpResponseHandler h) {
		// page and the ids are sent exactly as the caller formats them; only null is changed, and
		// it becomes "".
		post("Voucher_ListByGPS", h, "memID", memID, "categoryID", categoryID, "page", page, "locationID", locationID, "sortID", sortID, "lat", lat, "lng", lng, "typeID", typeID, "search", search);
	}

	public void Apps_Merchant_Happenings(String memID, String p2, String section, String page, String categoryID, String search, double lat, double lng, String locationID, String sortID, String typeID, String macAddress, String publicIP, AsyncHttpResponseHandler h) {
		// Thirteen fields plus the handler; post pairs each name with the argument that follows
		// it, so the order of a name and its value must stay matched when editing.
		post("Apps_Merchant_Happenings", h, "memID", memID, "p2", p2, "section", section, "page", page, "categoryID", categoryID, "search", search, "lat", lat, "lng", lng, "locationID", locationID, "sortID", sortID, "typeID", typeID, "macAddress", macAddress, "publicIP", publicIP);
	}

	public void Apps_MembershipListGet(String memID, String p2, String section, String page, String categoryID, String search, double lat, double lng, String locationID, String sortID, String typeID, String macAddress, String publicIP, AsyncHttpResponseHandler h) {
		post("Apps_MembershipListGet", h, "memID", memID, "p2", p2, "section", section, "page", page, "categoryID", categoryID, "search", search, "lat", lat, "lng", lng, "locationID", locationID, "sortID", sortID, "typeID", typeID, "macAddress", macAddress, "publicIP", publicIP);
	}

	public void Apps_MembershipInfoGet(String memID, String merCompID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_MembershipInfoGet", h, "memID", memID, "merCompID", merCompID, "lat", lat, "lng", lng);
	}

	public void Apps_MemberLikeMerchant(String memID, String merCompID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_MemberLikeMerchant", h, "memID", memID, "merCompID", merCompID, "lat", lat, "lng", lng);
	}

	public void Apps_MembershipNotiToggle(String memID, String merCompID, AsyncHttpResponseHandler h) {
		post("Apps_MembershipNotiToggle", h, "memID", memID, "merCompID", merCompID);
	}

	public void Apps_MembershipBranchGetByComp2(String merCompID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_MembershipBranchGetByComp2", h, "merCompID", merCompID, "lat", lat, "lng", lng);
	}

	public void Apps_MerchantTermPhotoList(String data, AsyncHttpResponseHandler h) {
		post("Apps_MerchantTermPhotoList", h, "data", data);
	}

	public void Apps_HappenningLocationList(String param, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Apps_HappenningLocationList", h, "param", param, "lat", lat, "lng", lng);
	}

	public void App_Merchant_HappeningsHeartGet(String promoID, String memID, AsyncHttpResponseHandler h) {
		post("App_Merchant_HappeningsHeartGet", h, "promoID", promoID, "memID", memID);
	}

	public void App_Merchant_HappeningsHeartAdd(String promoID, String memID, String rating, String comment, double lat, double lng, AsyncHttpResponseHandler h) {
		post("App_Merchant_HappeningsHeartAdd", h, "promoID", promoID, "memID", memID, "rating", rating, "comment", comment, "lat", lat, "lng", lng);
	}

	public void App_Merchant_HappeningsHeartGet_ByPromoID(String promoID, AsyncHttpResponseHandler h) {
		post("App_Merchant_HappeningsHeartGet_ByPromoID", h, "promoID", promoID);
	}

	public void Voucher_ListByCompID(String merCompID, AsyncHttpResponseHandler h) {
		post("Voucher_ListByCompID", h, "merCompID", merCompID);
	}

	public void Apps_Voucher_ListByID(String voucherID, AsyncHttpResponseHandler h) {
		post("Apps_Voucher_ListByID", h, "voucherID", voucherID);
	}

	public void Voucher_ListByMemID(String memID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Voucher_ListByMemID", h, "memID", memID, "lat", lat, "lng", lng);
	}

	public void Voucher_Purchase(String memID, String voucherType, String merCompID, double lat, double lng, AsyncHttpResponseHandler h) {
		post("Voucher_Purchase", h, "memID", memID, "voucherType", voucherType, "merCompID", merCompID, "lat", lat, "lng", lng);
	}

	public void Apps_MemberGroupMsgGet(String groupID, String memID, AsyncHttpResponseHandler h) {
		post("Apps_MemberGroupMsgGet", h, "groupID", groupID, "memID", memID);
	}

	public void Apps_News_ViewAdd(String newsID, String memID, double lat, double lng, String macAddress, String publicIP, AsyncHttpResponseHandler h) {
		post("Apps_News_ViewAdd", h, "newsID", newsID, "memID", memID, "lat", lat, "lng", lng, "macAddress", macAddress, "publicIP", publicIP);
	}

	public void getMapMarker(double lat, double lng, AsyncHttpResponseHandler h) {
		post("getMapMarker", h, "lat", lat, "lng", lng);
	}

	public void getMapMarkerByID(double lat, double lng, String merCompID, AsyncHttpResponseHandler h) {
		post("getMapMarkerByID", h, "lat", lat, "lng", lng, "merCompID", merCompID);
	}

	/** POSTs name/value pairs (null sent as "", numbers as their String.valueOf text). */
	private void post(String method, AsyncHttpResponseHandler h, Object... nameValues) {
		RequestParams params = new RequestParams();
		// Entries are read two at a time as name then value; with an odd count the last name is
		// dropped, e.g. three entries give only the pair at index 0. A null value becomes ""
		// rather than the text "null".
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			params.put((String) nameValues[i], nameValues[i + 1] == null ? "" : String.valueOf(nameValues[i + 1]));
		}
		// Read on every call, so a changed property takes effect from the next request on.
		String service = System.getProperty("mygp.service", "http://127.0.0.1:8080/");
		// A service value without a trailing slash gets one before the method name, so the method
		// never runs into the last path segment. A null handler is swapped for a new default one,
		// which guarantees kept always has something to forward to.
		client().post(service.endsWith("/") ? service + method : service + "/" + method, params, kept(h == null ? new AsyncHttpResponseHandler() : h));
	}

	// loopj 1.4.4 reaches a handler from the main thread only through a weak reference, so an
	// answer is lost when the GC runs before it is delivered and nothing else holds the handler.
	// Each call's handler is passed on through one that stays held here until its request ends.
	private static final Set<AsyncHttpResponseHandler> pending = Collections.synchronizedSet(new HashSet<AsyncHttpResponseHandler>());

	/**
	 * The wrapper forwards all four callbacks unchanged. Its only job is to be strongly referenced
	 * from pending between the call and onFinish.
	 */
	private static AsyncHttpResponseHandler kept(final AsyncHttpResponseHandler h) {
		AsyncHttpResponseHandler keeper = new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				h.onStart();
			}

			@Override
			public void onSuccess(int status, Header[] headers, byte[] body) {
				h.onSuccess(status, headers, body);
			}

			@Override
			public void onFailure(int status, Header[] headers, byte[] body, Throwable error) {
				h.onFailure(status, headers, body, error);
			}

			@Override
			public void onFinish() {
				// Removed before forwarding, so the wrapper is released even when the caller's
				// onFinish throws. The anonymous class keeps Object identity equality, so each
				// request is its own entry in the set.
				pending.remove(this);
				h.onFinish();
			}
		};
		// Added before the wrapper is handed to client().post, so it is already held when the
		// request starts. The set is synchronized because adds come from the calling thread and
		// removes come from wherever onFinish is delivered.
		pending.add(keeper);
		return keeper;
	}

	private static synchronized AsyncHttpClient client() {
		// Synchronized lazy creation, so two first calls racing from different threads still end
		// up sharing one client.
		if (client == null) client = new AsyncHttpClient() {
			// loopj hands every request one shared HttpContext, where HttpClient keeps the request's
			// connection; a parallel request could then read another's released connection and fail
			// with "Connection has been shut down". Each request gets a context of its own on top.
			@Override
			protected RequestHandle sendRequest(DefaultHttpClient c, HttpContext shared, HttpUriRequest request, String contentType, ResponseHandlerInterface h, Context context) {
				// BasicHttpContext(shared) makes shared the parent: lookups fall back to the
				// shared values, but anything HttpClient sets during this request stays in the new
				// child context.
				return super.sendRequest(c, new BasicHttpContext(shared), request, contentType, h, context);
			}
		};
		return client;
	}

	// ---- Replies ----

	private static final Pattern XML_ENTITY = Pattern.compile("&(lt|gt|amp|quot|apos|#[0-9]{1,7}|#x[0-9a-fA-F]{1,6});");

	/** The JSON array inside the reply's anyType element, XML entities decoded. */
	public JSONArray XMLtoJsonArray(String xml) throws JSONException {
		// A null reply is reported as a JSONException, so callers that already catch JSONException
		// also handle a missing body.
		if (xml == null) throw new JSONException("No reply");
		int open = xml.indexOf("<anyType");
		// start is the '>' that closes the opening tag, which skips any attributes the anyType
		// element carries.
		int start = open < 0 ? -1 : xml.indexOf('>', open);
		// lastIndexOf takes the final closing tag, so everything between the first opening tag and
		// the last closing tag is kept.
		int end = xml.lastIndexOf("</anyType>");
		// E.g. <anyType attr="x">[{"n":"a &amp; b"}]</anyType> gives [{"n":"a & b"}]. Without both
		// tags in order, the whole reply is parsed as it is, with no entity decoding.
		String text = (start >= 0 && end > start) ? xmlText(xml.substring(start + 1, end)) : xml;
		// Trim drops the whitespace around the array. Text that is not a JSON array makes the
		// JSONArray constructor throw JSONException.
		return new JSONArray(text.trim());
	}

	private String xmlText(String s) {
		Matcher m = XML_ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// group(1) is the entity without its & and ;. "#x263A" is read as hex and "#9786" as
			// decimal, and both give the same code point. Character.toChars throws
			// IllegalArgumentException above 0x10FFFF, which the seven-digit decimal form can
			// reach.
			String e = m.group(1);
			String r;
			// Only these five named entities are recognised; any other &name; does not match the
			// pattern and is copied through unchanged.
			if (e.equals("lt")) r = "<";
			else if (e.equals("gt")) r = ">";
			else if (e.equals("amp")) r = "&";
			else if (e.equals("quot")) r = "\"";
			else if (e.equals("apos")) r = "'";
			else r = new String(Character.toChars(e.startsWith("#x") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
			// quoteReplacement is needed because a decoded "$" or "\" (for example from "&#36;")
			// would otherwise be read by appendReplacement as a group reference or an escape.
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		// Copies the text after the last entity; without this step everything following the final
		// match would be lost.
		m.appendTail(sb);
		return sb.toString();
	}

	/** Appends the rows of add to values and returns values. */
	public JSONArray concatArray(JSONArray values, JSONArray add) throws JSONException {
		// A non-null values array is changed in place and returned, not copied. A null values
		// starts a new array, and a null add appends nothing.
		JSONArray out = values == null ? new JSONArray() : values;
		for (int i = 0; add != null && i < add.length(); i++) {
			out.put(add.get(i));
		}
		return out;
	}

	// ---- Session ----

	private SharedPreferences pref(Context c) {
		// Member and screen state lives in this file; Session_ClearALL empties only this one.
		return c.getSharedPreferences("myGP", Context.MODE_PRIVATE);
	}

	/**
	 * The push token and the notification switch live in a separate file, so they survive
	 * Session_ClearALL.
	 */
	private SharedPreferences gcmPref(Context c) {
		return c.getSharedPreferences("myGPGCM", Context.MODE_PRIVATE);
	}

	private String getStr(Context c, String key, String def) {
		return pref(c).getString(key, def);
	}

	private void putStr(Context c, String key, String value) {
		// commit writes synchronously before returning, so a read right after sees the value; its
		// boolean result is not checked.
		pref(c).edit().putString(key, value).commit();
	}

	private int getInt(Context c, String key, int def) {
		return pref(c).getInt(key, def);
	}

	private void putInt(Context c, String key, int value) {
		pref(c).edit().putInt(key, value).commit();
	}

	public void Session_ClearALL(Context c) {
		// Logs out by erasing MemID and MemInfor along with every other key here, which includes
		// stored heights and the rating state.
		pref(c).edit().clear().commit();
	}

	/** A member is logged in when the stored id is numeric and not -1 and member info is stored. */
	public boolean Session_CheckMemberLogin(Context c) {
		String memID = Session_GetMemID(c);
		try {
			// An empty or non-numeric id, or "-1", fails first. An id such as "57" also needs
			// MemInfor to hold at least one key: the stored default "{}" has length 0, and text
			// that is not a JSON object throws and gives false.
			return isNumeric(memID) && !memID.equals("-1") && Session_GetMemInfor(c).length() > 0;
		} catch (JSONException e) {
			return false;
		}
	}

	public String Session_GetMemID(Context c) {
		return getStr(c, "MemID", "");
	}

	public void Session_SetMemID(Context c, String memID) {
		putStr(c, "MemID", memID);
	}

	public JSONObject Session_GetMemInfor(Context c) throws JSONException {
		// The default "{}" keeps callers from getting null. Stored text that is not a JSON object
		// throws JSONException.
		return new JSONObject(getStr(c, "MemInfor", "{}"));
	}

	public void Session_SetMemInfor(Context c, JSONObject info) {
		// Null is stored as "{}", which Session_CheckMemberLogin then treats as logged out.
		putStr(c, "MemInfor", info == null ? "{}" : info.toString());
	}

	public String Session_GetHPNum(Context c) {
		return getStr(c, "HPNum", "");
	}

	public void Session_SetHPNum(Context c, String hpNum) {
		putStr(c, "HPNum", hpNum);
	}

	public int Session_GetFirstLoad(Context c) {
		return getInt(c, "FirstLoad", 0);
	}

	public void Session_SetFirstLoad(Context c, int value) {
		putInt(c, "FirstLoad", value);
	}

	public String Session_GetGCM(Context c) {
		return gcmPref(c).getString("GCM", "");
	}

	public void Session_SetGCM(Context c, String token) {
		gcmPref(c).edit().putString("GCM", token).commit();
	}

	public String Session_GetNoti(Context c) {
		// Notifications count as on ("1") until set. Session_SetNoti with any value other than
		// "1", null included, turns them off and this then returns "".
		return gcmPref(c).getBoolean("NOTI", true) ? "1" : "";
	}

	public void Session_SetNoti(Context c, String value) {
		gcmPref(c).edit().putBoolean("NOTI", "1".equals(value)).commit();
	}

	public String Session_GetMailID(Context c) {
		return getStr(c, "MailID", "");
	}

	public void Session_SetMailID(Context c, String mailID) {
		putStr(c, "MailID", mailID);
	}

	public int Session_GetSocialConnect(Context c) {
		return getInt(c, "SocialConnect", 0);
	}

	public void Session_SetSocialConnect(Context c, int value) {
		putInt(c, "SocialConnect", value);
	}

	public String Session_GetAnimation(Context c) {
		return getStr(c, "Animation", "");
	}

	public void Session_SetAnimation(Context c, String value) {
		putStr(c, "Animation", value);
	}

	public String Session_getMenuList(Context c) {
		return getStr(c, "MenuList", "[]");
	}

	public void Session_setMenuList(Context c, JSONArray list) {
		// list must not be null; calling toString on null throws NullPointerException before
		// anything is written.
		putStr(c, "MenuList", list.toString());
	}

	public String Session_getPhoneList(Context c) {
		return getStr(c, "PhoneList", "[]");
	}

	public void Session_setPhoneList(Context c, JSONArray list) {
		putStr(c, "PhoneList", list.toString());
	}

	public String Session_getRatingList(Context c) {
		return getStr(c, "RatingList", "[]");
	}

	public void Session_setRatingList(Context c, JSONArray list) {
		putStr(c, "RatingList", list.toString());
	}

	public void Session_setRatingCheck(Context c, boolean ask) {
		pref(c).edit().putBoolean("RatingCheck", ask).commit();
	}

	/**
	 * True when the rating prompt is due: asking is still on and at least the given days have passed
	 * since the first check or the last prompt. The first check and each prompt store the time.
	 */
	public boolean Session_isNotifyDate(Context c, long days) {
		SharedPreferences p = pref(c);
		// Once RatingCheck is stored false, the prompt is never due again until Session_ClearALL
		// removes the key.
		if (!p.getBoolean("RatingCheck", true)) return false;
		long now = System.currentTimeMillis();
		long since = p.getLong("RatingDate", 0);
		// days*24L forces long arithmetic so large day counts do not overflow int. With days=3 the
		// gap must reach 259200000 ms.
		if (since > 0 && now - since < days * 24L * 60 * 60 * 1000) return false;
		// Reached on the first check (since is 0) and whenever the gap has passed; both store now
		// as the new start.
		p.edit().putLong("RatingDate", now).commit();
		// The first check only records the time and returns false; the prompt is due from the next
		// check that finds the gap has passed.
		return since > 0;
	}

	/** Appends [merID, merProfile, frenID, frenProfile, msg, date] to the stored PM list. */
	public void Session_setPMList(Context c, String merID, String merProfile, String frenID, String frenProfile, String msg) {
		try {
			JSONArray row = new JSONArray();
			// JSONArray.put adds nulls as JSON null, so the row always has six cells in this
			// order.
			row.put(merID).put(merProfile).put(frenID).put(frenProfile).put(msg);
			// Day/month/four-digit year, then the 12-hour hour without a leading zero, minutes and
			// an AM/PM marker; Locale.US keeps the marker in English.
			row.put(new SimpleDateFormat("dd/MM/yyyy h:mm a", Locale.US).format(new Date()));
			// Read, append, then write back the whole list. Two calls running at the same time can
			// therefore lose a row.
			putStr(c, "PM_LIST", new JSONArray(Session_getPMList(c)).put(row).toString());
		} catch (JSONException e) {
			// If the stored text is not a JSON array, the list is reset to empty and this row is
			// not kept.
			putStr(c, "PM_LIST", "[]");
		}
	}

	public String Session_getPMList(Context c) {
		return getStr(c, "PM_LIST", "[]");
	}

	public void Session_cleanPMList(Context c) {
		putStr(c, "PM_LIST", "[]");
	}

	public String Session_GetDefaultLocationID(Context c) {
		return getStr(c, "DefaultLocationID", "");
	}

	public void Session_SetDefaultLocationID(Context c, String id) {
		putStr(c, "DefaultLocationID", id);
	}

	public String Session_GetDefaultLocationName(Context c) {
		return getStr(c, "DefaultLocationName", "");
	}

	public void Session_SetDefaultLocationName(Context c, String name) {
		putStr(c, "DefaultLocationName", name);
	}

	public String Session_GetPublicIP(Context c) {
		return getStr(c, "PublicIP", "");
	}

	public void Session_SetPublicIP(Context c, String ip) {
		putStr(c, "PublicIP", ip);
	}

	/** Nothing stops the gallery pager, so it may always be swiped. */
	public boolean Session_GetPagerStatus(Context c) {
		return pref(c).getBoolean("PagerStatus", true);
	}

	public int Session_GetDeviceHeight(Context c) {
		// Until a height is stored, the current display height in pixels is returned, so the value
		// can change with rotation.
		return getInt(c, "DeviceHeight", c.getResources().getDisplayMetrics().heightPixels);
	}

	public void Session_SetDeviceHeight(Context c, int px) {
		putInt(c, "DeviceHeight", px);
	}

	// Image heights in px; until MainActivity measures them the image keeps its own height.
	public int Session_GetVoucherHeight(Context c) {
		// WRAP_CONTENT is -2, so a stored -2 and an unmeasured value cannot be told apart.
		return getInt(c, "VoucherHeight", ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void Session_SetVoucherHeight(Context c, int px) {
		putInt(c, "VoucherHeight", px);
	}

	public int Session_GetCoverHeight(Context c) {
		return getInt(c, "CoverHeight", ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void Session_SetCoverHeight(Context c, int px) {
		putInt(c, "CoverHeight", px);
	}

	public int Session_GetAdsHeight(Context c) {
		return getInt(c, "AdsHeight", ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void Session_SetAdsHeight(Context c, int px) {
		putInt(c, "AdsHeight", px);
	}

	public int Session_GetPromoHeight(Context c) {
		return getInt(c, "PromoHeight", ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public void Session_SetPromoHeight(Context c, int px) {
		putInt(c, "PromoHeight", px);
	}

	public String Session_GetMapType(Context c) {
		return getStr(c, "MapType", "");
	}

	public void Session_SetMapType(Context c, String type) {
		putStr(c, "MapType", type);
	}

	public String Session_GetMapItemCompID(Context c) {
		return getStr(c, "MapItemCompID", "");
	}

	public void Session_SetMapItemCompID(Context c, String compID) {
		putStr(c, "MapItemCompID", compID);
	}

	public String Session_GetMapItemTitle(Context c) {
		return getStr(c, "MapItemTitle", "");
	}

	public void Session_SetMapItemTitle(Context c, String title) {
		putStr(c, "MapItemTitle", title);
	}

	public String Session_GetMapItemDesc(Context c) {
		return getStr(c, "MapItemDesc", "");
	}

	public void Session_SetMapItemDesc(Context c, String desc) {
		putStr(c, "MapItemDesc", desc);
	}

	/** Latitude, despite the name. */
	public String Session_GetMapItemLang(Context c) {
		return getStr(c, "MapItemLang", "");
	}

	public void Session_SetMapItemLang(Context c, String lat) {
		putStr(c, "MapItemLang", lat);
	}

	public String Session_GetMapItemLong(Context c) {
		return getStr(c, "MapItemLong", "");
	}

	public void Session_SetMapItemLong(Context c, String lng) {
		putStr(c, "MapItemLong", lng);
	}

	// ---- Helpers ----

	/** Integer text (an optional leading minus and digits) that fits an int. */
	public boolean isNumeric(String s) {
		// The regex rejects "+5", " 5" and "", and accepts "-1". The parse then turns away digit
		// strings too big for an int, e.g. "2147483648" gives false.
		if (s == null || !s.matches("-?\\d+")) return false;
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** "+60" and "012 345-6789" give "+60123456789": spaces and dashes go, and so does one leading 0. */
	public String phonePrefixAndNumberCheck(String prefix, String number) {
		// Removes all whitespace and dashes anywhere in the number; a null number counts as "".
		String n = number == null ? "" : number.replaceAll("[\\s-]", "");
		// Only one zero is removed: "0012" becomes "012".
		if (n.startsWith("0")) n = n.substring(1);
		// A null prefix adds nothing; otherwise the prefix is trimmed but not checked, so a
		// missing "+" stays missing.
		return (prefix == null ? "" : prefix.trim()) + n;
	}

	public int dpToPx(int dp, Context c) {
		// E.g. 10 dp at density 2.625 is 26.25 px, rounded to 26; at density 1.5 it is exactly 15.
		return Math.round(dpToPxExactly(dp, c));
	}

	public float dpToPxExactly(int dp, Context c) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
	}

	/**
	 * Case-insensitive. MerCompID must be the first query parameter or follow an '&', and may be
	 * followed only by '&' or '#' and more text. One to nine digits always fit an int, so parseInt
	 * cannot overflow here.
	 */
	private static final Pattern MERCHANT_LINK = Pattern.compile("(?i)^https?://[^?#\\s]+\\?(?:[^#\\s]*&)?MerCompID=(\\d{1,9})(?:[&#]\\S*)?$");

	/** The merchant id of a merchant link (http(s)://host/path?...MerCompID=12...), else -1. */
	public int getMerchantIDByURL(String url) {
		Matcher m = MERCHANT_LINK.matcher(url == null ? "" : url.trim());
		// "?a=1&MerCompID=42&b=2" gives 42. "?MerCompID=42x", a ten-digit id, or a link with
		// spaces all give -1.
		return m.matches() ? Integer.parseInt(m.group(1)) : -1;
	}

	public Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		// A new ARGB_8888 bitmap of the same size is drawn on, and the source bitmap is not
		// modified.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn opaque first; it becomes the mask.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		// SRC_IN keeps source pixels only where the mask has alpha, so the corners outside the arc
		// stay transparent. With radius 0 the result is a plain copy.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/** The hardware address of the named interface as "AA:BB:..", or "" when there is none. */
	public static String getMACAddress(String interfaceName) {
		try {
			// Any failure, a missing interface included, returns "" instead of throwing.
			NetworkInterface ni = NetworkInterface.getByName(interfaceName);
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			if (mac == null) return "";
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				if (sb.length() > 0) sb.append(':');
				// Formatter treats a negative Byte as unsigned, so a byte of -1 prints as "FF",
				// not as a wider hex value.
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
