package com.mx.melberio;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mx.velvezo.Log;

/**
 * Registers itself with BroadcastDispatcher in the constructor. Each instance stays registered
 * until unregisterListener is called.
 */
class OnlineTimeStatConnListener implements BroadcastDispatcher.BroadcastListener{
    private static final String LOGTAG = "AccountManager_OnlineTimeStatConnListener";

    OnlineTimeStatConnListener(Context c){
        init( c );
    }

    /**
     * The Context is not used.
     */
    public void init(Context c){
        registerListener();
    }

    @Override
    public void onReceiveAction(Context context, Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        if (noConnectivity) {
            OnlineTimeStatisticsTask.mHasConnectivity = false;
            Log.e(LOGTAG, "network has not been connected");

        } else {
            Log.e(LOGTAG, "network has been connected");
            // After the network is connected, restart the statistics task if it is suspended
            if(OnlineTimeStatisticsTask.sStatus == 0){
                if(!OnlineTimeStatisticsTask.mHasConnectivity){
                    OnlineTimeStatisticsTask.mHasConnectivity = true;
                    AccountManager.instance().startOnlineTimeStatistics(0L);
                }
            }
        }
    }

    // Register Network Change Listener
    public void registerListener(){
        BroadcastDispatcher.getInstance().registerBroadcastListener(ConnectivityManager.CONNECTIVITY_ACTION,this);
    }

    public void unregisterListener(){
        BroadcastDispatcher.getInstance().unRegisterListener(this);
    }

}
