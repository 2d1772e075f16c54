/*
 * Turns parsed place data into UI changes, chosen by task type. Type 0 fills the autocomplete
 * field's drop-down with each entry's description. Type 1 reads lat and lng from the first entry,
 * starts a nearby-driver lookup there and moves the map marker to that point. Any exception while
 * applying the data is caught and printed, and a null result does nothing.
 */
package com.renrovo.passenger.responder;

import android.app.Activity;
import android.widget.SimpleAdapter;

import com.google.android.gms.maps.model.LatLng;
import com.renrovo.R;
import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.GetAllDriversTask;
import com.renrovo.passenger.fragments.MapManager;
import com.renrovo.passenger.utils.CommonMethods;
import com.renrovo.passenger.utils.CustomAutoCompleteTextView;

import java.util.HashMap;
import java.util.List;

public class PlaceParserTaskResponder {

    /**
     * Taken at construction, so a map created later is not used here.
     */
    private MapManager mapManager = MapManager.getInstance();
    private  Activity activity = null;
    private CustomAutoCompleteTextView autoCompleteTextView;


    public PlaceParserTaskResponder(Activity activity, CustomAutoCompleteTextView autoCompleteTextView) {
        this.activity = activity;
        this.autoCompleteTextView = autoCompleteTextView;
    }


    public void onFail(boolean success, String message) {
        if(message!=null && message.length()>0)
        {
            CommonMethods.showToastMessage(getActivity(),message);
        }

    }


    public void onBegin() {

    }


    public void onComplete(boolean success, List<HashMap<String, String>> result, int task_type) {
        if(result!=null) {

            try
            {
                setData(result, task_type);
            }

            catch(Exception e)
            {
                e.printStackTrace();
            }

        }
    }



    public Activity getActivity() {
        return activity;
    }


    private void setData(List<HashMap<String, String>> result, int task_type) {
        switch (task_type) {
            case 0:

                // SimpleAdapter binds each row's description value to the text_location view; a
                // row without that key shows empty text.
                String[] from = { "description"};
                int[] to = { R.id.text_location};

                SimpleAdapter adapter ;
                if(getActivity()!=null && autoCompleteTextView !=null) {
                    adapter = new SimpleAdapter(getActivity(), result, R.layout.autocomplete_textview_dropdown_lyt, from, to);
                    autoCompleteTextView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

                break;

            case 1:

                // An empty list makes get(0) throw IndexOutOfBoundsException, which the catch in
                // onComplete absorbs, so nothing changes.
                HashMap<String, String> hmPlace = result.get(0);

                double lat = Double.parseDouble(hmPlace.get("lat"));
                double lng = Double.parseDouble(hmPlace.get("lng"));

                final LatLng point = new LatLng(lat,lng);
                // The driver lookup starts before the marker moves, and its result arrives later
                // in GetAllDriverTaskResponder.
                getAllNearByDrivers(lat, lng);

                if (mapManager != null) {
                    mapManager.setMarkerInCenter(point);
                }
                break;
        }
    }

    private void getAllNearByDrivers(double lat, double lng)
    {
        // Without a network only a toast appears, and the caller still moves the marker to the
        // point.
        if(CommonMethods.isNetworkAvailable(getActivity())) {
            GetAllDriversTask getAllDriversTask = new GetAllDriversTask(new GetAllDriverTaskResponder(getActivity()),getActivity(),lat,lng);
            AsyncUtil.execute(getAllDriversTask);
        } else {
            CommonMethods.showToastMessage(getActivity(),"No Internet Connection!");
        }
    }
}
