/*
 * Updates the map with nearby drivers after a driver lookup finishes, but only when MapManager is
 * visible and the activity shows its common button. With at least one driver, it turns the button
 * back into an enabled ride request if it showed one of three waiting or request texts, takes the
 * ETA from the first driver in the list, and replaces all markers with one motorcycle marker per
 * driver, labelled with that driver's minutes. With an empty list it sets no ETA instead; failures
 * are ignored.
 */
package com.renrovo.passenger.responder;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.renrovo.R;
import com.renrovo.passenger.fragments.MapManager;
import com.renrovo.passenger.pojo.DriverLocation;

import java.util.List;

public class GetAllDriverTaskResponder
{

/**
 * Captured when the responder is built, so a MapManager created later is not seen by this
 * instance.
 */
private MapManager mapManager = MapManager.getInstance();

	private Activity activity = null;

	public GetAllDriverTaskResponder(Activity activity) {
		this.activity = activity;
	}


	public void onBegin() {
		
	}

	public void onComplete(String responseString, List<DriverLocation> listLocation) {

		if(mapManager!=null && mapManager.isVisible()) {
			Button button = (Button) this.activity.findViewById(R.id.common_button);
			if(button!=null) {
				if(listLocation.size()>0) {//drivers are available
					String buttonTxt = button.getText().toString();

					if (button.getVisibility() == View.VISIBLE && (buttonTxt.equalsIgnoreCase(activity.getString(R.string.no_drivers_found)) ||
							buttonTxt.equalsIgnoreCase(activity.getString(R.string.finding_bikers)) ||
							buttonTxt.equalsIgnoreCase(activity.getString(R.string.request_ride)))) {
						button.setText(R.string.request_ride);
						button.setBackgroundResource(R.drawable.button_background_green);
						button.setEnabled(true);
					}
					mapManager.setEta(listLocation.get(0).getTimeToArriveInMinutes());
					mapManager.clearMarkers();
					BitmapDescriptor driverMarkerIcon = BitmapDescriptorFactory.fromResource(R.drawable.motorcycle);
		            double markerLatitude;
		            double markerLongitude;
					for (DriverLocation location : listLocation) {
		                markerLatitude = Double.parseDouble(location.getLat());
		                markerLongitude = Double.parseDouble(location.getLng());
						mapManager.addMarkerOnMap(new LatLng(markerLatitude, markerLongitude), driverMarkerIcon, location.getTimeToArriveInMinutes() + " min");
					}
				}else{//drivers are not available
					mapManager.setNoEta();
				}
			}
		}
	}

	public void onFail(String s) {

	}



	public Activity getActivity() {
		return this.activity;
	}
	


}
