/*
 * Runs account registration as one instance. init, which chooses the endpoint and stores the
 * context, must be called before register. register first validates the input and checks the
 * network, reporting any failure to the listener on the calling thread. It then posts a form on an
 * AsyncTask worker and maps the JSON reply to AccountError codes. State callbacks bracket the
 * request: REG_STATE_START before it and REG_STATE_END after it, followed by the result. Without a
 * listener set, every callback is silently dropped.
 */
package com.mx.melberio;

import android.content.Context;
import android.os.AsyncTask;

import com.mx.velvezo.ConnectionUtility;
import com.mx.velvezo.Log;
import com.mx.velvezo.Utils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration management class, called by the upper level, complete the logic of the registration process
 *
 */
public class RegisterManager {
	
    private static final String LOGTAG = "RegisterManager";

    private static RegisterManager _instance = null;
	
	private Context mContext = null;
	private MxAccountRegisterListener mListener = null;
	/**
	 * Static and null until init calls setupRegUrl.
	 */
	private static String REGISTER_URL = null;

	private static final String ENCODE = "UTF-8";
	private String mAccount = null;
    private String mPassword = null;

	public void init(Context context)
	{
		setupRegUrl();
		this.mContext = context;
	}
	
	public void setRegisterListener(MxAccountRegisterListener listener){
		this.mListener = listener;
	}
	
	private void setListenerResult(int result) {
		if(mListener==null){
			return;
		}
		mListener.registerResult(result);
	}
	
	private void setRegStateResult(int result) {
		if(mListener==null){
			return;
		}
		mListener.registerState(result);
	}
	
	/**
	 * Pass the registered email address and password to the listener
	 */
	private void setRegSuccessUserInfo(String account, String password) {
		if(mListener==null){
			return;
		}
		mListener.registerSuccessUserInfo(account, password);
	}
	
	public static RegisterManager instance()
	{
		if( _instance == null ){
			_instance = new RegisterManager();
		}
		return _instance;
	}
	
	private void setupRegUrl() {
		// Any country code that contains "CN", such as "CN", selects the first endpoint; every
		// other code gets the second.
		if (MxAccountProperties.getInstance().getCountryCode().contains("CN")) {
			REGISTER_URL = "https://profile-api.user.cn.example/register";
		} else {
			REGISTER_URL = "https://profile-api.user.global.example/register";
		}
	}
	
	/**
	 * The login-format check runs first. The password length must then be between 8 and 20
	 * inclusive. For example, 8 characters pass, 7 give REG_ERROR_PASSWD_LEN_LESS_THAN_8 and 21
	 * give REG_ERROR_PASSWD_LEN_MORE_THAN_20.
	 */
	boolean isValidRegisterInput(String account, String passwd) {
	    int logCode = Utils.isValidLoginInput(account, passwd);
		if (logCode!=AccountError.USERNAME_PASSWORD_AVILABLE) {
	    	setListenerResult(logCode);
	    	return false;
	    }
		if (passwd.length() < 8) {
	    	setListenerResult(AccountError.REG_ERROR_PASSWD_LEN_LESS_THAN_8);
	    	return false;
		}
		if (passwd.length() > 20) {
	    	setListenerResult(AccountError.REG_ERROR_PASSWD_LEN_MORE_THAN_20);
	    	return false;
		}
    	return true;
	}
	
	public void register(final String account, final String pwd) {
		if (!isValidRegisterInput(account, pwd)) {
			return;
		}
		if(!ConnectionUtility.isNetworkAvailable(mContext)) {
			setListenerResult(AccountError.NETWORK_UNAVAILABLE);
			return ;
		}
		/*
		 * RegAsyncTask use AsyncTask to create a worker thread to send http request and handling the response.
		 */
		new AsyncTask< Void, Integer, JSONObject>(){
			
			@Override
			protected JSONObject doInBackground(Void... params) {
				// Any caught exception leaves resp null, which handleResult reports as
				// REG_ERROR_REG_FAIL.
				JSONObject resp = null;
				try {
					resp = postRegisterInfo(account, pwd);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return resp;
			}
			
			@Override
			protected void onPreExecute() {
				// onPreExecute and onPostExecute run on the UI thread, so the listener's callbacks
				// arrive there.
				setRegStateResult(AccountError.REG_STATE_START);
			}
			
			@Override
			protected void onPostExecute(JSONObject result) {
				setRegStateResult(AccountError.REG_STATE_END);
				try {
					handleResult(result);
				} catch (JSONException e) {
					e.printStackTrace();
					setListenerResult(AccountError.REG_ERROR_REG_FAIL);
				}
			}
		}.execute();
	}
	
	private void handleResult(JSONObject res) throws JSONException {
		if (res != null) {
			int code = res.getInt("code");
			// Code 0 with a msg other than "ok" and codes other than 0 or 1 produce no result
			// callback; a missing code or msg throws, and the caller reports REG_ERROR_REG_FAIL.
			switch (code) {
				case 0:
					String msg = res.getString("msg");
					// The comparison ignores case, so "OK" also counts as success. The success
					// info passes the account and password that postRegisterInfo stored.
					if (msg != null && msg.equalsIgnoreCase("ok")) {
				    	setListenerResult(AccountError.REG_REG_SUCCESS);
				    	setRegSuccessUserInfo(mAccount, mPassword);
					}
					break;

				case 1:
					msg = res.getString("msg");
					if (msg != null) {
						// "email_exist" maps to REG_ERROR_USER_MAIL_EXIST, and any other non-null
						// msg maps to REG_ERROR_REG_FAIL.
						if (msg.equalsIgnoreCase("email_exist")) {
							// The registering mail already exists
					    	setListenerResult(AccountError.REG_ERROR_USER_MAIL_EXIST);
						} else {
					    	setListenerResult(AccountError.REG_ERROR_REG_FAIL);							
						}
					}
					break;

				default:
					break;
			}
		} else {
	    	setListenerResult(AccountError.REG_ERROR_REG_FAIL);
		}
	}

	/**
	 * Runs on the worker thread and blocks until the reply arrives.
	 */
	private JSONObject postRegisterInfo(String account, String pwd) throws ParseException, IOException, JSONException {
		// Save the mail and password so caller can get it for saving locally.
		mAccount  = account;
		mPassword = pwd;

		HttpPost request = new HttpPost(REGISTER_URL);
		request.setHeader("Charset", ENCODE);
		request.setHeader("Content-Type", "application/x-www-form-urlencoded");
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(1);
		params.add(new BasicNameValuePair("email", account));
		params.add(new BasicNameValuePair("password", pwd));
        	params.add(new BasicNameValuePair("app", "mxa"));
        	// The device id comes from MxAccountProperties, so that class must already be
        	// initialized.
        	params.add(new BasicNameValuePair("device", MxAccountProperties.getInstance().getMxDeviceId()));
		request.setEntity(new UrlEncodedFormEntity(params, ENCODE));
		Log.d(LOGTAG, "postRegisterInfo, post request:" + REGISTER_URL);
		HttpResponse response = new DefaultHttpClient().execute(request);
		String respText = EntityUtils.toString(response.getEntity(), ENCODE);
		Log.d(LOGTAG, "postRegisterInfo, post response:" + respText);
		// A reply body that is not valid JSON throws JSONException, and doInBackground turns that
		// into a null result.
		return new JSONObject(respText);
	}
}
