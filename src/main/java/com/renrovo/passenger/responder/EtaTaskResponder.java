/*
 * Receives the outcome of an ETA lookup. A result is passed to the MapManager singleton when one
 * exists, and a non-empty failure message is shown as a toast on the stored Activity.
 */
package com.renrovo.passenger.responder;

import android.app.Activity;

import com.renrovo.passenger.fragments.MapManager;
import com.renrovo.passenger.utils.CommonMethods;

public class EtaTaskResponder 
{
	
	private  Activity activity = null;


	public EtaTaskResponder(Activity activity) {		
		this.activity = activity;
	}


	public void onBegin() {
		
	}

	public void onComplete(String eta) {
		if(MapManager.getInstance()!=null) {
			MapManager.getInstance().setEta(eta);
		}
		 
	}
	
	public void onFail(String response_string) {
		if(response_string!=null && response_string.length()>0) 
		{
			CommonMethods.showToastMessage(getActivity(),response_string);
		}

	}
	
		
	public Activity getActivity() {
		return activity;
	}
	


}
