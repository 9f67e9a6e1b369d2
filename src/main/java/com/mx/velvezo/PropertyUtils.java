/*
 * Reads device and app properties. Country and language codes come from the locale in the
 * context's resource configuration, while getSystemLanguage uses the JVM default locale. The app's
 * own version code and name come from PackageManager, and manufacturer and SDK level come from
 * Build. Version lookups go through getPackageInfo, which returns null when the package is not
 * found; the getters then fall back to a default, 1 or "1.0" unless the caller passes another.
 */
package com.mx.velvezo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

public class PropertyUtils {
	// log标识
	private static final String LOGTAG = PropertyUtils.class.getSimpleName();

	public static String getCountryCode(Context context) {
		Locale locale = getLocale(context);
		return locale.getCountry();
	}

	public static String getLanguageCode(Context context) {
		Locale locale = getLocale(context);
		return locale.getLanguage();
	}

	public static Locale getLocale(Context context) {
		Configuration configuration = getConfiguration(context);
		// This is the locale of the context's resources, which can differ from Locale.getDefault
		// as used by getSystemLanguage.
		return configuration.locale;
	}

	public static Configuration getConfiguration(Context context) {
		return context.getResources().getConfiguration();
	}

	public static String getSystemLanguage() {
		Locale locale = Locale.getDefault();
		return locale.getLanguage();
	}

	public static int getVersionCode(Context context) {
		return getVersionCode(context, 1);
	}

	public static int getVersionCode(Context context, int defValue) {
		int versionCode = defValue;
		PackageInfo info = getPackageInfo(context);
		if (info != null) {
			versionCode = info.versionCode;
		}
		return versionCode;
	}

	public static String getVersionName(Context context) {
		return getVersionName(context, "1.0");
	}

	public static String getVersionName(Context context, String defaultVersion) {
		String versionName = defaultVersion;
		PackageInfo info = getPackageInfo(context);
		if (info != null) {
			// If the package is found but its versionName is null, null is returned rather than
			// the default.
			versionName = info.versionName;
		}
		return versionName;
	}

	/**
	 * 获取PackageInfo对象
	 * 
	 * @param context
	 * @return
	 */
	public static PackageInfo getPackageInfo(Context context) {
		String packageName = context.getPackageName();
		// The MATCH_UNINSTALLED_PACKAGES flag widens the lookup to packages removed with their
		// data kept.
		return getPackageInfo(context, packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES);
	}

	/**
	 * 获取PackageInfo对象
	 * 
	 * @param context
	 *            : Context
	 * @param packageName
	 *            : 包名
	 * @param flags
	 *            : 标志位
	 * @return packageinfo : PackageInfo 对象
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName,
			int flags) {
		PackageInfo info = null;
		PackageManager manager = context.getPackageManager();
		try {
			// A missing package is printed and swallowed, leaving info null for the callers to
			// handle.
			info = manager.getPackageInfo(packageName, flags);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 获取设备厂商：如Samsung
	 * 
	 * @return : 设备厂商
	 */
	public static String getDeviceManufacturer() {
		return Build.MANUFACTURER;
	}

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}
}
