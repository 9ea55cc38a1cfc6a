/*
 * Hosts the app's screens as fragments in the R.id.content container, with a left navigation
 * drawer and a right search drawer around them. The left drawer is a profile header plus
 * NavigationAdapter rows, and a tap on a row either shows a dialog, starts another activity, or
 * swaps fragments through replaceFragment and addFragment. The right drawer's SmartFilterAdapter
 * shows category, location and sort lists: when it opens, extractParameter copies the filter state
 * out of FirstFragment, and a choice writes it back through putParameter. onCreate starts the list
 * loading as a chain (locations, then categories, then sort options), and each step runs only when
 * the one before returned rows. Features that need a member call askLogin with a
 * REQUEST_LOGIN_FOR_* code, and onActivityResult uses that code to resume the waiting action; any
 * code it does not match goes to the Facebook CallbackManager.
 */
package com.solnovan.mygp_android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.solnovan.mygp_android.fragments.FirstFragment;
import com.solnovan.mygp_android.fragments.HowToFragment;
import com.solnovan.mygp_android.fragments.MerchantInfoFragment;
import com.solnovan.mygp_android.fragments.MyProfileFragment;
import com.solnovan.mygp_android.fragments.MyVoucherFragment;
import com.solnovan.mygp_android.fragments.NewsFragment;
import com.solnovan.mygp_android.fragments.PMFragment;
import com.solnovan.mygp_android.fragments.PhotoGalleryFullFragment;
import com.solnovan.mygp_android.fragments.PointListFragment;
import com.solnovan.mygp_android.fragments.SettingsFragment;
import com.solnovan.mygp_android.fragments.VoucherDetailFragment;
import com.solnovan.mygp_android.qrscanner.CameraActivity;
import com.solnovan.mygp_android.widget.DemoAdapter;
import com.solnovan.mygp_android.widget.DemoItem;
import com.solnovan.mygp_android.widget.DemoListRowView;
import com.solnovan.mygp_android.widget.SimpleListWithTickAdapter;
import com.solnovan.mygp_android.widget.SimpleMenuAdapter;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as its own back-stack listener in onCreate, so onBackStackChanged switches the action
 * bar between the custom header and a plain back-enabled bar.
 */
public class MainActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener {
	/**
	 * Request codes for startActivityForResult; the login codes travel through askLogin and
	 * openLogin and are matched again in onActivityResult.
	 */
	public static final int REQUEST_SIGNUP = 7701;
	public static final int REQUEST_VERIFY = 7702;
	public static final int REQUEST_LOGIN_FOR_COMMENT = 9901;
	public static final int REQUEST_LOGIN_FOR_PROFILE = 9902;
	public static final int REQUEST_LOGIN_FOR_VOUCHERGRAB = 9903;
	public static final int REQUEST_LOGIN_FOR_LIKEMERCHANT = 9904;
	public static final int REQUEST_LOGIN_FOR_SECTIONSELECT = 9905;
	public static final int REQUEST_LOGIN_FOR_MYVOUCHER = 9906;
	public static final int REQUEST_LOGIN_FOR_FEEDBACK = 9907;
	public static final int REQUEST_LOGIN_FOR_SCANQR = 9908;

	/**
	 * Bundle key that onCreate reads to restore mCurrentPage, with 0 as the default when the key
	 * is absent.
	 */
	private static final String KEY_PAGE = "page";
	/**
	 * Static, so one value is shared by every instance of this activity; here it is only ever set
	 * to 1, in onPause.
	 */
	public static int condition = 0;

	/**
	 * Holds the last flag passed to setOptionMenuEnabled.
	 */
	boolean mState = true;
	Context context = this;

	/**
	 * The open suggestion dialog; the success handler in addSuggestion dismisses it once the
	 * server accepts the text.
	 */
	AlertDialog alertSuggestion;
	/**
	 * 1 for a suggestion, 2 for a bug report. It is stored before the login check so that, after a
	 * REQUEST_LOGIN_FOR_FEEDBACK login, onActivityResult reopens the same kind of window.
	 */
	int pSuggestionType;
	/**
	 * One progress dialog shared by Facebook login, QR submission and suggestion sending; each new
	 * show replaces the reference, so the callbacks dismiss whichever dialog was shown last.
	 */
	ProgressDialog progress;

	ImageButton btnQR;

	CallbackManager callbackManager;

	/**
	 * onActivityResult keeps a scan result that carries a merchant id here, and onResume opens
	 * that merchant page and then clears the field. Opening is left to onResume, which the
	 * platform runs after onActivityResult.
	 */
	private Intent mOnActivityResultIntent = null;
	public static final int SCAN_INTENT_CODE = 8801;
	General general = new General();

	/**
	 * Which right-drawer group onDrawerOpened expands: 0 category, 1 location, 2 sort.
	 * openSearchBlock sets it.
	 */
	public int currentIDS = 0;

