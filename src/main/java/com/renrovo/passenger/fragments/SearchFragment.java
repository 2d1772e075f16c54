/*
 * Lets the passenger type a location, queries the Places autocomplete web service while they type,
 * and hands the chosen suggestion to BookNowFragment. onCreateView prefills the field from an
 * optional "query" argument and attaches the listeners, and onResume asks for the soft keyboard.
 * Each text change of three or more characters starts a SearchMapsTask, provided MapManager has a
 * current pin. The task's URL is biased to that pin, and its SearchTaskResponder feeds suggestions
 * back into the field. Picking a suggestion builds a place details URL from its "reference" and
 * adds BookNowFragment with that URL and the suggestion's description as arguments.
 */
package com.renrovo.passenger.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.renrovo.R;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.SearchMapsTask;
import com.renrovo.passenger.responder.SearchTaskResponder;
import com.renrovo.passenger.utils.CommonMethods;
import com.renrovo.passenger.utils.CustomAutoCompleteTextView;
import com.localytics.android.Localytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class SearchFragment extends Fragment {
	
	public final static String TAG = SearchFragment.class.getName();
	private FragmentActivity activity;
	private View rootView;
	private CustomAutoCompleteTextView autoCompView;
	private SearchMapsTask searchMapsTask;
    
    @Override
    public void  onAttach(Context context) {
    	super.onAttach(context);
    	
    	if (context instanceof FragmentActivity) {
    		this.activity = (FragmentActivity) context;
        }
    }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.search_screen,container, false);
				
		rootView.findViewById(R.id.pickup_location_tab).setBackgroundResource(R.color.white);
		
		rootView.findViewById(R.id.pickuplocation_text).setVisibility(View.GONE);
		
		// This hides the framework action bar of the host activity, not a support library action
		// bar.
		activity.getActionBar().hide();
		
		// Arguments must be set; a missing "query" key gives null and leaves the field empty.
		String query = this.getArguments().getString("query");
		
		autoCompView = (CustomAutoCompleteTextView) rootView.findViewById(R.id.autoCompleteTextView);
		
		// setPaddingRelative takes pixels, so the 15 start padding is not scaled by screen
		// density.
		autoCompView.setPaddingRelative(15, 0, 0, 0);
		autoCompView.setGravity(Gravity.CENTER_VERTICAL);
		autoCompView.setEnabled(true);
		// With select-all on focus, typing after tapping the field replaces the previous query
		// instead of appending to it.
		autoCompView.setSelectAllOnFocus(true);
		autoCompView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColor));
		autoCompView.requestFocusFromTouch();
		
		if(query != null)
			autoCompView.setText(query);
		
		autoCompleteListener();

		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		autoCompView.setSelected(true);
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		 // SHOW_IMPLICIT is only a hint, so the system may decline to show the keyboard.
		 imm.showSoftInput(autoCompView, InputMethodManager.SHOW_IMPLICIT);
		
		Localytics.tagScreen("Search Location");
	}
	
	public FragmentActivity getActivityLocal() {
		return activity;
	}
	
	private void autoCompleteListener() {
		autoCompView.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	
            	// Both a MapManager instance and a current pin are required; until then typing
            	// sends no request at all.
            	if(MapManager.getInstance() != null)
            		if(MapManager.getInstance().getCurrentPinLocation() != null)
            			if (s.length() >= 3) {
            				
            				String url = getAutoCompleteUrl(s.toString(), 
            						MapManager.getInstance().getCurrentPinLocation().latitude,
            						MapManager.getInstance().getCurrentPinLocation().longitude);
            				
            				if(url != null) {
            					if(CommonMethods.isNetworkAvailable(getActivityLocal())) {
            						searchMapsTask = new SearchMapsTask(new SearchTaskResponder(getActivityLocal(), autoCompView), 0, url);
									AsyncUtil.execute(searchMapsTask);
								}else
									CommonMethods.showToastMessage(getActivityLocal(),
											"No Internet Connection!");
            				}
            			}
            }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				
			}
        });
		
		autoCompView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
				// Rows are expected to be String maps carrying "reference" and "description"
				// entries.
				SimpleAdapter adapter = (SimpleAdapter) adapterView.getAdapter();
				@SuppressWarnings("unchecked")
				HashMap<String, String> hm = (HashMap<String, String>) adapter.getItem(index);
				
				autoCompView.clearFocus();
				
				InputMethodManager imm = (InputMethodManager) getActivityLocal().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(autoCompView.getWindowToken(), 0);
				
				// Switches the tab from the white set in onCreateView to the primary colour once a
				// place is chosen.
				rootView.findViewById(R.id.pickup_location_tab).setBackgroundResource(R.color.primary_colour);
				
				// The row must carry a "reference"; URLEncoder.encode throws on a null value.
				String url = getPlaceDetailsUrl(hm.get("reference"));
				
				if(url != null) {
					Fragment fragment = new BookNowFragment(); 
					Bundle b = new Bundle();
					b.putString("URL", url);
					b.putString("query", hm.get("description"));
					fragment.setArguments(b);
					CommonMethods.addFragment(fragment, BookNowFragment.TAG, getActivityLocal());
				}
			}
		});
	}
	
	/**
	 * For example, "MG Road" at 12.9, 77.6 gives an autocomplete URL with
	 * input=MG+Road&location=12.9,77.6&components=country:in, then the key and sensor=true. A
	 * latitude or longitude of exactly 0 drops the location part entirely.
	 */
	private String getAutoCompleteUrl(String place, double latitude, double longitude) {
		
		String key = "key=" + CommonMethods.MAPS_SERVER_KEY;
		String input;
		try {
			input = "input=" + URLEncoder.encode(place, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by Java, so this branch is not reached in practice; its
			// null return makes the caller skip the request.
			CommonMethods.showToastMessage(activity,"Oops! There was an issue in trying to find the requested location");

			return null;
		}

		// bias results towards the given location, if known
		if(latitude != 0 && longitude != 0)
			input += "&location=" + latitude + ","
					+ longitude;
		
		String sensor = "sensor=true";

		// Building the parameters to the web service
		String parameters = input + "&components=country:in&" + key + "&" + sensor;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = "https://maps.googleapis.com/maps/api/place/autocomplete/"
				+ output + "?" + parameters;

		return url;
	}
	
	/**
	 * Builds a details URL with the encoded reference, sensor=false and the key; a null return
	 * makes onItemClick skip opening BookNowFragment.
	 */
	private String getPlaceDetailsUrl(String ref) {
		
		String key = "key=" + CommonMethods.MAPS_SERVER_KEY;
		String reference;
		
		// reference of place
		try {
			reference = "reference=" + URLEncoder.encode(ref, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CommonMethods.showToastMessage(activity,"Oops! There was an issue in trying to find the requested location");

			return null;
		}

		// sensor disabled
		String sensor = "sensor=false";

		// Building the parameters to the web service
		String parameters = reference + "&" + sensor + "&" + key;

		// Output format
		String output = "json";

		// Building the url to the web service
		String url = "https://maps.googleapis.com/maps/api/place/details/"
				+ output + "?" + parameters;

		return url;
	}
}
