/*
 * Receives connectivity broadcasts, maps the current connection to a NetStatus through
 * UpdateUtils.getNetStauts, and passes it to the VersionUpdateManager singleton so update logic
 * sees network changes.
 */
package com.solrolin.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        UpdateUtils.NetStatus netWorkState = UpdateUtils.getNetStauts(connectivityManager);
        VersionUpdateManager.getInstance().SetNewNetState(netWorkState);
        Log.d("debug", "net Status " + netWorkState.toString());
    }
}
