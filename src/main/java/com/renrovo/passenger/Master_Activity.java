/*
 * The main screen after login. onCreate sets up Joda-Time, builds a custom action bar and a left
 * sliding menu showing the user's name, phone and a navigation list, and installs BookNowFragment
 * as the only back-stack entry. A tap on a menu item closes the menu and calls showFragment, which
 * maps the tapped position to a fragment and keeps the back stack at one entry. Between onResume
 * and onPause, a NetworkChangeReceiver starts InternetNotAvailableActivityDialog when the
 * connection drops or is neither Wi-Fi nor mobile. Back closes the menu, leaves from BookNow, pops
 * a legal page or resets to BookNow, and permission results are passed on to MapManager and
 * BookNowFragment.
 */
package com.renrovo.passenger;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.renrovo.R;
import com.renrovo.passenger.adapter.NavigationListAdapter;
import com.renrovo.passenger.fragments.BookNowFragment;
import com.renrovo.passenger.fragments.ContactUsFragment;
import com.renrovo.passenger.fragments.FAQsFragment;
import com.renrovo.passenger.fragments.LegalFragment;
import com.renrovo.passenger.fragments.MapManager;
import com.renrovo.passenger.fragments.RideHistoryFragment;
import com.renrovo.passenger.pojo.UserInfo;
import com.renrovo.passenger.utils.CommonMethods;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.localytics.android.Localytics;

import net.danlew.android.joda.JodaTimeAndroid;

@SuppressWarnings("deprecation")
public class Master_Activity extends FragmentActivity{

	private static final String TAG = Master_Activity.class.getName();

	ImageView sliding_menu_btn;
	TextView titleCancel;
	ListView mListview;
	SlidingMenu menu;
	String[] navMenuTitles;
	/**
	 * Created during construction on the main thread, so anything posted to it runs on the UI
	 * thread.
	 */
	final Handler handler = new Handler();
	/**
	 * Tag of the fragment last chosen in showFragment, also used as its back-stack entry name for
	 * comparison.
	 */
	String ftag="";
	NetworkChangeReceiver networkChangeReceiver;

	/**
	 * While true, back presses do nothing except close the menu.
	 */
	boolean isNetworkDialogShowing = false;

	/**
	 * The fragment most recently built by showFragment.
	 */
	Fragment fragment;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads Joda-Time's time zone data for Android; this has to happen before Joda types are
		// used.
		JodaTimeAndroid.init(this);
	
		setContentView(R.layout.activity_master_activity);