	/**
	 * Only onLocationChanged acts. The same listener object is given to the GPSTracker constructor
	 * and to stopUsingGPS in onPause, so both calls refer to one registration.
	 */
	protected LocationListener GPSListen = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
			// Null fixes are ignored, so gps.location keeps the last real fix.
			if (location != null) {
				gps.location = location;
			}
		}
	};

	GPSTracker gps;

	/**
	 * Creates the tracker only once, but runs the canGetLocation check on every call and shows the
	 * settings prompt each time location is unavailable.
	 */
	public void checkGPSValid() {
		if (gps == null) {
			gps = new GPSTracker(this, GPSListen);
		}
		if (!gps.canGetLocation()) {
			gps.showSettingsAlert();
		}
	}

	/**
	 * Lazily builds the tracker on first use; callers get whatever instance checkGPSValid created.
	 */
	public GPSTracker getGPS() {
		if (gps == null) {
			checkGPSValid();
		}
		return gps;
	}

	/**
	 * Parallel arrays indexed by group position 0 to 2, in DrawerSelect order. getGroupCount uses
	 * GROUPS.length while colours and icons index the other two, so all three must keep the same
	 * length.
	 */
	private static final int[] GROUPS_ICON = { R.drawable.tag, R.drawable.pin, R.drawable.books };

	private static final String[] GROUPS_COLORS = { "#3498db", "#e67e22", "#e74c3c" };
	private static final String[] GROUPS = { "Category", "Location", "Sort By" };

	/**
	 * Resources.getFraction multiplies a plain percentage by the base and a %p fraction by the
	 * parent base (here 1). For example, a plain 80% with parentWidth 1000 gives 800 px.
	 */
	private int computeInnerMenuWidth(int parentWidth) {
		return (int) getResources().getFraction(R.fraction.demo_menu_width, parentWidth, 1);
	}

	/**
	 * Left drawer width: the same fraction applied to the full screen width in pixels.
	 */
	private int computeMenuWidth() {
		return (int) getResources().getFraction(R.fraction.demo_menu_width, getResources().getDisplayMetrics().widthPixels, 1);
	}

	/**
	 * Right drawer width, using the full_menu_width fraction of the screen width.
	 */
	private int computeMenuFullWidth() {
		return (int) getResources().getFraction(R.fraction.full_menu_width, getResources().getDisplayMetrics().widthPixels, 1);
	}

	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		// popBackStackImmediate returns false only when nothing is left to pop, and only then is
		// the user asked whether to exit.
		if (!getSupportFragmentManager().popBackStackImmediate()) {
			askConfirm();
		}
	}

	/**
	 * Confirmation dialog that cannot be dismissed by tapping outside; "Yes" leads to
	 * cleanAllActivity and "No" just closes the dialog.
	 */
	protected void askConfirm() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle("Confirm exit?");

		// set dialog message
		alertDialogBuilder.setMessage("Are you sure to close mygp?").setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				cleanAllActivity();
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Starts this activity again with FLAG_ACTIVITY_CLEAR_TOP and an EXIT extra. Activities above
	 * the running instance are cleared, and the onCreate that receives EXIT calls finish.
	 */
	protected void cleanAllActivity() {
		Intent intent = new Intent(getApplicationContext(), MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		startActivity(intent);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key forwards to FirstFragment.openTheMenu. When another fragment is
		// showing, the cast fails, the exception is swallowed, and the key does nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			try {
				((FirstFragment) getFragmentNow()).openTheMenu();
			} catch (Exception ex) {

			}
		}
		return super.onKeyUp(keyCode, event);
	}

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ExpandableListView mRightDrawerList;
	private LinearLayout mRightBlock;
	private NavigationAdapter mNavigationAdapter;
	private OnMenuClickListener mOnMenuClickListener;

	private boolean mFirstRun;
	private boolean mStaticSlidingMenu;
	private Handler mHandler;
	private boolean mCreatedByThemeManager = false;
	private int mCurrentPage = -1;

	// Search Engine Variable
	private int currentCategoryID;
	private int currentCategoryUplineID;
	private String currentCategoryStrings;
	private String currentLocationString;
	private String currentLocationID;
	private String currentSearch;
	private String currentSortID;
	EditText txtSearchBlock;
	ImageButton btnHeaderHome;
	ImageButton btnHeaderScan;
	ImageButton btnHeaderSearch;
	Button btnSearchBlock;

	ArrayList<String> cate_ID;
	ArrayList<String> cate_Str;
	ArrayList<String> cateSub_ID;
	ArrayList<String> cateSub_Str;
	ArrayList<String> cateSub_UplineID;
	SimpleListWithTickAdapter simA;

	ArrayList<String> location_ID;
	ArrayList<String> location_Str;

	ArrayList<String> sort_ID;
	ArrayList<String> sort_Str;

	ImageView imPro;
	ImageView imgUsr;

	Button btnLoginProfile;
	TextView lblName;
	RelativeLayout pnlLoginProfile;
	/**
	 * Kept as a field so it stays strongly reachable while the picture loads, since Picasso holds
	 * Targets only weakly.
	 */
	private Target target = new Target() {

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			imPro.setImageBitmap(general.getRoundedCornerBitmap(bitmap, 100));
		}

		@Override
		public void onBitmapFailed(Drawable errorDrawable) {
		}
	};
	TextView tvName;
	private LinearLayout pnlProfile;
	Boolean closeDialog = false;

	/**
	 * Group indices for the right drawer's expandable list, matching the order of GROUPS.
	 */
	public class DrawerSelect {
		public static final int CATEGORY = 0;
		public static final int LOCATION = 1;
		public static final int SORTBY = 2;
	}

	/**
	 * Each group has exactly one child, and that child is a whole list built by getChildView, so
	 * getChild only returns a placeholder. llSplit holds the two-pane layout from the most recent
	 * category view, and the category click listener uses it to slide the subcategory pane open.
	 */
	public class SmartFilterAdapter extends BaseExpandableListAdapter {
		DrawerLayout llSplit;
		/**
		 * Header height assumed for each group. It is converted to pixels and subtracted once per
		 * group from the parent height, so an open child fills what is left: with a 1200 px
		 * parent, 100 px per header and three groups, the child gets 900 px.
		 */
		int headerHeightDP = 50;

		@Override
		public String getChild(int groupPosition, int childPosition) {
			return "Empty";
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return 1;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
			View view = null;
			try {
				// Category uses a two-pane DrawerLayout: top-level categories on the left and a
				// subcategory list on the right, with a loading overlay that loadSubCategory shows
				// and hides.
				if (groupPosition == DrawerSelect.CATEGORY) {
					final String gc = getGroupColor(groupPosition);

					view = LayoutInflater.from(context).inflate(R.layout.list_split, null);
					llSplit = (DrawerLayout) view.findViewById(R.id.panelSplit);
					final ListView lv = (ListView) view.findViewById(R.id.list_plain1);
					RelativeLayout rRight = (RelativeLayout) view.findViewById(R.id.layout_right);

					final ProgressBar pb = (ProgressBar) view.findViewById(R.id.prgLoadBar);
					final RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.prgLoad);
					final ListView lv2 = (ListView) view.findViewById(R.id.list_plain2);

					DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) rRight.getLayoutParams();
					// The subcategory pane's width is computed from the measured width of the
					// expandable list that holds it.
					params.width = computeInnerMenuWidth(parent.getMeasuredWidth());
					rRight.setLayoutParams(params);

					float calculateHeight = parent.getMeasuredHeight() - (general.dpToPxExactly(headerHeightDP, context) * getGroupCount());

					LinearLayout.LayoutParams lvp = (LinearLayout.LayoutParams) llSplit.getLayoutParams();
					lvp.height = (int) calculateHeight;
					llSplit.setLayoutParams(lvp);

					// The selected-ID argument comes from currentCategoryUplineID, turned into a
					// string by concatenation.
					final SimpleListWithTickAdapter sim = new SimpleListWithTickAdapter(context, cate_Str, cate_ID, currentCategoryUplineID + "", getGroupColor(groupPosition));

					lv.setAdapter(sim);

					lv.setOnTouchListener(new ListView.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Keep the parent list from intercepting touches while this list scrolls
							v.getParent().requestDisallowInterceptTouchEvent(true);
							// Returning false lets the list still scroll and click normally after
							// telling the parent not to intercept.
							return false;
						}
					});

					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
							// ID 0 is the "All Category" row added by initCategoryList. It is
							// applied at once with upline 0, while any other ID first loads its
							// subcategories into lv2 and slides the right pane open.
							if (Integer.parseInt(sim.getID(position)) == 0) {
								currentCategoryUplineID = Integer.parseInt(sim.getID(position));
								callBackSearch_Category(currentCategoryUplineID, sim.getID(position), sim.getDesc(position));
							} else {
								// currentCategoryID is passed as the currentID that the
								// subcategory adapter is built with.
								loadSubCategory(sim.getID(position), sim.getDesc(position), lv2, gc, pb, rl, currentCategoryID + "");
								llSplit.openDrawer(Gravity.END);
							}
						}
					});

					lv2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
							// simA is the adapter created by the latest loadSubCategory, so
							// position indexes that call's cateSub_* lists; the parent ID comes
							// from the row's upline value.
							currentCategoryUplineID = Integer.parseInt(simA.getUplineID(position));
							callBackSearch_Category(currentCategoryUplineID, simA.getID(position), simA.getDesc(position));
						}
					});

					lv2.setOnTouchListener(new ListView.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Keep the parent list from intercepting touches while this list scrolls
							v.getParent().requestDisallowInterceptTouchEvent(true);
							return false;
						}
					});
				}

				else if (groupPosition == DrawerSelect.LOCATION) {
					// Location is one plain list, sized the same way as the category pane.
					view = LayoutInflater.from(context).inflate(R.layout.list_plain, null);
					final ListView lv = (ListView) view.findViewById(R.id.list_plain);

					float calculateHeight = parent.getMeasuredHeight() - (general.dpToPxExactly(headerHeightDP, context) * getGroupCount());

					LinearLayout.LayoutParams lvp = (LinearLayout.LayoutParams) lv.getLayoutParams();
					lvp.height = (int) calculateHeight;
					lv.setLayoutParams(lvp);

					// currentLocationID is given to the adapter as the selected ID.
					final SimpleListWithTickAdapter sim = new SimpleListWithTickAdapter(context, location_Str, location_ID, currentLocationID, getGroupColor(groupPosition));

					lv.setAdapter(sim);

					lv.setOnTouchListener(new ListView.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Keep the parent list from intercepting touches while this list scrolls
							v.getParent().requestDisallowInterceptTouchEvent(true);
							return false;
						}
					});

					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
							// Both the ID and its label are stored, then putParameter sends them
							// to FirstFragment and closes the drawer.
							currentLocationID = sim.getID(position);
							currentLocationString = sim.getDesc(position);
							putParameter();
						}
					});
				}

				else {
					// Any group position other than 0 or 1 falls here, so this branch is Sort By.
					view = LayoutInflater.from(context).inflate(R.layout.list_plain, null);
					final ListView lv = (ListView) view.findViewById(R.id.list_plain);

					float calculateHeight = parent.getMeasuredHeight() - (general.dpToPxExactly(headerHeightDP, context) * getGroupCount());

					LinearLayout.LayoutParams lvp = (LinearLayout.LayoutParams) lv.getLayoutParams();
					lvp.height = (int) calculateHeight;
					lv.setLayoutParams(lvp);

					final SimpleListWithTickAdapter sim = new SimpleListWithTickAdapter(context, sort_Str, sort_ID, currentSortID, getGroupColor(groupPosition));

					lv.setAdapter(sim);

					lv.setOnTouchListener(new ListView.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Keep the parent list from intercepting touches while this list scrolls
							v.getParent().requestDisallowInterceptTouchEvent(true);
							return false;
						}
					});

					lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
							// Only the sort ID is kept; no label is stored for sorting.
							currentSortID = sim.getID(position);
							putParameter();
						}
					});
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return view;
		}

		@Override
		public String getGroup(int groupPosition) {
			// GROUPS gives each header's text; a position outside 0 to 2 throws
			// ArrayIndexOutOfBoundsException.
			return GROUPS[groupPosition];
		}

		public String getGroupColor(int groupPosition) {
			return GROUPS_COLORS[groupPosition];
		}

		public int getGroupIcon(int groupPosition) {
			return GROUPS_ICON[groupPosition];
		}

		@Override
		public int getGroupCount() {
			return GROUPS.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			View view = LayoutInflater.from(context).inflate(R.layout.expandable_list_row_group, null);

			View topLine = (View) view.findViewById(R.id.topLineGroupTitle);
			ImageView imgGroupTitle = (ImageView) view.findViewById(R.id.imgGroupTitle);

			TextView textView = (TextView) view.findViewById(R.id.lblGroupTitle);
			textView.setText(getGroup(groupPosition).toString());

			String colorHex = getGroupColor(groupPosition);

			textView.setTextColor(Color.parseColor(colorHex));

			topLine.setBackgroundColor(Color.parseColor(colorHex));

			imgGroupTitle.setImageResource(getGroupIcon(groupPosition));

			return view;
		}

		@Override
		public boolean hasStableIds() {
			// Group and child IDs are just their positions, and the group set is fixed, so they
			// never shift.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Close all old activity
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}

		// Taken before super.onCreate. It is true only for a fresh start, and decides whether
		// FirstFragment is installed and whether the initial menu item's onClick runs.
		mFirstRun = savedInstanceState == null;
		super.onCreate(savedInstanceState);

		// Creates the GPS tracker early; onPause, submitScan and addSuggestion read gps without
		// checking for null.
		checkGPSValid();

		if (savedInstanceState != null) {
			// Restores the highlighted menu row, with 0 when the key is missing.
			mCurrentPage = savedInstanceState.getInt(KEY_PAGE, 0);
		}

		setContentView(R.layout.content);

		setOptionMenuEnabled(true);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mRightBlock = (LinearLayout) findViewById(R.id.right_drawer);
		mRightDrawerList = (ExpandableListView) findViewById(R.id.right_drawer_list);

		// Search Engine Control
		txtSearchBlock = (EditText) findViewById(R.id.txtSearchText);
		btnSearchBlock = (Button) findViewById(R.id.btnSearch);

		DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) mDrawerList.getLayoutParams();
		// The left list's width comes from the demo_menu_width fraction; the right block below
		// uses full_menu_width.
		params.width = computeMenuWidth();
		mDrawerList.setLayoutParams(params);

		DrawerLayout.LayoutParams params2 = (DrawerLayout.LayoutParams) mRightBlock.getLayoutParams();
		params2.width = computeMenuFullWidth();
		mRightBlock.setLayoutParams(params2);

		// Puts the group expand indicator in the last 30 dp of the right drawer. For a 900 px
		// drawer where 30 dp is 60 px, the indicator spans 840 to 900 px.
		mRightDrawerList.setIndicatorBounds(computeMenuFullWidth() - general.dpToPx(30, context), computeMenuFullWidth());

		// Starts the asynchronous location, category and sort chain; the lists fill in later, when
		// the responses arrive.
		initLocationList();

		// createMenuView needs mDrawerList, found above. The drawer listener from createSearchView
		// uses btnHeaderSearch, which recoverHeaderFooterBK sets just after; the listener only
		// runs once a drawer moves.
		createMenuView();
		createSearchView();

		recoverHeaderFooterBK();
		mStaticSlidingMenu = false;
		// On a restored instance the fragment manager brings back the previous fragments itself,
		// so only a fresh start installs FirstFragment.
		if (mFirstRun) {
			replaceFragment(Fragment.instantiate(getApplicationContext(), FirstFragment.class.getName()));
			getSupportFragmentManager().addOnBackStackChangedListener(this);
		}

		// Needs the window size, which it reads from the default display, and stores the derived
		// heights in the session.
		initHeightCollection();

		btnSearchBlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passSearchText();
			}
		});

		txtSearchBlock.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's search action applies every filter; putParameter reads the text
				// box itself.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					putParameter();
					handled = true;
				}
				return handled;
			}
		});

		// Runs last; the Facebook callback manager it creates is what onActivityResult falls back
		// to.
		initFB();
	}

	/**
	 * For four template drawables, scales each to the screen width minus 16 dp and stores the
	 * scaled height in the session. Example: 1080 px wide, 16 dp as 32 px, bitmap 524x300 gives
	 * scale 2.0 and height 600.
	 */
	protected void initHeightCollection() {
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
		Bitmap bitmap;
		float scale;
		int size;

		// The raw display height is stored as well, alongside the four scaled heights.
		general.Session_SetDeviceHeight(this, displayHeight);

		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white_v);
		scale = ((float) displayWidth - general.dpToPx(16, this)) / bitmap.getWidth();
		size = (int) (bitmap.getHeight() * scale);
		// Only the dimensions are needed, so each decoded bitmap is recycled right after it is
		// measured.
		bitmap.recycle();

		general.Session_SetVoucherHeight(this, size);

		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white_c);
		scale = ((float) displayWidth - general.dpToPx(16, this)) / bitmap.getWidth();
		size = (int) (bitmap.getHeight() * scale);
		bitmap.recycle();

		general.Session_SetCoverHeight(this, size);

		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white_ads);
		scale = ((float) displayWidth - general.dpToPx(16, this)) / bitmap.getWidth();
		size = (int) (bitmap.getHeight() * scale);
		bitmap.recycle();

		general.Session_SetAdsHeight(this, size);

		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.white_large);
		scale = ((float) displayWidth - general.dpToPx(16, this)) / bitmap.getWidth();
		size = (int) (bitmap.getHeight() * scale);
		bitmap.recycle();

		general.Session_SetPromoHeight(this, size);
	}

	@Override
	protected void onPause() {
		super.onPause();
		condition = 1;
		gps.stopUsingGPS(GPSListen);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// With no extras both values stay 0 (MAIL_ID's default here overrides the -1), and no
		// fragment is opened.
		int selection = 0;
		int msgid = -1;

		try {
			Intent intent = getIntent();

			selection = intent.getIntExtra("MSGTYPE", 0);
			msgid = intent.getIntExtra("MAIL_ID", 0);

			// Consume the extras so they are handled only once
			getIntent().removeExtra("MSGTYPE");
			getIntent().removeExtra("MAIL_ID");

		} catch (Exception ex) {

		}

		// MSGTYPE 1 stores the mail id in the session and then opens NewsFragment; MSGTYPE 2 opens
		// PMFragment.
		if (selection == 1) {
			general.Session_SetMailID(this, msgid + "");
			addFragment(Fragment.instantiate(getApplicationContext(), NewsFragment.class.getName()));
		} else if (selection == 2) {
			addFragment(Fragment.instantiate(getApplicationContext(), PMFragment.class.getName()));
		}

		if (mOnActivityResultIntent != null) {
			// Reached only for a scan that produced a merchant id in onActivityResult. The id is
			// worked out again from the URL, and the intent is cleared so the page opens once.
			String scanData = mOnActivityResultIntent.getStringExtra("scanData");
			int merchantID = general.getMerchantIDByURL(scanData);
			redirectMerchantInfo(String.valueOf(merchantID));
			mOnActivityResultIntent = null;
		}

		// Registration runs on every resume, not just once.
		updateGCM();
	}

	/**
	 * Registers the device with the member id, the stored GCM value and the value getMACAddress
	 * returns for "wlan0". Any exception is logged and ignored.
	 */
	public void updateGCM() {
		try {
			SharedPreferences prefData = getSharedPreferences("myGPGCM", Context.MODE_PRIVATE);
			GCM gcm = new GCM(prefData, this);
			String gcmdata = general.Session_GetGCM(this);
			gcm.GCMRegister(general.Session_GetMemID(this), gcmdata, General.getMACAddress("wlan0"));
		} catch (Exception ex) {
			Log.e("GCM test", ex.getMessage());
		}
	}

	/**
	 * Replaces the action bar's title and home icon with the custom header layout, stretched to
	 * the screen width, and wires its menu, home, scan and search controls.
	 */
	protected void recoverHeaderFooterBK() {
		ActionBar ab = getActionBar();
		ab.setDisplayShowCustomEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setDisplayShowHomeEnabled(false);

		View customNav = LayoutInflater.from(this).inflate(R.layout.header, null);
		Display mDisplay = getWindowManager().getDefaultDisplay();
		int width = mDisplay.getWidth();
		customNav.setMinimumWidth(width);

		LinearLayout menuPanel = (LinearLayout) customNav.findViewById(R.id.menuPanel);
		btnHeaderSearch = (ImageButton) customNav.findViewById(R.id.btnSearch);
		btnHeaderScan = (ImageButton) customNav.findViewById(R.id.btnScan);
		btnHeaderHome = (ImageButton) customNav.findViewById(R.id.btnHome);

		menuPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// onCreate sets mStaticSlidingMenu to false, so a tap here toggles the left
				// drawer.
				if (!mStaticSlidingMenu) {
					if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
						mDrawerLayout.closeDrawer(Gravity.START);
					} else {
						// closeDrawers runs first so the right drawer is shut before the left one
						// opens, leaving only one drawer visible.
						mDrawerLayout.closeDrawers();
						mDrawerLayout.openDrawer(Gravity.START);
					}
				}
			}
		});

		btnHeaderHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Home swaps in a new FirstFragment without a back-stack entry; any existing
				// back-stack entries stay.
				replaceFragment(Fragment.instantiate(getApplicationContext(), FirstFragment.class.getName()));
			}
		});

		btnHeaderScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drawers are closed before the scanner starts, or its login prompt appears.
				mDrawerLayout.closeDrawers();
				openScan();
			}
		});

		btnHeaderSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the right drawer triggers onDrawerOpened, which pulls the current filter
				// values from FirstFragment.
				if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
					mDrawerLayout.closeDrawer(Gravity.END);
				} else {
					mDrawerLayout.closeDrawers();
					mDrawerLayout.openDrawer(Gravity.END);
				}
			}
		});

		ab.setCustomView(customNav);
		setOptionMenuEnabled(true);
	}

	///////////////////////////////////////////// Scan
	public void openScan() {
		// Non-members get the login prompt with REQUEST_LOGIN_FOR_SCANQR; once login succeeds,
		// onActivityResult calls openScan again.
		if (general.Session_CheckMemberLogin(context)) {
			Intent myIntent = new Intent(this, CameraActivity.class);
			startActivityForResult(myIntent, SCAN_INTENT_CODE);
		} else {
			askLogin(REQUEST_LOGIN_FOR_SCANQR);
		}
	}

	///////////////////////////////////////////// Login
	public void openLogin(int ActionCode) {
		// The REQUESTLOGIN extra is set on the intent, and ActionCode comes back as the
		// requestCode in onActivityResult.
		Intent myIntent = new Intent(context, LandingActivity.class);
		myIntent.putExtra("REQUESTLOGIN", true);
		startActivityForResult(myIntent, ActionCode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// The action bar's home/up button acts like the back key: pop a fragment, or ask to exit.
		case android.R.id.home:
			onBackPressed();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	public void setOptionMenuEnabled(boolean show) {
		// Records the flag and asks the platform to rebuild the options menu.
		mState = show;
		supportInvalidateOptionsMenu();
	}

	@Override
	public void onBackStackChanged() {
		// Any back-stack entry shows the standard home and title; an empty stack brings the custom
		// header back.
		setActionBarBackEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
	}

	public void setActionBarBackEnabled(boolean show) {
		ActionBar ab = getActionBar();
		if (show) {
			ab.setDisplayShowHomeEnabled(true);
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayShowCustomEnabled(false);
		} else {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayShowCustomEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// When mCreatedByThemeManager is set and state is being restored, two open flags are
		// forced to false in the bundle before super.onPostCreate reads it.
		if (mCreatedByThemeManager && savedInstanceState != null) {
			savedInstanceState.putBoolean("SlidingActivityHelper.open", false);
			savedInstanceState.putBoolean("SlidingActivityHelper.secondary", false);
		}

		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A scan with a merchant id is kept for onResume, an http or https text opens in a
		// browser, and any other text is sent to the server by submitScan.
		if (requestCode == SCAN_INTENT_CODE) {
			if (resultCode == RESULT_OK) {
				String scanData = data.getStringExtra("scanData");
				int merchantID = general.getMerchantIDByURL(scanData);
				if (merchantID > -1) {
					mOnActivityResultIntent = data;
				} else if (scanData.startsWith("http://") || scanData.startsWith("https://")) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(scanData));
					startActivity(browserIntent);
				} else {
					submitScan(scanData);
				}
			}
		} else if (requestCode == REQUEST_LOGIN_FOR_COMMENT || requestCode == REQUEST_LOGIN_FOR_LIKEMERCHANT || requestCode == REQUEST_LOGIN_FOR_SECTIONSELECT) {
			if (resultCode == RESULT_OK) {
				Fragment fNow = getFragmentNow();
				if (fNow.getClass() == FirstFragment.class) {
					FirstFragment ff = ((FirstFragment) getFragmentNow());
					ff.runCustomAction(requestCode);
				}

				refreshInfo();
			}
		} else if (requestCode == REQUEST_LOGIN_FOR_VOUCHERGRAB) {
			if (resultCode == RESULT_OK) {
				Fragment fNow = getFragmentNow();
				if (fNow.getClass() == VoucherDetailFragment.class) {
					VoucherDetailFragment ff = ((VoucherDetailFragment) getFragmentNow());
					ff.runCustomAction(requestCode);
				}

				refreshInfo();
			}
		} else if (requestCode == REQUEST_LOGIN_FOR_PROFILE) {
			if (resultCode == RESULT_OK) {
				refreshInfo();
			}
		} else if (requestCode == REQUEST_LOGIN_FOR_MYVOUCHER) {
			if (resultCode == RESULT_OK) {
				int mActivePosition = 3;
				// Position 3 is My Voucher: positions count the profile header at 0, and
				// NavigationAdapter.onItemClick subtracts one before choosing a branch.
				mDrawerList.performItemClick(mDrawerList.getAdapter().getView(mActivePosition, null, null), mActivePosition, mDrawerList.getAdapter().getItemId(mActivePosition));
				refreshInfo();
			}
		} else if (requestCode == REQUEST_LOGIN_FOR_FEEDBACK) {
			if (resultCode == RESULT_OK) {
				// Reopens the feedback window of the type remembered before the login prompt.
				showSuggestingWindow(pSuggestionType);

				refreshInfo();
			}
		} else if (requestCode == REQUEST_LOGIN_FOR_SCANQR) {
			if (resultCode == RESULT_OK) {
				refreshInfo();
				// Refreshes the header, then starts the scan again now that the member is logged
				// in.
				openScan();
			}
		} else {
			Log.d("Test", "FB call back?");
			// Every code not matched above, including the Facebook login activity's, is forwarded
			// to the callback manager, which triggers the callback registered in initFB.
			callbackManager.onActivityResult(requestCode, resultCode, data);

		}

	}

	/////////////////////////////////////////// FB LOGIN
	protected void initFB() {
		// The SDK is initialised before the callback manager is created. Cancel and error close
		// the progress dialog that loginFB opened, and error also shows the exception message.
		FacebookSdk.sdkInitialize(this);
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.d("Test", "FB onSuccess");
				fbLoginAfterMethod(loginResult);
			}

			@Override
			public void onCancel() {
				Log.d("Test", "FB onCancel");
				if (progress != null) {
					progress.cancel();
				}
			}

			@Override
			public void onError(FacebookException exception) {
				if (progress != null) {
					progress.cancel();
				}
				Log.d("Test", "FB onError");
				showAlert("Facebook Login Error", exception.getLocalizedMessage());
			}
		});
	}

	private boolean FB_isConnect() {
		boolean isConnect = false;
		// Connected means the SDK has a current profile.
		if (Profile.getCurrentProfile() != null) {
			isConnect = true;
		} else {
			isConnect = false;
		}
		return isConnect;
	}

	public void loginFB() {
		// Works as a toggle. With a Facebook profile and the session's social flag at 1, it logs
		// out, sets the flag to 0 and refreshes the profile page. Otherwise it starts a login
		// asking for four read permissions, whose result comes back through onActivityResult.
		if (FB_isConnect() && general.Session_GetSocialConnect(context) == 1) {
			progress = ProgressDialog.show(context, "", "Disconnecting Facebook...", true);
			LoginManager.getInstance().logOut();
			general.Session_SetSocialConnect(context, 0);
			fbLogoutAfterMethod();
		} else {
			progress = ProgressDialog.show(context, "", "Connecting Facebook...", true);
			List<String> readPermissions = new ArrayList<String>();
			readPermissions.add("public_profile");
			readPermissions.add("email");
			readPermissions.add("user_likes");
			readPermissions.add("user_birthday");
			LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);
		}
	}

	/**
	 * After logout the profile page reloads its data, but only when MyProfileFragment is the
	 * current fragment.
	 */
	private void fbLogoutAfterMethod() {
		if (progress != null) {
			progress.cancel();
		}

		Fragment fNow = getFragmentNow();
		if (fNow.getClass() == MyProfileFragment.class) {
			MyProfileFragment profileFragment = ((MyProfileFragment) getFragmentNow());
			profileFragment.initData();
		}
	}

	/**
	 * The login result goes to MyProfileFragment only when that is the current fragment; otherwise
	 * only the progress dialog is closed.
	 */
	private void fbLoginAfterMethod(LoginResult loginResult) {
		if (progress != null) {
			progress.cancel();
		}

		Fragment fNow = getFragmentNow();
		if (fNow.getClass() == MyProfileFragment.class) {
			MyProfileFragment profileFragment = ((MyProfileFragment) getFragmentNow());
			profileFragment.fbLoginAfterMethod(loginResult);
		}
	}

	///////////////////////////////////////// Scan Result
	protected void submitScan(String scanData) {
		// Sends the raw scan text with the member id and current coordinates. The XML response is
		// turned into a JSON array, and the "result" string of its first element is shown.
		progress = ProgressDialog.show(this, "Information", "Processing the QR", true);
		general.Apps_QRScan(scanData, general.Session_GetMemID(this), gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				progress.dismiss();
				showAlert("Fail", "Please check your internet status and try again!");
			}

			@Override
			public void onSuccess(String response) {
				try {
					progress.dismiss();
					JSONObject item = (JSONObject) general.XMLtoJsonArray(response).get(0);
					String resultStr = item.getString("result");
					showAlert("Result", resultStr);
				} catch (Exception ex) {
					progress.dismiss();
					showAlert("Fail", "Please check your internet status and try again!");
				}
			}
		});
	}

	public void postDelayed(Runnable runnable, long delay) {

		// The handler is created on the main looper at first use, so posted runnables run on the
		// UI thread.
		if (mHandler == null) {
			mHandler = new Handler(getMainLooper());
		}

		mHandler.postDelayed(runnable, delay);
	}

	// ///////////////////////////////////// Menu Builder
	private void createMenuView() {
		// The order of the add calls fixes each row's index, and NavigationAdapter.onItemClick
		// branches on that index. Rows it handles itself (home, locator, how to use, about,
		// feedback, privacy policy) still need an entry to hold their place.
		mNavigationAdapter = new NavigationAdapter();
		mNavigationAdapter.add(FirstFragment.class, R.string.home, R.drawable.home);
		mNavigationAdapter.add(FirstFragment.class, R.string.locator, R.drawable.locate);
		mNavigationAdapter.add(MyVoucherFragment.class, R.string.myvoucher, R.drawable.voucher);
		mNavigationAdapter.add(NewsFragment.class, R.string.news, R.drawable.news);
		mNavigationAdapter.add(PMFragment.class, R.string.pm, R.drawable.message);
		mNavigationAdapter.add(SettingsFragment.class, R.string.settings, R.drawable.settings);
		mNavigationAdapter.add(FirstFragment.class, R.string.howtouse, R.drawable.how);
		mNavigationAdapter.add(HowToFragment.class, R.string.about, R.drawable.help);
		mNavigationAdapter.add(SettingsFragment.class, R.string.feedback, R.drawable.feedback);
		mNavigationAdapter.add(FirstFragment.class, R.string.privacypolicy, R.drawable.help);

		// mCurrentPage is -1 on a fresh start, and onItemSelected turns that into 0; mFirstRun
		// decides whether the item's onClick navigation also runs.
		mNavigationAdapter.onItemSelected(mCurrentPage, mFirstRun);

		View headerView = LayoutInflater.from(this).inflate(R.layout.row_profileblock, null);
		imPro = (ImageView) headerView.findViewById(R.id.imgPro);
		Button btnPro = (Button) headerView.findViewById(R.id.btnPro);
		Button btnQR = (Button) headerView.findViewById(R.id.btnQR);

		tvName = (TextView) headerView.findViewById(R.id.lblUserName);
		btnLoginProfile = (Button) headerView.findViewById(R.id.btnLoginProfile);

		pnlLoginProfile = (RelativeLayout) headerView.findViewById(R.id.pnlLoginProfile);
		pnlProfile = (LinearLayout) headerView.findViewById(R.id.pnlProfile);

		btnLoginProfile.setOnClickListener(new View.OnClickListener() {
			// Login from the header uses REQUEST_LOGIN_FOR_PROFILE, whose result only calls
			// refreshInfo.
			@Override
			public void onClick(View v) {
				// show login popup
				openLogin(REQUEST_LOGIN_FOR_PROFILE);
			}
		});

		btnPro.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFragment(Fragment.instantiate(getApplicationContext(), MyProfileFragment.class.getName()));
				mDrawerLayout.closeDrawer(Gravity.START);
			}
		});

		btnQR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFragment(Fragment.instantiate(getApplicationContext(), PointListFragment.class.getName()));
				mDrawerLayout.closeDrawer(Gravity.START);
			}
		});

		// Fills the header for the current session before it is attached to the list.
		refreshInfo();

		// The header is added before setAdapter, which older platform versions require. It becomes
		// position 0 and shifts every menu row down by one.
		mDrawerList.addHeaderView(headerView);

		mDrawerList.setAdapter(mNavigationAdapter);
		mDrawerList.setOnItemClickListener(mNavigationAdapter);
	}

	// ///////////////////////////////////// Search Engine Builder
	private void createSearchView() {
		// A single filter adapter instance serves the right drawer for the activity's whole life.
		mRightDrawerList.setAdapter(new SmartFilterAdapter());
		// Listview Group click listener
		mRightDrawerList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				// The group is expanded or collapsed here by hand; returning true stops the
				// default toggle from running a second time.
				if (parent.isGroupExpanded(groupPosition)) {
					parent.collapseGroup(groupPosition);
				} else {
					parent.expandGroup(groupPosition);
				}
				// Keep only one group expanded
				for (int i = 0; i < GROUPS.length; i++) {
					if (i != groupPosition) {
						// Collapse the expanded group
						parent.collapseGroup(i);
					}
				}
				return true;
			}
		});

		// One listener serves both drawers, so each callback checks the END drawer to tell which
		// one moved.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerClosed(View drawerView) {
				// Closing the left drawer also lands here; the icon goes back to search only when
				// the right drawer is no longer open.
				if (!mDrawerLayout.isDrawerOpen(Gravity.END)) {
					btnHeaderSearch.setImageResource(R.drawable.ic_search);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (mDrawerLayout.isDrawerOpen(Gravity.END)) {
					// Filter state is copied from FirstFragment before a group expands, so child
					// views built during expansion show the current values.
					extractParameter();
					btnHeaderSearch.setImageResource(R.drawable.ic_cancel);

					// Collapse all groups before expanding the requested one
					for (int i = 0; i < GROUPS.length; i++) {
						mRightDrawerList.collapseGroup(i);
					}

					// A group expands only when its data list exists. cate_ID and sort_ID stay
					// null until the load chain reaches them, while location_ID exists from the
					// start of initLocationList even before its rows arrive.
					boolean canOpen = false;
					if (currentIDS == 0) {
						if (cate_ID != null)
							canOpen = true;
					} else if (currentIDS == 1) {
						if (location_ID != null)
							canOpen = true;
					} else if (currentIDS == 2) {
						if (sort_ID != null)
							canOpen = true;
					}
					if (canOpen)
						mRightDrawerList.expandGroup(currentIDS);
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

		mRightDrawerList.setOnTouchListener(new ExpandableListView.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming ACTION_MOVE stops the outer list from scrolling, while taps still pass
				// through to the group headers and children.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});
	}

	/////////////////////////////////////////////////////// Search Engine
	public void extractParameter() {
		// Runs only while FirstFragment is showing; otherwise the current* fields keep their
		// earlier values. It also copies the search text into the drawer's text box.
		Fragment fNow = getFragmentNow();
		if (fNow.getClass() == FirstFragment.class) {
			FirstFragment ff = ((FirstFragment) getFragmentNow());
			currentCategoryID = ff.getCurrentCategoryID();
			currentCategoryStrings = ff.getCurrentCategoryString();

			currentLocationID = ff.getCurrentLocationID();
			currentLocationString = ff.getCurrentLocationString();

			currentSearch = ff.getCurrentSearchStr();
			currentSortID = ff.getCurrentSortID();

			txtSearchBlock.setText(currentSearch);

			currentCategoryUplineID = ff.getCurrentCategoryUplineID();
		}
	}

	public void cleanParameter() {
		// Resets the fragment's filters and then copies the cleared values back into the fields.
		Fragment fNow = getFragmentNow();
		if (fNow.getClass() == FirstFragment.class) {
			((FirstFragment) getFragmentNow()).filterClean(false);
			extractParameter();
		}
	}

	public void putParameter() {
		// Reads the search box, hides the keyboard, sends all seven filter values to FirstFragment
		// and closes the right drawer. With any other fragment showing, nothing happens and the
		// drawer stays open.
		Fragment fNow = getFragmentNow();
		if (fNow.getClass() == FirstFragment.class) {
			currentSearch = txtSearchBlock.getText().toString();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSearchBlock.getWindowToken(), 0);

			FirstFragment ff = ((FirstFragment) getFragmentNow());
			ff.putParameter(currentSearch, currentLocationID, currentLocationString, currentCategoryID, currentCategoryStrings, currentSortID, currentCategoryUplineID);
			mDrawerLayout.closeDrawer(Gravity.END);
		}
	}

	protected Fragment getFragmentNow() {
		// findFragmentById returns the most recently added fragment in R.id.content, so after
		// addFragment it returns the new fragment rather than the hidden one.
		return getSupportFragmentManager().findFragmentById(R.id.content);
	}

	///////////////////////////////////////////////////////////

	private void showPolicy() {
		// The dialog's only content is a WebView showing the bundled raw privacypolicy.html
		// through the android_res file URL.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		// set title
		alertDialogBuilder.setTitle("Privacy Policy");

		// set dialog message
		alertDialogBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// if this button is clicked, just close
				// the dialog box and do nothing
				dialog.cancel();
			}
		});

		WebView wv = new WebView(context);
		wv.loadUrl("file:///android_res/raw/privacypolicy.html");
		alertDialogBuilder.setView(wv);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	protected void askLogin(int requestCode) {
		// The code is copied into a final local so the button listener can pass it to openLogin,
		// and its result comes back to onActivityResult.
		final int pInnerRequestCode = requestCode;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle("Member Login");

		// set dialog message
		alertDialogBuilder.setMessage("This feature is for member only, you need to Login / Sign Up to continue!").setCancelable(false).setPositiveButton("Login / Sign Up", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					openLogin(pInnerRequestCode);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).setNegativeButton("Next Time", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	// ///////////////////////////////////// Menu Builder

	public void refreshInfo() {
		// A non-empty member record in the session shows the profile panel with the name and
		// picture; an empty record shows the login panel. The profile panel is made INVISIBLE, so
		// it keeps its space. Any exception, such as a missing key, is swallowed.
		try {
			JSONObject meminfo = general.Session_GetMemInfor(this);
			if (meminfo.length() > 0) {
				pnlLoginProfile.setVisibility(View.GONE);
				pnlProfile.setVisibility(View.VISIBLE);
				tvName.setText(meminfo.getString("mem_FullName"));
				// A social picture goes through target, which rounds it before display; otherwise
				// the bundled avatar loads straight into imPro.
				if (meminfo.getString("SocialProfilePic").length() > 0)
					Picasso.with(this).load(meminfo.getString("SocialProfilePic")).into(target);
				else
					Picasso.with(this).load(R.drawable.avatar).into(imPro);
			} else {
				pnlLoginProfile.setVisibility(View.VISIBLE);
				pnlProfile.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ez) {

		}
	}

	protected void pageSelection() {
		// Builds the page list from the cached menu JSON. When the cache is empty, loadMenuList
		// fetches it and calls this method again, while the dialog opened now has an empty list.
		try {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> ids = new ArrayList<String>();
			JSONArray menu = new JSONArray(general.Session_getMenuList(this));
			if (menu.length() > 0) {
				for (int i = 0; i < menu.length(); i++) {
					JSONObject item = (JSONObject) menu.get(i);
					names.add(item.getString("MenuName"));
					ids.add(item.getString("MenuID"));
				}
			} else {
				loadMenuList();
			}

			final SimpleMenuAdapter sim = new SimpleMenuAdapter(this, names, ids);
			alert.setAdapter(sim, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					// which is the row position in the dialog, not the MenuID. After navigating,
					// the highlighted menu row is reset to 0.
					redirectHome(which);
					mCurrentPage = 0;
					mNavigationAdapter.notifyDataSetInvalidated();
				}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});

			// Show.
			alert.show();
		} catch (Exception ex) {

		}
	}

	protected void notifyFeedback() {
		final CharSequence[] items = { "Report a bug", "Suggestions", "Rate on Play Store" };

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Send Feedback");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Option 0 opens the bug-report window (type 2) and option 1 the suggestion window
				// (type 1). Option 2 clears the rating flag and opens the store page, falling back
				// to the web address when no app handles the market URI.
				if (item == 0) {
					showSuggestingWindow(2);
					dialog.cancel();
				} else if (item == 1) {
					showSuggestingWindow(1);
					dialog.cancel();
				} else if (item == 2) {
					general.Session_setRatingCheck(getApplicationContext(), false);
					String appPackageName = getPackageName();
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
					}
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void loadMenuList() {
		// Stores the menu only when rows came back, then reopens pageSelection with them; an empty
		// or failed response leaves the cache empty.
		general.App_MainMenu_List(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray result = general.XMLtoJsonArray(response);
					if (result.length() > 0) {
						general.Session_setMenuList(getApplicationContext(), result);
						pageSelection();
					}
				} catch (Exception ex) {

				}
			}
		});
	}

	// //////////////////////////////////////////////
	public void replaceFragment(Fragment fragment) {
		// Without a back-stack name, the replaced fragment cannot be returned to with back.
		replaceFragment(fragment, null);
	}

	public void replaceFragment(Fragment fragment, String backStackName) {
		// Adds a back-stack entry only when a name is given, so a back press can undo this
		// replace.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.content, fragment);
		if (backStackName != null) {
			ft.addToBackStack(backStackName);
		}
		ft.commit();
	}

	/**
	 * Hides the current fragment instead of removing it, so its state survives, and records a
	 * back-stack entry named after its class; a back press shows it again. A fragment must already
	 * be in R.id.content, or getClass throws.
	 */
	public void addFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment currentFragment = getFragmentNow();
		String backStackName = "fragment-" + currentFragment.getClass().getName();
		ft.hide(currentFragment);
		ft.add(R.id.content, fragment);
		if (backStackName != null) {
			ft.addToBackStack(backStackName);
		}
		ft.commit();
	}

	public void setOnMenuClickListener(OnMenuClickListener onMenuClickListener) {
		mOnMenuClickListener = onMenuClickListener;
	}

	/**
	 * One drawer row: the fragment class it opens, a label string resource and an icon resource.
	 */
	private class NavigationItem extends DemoItem {

		public final Class<? extends Fragment> clazz;
		public final int title;
		public final int imageResource;

		public NavigationItem(Class<? extends Fragment> clazz, int title, int imageResource) {
			this.clazz = clazz;
			this.title = title;
			this.imageResource = imageResource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DemoListRowView view = makeView(convertView, parent);
			view.setLabel(title);
			view.setImg(imageResource);

			view.setSelectionHandlerColorResource(R.color.holo_blue_dark);
			// The selection marker shows only on the row whose position equals mCurrentPage.
			view.setSelectionHandlerVisibility(position == mCurrentPage);

			return view;
		}

		public void onClick(View view) {
			// First pops the whole back stack. Then, if a fragment is in the container,
			// FirstFragment is swapped in with replace, while any other class is added on top of
			// it with addFragment.
			if (clazz != null) {
				FragmentManager fm = getSupportFragmentManager();
				while (fm.popBackStackImmediate()) {
					fm.executePendingTransactions();
				}
				Fragment currentFragment = getFragmentNow();
				if (currentFragment != null) {
					Fragment gotoFragment = Fragment.instantiate(getApplicationContext(), clazz.getName());
					if (!currentFragment.equals(gotoFragment)) {
						if (clazz != FirstFragment.class) {
							addFragment(gotoFragment);
						} else {
							replaceFragment(gotoFragment);
						}
					}
				}
				// Runs the just-committed transaction right away instead of on the next main-loop
				// pass.
				fm.executePendingTransactions();

				postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 100);
			}
		}
	}

	/**
	 * Adapter and click handler for the left drawer rows.
	 */
	private final class NavigationAdapter extends DemoAdapter implements AdapterView.OnItemClickListener {

		public NavigationAdapter() {
			super(MainActivity.this);
		}

		public void add(Class<? extends Fragment> clazz, int title, int imgRes) {
			add(new NavigationItem(clazz, title, imgRes));
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// position 0 is the profile header
			int i = position - 1;

			// Index 0 opens the page picker, 1 the map of all places, and 2 the vouchers page,
			// which asks for login when there is no member. Indexes 6 to 9 open tutorial, about,
			// feedback and policy. Indexes 3 to 5 fall to onItemSelected.
			if (i == 0) {
				pageSelection();
			} else if (i == 1) {
				setMapALL();
			} else if (i == 2) {
				if (general.Session_CheckMemberLogin(context))
					onItemSelected(i, true);
				else
					askLogin(REQUEST_LOGIN_FOR_MYVOUCHER);
			} else if (i == 6) {
				redirectTutorial();
			} else if (i == 7) {
				redirectAboutUs();
			} else if (i == 8) {
				notifyFeedback();
			} else if (i == 9) {
				showPolicy();
			} else if (i >= 0) {
				onItemSelected(i, true);
			}

			mDrawerLayout.closeDrawers();
		}

		public void onItemSelected(int position, boolean setData) {
			// Negative positions, such as the -1 start value of mCurrentPage, become 0.
			if (position < 0) {
				position = 0;
			}
			mCurrentPage = position;
			if (mOnMenuClickListener != null) {
				mOnMenuClickListener.onMenuClick(position);
			}

			// When setData is true the row's onClick also navigates; otherwise only the highlight
			// and the listener are updated.
			if (setData) {
				((NavigationItem) getItem(position)).onClick(null);
			}

			notifyDataSetInvalidated();
		}
	}

	public interface OnMenuClickListener {
		public void onMenuClick(int position);
	}

	private void showAlert(String title, String msg) {
		// A dialog with a single "Ok" button that cannot be closed by tapping outside it.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(title);

		// set dialog message
		alertDialogBuilder.setMessage(msg).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	public void setMapByCompID(String pCompID) {
		// The map activity's mode and target are written to the session before it starts, so they
		// are already in place when it opens.
		general.Session_SetMapType(this, "COMP");
		general.Session_SetMapItemCompID(this, pCompID);
		Intent myIntent = new Intent(this, MapStart_v2.class);
		startActivity(myIntent);
	}

	public void setMapALL() {
		general.Session_SetMapType(this, "ALL");
		Intent myIntent = new Intent(this, MapStart_v2.class);
		startActivity(myIntent);
	}

	public void setMapSINGLE(String title, String desc, String lat, String longitude) {
		general.Session_SetMapType(this, "SINGLE");
		general.Session_SetMapItemTitle(this, title);
		general.Session_SetMapItemDesc(this, desc);
		general.Session_SetMapItemLang(this, lat);
		general.Session_SetMapItemLong(this, longitude);
		Intent myIntent = new Intent(this, MapStart_v2.class);
		startActivity(myIntent);
	}

	protected void redirectMerchantInfo(String CompID) {
		try {
			Fragment fragment = Fragment.instantiate(getApplicationContext(), MerchantInfoFragment.class.getName());
			((MerchantInfoFragment) fragment).storeData(CompID);
			addFragment(fragment);
		} catch (Exception ex) {

		}
	}

	protected void redirectTutorial() {
		try {
			Fragment fragment = Fragment.instantiate(getApplicationContext(), PhotoGalleryFullFragment.class.getName());
			((PhotoGalleryFullFragment) fragment).StoreData("3", "", "1");
			addFragment(fragment);
		} catch (Exception ex) {

		}
	}

	protected void redirectAboutUs() {
		try {
			Fragment fragment = Fragment.instantiate(getApplicationContext(), HowToFragment.class.getName());
			((HowToFragment) fragment).setSelection(1);
			addFragment(fragment);
		} catch (Exception ex) {

		}
	}

	protected void redirectHome(final int selection) {
		try {
			// Works like NavigationItem.onClick with the class fixed to FirstFragment, but first
			// sets the default page from the chosen selection.
			Class<? extends Fragment> clazz = FirstFragment.class;
			if (clazz != null) {
				FragmentManager fm = getSupportFragmentManager();
				while (fm.popBackStackImmediate()) {
					fm.executePendingTransactions();
				}
				Fragment currentFragment = getFragmentNow();
				if (currentFragment != null) {
					Fragment gotoFragment = Fragment.instantiate(getApplicationContext(), clazz.getName());
					if (currentFragment.equals(gotoFragment)) {
						((FirstFragment) currentFragment).setDefaultPage(selection);
					} else {
						((FirstFragment) gotoFragment).setDefaultPage(selection);
						// clazz is FirstFragment here, so the replace branch is the one taken.
						if (clazz != FirstFragment.class) {
							addFragment(gotoFragment);
						} else {
							replaceFragment(gotoFragment);
						}
					}
				}
				fm.executePendingTransactions();

				postDelayed(new Runnable() {
					@Override
					public void run() {
					}
				}, 100);
			}
		} catch (Exception ex) {

		}
	}

	private void showSuggestingWindow(int type) {
		String pTitle;

		// The type is saved before the member check so that the window can be reopened after a
		// login.
		pSuggestionType = type;
		if (general.Session_CheckMemberLogin(context)) {
			// Type 1 is titled "Suggestion"; any other type is titled "Report a bug".
			if (type == 1) {
				pTitle = "Suggestion";
			} else {
				pTitle = "Report a bug";
			}

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			View dialogView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.dialog_suggest, null);
			final EditText inputDesc = (EditText) dialogView.findViewById(R.id.txtSuggestion);
			TextView lblTitle = (TextView) dialogView.findViewById(R.id.lblSuggestTitle);
			lblTitle.setText(pTitle);

			alert.setView(dialogView);

			alert.setCancelable(true).setPositiveButton("Submit", null).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			alertSuggestion = alert.create();
			// Asks for the keyboard to show as soon as the dialog's window appears.
			alertSuggestion.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(inputDesc, 0);

			alertSuggestion.show();

			// Set after show() so a failed validation does not dismiss the dialog
			alertSuggestion.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addSuggestion(pSuggestionType + "", inputDesc.getText().toString());
				}
			});
		} else {
			askLogin(REQUEST_LOGIN_FOR_FEEDBACK);
		}
	}

	private Boolean addSuggestion(String pTypeID, String pDESC) {
		// Empty text or text over 500 characters shows an alert and leaves the dialog open; for
		// example, 501 characters is rejected and exactly 500 is sent.
		closeDialog = false;

		if (pDESC.equals("")) {
			showAlert("Alert", "Please fill up the form to continue!");
			return closeDialog;
		} else if (pDESC.length() > 500) {
			showAlert("Alert", "Your comment cannot exceed 500 characters!");
			return closeDialog;
		} else {
			progress = ProgressDialog.show(this, "", "Submiting...");
			// Sends the type, text, member id and current coordinates. On success both the
			// progress dialog and the suggestion dialog are closed.
			general.Apps_Suggestion_Insert(pTypeID, pDESC, general.Session_GetMemID(getApplicationContext()), gps.getLatitude(), gps.getLongitude(), new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					try {
						progress.dismiss();
						alertSuggestion.dismiss();
						showAlert("Success", "Thank you very much for your support!");
					} catch (Exception ex) {
						showAlert("Fail", "Please check your internet status and try again!");
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					progress.dismiss();
					showAlert("Fail", "Please check your internet status and try again!");
				}
			});
		}
		return closeDialog;
	}

	/////////////////////////////////////////////////////////////////// Load Category

	private void initLocationList() {
		// The lists are created before the request, so they are empty but not null if it fails. A
		// response with rows fills each ID/label pair by index and then starts the category load;
		// an empty response ends the chain there.
		location_ID = new ArrayList<String>();
		location_Str = new ArrayList<String>();
		general.Apps_LocationList(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray result = general.XMLtoJsonArray(response);
					if (result.length() > 0) {
						for (int i = 0; i < result.length(); i++) {
							JSONObject item = (JSONObject) result.get(i);
							location_ID.add(item.getString("state_id"));
							location_Str.add(item.getString("Location"));
						}
						initCategoryList();
					}
				} catch (Exception ex) {

				}
			}
		});
	}

	private void initCategoryList() {
		// "All Category" with ID 0 goes first, so n server rows make n + 1 entries; for example, 5
		// rows give 6. Sort options load only when this response has rows.
		cate_ID = new ArrayList<String>();
		cate_Str = new ArrayList<String>();
		general.App_Category_List(new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray result = general.XMLtoJsonArray(response);
					if (result.length() > 0) {
						cate_ID.add("0");
						cate_Str.add("All Category");
						for (int i = 0; i < result.length(); i++) {
							JSONObject item = (JSONObject) result.get(i);
							cate_ID.add(item.getString("ID"));
							cate_Str.add(item.getString("Cat_Name"));
						}
						initSortBy();
					}
				} catch (Exception ex) {

				}
			}
		});
	}

	/*
	 * category : 0 = Category, 1 = Location, 2 = Sort By
	 */
	public void openSearchBlock(int category) {
		// onDrawerOpened reads currentIDS once the drawer has finished opening.
		currentIDS = category;
		mDrawerLayout.openDrawer(Gravity.END);
	}

	private void initSortBy() {
		// Three fixed options, with IDs "1" to "3" paired with the labels by index.
		sort_ID = new ArrayList<String>();
		sort_Str = new ArrayList<String>();

		sort_Str.add("Nearest");
		sort_Str.add("Latest");
		sort_Str.add("Expired Soon");

		sort_ID.add("1");
		sort_ID.add("2");
		sort_ID.add("3");
	}

	private void passSearchText() {
		// putParameter reads the text box again, so both paths use the same value.
		currentSearch = txtSearchBlock.getText().toString();
		putParameter();
	}

	private void callBackSearch_Category(int pUplineID, String pID, String DESC) {
		// A change of category first clears the fragment's filters and copies the cleared values
		// back into the fields. The new category values are assigned afterwards so that clearing
		// does not overwrite them. For example, moving from 5 to 12 clears, then sets 12.
		if (currentCategoryID != Integer.parseInt(pID)) {
			cleanParameter();
		}

		currentCategoryUplineID = pUplineID;
		currentCategoryID = Integer.parseInt(pID);
		currentCategoryStrings = DESC;

		putParameter();
	}

	private void loadSubCategory(final String pID, final String DESC, final ListView lv, final String groupColor, final ProgressBar progBar, final RelativeLayout pnlBlock, final String currentID) {
		// Shows the loading overlay, then fetches the children of pID.
		pnlBlock.setVisibility(View.VISIBLE);
		progBar.setVisibility(View.VISIBLE);

		cateSub_ID = new ArrayList<String>();
		cateSub_Str = new ArrayList<String>();
		cateSub_UplineID = new ArrayList<String>();
		general.App_Category_ListDownLine(pID, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONArray result = general.XMLtoJsonArray(response);
					if (result.length() > 0) {
						// One row or none means the category is chosen as it stands, with itself
						// as the parent, and is applied at once, which also closes the drawer
						// through putParameter.
						if (result.length() == 1) {
							currentCategoryUplineID = Integer.parseInt(pID);
							callBackSearch_Category(currentCategoryUplineID, pID, DESC);
						} else {
							// Two or more rows fill fresh subcategory lists and a new simA for the
							// right pane, and then hide the overlay.
							for (int i = 0; i < result.length(); i++) {
								JSONObject item = (JSONObject) result.get(i);
								cateSub_ID.add(item.getString("ID"));
								cateSub_Str.add(item.getString("Cat_Name"));
								cateSub_UplineID.add(item.getString("Cat_Upline"));
							}

							simA = new SimpleListWithTickAdapter(context, cateSub_Str, cateSub_ID, cateSub_UplineID, currentID, groupColor);
							lv.setAdapter(simA);
							pnlBlock.setVisibility(View.GONE);
						}
					} else {
						currentCategoryUplineID = Integer.parseInt(pID);
						callBackSearch_Category(currentCategoryUplineID, pID, DESC);
					}
				} catch (Exception ex) {
				}
			}
		});
	}

	public void drawerONGesture() {
		// Lets the user open the drawers by swiping again.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
	}

	public void drawerOFFGesture() {
		// LOCK_MODE_LOCKED_CLOSED closes the drawers and stops the swipe gesture, while openDrawer
		// calls from code still work.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
	}

}
