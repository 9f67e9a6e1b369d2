/*
 * Validates login input and sends error reports. isValidLoginInput checks emptiness before format
 * and returns the first AccountError code that applies, using checkEmail for the address format.
 * sendReport builds a fixed list of name-value pairs through reportData2 and formatReportData2
 * from MxAccountProperties fields. It passes them to MyHttpClient.post with DEFAULT_TRACE_URL and
 * prints any exception instead of throwing.
 */
package com.mx.velvezo;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.mx.melberio.AccountError;
import com.mx.melberio.MxAccountProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;

public class Utils {

	public static boolean checkEmail(String mail) {
		String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(mail);
		// The whole string must be the address; a null argument throws.
		return m.matches();
	}

	public static int isValidLoginInput(String auth_name, String password) {
		// The order decides the code: an empty name with a non-empty password gives
		// ERROR_USERNAME_EMPTY, and a name that is not an email is reported before an empty
		// password is checked.
		if (TextUtils.isEmpty(auth_name) && TextUtils.isEmpty(password)) {
			return AccountError.ERROR_USERNAME_PASSWORD_EMPTY;
		} else if (TextUtils.isEmpty(auth_name)) {
			return AccountError.ERROR_USERNAME_EMPTY;
		}else if(!Utils.checkEmail(auth_name)){
			return AccountError.ERROR_USERNAME_NOT_EMAIL;
		} else if (TextUtils.isEmpty(password)) {
			return AccountError.ERROR_PASSWORD_EMPTY;
		}
		return AccountError.USERNAME_PASSWORD_AVILABLE;
	}

	public static void sendReport(String data) {

		MyHttpClient ht = new MyHttpClient();
		String url = MxAccountProperties.DEFAULT_TRACE_URL;
		try{
			ht.post(url, reportData2(data));
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException ee){
			ee.printStackTrace();
		}catch(Exception eee){
			eee.printStackTrace();
		}
	}

	public static List<NameValuePair> reportData2(String error) {

		// PACKAGE_REVISION is always 200 in reports built here; the other fields come from
		// MxAccountProperties, with error sent as the stack trace.
		return formatReportData2(
				 MxAccountProperties.CURRENT_PACKAGE_NAME ,
				 200 ,
				 MxAccountProperties.ANDROID_VERSION ,
				 MxAccountProperties.PHONE_MODEL ,
				 MxAccountProperties.LANGUAGE_CODE ,
				 MxAccountProperties.COUNTRY_CODE ,
				 error ,
				 MxAccountProperties.VERSION_CODE );
		
	}

	public static List<NameValuePair> formatReportData2(String package_name,
			int revision, String androidVersion, String phoneModel,String language,String countryCode,
			String stacktrace, int package_version) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("AT_TIME",
				DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis())+""));
		params.add(new BasicNameValuePair("PACKAGE_NAME", package_name));
		params.add(new BasicNameValuePair("PACKAGE_REVISION", revision + ""));
		params.add(new BasicNameValuePair("PHONE_MODEL", phoneModel));
		params.add(new BasicNameValuePair("ANDROID_VERSION", androidVersion));
		params.add(new BasicNameValuePair("LANGUAGE", language));
		params.add(new BasicNameValuePair("COUNTRY", countryCode));
		params.add(new BasicNameValuePair("STACK_TRACE", stacktrace));
		params.add(new BasicNameValuePair("PACKAGE_VERSION", package_version
				+ ""));
		return params;

	}
	
}
