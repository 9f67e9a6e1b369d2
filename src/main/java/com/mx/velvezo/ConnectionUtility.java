/*
 * Reports on the device's active network through ConnectivityManager. Every query goes through
 * getActiveNetworkInfo, and the other methods derive from it the connection type, the extra info
 * string, whether a network is available, or whether the extra info is "cmwap".
 */
package com.mx.velvezo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionUtility {

	public static final int TYPE_DISCONNECTED = -1;
	public static final int TYPE_UNKNOWN = -2;

	public static final int TYPE_MOBILE = 0;
	public static final int TYPE_WIFI = 1;

	public ConnectionUtility() {
		super();
	}

	public static int getConnectType(Context context) {
		if (!isNetworkAvailable(context)) {
			return TYPE_DISCONNECTED;
		}
		// This does a second lookup of the active network, but it follows an isNetworkAvailable
		// check that is only true for a non-null info; getType yields the platform type, where
		// mobile is 0 and Wi-Fi is 1.
		return getActiveNetworkInfo(context).getType();
	}

	/**
	 * 获取当前网络连接的附加信息（如APN名称）
	 */
	public static String getConnectExtraInfo(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		String proxy = null;
		if (info != null) {
			proxy = info.getExtraInfo();
		}
		return proxy;
	}

	public static boolean isCmWap(Context ctx) {
		String info = getConnectExtraInfo(ctx);
		// The match ignores case, so "CMWAP" also counts; no active network means false.
		return (null != info)	&& ("cmwap".equalsIgnoreCase(info));
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return (null != info) && (info.isAvailable());
	}
	
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}
	
}
