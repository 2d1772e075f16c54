/*
 * Chains a search step to place parsing. Each completed search result string goes to
 * callPlaceService, which starts a PlaceParserTask with a new PlaceParserTaskResponder for the
 * same activity and autocomplete field. The parser type chosen by the caller is passed through
 * unchanged, so type 0 later fills the drop-down and type 1 moves the map; any other type starts
 * nothing.
 */
package com.renrovo.passenger.responder;

import android.app.Activity;

import com.renrovo.passenger.backgroundTask.AsyncUtil;
import com.renrovo.passenger.backgroundTask.PlaceParserTask;
import com.renrovo.passenger.utils.CommonMethods;
import com.renrovo.passenger.utils.CustomAutoCompleteTextView;

public class SearchTaskResponder
{


    private final Activity activity;

    private Activity getActivity() {
        return activity;
    }

    private CustomAutoCompleteTextView autoCompleteTextView;
    public void onBegin() {
    }

    public void onComplete(String resultString, int parser_type) {
        callPlaceService(resultString,parser_type);
    }

    /**
     * Failures are dropped without showing any message.
     */
    public void onFail(String message) {

    }

    public SearchTaskResponder(Activity activity, CustomAutoCompleteTextView autoCompleteTextView) {
        this.activity = activity;
        this.autoCompleteTextView = autoCompleteTextView;
    }

    private void callPlaceService(String resultString, int task_type) {

        switch (task_type) {
            case 0:

                // The network is checked before each task; without it a toast is shown and no task
                // starts.
                if(CommonMethods.isNetworkAvailable(getActivity())) {
                    PlaceParserTask placeParserTask = new PlaceParserTask(new PlaceParserTaskResponder(getActivity(),autoCompleteTextView),getActivity(),0, resultString);
                    AsyncUtil.execute(placeParserTask);
                } else {
                    CommonMethods.showToastMessage(getActivity(), "No Internet Connection!");
                }


                break;

            case 1:

                if(CommonMethods.isNetworkAvailable(getActivity())) {
                    PlaceParserTask placeParserTask = new PlaceParserTask(new PlaceParserTaskResponder(getActivity(),autoCompleteTextView),getActivity(),1, resultString);

                    AsyncUtil.execute(placeParserTask);
                } else {
                    CommonMethods.showToastMessage(getActivity(), "No Internet Connection!");
                }
                break;
        }
    }

}
