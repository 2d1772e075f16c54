package com.renrovo.passenger.responder;

import android.app.Activity;

import com.renrovo.passenger.pojo.VehicleType;
import com.renrovo.passenger.utils.CommonMethods;

public class GetVehicleTypesResponder
{

	private Activity activity;


	public GetVehicleTypesResponder(Activity activity) {
		this.activity = activity;
		
	}

	

	public void onBegin() {


	}

	/**
	 * Stores only the pk of the vehicle type. A null type leaves the stored value unchanged.
	 */
	public void onComplete(String response_string,VehicleType vehicleType) {
		if(vehicleType!=null) {
			CommonMethods.setVehicleTypes(getActivity(),vehicleType.getPk());
		}
		
	}
	
	public void onFail(String response_string) {
		
		
	}
	public Activity getActivity() {
		return activity;
	}

}