		initId();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		try{
			
			// A new receiver is registered on every resume and unregistered in onPause, so no
			// broadcasts arrive while paused. It is registered before the analytics calls, so a
			// failure there cannot leave onPause without a receiver to unregister.
			networkChangeReceiver=new NetworkChangeReceiver(new Intent(this, InternetNotAvailableActivityDialog.class));
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// CONNECTIVITY_ACTION is sticky, so registering delivers the current state at once;
			// after the offline dialog finishes, this resume re-checks the network straight away.
			registerReceiver(networkChangeReceiver,filter);
			AppEventsLogger.activateApp(this);
			Localytics.registerPush(getString(R.string.gcm_sender));
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so connectivity changes while paused (for
		// example, under the offline dialog) start no more dialogs.
		unregisterReceiver(networkChangeReceiver);
		AppEventsLogger.deactivateApp(this);
	}

	private void initId() {

		ActionBar mActionBar = getActionBar();
		// Home icon and title are hidden, so only the custom view fills the bar.
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		LayoutInflater mInflater = LayoutInflater.from(this);

		// The custom view supplies the menu button and titleCancel, which showFragment later
		// hides.
		View mCustomView = mInflater.inflate(R.layout.actionbar_layout, null);
		sliding_menu_btn=(ImageView) mCustomView.findViewById(R.id.sliding_menu_btn);
		titleCancel = (TextView) mCustomView.findViewById(R.id.titleCancel);
		ActionBar.LayoutParams layout=new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT,
				ActionBar.LayoutParams.FILL_PARENT);

		mActionBar.setCustomView(mCustomView, layout);
		mActionBar.setDisplayShowCustomEnabled(true);


		
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.89f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		// Swipe gestures are turned off, so the menu opens and closes only through toggle calls.
		menu.setSlidingEnabled(false);

		// BookNowFragment becomes the first back-stack entry, named by its TAG; showFragment and
		// onBackPressed compare against that name.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.fragment_container, new BookNowFragment(), BookNowFragment.TAG);
		ft.addToBackStack(BookNowFragment.TAG);
		ft.commit();

		//ListView Settings,which displays list of menu options to selecy else where
		LayoutInflater inflater = getLayoutInflater();
		View menu_layout = inflater.inflate(R.layout.slider_menu_layout, null);
		UserInfo userInfo = CommonMethods.getUserInfo(this);
		if(userInfo != null){
			// The first name is split on whitespace. For example, first_name "anna maria" with
			// last_name "lee" gives the words "anna" and "maria", and the last name is appended
			// after the second word. With a single-word first name, second stays empty and the
			// last name is not shown.
			String[] name = userInfo.getFirst_name().split("\\s+");
			String first = "";
			String second = "";
			 
			first = CommonMethods.capitalize(name[0]);
			if(name.length > 1)
				second = CommonMethods.capitalize(name[1])+" "+CommonMethods.capitalize(userInfo.getLast_name());
			String strName = CommonMethods.capitalize(first + " " + second);
			String phone = userInfo.getPhone();
			if(strName.length() > 0){
				TextView txtNameDrawer = ((TextView)(menu_layout.findViewById(R.id.txtName)));
				txtNameDrawer.setText(strName);
			}
			// The phone row is filled only for a non-empty number; otherwise the layout's default
			// text stays.
			if(phone != null && phone.length() > 0){
				TextView txtPhone = ((TextView)(menu_layout.findViewById(R.id.txtPhone)));
				txtPhone.setText(phone);
			}
		}

		// Titles and icons are indexed by list position, and showFragment's switch reads positions
		// 0–3 as Book Now, Ride History, FAQs and Contact Us.
		navMenuTitles = this.getResources().getStringArray(R.array.drawerText);
		TypedArray icons = this.getResources().obtainTypedArray(R.array.drawerIcons);
		mListview = (ListView) menu_layout.findViewById(R.id.mListview);
		mListview.setDividerHeight(2);
		mListview.setClickable(true);
		NavigationListAdapter mAdapter = new NavigationListAdapter(getApplicationContext(), navMenuTitles,icons);
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				// The thread only posts to the main-thread handler, so the menu closes after this
				// click callback returns, and showFragment below has already begun the fragment
				// switch.
				new Thread(new Runnable() {
					public void run() {
						handler.post(new Runnable() {
							public void run() {
								menu.toggle(true);
							}
						});
					}}).start();

				showFragment(position);

			}
		});
		menu.setMenu(menu_layout);
		sliding_menu_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (menu.isMenuShowing())
					sliding_menu_btn.setImageResource(R.drawable.icons_slider);
				else 
					sliding_menu_btn.setImageResource(R.drawable.icons_slider);
				// Opens the menu if it is closed and closes it if open, with animation.
				menu.toggle(true);



			}
		});

		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {

				// Hiding the keyboard may throw; the exception is only logged, so the icon update
				// after it still runs.
				try {
					CommonMethods.hideKeyboard(Master_Activity.this);
				} catch (Exception e) {

					e.printStackTrace();
				}
				sliding_menu_btn.setImageResource(R.drawable.icons_slider);
			}
		});

		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				sliding_menu_btn.setImageResource(R.drawable.icons_slider);
				sliding_menu_btn.clearAnimation();
			}
		});

	}
	
	//Shows fragment on clicking item in slider
	public void showFragment(int position) {

		Log.i("", "ChildPosition="+ position);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Bundle data=new Bundle();
		// Cases 1–3 hide titleCancel, but case 0 and the default leave its visibility unchanged;
		// any position outside 0–3 falls back to Book Now.
		switch (position) {
		case 0:
			fragment = new BookNowFragment();
			setTitle("Book Now");
			ftag = BookNowFragment.TAG;
			break;
		case 1:
			fragment = new RideHistoryFragment();
			setTitle("Ride History");
			titleCancel.setVisibility(View.GONE);
			ftag = RideHistoryFragment.TAG;
			break;
		case 2:
			fragment = new FAQsFragment();
			setTitle("FAQs");
			titleCancel.setVisibility(View.GONE);
			ftag = FAQsFragment.TAG;
			break;
		case 3:
			fragment = new ContactUsFragment();
			setTitle("Contact Us");
			titleCancel.setVisibility(View.GONE);
			ftag = ContactUsFragment.TAG;
			break;

		default:
			fragment = new BookNowFragment();
			setTitle("Book Now");
			ftag = BookNowFragment.TAG;
			break;
		}

		// With an empty back stack, the fragment is shown without a "position" argument.
		if (fragmentManager.getBackStackEntryCount() == 0) {
			FragmentTransaction tran = fragmentManager.beginTransaction();
			fragment.setArguments(data);
			tran.replace(R.id.fragment_container, fragment, ftag);
			tran.addToBackStack(ftag);
			tran.commit();				
		} else {
			// Nothing happens when the top entry already has this tag, ignoring case, so tapping
			// the current screen again neither reloads it nor stacks a copy.
			if(!fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName().equalsIgnoreCase(ftag)) 
			{
				data.putInt("position", position);

				if (fragment != null && ftag != null)
				{
					FragmentTransaction tran = fragmentManager.beginTransaction();
					fragment.setArguments(data);
					int backStackCount=fragmentManager.getBackStackEntryCount();
					// Pops each entry inclusively from the top down, at once, so the new fragment
					// becomes the only back-stack entry.
					for (int i = backStackCount - 1; i >= 0; i--) {
						int backStackId = fragmentManager.getBackStackEntryAt(i).getId();
						fragmentManager.popBackStackImmediate(backStackId,FragmentManager.POP_BACK_STACK_INCLUSIVE);
					}
					tran.replace(R.id.fragment_container, fragment, ftag);
					tran.addToBackStack(ftag);
					tran.commit();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// MapManager and BookNowFragment ask through ActivityCompat, so their results arrive here;
		// each acts only on its own request code.
		if (MapManager.getInstance() != null)
			MapManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
		Fragment bookNow = getSupportFragmentManager().findFragmentByTag(BookNowFragment.TAG);
		if (bookNow != null)
			bookNow.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onBackPressed() {
		try {
			FragmentManager fragmentManager = getSupportFragmentManager();
			// An open menu takes the first back press.
			if (menu.isMenuShowing())
				menu.toggle(true);
			else if (!isNetworkDialogShowing)
			{
				Fragment fragment=fragmentManager.findFragmentByTag(BookNowFragment.TAG);
				// A visible BookNowFragment is treated as the home screen, so back finishes the
				// activity.
				if(fragment!=null && fragment.isVisible()){
					finish();
				}
				else{
					// A LegalFragment on top is popped alone, which returns to the page beneath
					// it.
					if(getSupportFragmentManager().getBackStackEntryCount() > 0 && getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount()-1).getName().equals(LegalFragment.TAG)){
						getSupportFragmentManager().popBackStack();
					}else{
						// Any other screen clears the whole stack (a null name with INCLUSIVE pops
						// every entry) and reinstalls BookNowFragment as the only entry.
						getSupportFragmentManager().popBackStackImmediate(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
						FragmentTransaction tran=fragmentManager.beginTransaction();
						tran.replace(R.id.fragment_container, new BookNowFragment(), BookNowFragment.TAG);
						tran.addToBackStack(BookNowFragment.TAG);
						tran.commit();
					}
				}
			}
		}
		catch(Exception e){
			// Any exception is printed, and that back press otherwise does nothing.
			e.printStackTrace();
		}
	}

	/**
	 * An inner class, so startActivity below runs on Master_Activity; the intent it holds is fixed
	 * at construction in onResume.
	 */
	class NetworkChangeReceiver extends BroadcastReceiver{
		private final Intent activity;
		/**
		 * Set back to true each time the dialog is launched, and cleared on the next Wi-Fi or
		 * mobile connection.
		 */
		public boolean firstConnect=true;
		public static final String ACTION_RESP = ConnectivityManager.CONNECTIVITY_ACTION;
		NetworkChangeReceiver(Intent activity)
		{
			this.activity=activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager cm =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if(activeNetwork!=null && activeNetwork.isConnectedOrConnecting())
			{
				// A live connection of another type, such as Ethernet, is treated like no
				// connection and also opens the offline dialog.
				if(activeNetwork.getType()!=ConnectivityManager.TYPE_WIFI && activeNetwork.getType()!=ConnectivityManager.TYPE_MOBILE)
				{
					startActivity(activity);
					firstConnect=true;
				}
				else if(firstConnect)
				{
					firstConnect=false;
				}
			}
			else
			{
				// No active network, or one that is neither connected nor connecting, opens the
				// offline dialog.
				startActivity(activity);
				firstConnect=true;
			}
		}
	}
	

}
