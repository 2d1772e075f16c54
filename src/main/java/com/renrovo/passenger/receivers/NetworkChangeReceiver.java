/*
 * Reacts to a broadcast by checking the active network and opening a screen based on it:
 * Master_Activity when the network is Wi-Fi or mobile, and InternetNotAvailableActivityDialog when
 * another type is active or none is. Every start adds FLAG_ACTIVITY_NEW_TASK, which a start from a
 * receiver's Context requires, and FLAG_ACTIVITY_CLEAR_TOP, which removes activities above an
 * existing copy of the target.
 */
package com.renrovo.passenger.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renrovo.passenger.InternetNotAvailableActivityDialog;
import com.renrovo.passenger.Master_Activity;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active; that case falls to the last
        // branch.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            // Other active types, such as Ethernet or Bluetooth, go to the dialog branch.
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){

                Intent networkActivity = new Intent(context,Master_Activity.class);
                networkActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                networkActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(networkActivity);

            }
            else{
                Intent networkActivity = new Intent(context,InternetNotAvailableActivityDialog.class);
                networkActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                networkActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(networkActivity);
            }


        }
        else{


            Intent networkActivity = new Intent(context,InternetNotAvailableActivityDialog.class);
            networkActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            networkActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(networkActivity);
        }
    }
}
