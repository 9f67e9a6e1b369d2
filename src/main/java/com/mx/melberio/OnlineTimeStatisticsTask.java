/*
 * A timer task that sends one online-time statistics request through AccountManager per run. Its
 * outcome is kept in static state that it shares with OnlineTimeStatConnListener. sStatus becomes
 * 1 after a successful request and 0 after a failure or a missing connection. isContinue lets
 * scheduling go on only while connectivity is set and the last result is 0,
 * QUERY_USER_INFO_SUCCESS or ERROR_INTERNAL_ERROR. reset restores every static field to its
 * starting value.
 */
package com.mx.melberio;

import com.mx.velvezo.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimerTask;

class OnlineTimeStatisticsTask extends TimerTask {
    static final long DEFAULT_INTERVAL = 10 * 60 * 1000;
    private static final String LOGTAG = "onlineTimeStatisticsTask";
    public static  long sInterval = DEFAULT_INTERVAL;
    //used to judge to restart timer
    public static  int sStatus = 0;
    private static int mLastResult = -1;
    //used to judge in the case of without Internet access, whether to stop the timer
    static  boolean mHasConnectivity = false;

    public static void reset() {
        sStatus = 0;
        mLastResult = -1;
        mHasConnectivity = false;
        sInterval = DEFAULT_INTERVAL;
    }

    @Override
    public void run() {
        Log.e(LOGTAG, "Sent Online Time Statistics Request");
        // Without connectivity no request is sent. The interval is reset to its default, and
        // isContinue returns false.
        if(!mHasConnectivity){
            Log.e(LOGTAG, "has no connectivity");
            sStatus = 0;
            sInterval = DEFAULT_INTERVAL;
            return;
        }
        try {
            mLastResult = AccountManager.instance().onlineTimeStatisticsRequest(new URL(AccountManager.instance().getOnlineTimeStatisticsURL()));
            if (AccountError.QUERY_USER_INFO_SUCCESS == mLastResult) {
                    if (sStatus == 0){
                        sStatus = 1;
                    }

            }else{
                sStatus = 0;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A zero or negative interval is replaced by DEFAULT_INTERVAL, which is 600000 ms (ten
     * minutes).
     */
    long getInterval(){
        if(sInterval <= 0)
            sInterval = DEFAULT_INTERVAL;
        return sInterval;
    }

    boolean isContinue(){
        if(mHasConnectivity){
            if((mLastResult  == 0) || (mLastResult  == AccountError.QUERY_USER_INFO_SUCCESS) || (mLastResult  == AccountError.ERROR_INTERNAL_ERROR)){
                return  true;
            }else
                return false;
        }else
            return false;
    }
}
