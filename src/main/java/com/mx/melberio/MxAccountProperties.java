/*
 * Keeps one shared instance that holds the application Context and fills static fields with app
 * and device details. init must run before the other instance methods, because they all read
 * mContext, which starts null. init stores the context and app name, then reads the version,
 * device id, package name, files directory, language and country into static fields. Until then
 * those fields keep their defaults. The device id comes from telephony, or else from the Wi-Fi
 * MAC. When neither gives a usable value, getMxDeviceId falls back to a random GUID that is
 * persisted in the default shared preferences.
 */
package com.mx.melberio;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mx.velvezo.PropertyUtils;

import java.util.Locale;
import java.util.UUID;

/**
 * Normal class library required by the Account module, including the basic Framework interface (Context,SharedPreference). 
 *
 */

public class MxAccountProperties {
	
	private static MxAccountProperties sProp = null;
    private static final String LOG = "MxBuild";
    public static final String UNKNOWN = "UNKNOWN";
    /**
     * These constants are computed when the class loads, before init runs, so they do not depend
     * on a context.
     */
    public static final int SDK_VER = MxAccountProperties.getSdkVersion();
    public static final String SDK_VER_STRING = Build.VERSION.RELEASE;
    public static final String DEV_MANUFACTURER = getDeviceManufacturer();  
    public static int VERSION_CODE = 0;
    public static String APP_NAME = "mxnotes";
    /**
     * VERSION_NAME, IMEI and CURRENT_PACKAGE_NAME stay null until init has run initCommonInfo.
     */
    public static String VERSION_NAME;
    public static String IMEI;
    public static String CURRENT_PACKAGE_NAME;
    // Hardware device information
    public static final String  PHONE_MODEL = Build.MODEL;
    public static final String  ANDROID_VERSION = Build.VERSION.RELEASE;

    public static String DEFAULT_TRACE_URL = "http://bugreport.example/bugcollect/bugreport.php";

    public static String LANGUAGE_CODE;
	public static String COUNTRY_CODE;
    public static String FILES_DIR = "";
	private Context mContext = null;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MxAccountProperties getInstance()
	{
		if( sProp == null )
			sProp = new MxAccountProperties();
		
		return sProp;
	}
	
	/**
	 * mContext must be assigned before initCommonInfo, since every reader that initCommonInfo
	 * calls goes through it.
	 */
	public void init(Context c, String appname)
	{
		mContext = c;
		APP_NAME = appname ;
		initCommonInfo();
	}
	
	public Context getContext(){
		return mContext;
	}

	/**
	 * Read common information, such as version number, language, etc.
	 * All information is read from the class library.
	 */
	private void initCommonInfo() {
		
		// Read the version number
		VERSION_NAME   = getVersionName();
		// IMEI ends up as the telephony id, a colon-free MAC string, or empty, and getMxDeviceId
		// relies on the empty case.
		IMEI     = getDeviceId();
		VERSION_CODE = getVersionCode();
		CURRENT_PACKAGE_NAME = mContext.getPackageName();
		FILES_DIR = mContext.getFilesDir().getAbsolutePath();

		LANGUAGE_CODE = getLanguageCode();
		COUNTRY_CODE = getCountryCode();
	}

	public String getCurrentPackName() {
		return mContext.getPackageName();
	}
	
	public SharedPreferences getProperties() {
		return PreferenceManager.getDefaultSharedPreferences(mContext);
	}
	
	public  String getLanguageCode(){
		return PropertyUtils.getLanguageCode(mContext);
	}

	public  String getCountryCode(){
		return PropertyUtils.getCountryCode(mContext);
	}
	

	private int getVersionCode() {
		return PropertyUtils.getVersionCode(mContext);
	}	
	

	public String getVersionName(){
		return PropertyUtils.getVersionName(mContext);
	}

	
	public static String getSysLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * For example, if IMEI is "" the stored or newly created GUID is returned instead.
	 */
	public String getMxDeviceId() {
		if (TextUtils.isEmpty(IMEI)) {
			return getDeviceGUID();
		}
		return IMEI;
	}
	
    private String getDeviceId(){  
    	  
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService( Context.TELEPHONY_SERVICE);
        String device = tm.getDeviceId();
        // A null device id falls back to the MAC address. "0" (the MAC cannot be read) and the
        // platform's masked 02:00:00:00:00:00 are shared by many devices, so they leave IMEI empty
        // and getMxDeviceId uses the GUID.
        if(device==null){
            device = getLocalMacAddress();
            if (device.equals("0") || device.equals("020000000000"))
                device = "";
        }
        return device;
    }
    
    /**
     * Get the MAC address of the local device
     * @return String
     */

  public String getLocalMacAddress() {
	  WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	  WifiInfo info = wifi.getConnectionInfo();
	  // "0" is kept whenever reading the address throws, for example when the connection info or
	  // its MAC is null.
	  String result = "0";
	  try{
		  // Colons are removed, so "01:23:45:67:89:ab" becomes "0123456789ab".
		  result = info.getMacAddress().replace(":", "");
	  } catch(Exception e){
		  e.printStackTrace();
	  }
	  return result;
  }
    private String  getDeviceGUID() {
    	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
    	String guid = p.getString("DEVICE_GUID", null);
    	// The first call creates a UUID and writes it with commit, which saves synchronously.
    	// Later calls, including after a restart, read the stored value back, so the id stays
    	// stable.
    	if (TextUtils.isEmpty(guid)) {
    		guid = UUID.randomUUID().toString();
    		p.edit().putString("DEVICE_GUID", guid).commit();
    	}
		return guid;
	}
    private static String getDeviceManufacturer() {
    	return PropertyUtils.getDeviceManufacturer();
    }

    private static int getSdkVersion() {
    	return PropertyUtils.getSdkVersion();
    }	
}
