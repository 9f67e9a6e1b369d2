/*
 * Handles sign-in for the app's user accounts. A login runs in a background task that verifies an
 * account and password, or a social-network token, then queries the profile and downloads the
 * avatar. Known users and the auto-login user are kept in SharedPreferences, and MAXAUTH cookies
 * are set. init must run first: it stores the context, derives the paths, loads saved users and
 * picks region URLs. Progress codes are sent from the worker thread to the UI thread, which
 * updates the shared static online user and calls the listeners. logout switches back to an
 * anonymous user, broadcasts the change and clears the cookies.
 */
package com.mx.melberio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.mx.velvezo.AES;
import com.mx.velvezo.Base64;
import com.mx.velvezo.ConnectionUtility;
import com.mx.velvezo.Log;
import com.mx.velvezo.MyHttpClient;
import com.mx.velvezo.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers obtain the one shared object through instance(). Most session state is held in static
 * fields, so it belongs to the class rather than to that object.
 */
public class AccountManager {
	private static final String LOGTAG = "MxAccount"; 
	/**
	 * Endpoint URLs are rebuilt by setupUrls whenever the region changes. They stay null until
	 * init calls setupUrls(null).
	 */
	private static String LOGIN_URL;
	private static String QUERY_URL;
	private static String UPLOAD_AVATAR_URL;
	private static String MODIFY_URL;
	private static String ONLINE_TIME_STATISTICS_URL;
	private static String BOOKMARK_SYNC_URL;
	
	/**
	 * Database name given to the anonymous user. init replaces it when a non-null default is
	 * passed.
	 */
	private static String DEFAULT_DATABASE = "mxbrowser_default.db";
	private static String SNS_LOGIN_URL;
	/**
	 * Prefix for per-user database names. With this default, a user whose uid is 42 gets the name
	 * mxbrowser_USER42.db.
	 */
	private static String USER_DB_PREFIX = "mxbrowser_";
	
	/**
	 * cancelQuery sets this flag and each login call resets it. While it is true,
	 * handleQueryUserInfoResult ignores results.
	 */
	private static boolean QUERY_CANCELED = false;
	/**
	 * Set to true only in handleVerifyResult on LOGIN_SUCCESS, and cleared by clearOnlineState.
	 */
	private static boolean HAS_VERIFIED = false; //是否登录成功标志

	private static final String ANONYMOUS_USERNAME = "anonymous";
	/**
	 * True only when init received a non-null default database. When it is false, autoLogin
	 * reloads sOnlineUser from the stored auto-login record before signing in.
	 */
	private boolean mUseDB = false;

	//加密
	private static final String ENCRYPT_VERSION = "1";
	/**
	 * Chooses the request framing in generateVerifyRequestBody, where 0 sends plain JSON and 1
	 * sends AES output. The digit is also written into the "ENC:" header that the server reads.
	 */
	private static final int ENC = 1;

	/**
	 * Key passed to AES for request bodies, response bodies and the avatar "key" form field.
	 */
	private static final String AES_KEY = "AES_KEY_16_BYTES";
	
	/**
	 * The user currently in effect. It starts anonymous on the default database, is replaced after
	 * a successful verify or query, and reverts to anonymous on logout.
	 */
	private static User sOnlineUser = new User("", ANONYMOUS_USERNAME, "", DEFAULT_DATABASE, "", "", "",
			"", "", "", "", "", "", "", "", "", "");
	/**
	 * Users loaded by initUsersData, merged by queryUserInfo and persisted by saveUsersData.
	 */
	private ArrayList<User> mUsers;
	
	/**
	 * Legacy file names. initUsersData and getAutoLoginUser move their content into
	 * SharedPreferences and then delete the files.
	 */
	private static final String FILE_USERS = "users.dat";
	private static final String FILE_AUTO = "auto.dat";
	private static final String JSON_USERS = "users";
		
	//设置cookie用
	private static final String COOKIE_URL_1 = "http://vendor-cn.example";
	/**
	 * URLs under which setMxCookies and clearMxCookies write the MAXAUTH cookie, one for each
	 * regional domain.
	 */
	private static final String COOKIE_URL_2 = "http://vendor-com.example";

	/**
	 * Both paths are set in init. AVATARPATH is the avatar subfolder of BASEPATH and is created on
	 * demand by saveUserAvatar.
	 */
	private static String BASEPATH;
	private static String AVATARPATH;
	
	//json中关键字
	private static final String UID = "UserID";
	/**
	 * These keys serve both the stored user records and the profile fields read from the query
	 * response. getUserFromJSONObject requires most of them to be present.
	 */
	private static final String ACCOUNT = "Account" ;
	private static final String PASSWORD = "Password";
	private static final String AVATARURL = "AvatarURL";
	private static final String DBNAME = "dbname";
	private static final String MAXAUTH = "Maxauth";
	private static final String UPDATETIME = "UpdateTime";
	private static final String NICKNAME = "Nickname";
	private static final String POINT = "Point";
	private static final String GRADE = "Grade";
	private static final String ONLINETIME = "OnlineTime";
	private static final String DEVICEID = "DeviceId";
	private static final String HASHKEY = "HashKey";
	/**
	 * The key string is used exactly as written. Stored records use it, so changing it would make
	 * getString throw when older records are loaded.
	 */
	private static final String DOMAIN = "Domian";

	//sns
	private static final String SNS_ID = "sns_id";
	/**
	 * Social-login fields. A stored user with a non-empty sns_id is signed in again through
	 * loginWithSNS rather than login.
	 */
	private static final String SNS_TYPE = "sns_type";
	private static final String SNS_KEY = "sns_key";
	
	/**
	 * SharedPreferences file and its keys. PREF_USER_DATA holds every known user, and
	 * PREF_AUTO_LOGIN holds the single user to sign in automatically.
	 */
	private static final String USER_PREFS = "user_prefs";
	private static final String PREF_USER_DATA = "user_data";
	private static final String PREF_AUTO_LOGIN = "auto_login";

	private static AccountManager _instance = null;
	
	private Context mContext;
	
	/**
	 * Server fields from the latest verify. The query, avatar and online-time requests read
	 * user_id and key from here, so they need a successful verify first.
	 */
	private static VerifyResult mVerifyResult = null;
	/**
	 * Account built by the latest successful verify and then completed by queryUserInfo. It stays
	 * null until the first success.
	 */
	private static User mVerifyAccount = null;
	
	/**
	 * The most recent login task, which cancelVerify and cancelQuery act on. A new task is created
	 * for every login because an AsyncTask can only be executed once.
	 */
	private AsyncTask<String, Integer, Integer> mLoginTask;
	
	/**
	 * The login listener receives query and state callbacks. The auto listener receives verify
	 * results and input errors.
	 */
	private MxAccountLoginListener mAccountListener;
	private MxAccountAutoLoginListener mAccountAutoListener;
	
	/**
	 * Private, so the only way to get an instance is instance().
	 */
	private AccountManager(){
		mUsers = new ArrayList<User>();
		mVerifyResult = new VerifyResult();
	}
	
	/**
	 * Must run before login or loginWithSNS, which otherwise throw IllegalStateException. The
	 * steps run in order: properties are set up first, then BASEPATH is read from them, then saved
	 * users are loaded with the new context and path, and finally the default region URLs are
	 * chosen.
	 */
	public void init(Context context, String defaultDB, String dbPrefix, String appName)
	{
		mContext = context;
		
		// A null prefix keeps the current value, so passing null preserves a prefix set by an
		// earlier call.
		if( dbPrefix != null ) {
			USER_DB_PREFIX = dbPrefix;
		}

		if (defaultDB != null) {
			DEFAULT_DATABASE = defaultDB;
			mUseDB = true;
		} else {
			mUseDB = false;
		}

		// The sync manager is created before CookieManager is used, which older Android releases
		// require.
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeExpiredCookie();
		
		MxAccountProperties.getInstance().init(context, appName);
		BroadcastDispatcher.getInstance().setup(mContext);
		
		RegisterManager.instance().init(context);

		BASEPATH = MxAccountProperties.FILES_DIR+"/";
		AVATARPATH = BASEPATH+"avatar/";
		// Loads users before any login, because findUsersDomain searches this list to pick a
		// user's region.
		initUsersData();
		setupUrls(null);
	}
	
	/**
	 * Stores the listener in both slots, which compiles only because it is also an auto-login
	 * listener. Calling setMxAccounAutoLoginListener afterwards replaces just the auto slot;
	 * calling it before would be overwritten here.
	 */
	public void setMxAccountLoginListener(MxAccountLoginListener listener){
		this.mAccountListener = listener;
		this.mAccountAutoListener = listener;
	}
	
	public void setMxAccounAutoLoginListener(MxAccountAutoLoginListener listener) {
		this.mAccountAutoListener = listener;
	}

	/**
	 * Creates the object on the first call and returns that same object on every later call.
	 */
	public static AccountManager instance(){
		if(_instance == null){
			_instance = new AccountManager();
		}
		return _instance;
	}
	
	/**
	 * 根据语言环境设置各个域名的url
	 * @param domain 当用户登录成功以后根据用户所在的域来设置url，否则为null
	 */
	private void setupUrls(String domain) {
		// A saved or server-supplied domain overrides the language. Without one, a language code
		// containing "zh" gives region cn and anything else gives com; that region is spliced into
		// every host name below.
		String region;
		if (domain != null) {
			region = domain;
		} else if (MxAccountProperties.getInstance().getLanguageCode().contains("zh")) {
			region = "cn";
		} else{
			region = "com";
		}
		LOGIN_URL = "http://login.user.vendor-"+region+".example/login2";
		QUERY_URL = "http://profile.user.vendor-"+region+".example/mx3/query";
		UPLOAD_AVATAR_URL = "http://profile-api.user.vendor-"+region+".example/uploadavatar";
		MODIFY_URL = "http://profile-api.user.vendor-"+region+".example/modify";
		ONLINE_TIME_STATISTICS_URL = "http://online.user.vendor-"+region+".example/set";
		BOOKMARK_SYNC_URL = "http://bookmark.sync.vendor-"+region+".example";
	}
	
	/**
	 * Returns the shared object itself, not a copy, so changes made by a caller change the
	 * session.
	 */
	public User getOnlineUser(){
		return sOnlineUser;
	}
	
	/**
	 * Null until a verify has succeeded.
	 */
	public User getVerifyUser(){
		return mVerifyAccount;
	}
	
	public String getAvatarPath()
	{
		return AVATARPATH;
	}
	
	/**
	 * 获取书签同步的URL
	 * @return 书签同步的URL
	 */
	public String getBookmarkURL()
	{
		return BOOKMARK_SYNC_URL;
	}
	
	/**
	 * 处理用户登陆结果,结果通知
	 * @param code
	 */
	private void setLoginResult(int code){
		// Only the auto-login listener is told. This path carries the verify result as well as the
		// input-validation and network errors raised before a task starts.
		if (null == mAccountAutoListener) {
			return;
        }
        mAccountAutoListener.loginResult(code);
	}
	
	/**
	 * 处理查询用户信息结果,结果通知
	 * @param code
	 */
	private void setQueryUserInfoResult(int code){
		// Receives both profile-query codes and avatar-download codes, because the task publishes
		// both kinds as QUERY_RESULT.
		if (null == mAccountListener) {
			return;
        }
        mAccountListener.queryUserInfoResult(code);
	}
	
	/**
	 * 登录状态信息通知
	 * @param code
	 */
	private void setLoginStateInfo(int code) {
		if (null == mAccountListener) {
			return;
        }
        mAccountListener.loginStateInfo(code);
	}
	
	/*包外获取mUsers*/
	public ArrayList<User> getAllUsers()
	{
		// Returns the live list, so changes made by callers affect what saveUsersData later
		// writes.
		return mUsers;
	}
	
	/**
	 * Each progress update is a pair: the first value is one of the three kinds below, and the
	 * second is an AccountError code.
	 */
	private AsyncTask<String, Integer, Integer> createLoginTask(){
		return new AsyncTask<String, Integer, Integer> () {

			private final int VERIFY_RESULT = 0;
			private final int QUERY_RESULT  = 1;
			private final int PROGRESS_STATE = 2;
			
        	@Override
        	protected Integer doInBackground(String... params) {
        		Integer result;
        		Log.i(LOGTAG,"开始登录验证");
				// Exactly two params means account and password. loginWithSNS always passes at
				// least three, so its calls take the social branch.
				if (2 == params.length){
					result = accountVerify(params[0], params[1], MxAccountProperties.getInstance().getMxDeviceId());
				} else {
					result = snsAccountVerify(MxAccountProperties.getInstance().getMxDeviceId(), params);
				}
				publishProgress(VERIFY_RESULT, result);
				publishProgress(PROGRESS_STATE, AccountError.STATE_END_LOGIN);
        		if (AccountError.LOGIN_SUCCESS == result && !isCancelled()){
					publishProgress(PROGRESS_STATE, AccountError.STATE_START_QUERY_USER_INFO);
        			result = queryUserInfo();
        			publishProgress(QUERY_RESULT, result);
					publishProgress(PROGRESS_STATE, AccountError.STATE_END_QUERY_USER_INFO);
        			if(result == AccountError.QUERY_USER_INFO_SUCCESS && !isCancelled())
        			{
        				// Saves on the worker thread, after queryUserInfo has put mVerifyAccount
        				// into mUsers, so the new or updated user is written.
        				saveUsersData();
        				publishProgress(PROGRESS_STATE, AccountError.STATE_START_DOWNLOAD_USER_AVATAR);
        				int avatarres = downloadAvatar(mVerifyAccount._avatarurl);
        				// The avatar code is published as QUERY_RESULT. The listener therefore
        				// gets a second queryUserInfoResult call, and handleQueryUserInfoResult
        				// saves the auto-login user again.
        				publishProgress(QUERY_RESULT, avatarres);
						publishProgress(PROGRESS_STATE, AccountError.STATE_END_DOWNLOAD_USER_AVATAR);
        			}
        		}
        		return result;
        	}
        	
        	@Override
        	protected void onPreExecute() {
        		if (!isCancelled()) {
					setLoginStateInfo(AccountError.STATE_START_LOGIN);
        		}
        	}
        	
        	@Override
        	protected void onProgressUpdate(Integer... values){
        		// Updates that arrive after cancel(true) are dropped, so a cancelled login cannot
        		// change the online user or call listeners.
        		if (isCancelled()) {
        			return;
        		}
        		Log.i(LOGTAG,"更新进度++++++++++++++++"+values[0]+":"+ values[1]);
        		switch (values[0])
        		{
        		case VERIFY_RESULT:
        			// Internal state is updated before the listener is called, so the listener
        			// already sees the new sOnlineUser.
        			handleVerifyResult(values[1]);
        			setLoginResult(values[1]);
        			break;
        		case QUERY_RESULT:
        			handleQueryUserInfoResult(values[1]);
                	setQueryUserInfoResult(values[1]);
        			break;
        		case PROGRESS_STATE:
        			setLoginStateInfo(values[1]);
        			break;
        		}
        	}
        	
        	@Override
        	protected void onPostExecute(Integer result) {
        	}
        };
	}
	
	
	/**
	 * The params are sns id, sns type, sns key, then optionally account and nickname, matching
	 * what snsAccountVerify reads.
	 */
	public void loginWithSNS(String... params )
	{
		if (mContext == null) {
			throw new IllegalStateException(
					"you must call init() method first, before you call this method!");
		}
		QUERY_CANCELED = false;
		if (!ConnectionUtility.isNetworkAvailable(mContext))
		{
			setLoginResult(AccountError.NETWORK_UNAVAILABLE);
			return;
		}
		// The first three values must be present and non-empty. Otherwise the auto listener gets
		// SNS_LOGIN_PARAMS_ERROR and no task starts.
		if (params.length < 3 || TextUtils.isEmpty(params[0]) || TextUtils.isEmpty(params[1]) || TextUtils.isEmpty(params[2]))
		{
			setLoginResult(AccountError.SNS_LOGIN_PARAMS_ERROR);
			return;
		}

		//通过account从已保存的用户中查找Domain
		if (params.length > 4 && !TextUtils.isEmpty(params[3]))
		{
			// The domain is looked up only when more than four params are given. autoLogin's
			// four-argument call therefore leaves the URLs as they were; snsAccountVerify later
			// switches them to the server's region anyway.
			String domain = findUsersDomain(params[3]);
			if (domain != null)
			{
				Log.i(LOGTAG,"该用户所在域为:"+domain);
				setupUrls(domain);
			}
			else
			{
				Log.i(LOGTAG,"没有找到该用户所在域");
				setupUrls(null);
			}
		}	
		
		mLoginTask = createLoginTask();
		if(mLoginTask != null){
			// The varargs array is passed unchanged, so the task sees the same length this method
			// checked.
			mLoginTask.execute(params);
		}
	
	}
	
	public void login(String account, String password)
	{
		if (mContext == null) {
			throw new IllegalStateException(
					"you must call init() method first, before you call this method!");
		}
		QUERY_CANCELED = false;

		String[] params;
		// Any code other than USERNAME_PASSWORD_AVILABLE is passed straight to the auto listener.
		int result = Utils.isValidLoginInput(account, password);//验证输入的合法性
		
		if (result != AccountError.USERNAME_PASSWORD_AVILABLE)
		{
			setLoginResult(result);
			return;
		}

		if (!ConnectionUtility.isNetworkAvailable(mContext))
		{
			setLoginResult(AccountError.NETWORK_UNAVAILABLE);
			return;
		}

		// A saved account is sent to the region it last used. An unknown account falls back to the
		// region chosen from the device language.
		String domain = findUsersDomain(account);
		if (domain != null)
		{
			Log.i(LOGTAG,"该用户所在域为:"+domain);
			setupUrls(domain);
		}
		else
		{
			Log.i(LOGTAG,"没有找到该用户所在域");
			setupUrls(null);
		}
			
		mLoginTask = createLoginTask();
		if(mLoginTask != null){
			params = new String[2];
			params[0] = account;
			params[1] = password;
			mLoginTask.execute(params);
		}
	}
	
	/**
	 * Returns without doing anything when the user to sign in is anonymous. Otherwise it starts
	 * the same asynchronous login a caller would.
	 */
	public void autoLogin() {

		// When mUseDB is true, sOnlineUser is kept as it is, for example as set by
		// getLastUserDbName. Otherwise it is read back from preferences.
		if (!mUseDB) {
			sOnlineUser = getAutoLoginUser();
		}
		
		User user = sOnlineUser;
		Log.d(LOGTAG, "autoLogin sOnlineUser = " + sOnlineUser._account + " user = " + user._account);
		if (isAnonyMousUser(user)){
			return;
		}
		
		// Database names without the prefix are upgraded. For example, uid 42 stored with the name
		// USER42.db becomes the prefix followed by USER42.db. An empty name is left unchanged.
		if (!TextUtils.isEmpty(sOnlineUser._dbname) && !sOnlineUser._dbname.startsWith(USER_DB_PREFIX)) {
			//遇到没有改动数据库的旧版本用户，升级后直接使数据库名前缀生效。
			sOnlineUser._dbname = USER_DB_PREFIX + "USER" + sOnlineUser._uid + ".db";
		}
		
		Log.d(LOGTAG, "autoLogin sOnlineUser = " + sOnlineUser._account);
		// Password users go through login with the stored password. Social users are replayed with
		// four params, so the account is restored but the nickname is not.
		if (TextUtils.isEmpty(user._sns_id)){
			login(user._account, user._password);
		} else {
			loginWithSNS(user._sns_id, user._sns_type, user._sns_key, user._account);
		}
	}

	/**
	 * Loads the saved auto-login user, makes it the online user, applies the same prefix upgrade
	 * as autoLogin, and returns the resulting database name.
	 */
	public String getLastUserDbName()
	{
		User user = getAutoLoginUser();
		sOnlineUser = user;
		if (!sOnlineUser._dbname.startsWith(USER_DB_PREFIX)) {
			//遇到没有改动数据库的旧版本用户，升级后直接使数据库名前缀生效。
			sOnlineUser._dbname = USER_DB_PREFIX + "USER" + sOnlineUser._uid + ".db";
		}
		return user._dbname;
	}

	/**
	 * The broadcast is sent before clearOnlineState, so its "userid" extra still carries the
	 * departing user's id. The anonymous user is then saved as the auto-login target, so the next
	 * start does not sign the old user back in.
	 */
	public void logout()
	{
		notifyAccountChanged(getAnonymousUser()._dbname); //refresh database
		clearOnlineState();
		saveAutoLoginUserInfoUsingAnonymous();
		
		onlineTimeStatisticCancel();
	}
	
	private void onlineTimeStatisticCancel() {
        // cancel online time statistics
        if (null != mOnlineTimeStatConnListener) {
            // Resets the shared task state and stops the listener. The cancel below stops the
            // currently scheduled run.
            OnlineTimeStatisticsTask.reset();
            // pause online time statistics
            mOnlineTimeStatConnListener.unregisterListener();
        }
        if (null != mCurrentTimerTask) {
        	mCurrentTimerTask.cancel();
        }
    }
	
	/**
	 * First moves a legacy users.dat into preferences. The stored string starts with a version
	 * digit: a leading "1" means the rest must go through decryptUserData, while a leading "{"
	 * fails to parse as a number, leaving version 0, so the whole string is parsed as plain JSON.
	 */
	private boolean initUsersData()
	{
		//检查旧文件存不存在，如果存在把旧文件的内容移动过来并删除文件，这之后就用新的Pref读取文件
		File oFile = new File(BASEPATH+FILE_USERS);
		if ( oFile.exists())
		{
			InputStream is;
			try {
				is = mContext.openFileInput(FILE_USERS);
				InputStreamReader inReader = new InputStreamReader(is);
				// An empty legacy file is closed but not deleted, and nothing is moved.
				if (is.available() != 0)
				{
					char[] text = new char[is.available()];
					inReader.read(text);
					inReader.close();
					saveToPrefs(USER_PREFS, PREF_USER_DATA, new String(text));
					//内容移动完成删除旧文件
					oFile.delete();
				}
				else
					inReader.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
				String fileStr = getStringFromPrefs(USER_PREFS, PREF_USER_DATA);
				if (null == fileStr)
				{
					return false;
				}
				String ver = fileStr.substring(0, 1);
				int ver_id = 0; 
				try
				{
				if(ver == null)
					return false;
				ver_id = Integer.valueOf(ver);
				}
				catch (NumberFormatException e)
				{				
				}
				String userstr = null;
				if (ver_id == 0 )
				{
					userstr = fileStr;
				}
				else if (ver_id > 0)
				{
					String dat = fileStr.substring(1, fileStr.length());
					try
					{
					userstr = decryptUserData(dat);
					}catch(Throwable e)
					{
						// If decoding fails, the method stops and mUsers stays empty.
						oFile.delete();
						return false;
					}
				}
				JSONObject json = new JSONObject(userstr);
				JSONArray usersArray = json.getJSONArray(JSON_USERS);
				
				// Each entry is a one-element array that wraps the user object, for example
				// {"users":[[{...}],[{...}]]}, the same shape getUsersDataString writes.
				for ( int i = 0, len = usersArray.length(); i < len; i++)
				{
					JSONArray ja = usersArray.getJSONArray(i);
					JSONObject jo = ja.getJSONObject(0);
					mUsers.add(getUserFromJSONObject(jo, ver_id));
				}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
			return true;
	}
	
	private String getStringFromPrefs(String fileName, String key){
		// Private mode limits the preferences file to this app.
		SharedPreferences settings = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		return settings.getString(key, null);
	}
	
	/**
	 * getString throws JSONException for a missing key, so a record must contain every key except
	 * DeviceId. Maxauth is read only for version above 0, which means plain version-0 records load
	 * without it.
	 */
	private User getUserFromJSONObject(JSONObject jo, int version) throws JSONException
	{
		User user = new User();
		String uid = jo.getString(UID);
		if ( uid != null )
			user._uid = uid;
		String username = jo.getString(ACCOUNT);
		if (username != null)
			user._account = username;
		String password = jo.getString(PASSWORD);
		if (password != null)
			user._password= password;
		String iconpath = jo.getString(AVATARURL);
		if( iconpath != null )
			user._avatarurl = iconpath;
		String dbname = jo.getString(DBNAME);
		if( dbname != null )
			user._dbname = dbname;
		if ( version > 0)
		{
			String maxauth = jo.getString(MAXAUTH);
			if (maxauth != null)
				user._maxauth = maxauth;
		}
		String nickname = jo.getString(NICKNAME);
		if (nickname != null)
			user._nickname = nickname;
		String updatetime = jo.getString(UPDATETIME);
		if (updatetime != null)
			user._updatetime = updatetime;
		String passportpoint = jo.getString(POINT);
		if (passportpoint != null)
			user._point = passportpoint;
		String point = jo.getString(GRADE);
		if ( point != null )
			user._grade = point;
		String onlinetime = jo.getString(ONLINETIME);
		if (onlinetime != null)
			user._onlinetime = onlinetime;
		// DeviceId is optional. If it is missing, the exception is caught and the user loads with
		// an empty device id.
		String deviceid = "";
		try {
			deviceid = jo.getString(DEVICEID);
		}catch(JSONException e){
			e.printStackTrace();
		}
		if (deviceid != null)
		{
			user._deviceid = deviceid;
		}
			String hashkey = jo.getString(HASHKEY);
		if (hashkey != null)
			user._hashkey = hashkey;
		String domain = jo.getString(DOMAIN);
		if (domain != null)
			user._domain = domain;
		//sns_id,sns_type,sns_key
		String sns_id = jo.getString(SNS_ID);
		if (sns_id != null)
			user._sns_id = sns_id;
		String sns_type = jo.getString(SNS_TYPE);
		if (sns_type != null)
			user._sns_type = sns_type;
		String sns_key = jo.getString(SNS_KEY);
		if (sns_key != null)
			user._sns_key = sns_key;	
		return user;
	}
	
	/**
	 * 三方登录，参数详解：snsID,snstype,key(sns平台的sesion),account,nickname
	 * @param params 参数列表
	 * @return 返回结果
	 */
	private int snsAccountVerify(String deviceId,String... params)
	{
		// Returns an AccountError code. Any exception, including a non-numeric sns type or result,
		// becomes LOGIN_FAILED.
		try {
			if (3 > params.length || TextUtils.isEmpty(params[0]) || TextUtils.isEmpty(params[1]) || TextUtils.isEmpty(params[2]))
			{
				return AccountError.SNS_LOGIN_PARAMS_ERROR;
			}
			
			String region = null;
			// The region comes from the device language only. A saved domain has no effect on the
			// social login endpoint.
			if (MxAccountProperties.getInstance().getLanguageCode().contains("zh")) {
				region = "cn";
			} else{
				region = "com";
			}
			SNS_LOGIN_URL = "http://sns.user.vendor-"+region+".example/v1/sns/login";
			URL url = new URL(SNS_LOGIN_URL);
			
			HttpURLConnection con = new MyHttpClient().getMxURLConnection(url);
			
			con.setConnectTimeout(20*1000);
			
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			//利用Accept-Language传语言
			con.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry());
			con.setRequestProperty("Charset", "UTF-8"); 
			
			DataOutputStream ds = new DataOutputStream(con.getOutputStream());
			
			JSONObject jo = new JSONObject();
			jo.put("sns_id", params[0]);
			// The sns type must be a decimal integer, because the server receives it as a JSON
			// number.
			jo.put("sns_type", Integer.valueOf(params[1]));
			jo.put("sns_key", params[2]);
			jo.put("app", MxAccountProperties.APP_NAME); 
			jo.put("ver", String.valueOf(MxAccountProperties.VERSION_CODE));
			jo.put("device", deviceId);
			String product_type = "intl";
			if (MxAccountProperties.getInstance().getLanguageCode().contains("zh")) {
				product_type = "zh-cn";
			}
			jo.put("product_type", product_type);
			
			// This body is not AES-encrypted. The "ENC:0" header and the JSON are Base64-encoded
			// together, URL-encoded, and sent as the form field data.
			String str = "ENC:0\r\n\r\n"+jo.toString();
	        byte[] base = Base64.encode(str.getBytes());
	        str = URLEncoder.encode(new String(base));
	        str = "data=" + str;

	        ds.write(str.getBytes());
			
			ds.flush();
			
			InputStream is = con.getInputStream();
			
			int ch;
			StringBuffer buffer= new StringBuffer();
			// Each byte value from 0 to 255 is stored as a char and cast back below, so dec holds
			// exactly the received bytes. For example, 0xC3 is read as 195 and restored as
			// (byte)0xC3.
			while((ch= is.read())!= -1){
							buffer.append((char)ch);
						}
			byte [] dec = new byte[buffer.length()];
			for (int i = 0; i < buffer.length(); i++)
			{
				dec[i] = (byte)buffer.charAt(i);
			}
			Log.e(LOGTAG, "received result from login server, length : "+dec.length);
			String result = extractVerifyResponseBody(dec);
			if (result == null)
				return AccountError.LOGIN_FAILED;
			JSONObject jobj = new JSONObject(result);
			mVerifyResult.result = jobj.getString("result");
			
			if (mVerifyResult.result == null)
				return AccountError.LOGIN_FAILED;
			// The server's result must be numeric. Any code other than LOGIN_SUCCESS is passed
			// back to the caller unchanged.
			int code = Integer.valueOf(mVerifyResult.result);
			if (AccountError.LOGIN_SUCCESS != code)
			{
				return code;
			} else {
				mVerifyResult.key = jobj.getString("key");
				mVerifyResult.user_id = jobj.getString("user_id");
				mVerifyResult.region_domain = jobj.getString("region_domain");
				// Switches every endpoint to the user's region before queryUserInfo runs in the
				// same task.
				setupUrls(mVerifyResult.region_domain);	

				// Either branch starts from a fresh object, so no fields from a previous verify
				// carry over into this login.
				if( mVerifyAccount == null )
					mVerifyAccount = new User();
				else
					mVerifyAccount = getAnonymousUser();
				if ((params.length > 3) && !TextUtils.isEmpty(params[3]))
					mVerifyAccount._account = params[3];
				
				mVerifyAccount._sns_id = params[0];
				mVerifyAccount._sns_type = params[1];
				mVerifyAccount._sns_key = params[2];	
				if (5 == params.length && !TextUtils.isEmpty(params[4]))
					mVerifyAccount._nickname = params[4];
				mVerifyAccount._uid = mVerifyResult.user_id;
				// For example, user_id 42 with the default prefix gives mxbrowser_USER42.db.
				mVerifyAccount._dbname = USER_DB_PREFIX + "USER"+mVerifyAccount._uid+".db";
				mVerifyAccount._maxauth = jobj.getString("maxauth");
				mVerifyAccount._domain = jobj.getString("region_domain");
				mVerifyAccount._hashkey = jobj.getString("key");
				mVerifyAccount._deviceid = deviceId;
				ds.close();
				// An empty maxauth counts as failure even when the server reported success.
				if (mVerifyAccount._maxauth.equals(""))
					return AccountError.LOGIN_FAILED;
				else
					return AccountError.LOGIN_SUCCESS;
			}
		} catch (FileNotFoundException e) {
			Log.e(LOGTAG, "url="+SNS_LOGIN_URL);
			e.printStackTrace();
			return AccountError.LOGIN_FAILED;
		} catch (Exception e) {
			Log.e(LOGTAG, "url="+SNS_LOGIN_URL);
			e.printStackTrace();
			return AccountError.LOGIN_FAILED;
		}
	}
	
	/**
	 * 用账户与密码进行登录验证
	 * @param account 账号
	 * @param pwd 密码
	 * @return 验证后返回结果
	 */
	private int accountVerify(String account, String pwd, String deviceId)
	{
		// Returns an AccountError code. Any exception, including an unreachable server or
		// malformed JSON, becomes LOGIN_FAILED.
		try {
			URL url = new URL(LOGIN_URL);
			
			HttpURLConnection con = new MyHttpClient().getMxURLConnection(url);
			
			con.setConnectTimeout(20*1000);
			
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestMethod("POST");
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Content-Type", "application/octet-stream");
			con.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage()+"-"+Locale.getDefault().getCountry());
			con.setRequestProperty("Charset", "UTF-8"); 

			DataOutputStream ds = new DataOutputStream(con.getOutputStream());

			JSONObject jo = new JSONObject();

			// The password is sent as a SHA-256 digest written as 64 lowercase hex characters.
			String password = encryptBin(pwd.getBytes(), "SHA-256");
			
			jo.put("account", account);
			jo.put("password", password);
			jo.put("app", MxAccountProperties.APP_NAME); 
			jo.put("ver", String.valueOf(MxAccountProperties.VERSION_CODE));
			jo.put("device", deviceId);
			String product_type = "intl";
			if (MxAccountProperties.getInstance().getLanguageCode().contains("zh")) {
				product_type = "zh-cn";
			}
			jo.put("product_type", product_type);
			String str = jo.toString();

	        // The body is framed by generateVerifyRequestBody, which uses the "ENC:1" header with
	        // AES output. The server's reply is unpacked with the matching header rule.
	        byte[] encrypted = generateVerifyRequestBody(str);

	        ds.write(encrypted);
			
			ds.flush();
			
			InputStream is = con.getInputStream();
			
			int ch;
			StringBuffer buffer= new StringBuffer();
			while((ch= is.read())!= -1){
							buffer.append((char)ch);
						}
			byte [] dec = new byte[buffer.length()];
			for (int i = 0; i < buffer.length(); i++)
			{
				dec[i] = (byte)buffer.charAt(i);
			}
			Log.e(LOGTAG, "received result from login server, length : "+dec.length);
			String result = extractVerifyResponseBody(dec);
			if (result == null)
				return AccountError.LOGIN_FAILED;
			JSONObject jobj = new JSONObject(result);
			mVerifyResult.result = jobj.getString("result");
			
			if (mVerifyResult.result == null)
				return AccountError.LOGIN_FAILED;
			int code = Integer.valueOf(mVerifyResult.result);
			if (AccountError.LOGIN_SUCCESS != code)
			{
				return code;
			} else {
				mVerifyResult.key = jobj.getString("key");
				mVerifyResult.user_id = jobj.getString("user_id");
				mVerifyResult.region_domain = jobj.getString("region_domain");
				setupUrls(mVerifyResult.region_domain);
				
				if( mVerifyAccount == null )
					mVerifyAccount = new User();
				else
					mVerifyAccount = getAnonymousUser();
				
				// The password is kept as typed, not as its digest, so autoLogin can later pass it
				// to login again.
				mVerifyAccount._password = pwd;
				mVerifyAccount._account = account;
				mVerifyAccount._uid = mVerifyResult.user_id;
				mVerifyAccount._dbname = USER_DB_PREFIX + "USER"+mVerifyAccount._uid+".db";
				mVerifyAccount._maxauth = jobj.getString("maxauth");
				mVerifyAccount._domain = jobj.getString("region_domain");
				mVerifyAccount._hashkey = jobj.getString("key");
				mVerifyAccount._deviceid = deviceId;
				ds.close();
				if (mVerifyAccount._maxauth.equals(""))
					return AccountError.LOGIN_FAILED;
				else
					return AccountError.LOGIN_SUCCESS;
			}
		} catch (FileNotFoundException e) {
			Log.e(LOGTAG, "url="+LOGIN_URL);
			e.printStackTrace();
			return AccountError.LOGIN_FAILED;
		} catch (Exception e) {
			Log.e(LOGTAG, "url="+LOGIN_URL);
			e.printStackTrace();
			return AccountError.LOGIN_FAILED;
		}
	}

	/**
	 *得到自动登录的账户，如果不存在那么返回匿名
	 * @return 返回自动登录的用户对象
	 */
	public User getAutoLoginUser() {
		//检查旧文件存不存在，如果存在把旧文件的内容移动过来并删除文件，这之后就用新的Pref读取文件
		File oFile = new File(BASEPATH+FILE_AUTO);
		// Moves a legacy auto.dat into preferences in the same way initUsersData moves users.dat.
		if ( oFile.exists())
		{
			InputStream is;
			try {
				is = mContext.openFileInput(FILE_AUTO);
				InputStreamReader inReader = new InputStreamReader(is);
				if (is.available() != 0)
				{
					char[] text = new char[is.available()];
					inReader.read(text);
					inReader.close();
					saveToPrefs(USER_PREFS, PREF_AUTO_LOGIN, new String(text));
					//内容移动完成删除旧文件
					oFile.delete();
				}
				else
					inReader.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			// Returns the anonymous user when nothing is stored, when decoding fails, when the
			// JSON is bad, or when the record lacks a uid or account.
			String fileStr = getStringFromPrefs(USER_PREFS, PREF_AUTO_LOGIN);
			if (null == fileStr) {
				return getAnonymousUser();
			}
			String ver = fileStr.substring(0, 1);
			int ver_id = 0; 
			try
			{
				// A non-digit first character leaves the version at 0, so the whole stored string
				// is parsed as JSON.
				ver_id = Integer.valueOf(ver);
			}
			catch (NumberFormatException e)
			{				
			}
			String autologinstr = null;
			if (ver_id == 0 )
			{
				autologinstr = fileStr;
			}
			else if (ver_id > 0)
			{
				String dat = fileStr.substring(1, fileStr.length());
				try
				{
				autologinstr = decryptUserData(dat);
				}catch(Throwable e)
				{
					return getAnonymousUser();
				}
			}
			Log.d(LOGTAG, "getAutoLoginUser version = " + ver_id);
			// An empty decoded string skips parsing and falls through to the anonymous user.
			if ((autologinstr != null) && (autologinstr.length() > 0)) {
				JSONObject jo = new JSONObject(autologinstr);
				User user = getUserFromJSONObject(jo, ver_id);
				if (isValidUser(user)) {
					return user;
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return getAnonymousUser();
	}
	
	 //获得匿名用户
	private User getAnonymousUser(){
		User anonymous = new User();
		
		anonymous._account = ANONYMOUS_USERNAME;
		anonymous._dbname = DEFAULT_DATABASE;

		return anonymous;
	}

	/**
	 * A stored record counts as a real user only when both uid and account are non-empty.
	 */
	private boolean isValidUser(User user) {
		if (user != null && !TextUtils.isEmpty(user._uid) && !TextUtils.isEmpty(user._account)) {
			return true;
		}
		return false;
	}

	/**
	 * Compares only the account name against the anonymous name.
	 */
	public boolean isAnonyMousUser(User user) {
		return user._account.equals(ANONYMOUS_USERNAME);
	}
	
	/**
	 * 上传头像 @返回新的图片地址
	 * @param avatarfile 头像文件路径
	 */
	public String uploadAvatar(String avatarfile)
	{
		// Reads user_id from mVerifyResult, so a verify must have succeeded first.
		return uploadAvatar(avatarfile, mVerifyResult.user_id, mVerifyResult.key, MxAccountProperties.APP_NAME, String.valueOf(MxAccountProperties.VERSION_CODE), MxAccountProperties.getInstance().getMxDeviceId());
	}
	
	/**
	 * Sends a form with the avatar as a data URI. It returns avatar_link from the JSON reply, or
	 * the raw reply text when that cannot be parsed.
	 */
	private String uploadAvatar(String avatarfile, String uid, String hashkey, String app, String ver, String dev) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app", app));
		params.add(new BasicNameValuePair("avatar_file", AccountUtils.getDataURI(avatarfile)));
		params.add(new BasicNameValuePair("device", dev));
		params.add(new BasicNameValuePair("uid", uid));
		try {
			// If building the key fails, the form is sent without a "key" field.
			params.add(new BasicNameValuePair("key", getKey()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		String jsonstr = AccountUtils.sendFormToUrl(UPLOAD_AVATAR_URL, params);
		String url = jsonstr;
		try {
			JSONObject joresult = new JSONObject(jsonstr);
			url = joresult.getString("avatar_link");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return url;
		
	}
	
	/**
	 * The avatar JSON is AES-encrypted with AES_KEY and returned as Base64 text, to be used as a
	 * form field.
	 */
	private String getKey() throws Exception, JSONException
	{
        return AccountUtils.getBase64ContentFromByte(AES.encrypt(getAvatarKeyJSON(), AES_KEY));
	}

	/**
	 * url第一步已经提交，那么修改头像时直接调用这个方法
	 * @param avatar_link
	 */
	public String modifyAvator(String avatar_link)
	{
		return modifyAvator(avatar_link, mVerifyResult.user_id, mVerifyResult.key, MxAccountProperties.APP_NAME, String.valueOf(MxAccountProperties.VERSION_CODE), MxAccountProperties.getInstance().getMxDeviceId());
	}
	
	/**
	 * Returns the server's "code" value, or the raw reply text when the reply is not JSON with
	 * that field.
	 */
	private String modifyAvator(String avatar_url, String uid, String hashkey, String app, String ver, String device) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app", app));
		params.add(new BasicNameValuePair("device", device));
		params.add(new BasicNameValuePair("uid", uid));
		try {
			params.add(new BasicNameValuePair("key", getKey()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.add(new BasicNameValuePair("avatar_link", avatar_url));

		String result = AccountUtils.sendFormToUrl(MODIFY_URL, params);
		Log.e(LOGTAG, "modifyAvator="+result+",id="+uid);
		//只返回结果码，不返回具体的头像
		try {
			JSONObject joresult = new JSONObject(result);
			result = joresult.getString("code");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

	public boolean isAnonyMousUserOnline() {
		return isAnonyMousUser(sOnlineUser);
	}
	
	/**
	 * Resets the shared sOnlineUser object field by field instead of replacing it, so every holder
	 * of that reference sees the change. Unlike getAnonymousUser, this sets the database name to
	 * empty.
	 */
	private void loginAnonymous()
	{
		sOnlineUser._uid = "";
		sOnlineUser._account = ANONYMOUS_USERNAME;
		sOnlineUser._password = "";
		sOnlineUser._dbname = "";
		sOnlineUser._nickname = "";
		sOnlineUser._maxauth = "";
		sOnlineUser._avatarurl = "";
		sOnlineUser._updatetime = "";
		sOnlineUser._point = "";
		sOnlineUser._grade = "";
		sOnlineUser._onlinetime = "";
		sOnlineUser._deviceid = "";
		sOnlineUser._hashkey = "";
		sOnlineUser._domain = "";
		sOnlineUser._sns_id = "";
		sOnlineUser._sns_type = "";
		sOnlineUser._sns_key= "";
	
	}
	/**
	 * 动态下载头像
	 * @param url 头像url
	 * @return 返回头像下载结果
	 */
	private int downloadAvatar(String url)
	{
		// A null or empty URL fails at once without any network access.
		if (url == null || url.length() <= 0)
		{
			return AccountError.QUERY_USER_AVATAR_FAIL;
		}
		Bitmap bm = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			bm = BitmapFactory.decodeStream(is);
			is.close();
		}catch (Exception e) {
			e.printStackTrace();
			return AccountError.QUERY_USER_AVATAR_FAIL;
		}
		
		// A null bitmap means the stream could not be decoded as an image.
		if (bm == null)
			return AccountError.QUERY_USER_AVATAR_FAIL;
		else
		{
			try {
				saveUserAvatar(bm);
				return AccountError.QUERY_USER_AVATAR_SUCCESS;
			} catch (Exception e) {
				e.printStackTrace();
				return AccountError.QUERY_USER_AVATAR_FAIL;
			}
		}
	}
	 /**
     * 判断2个用户是否uid不同
     * @param user1
     * @param user2
     * @return
     */
    public boolean isDifferentUser(User user1, User user2) {
    	String id1 = user1._uid;
    	String id2 = user2._uid;
    	if (id1.equals(id2))
		{
			return false;
		}	

    	return true;
    }
	
	/**
	 * Chooses the format from mVerifyAccount's avatar URL. For example, an avatar URL ending a.jpg
	 * gives ".jpg", which is saved as JPEG. A URL with no dot makes substring throw and keeps
	 * ".png". An uppercase ".JPG" does not match and is saved as PNG.
	 */
	void saveUserAvatar(Bitmap bm) throws IOException
	{
		try {
			File filepath = new File(AVATARPATH);
			
			if (!filepath.exists())
			{
				filepath.mkdirs();
			}

			String avatar_type = ".png";
			try {
				avatar_type = mVerifyAccount._avatarurl.substring(mVerifyAccount._avatarurl.lastIndexOf("."), mVerifyAccount._avatarurl.length());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			String avatarPath = mVerifyAccount.getAvatarPath();
			Log.i("avatarPaht",avatarPath);
			File f = new File(avatarPath);
			if (f.exists())
				f.delete();
			// Any existing file is deleted and recreated, so the new image fully replaces the old
			// one.
			f.createNewFile();
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			if(avatar_type.equals(".jpg")|| avatar_type.equals(".jpeg") )
			{
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			} else {
				bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			}
			try {
				fOut.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			// Every failure is wrapped in an IOException, which downloadAvatar turns into
			// QUERY_USER_AVATAR_FAIL.
			throw new IOException(e);
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void setMxCookies(User user)
	{
		String maxauth = user._maxauth;

		Log.e(LOGTAG, "set maxauth cookies");
		
		// The max-age is in seconds: 31104000 / 86400 = 360 days.
		String expire = "31104000";
		//Set MAXAUTH

		String domain = ".vendor-cn.example";
		// The same cookie is written for both regional domains, so either region's pages receive
		// MAXAUTH.
		String cookie = "MAXAUTH=" + maxauth + "; max-age=" + expire + "; domain=" + domain + ";";
		CookieManager.getInstance().setCookie(COOKIE_URL_1,cookie);

		domain = ".vendor-com.example";	 
		cookie = "MAXAUTH=" + maxauth + "; domain=" + domain + ";" + "max-age=" + expire;
		CookieManager.getInstance().setCookie(COOKIE_URL_2, cookie);
			
	}
	
	@SuppressWarnings("deprecation")
	private static void clearMxCookies()
	{
		// A negative max-age marks the cookie as already expired, and removeExpiredCookie below
		// then deletes it.
		String expire = "-31104000";
		//Set MAXAUTH

		String domain = ".vendor-cn.example";
		String cookie = "MAXAUTH=" + "; domain=" + domain + ";"+"max-age=" + expire;
		CookieManager.getInstance().setCookie(COOKIE_URL_1,cookie);

		domain = ".vendor-com.example";	 
		cookie = "MAXAUTH=" + "; domain=" + domain + ";" + "max-age=" + expire;
		CookieManager.getInstance().setCookie(COOKIE_URL_2, cookie);		
		CookieManager.getInstance().removeExpiredCookie();
	}
	
	 /**
	  * A null or empty algorithm name defaults to MD5. An unknown name returns null instead of
	  * throwing.
	  */
	 private static String encryptBin(byte[] bytes, String encName) {
	        MessageDigest md = null;
	        String strDes = null;
	        try {
	            if (encName == null || encName.equals("")) {
	            	encName = "MD5";
	            }
	            md = MessageDigest.getInstance(encName);
	            md.update(bytes);
	            strDes = bytes2Hex(md.digest());
	        } catch (NoSuchAlgorithmException e) {
	            return null;
	        }
	        return strDes;
	    }

	    private static String bytes2Hex(byte[] bytes) {
	        String des = "";
	        String tmp = null;
	        for (int i = 0; i < bytes.length; i++) {
	            // Masking with 0xFF stops sign extension. Without it the byte -1 would become
	            // "ffffffff"; with it, it becomes "ff".
	            tmp = (Integer.toHexString(bytes[i] & 0xFF));
	            // Single-digit values are padded, so the bytes {0x0A, 0xFF} give "0aff", exactly
	            // two characters per byte.
	            if (tmp.length() == 1) {
	                des += "0";
	            }
	            des += tmp;
	        }
	        return des;
	    }
	
	private void saveUsersData()
	{
		String userdata = getUsersDataString();
		// The "1" prefix tells initUsersData to take the decode path when the data is read back.
		saveToPrefs(USER_PREFS, PREF_USER_DATA, ENCRYPT_VERSION+encryptUserData(userdata));		
	}
	
	private void saveToPrefs(String fileName, String key, String value){
		SharedPreferences settings = mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		// commit writes synchronously, so the data is stored before this method returns.
		settings.edit().putString(key, value).commit();
	}
	
	/**
	 * Returns null if building the JSON fails.
	 */
	private String getUsersDataString()
	{
		JSONObject json = new JSONObject();
		try {
			JSONArray usersArray = new JSONArray();

			for (int i = 0; i < mUsers.size(); i++)
			{
				JSONArray ja = new JSONArray();
				JSONObject jo = getUserInfoJSON(mUsers.get(i));
				ja.put(jo);
				usersArray.put(ja);
			}
			json.put(JSON_USERS, usersArray);
			return json.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Base64-encodes the string, reverses it, then reorders its quarters with clipString.
	 * decryptUserData undoes these steps in the opposite order.
	 */
	private String encryptUserData(String str)
	{
	    String strEncode = new String(Base64.encode(str.getBytes()));
	    StringBuffer buffer=new StringBuffer(strEncode);
	    String reversed=new String(buffer.reverse());
	    return clipString(reversed);
	}
	
	/**
	 * Splits everything except the last length % 4 characters into four equal quarters and emits
	 * them in the order 2, 3, 1, 0, keeping the leftover characters at the end. For example,
	 * "ABCDEFGHIJ" has quarters EF|GH|CD|AB after reordering plus the tail "IJ", giving
	 * "EFGHCDABIJ". Strings shorter than 4 come back unchanged.
	 */
	private String clipString(String src)
	{
		int[] order = {2,3,1,0};
		String retstr = "";
		int len = src.length() / 4;
		int lastlen = src.length() % 4;
		String s1 = src.substring(0, src.length() - lastlen);
		String s2 = src.substring(src.length() - lastlen, src.length());
		for(int i = 0; i < 4; i++)
		{
			int begin = order[i] * len;
			int last = (order[i] + 1) * len;
			retstr = retstr + s1.substring(begin, last);
		}
		retstr = retstr+s2;
		return retstr;
	}
	
	private String decryptUserData(String str)
	{
		// Undoes clipString first, then reverses the string, then Base64-decodes it.
		String userdata = reClipString(str);
		StringBuffer buffer=new StringBuffer(userdata);
		String reversed=new String(buffer.reverse());
		return new String(Base64.decode(reversed));
	}
	
	private String reClipString(String src)
	{
		// The order 3, 2, 0, 1 is the inverse of clipString's order. "EFGHCDABIJ" splits into EF,
		// GH, CD and AB and is reassembled as AB+CD+EF+GH+IJ, giving back "ABCDEFGHIJ".
		int[] order = {3,2,0,1};
		String retstr = "";
		int len = src.length() / 4;
		int lastlen = src.length() % 4;
		String s1 = src.substring(0, src.length() - lastlen);
		String s2 = src.substring(src.length() - lastlen, src.length());
		for(int i = 0; i < 4; i++)
		{
			int begin = order[i] * len;
			int last = (order[i] + 1) * len;
			retstr = retstr + s1.substring(begin, last);
		}
		retstr = retstr+s2;
		return retstr;
	}
	
	/**
	 * Writes every key that getUserFromJSONObject reads back, including Maxauth, so saved records
	 * load on the version-1 path.
	 */
	private JSONObject getUserInfoJSON(User user) throws JSONException
	{
		JSONObject jo = new JSONObject();
		jo.put(UID, user._uid);
		jo.put(ACCOUNT, user._account);
		jo.put(PASSWORD, user._password);
		jo.put(AVATARURL, user._avatarurl);
		jo.put(DBNAME, user._dbname);
		jo.put(MAXAUTH, user._maxauth);
		jo.put(UPDATETIME, user._updatetime);
		jo.put(NICKNAME, user._nickname);
		jo.put(POINT, user._point);
		jo.put(GRADE, user._grade);
		jo.put(ONLINETIME, user._onlinetime);
		jo.put(DEVICEID, user._deviceid);
		jo.put(HASHKEY, user._hashkey);
		jo.put(DOMAIN, user._domain);
		jo.put(SNS_ID, user._sns_id);
		jo.put(SNS_TYPE, user._sns_type);
		jo.put(SNS_KEY, user._sns_key);
		return jo;
	}
	
	private void clearOnlineState()
	{
		// A new anonymous object replaces sOnlineUser. mVerifyAccount is left unchanged.
		sOnlineUser = getAnonymousUser();
	
		//最后把全局变量置空,
		mVerifyResult.clear();
		
		HAS_VERIFIED = false;
		
		clearMxCookies();
	}
	
	private boolean findInUsers(String userid)
	{
		for (int i = 0; i < mUsers.size(); i++)
		{
			// Entries with a null uid are skipped rather than compared.
			if (mUsers.get(i)._uid!= null && mUsers.get(i)._uid.equals(userid))
			{
				return true;
			}
		}
		return false;	
	}
	
	/**
	 * Returns the domain of the first matching account, or null when none matches.
	 */
	private String findUsersDomain(String account)
	{
		for (int i = 0; i < mUsers.size(); i++)
		{
			if (mUsers.get(i)._account != null && mUsers.get(i)._account.equals(account))
			{
				return mUsers.get(i)._domain;
			}
		}
		return null;	
	}
	
	/**
	 * 通过账户名称返回密码
	 * @param name
	 * @return 密码，找不到时返回null
	 */
	public String getPasswordByUserName(String name)
	{
		// Returns the first matching entry's password, or null when the name is null or no entry
		// matches.
		for (int i = 0; i < mUsers.size(); i++)
		{
			if (name != null && mUsers.get(i)._account != null && mUsers.get(i)._account.equals(name) && mUsers.get(i)._password != null)
			{
				return mUsers.get(i)._password;
			}
		}
		return null;	
	}
	
	/**
	 * 获取所用已登录用户账户名
	 * @return String[] 返回所有已登录用户账户名
	 */
    public String[] getUserNames() {
        // Names appear in mUsers order. An entry with a null account gives a null element.
        String[] names = new String[mUsers.size()];
        for(int i=0;i<mUsers.size();i++)
        {
            names[i] = mUsers.get(i)._account;
        }
        return names;
    }
	
	/**
	 * Removes only the first entry whose uid matches, and only in memory. Preferences stay
	 * unchanged until saveUsersData runs again.
	 */
	public void removeOnlineUserInfo()
	{
		for ( int i = 0; i < mUsers.size(); i++) {
			if (sOnlineUser._uid.equals(mUsers.get(i)._uid))
			{
				mUsers.remove(i);
				return;
			}
		}
	}
	
	/**
	 * 用户改变时的广播action
	 * @return 返回action字符串
	 */
	public String getAcountChangeActionStr(){
		if( mContext != null )
		{
			// Receivers must register for exactly this action string, spelling included.
			return mContext.getPackageName() + ".ACOUNT_CHANGE";
		}
		else
			return "com.mx.melberio.change";
	}
	
	public String getExtraUserDBName()
	{
		if( mContext != null )
		{
			return mContext.getPackageName() + ".user_db_name";
		}
		else
			return "com.mx.melberio.user_db_name";
	}
	
	///////////发出账户改变的广播.////////
	private void notifyAccountChanged( String dbname)
	{
		Log.i("Database Change", dbname);
		Intent intent = new Intent( getAcountChangeActionStr() );
		intent.putExtra(getExtraUserDBName(), dbname);
		// Carries the uid of sOnlineUser at the moment of sending, which is the new user after a
		// switch and the old user during logout.
		intent.putExtra("userid", sOnlineUser._uid);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * Needs mVerifyAccount and mVerifyResult from a successful verify. It returns
	 * QUERY_USER_INFO_SUCCESS, QUERY_USER_INFO_FAIL, or 0 when an IOException occurs.
	 */
	private int queryUserInfo()
	{
		try {
            URL url = new URL(QUERY_URL);
            Log.i(LOGTAG,"开始查询用户信息"+url.toString());
			HttpURLConnection con = new MyHttpClient().getMxURLConnection(url);
            Log.i(LOGTAG,"连接查询用户信息URL"+url.toString());
            con.setConnectTimeout(30*1000);

            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("Charset", "UTF-8"); 

            DataOutputStream ds = new DataOutputStream(con.getOutputStream());

            ds.write(getEncryptedBytes());

            ds.flush();
            ds.close();

            InputStream is = con.getInputStream();

            int ch;
            StringBuffer buffer= new StringBuffer();
            while((ch= is.read())!= -1){
                            buffer.append((char)ch);
                        }

            is.close();
            // An empty reply fails before any parsing is attempted.
            if (buffer.length() == 0){
            	return AccountError.QUERY_USER_INFO_FAIL;
            }
            byte [] dec = new byte[buffer.length()];
            for (int i = 0; i < buffer.length(); i++)
            {
                    dec[i] = (byte)buffer.charAt(i);
            }
            String result = extractVerifyResponseBody(dec);
            if (result == null)
            	return AccountError.QUERY_USER_INFO_FAIL;
            Log.e(LOGTAG, "received result from query user info server : "+result);
            JSONObject jobj = new JSONObject(result);
            mVerifyAccount._nickname = jobj.getString(NICKNAME);
            mVerifyAccount._updatetime = jobj.getString(UPDATETIME);
            mVerifyAccount._avatarurl = jobj.getString(AVATARURL);
            mVerifyAccount._point = jobj.getString(POINT);
            mVerifyAccount._grade = jobj.getString(GRADE);
            mVerifyAccount._onlinetime = jobj.getString(ONLINETIME);
            // First replaces every stored entry with the same uid, then appends the account if
            // none matched, so each uid keeps a single entry.
            for (int i = 0; i < mUsers.size(); i++)
                    if (mVerifyAccount._uid.equals(mUsers.get(i)._uid))
                            mUsers.set(i, mVerifyAccount);
            if(!findInUsers(mVerifyAccount._uid))
                    mUsers.add(mVerifyAccount);
            // Prepares the online-time timer and listener for the signed-in user, but does not
            // schedule a run here.
            onlineTimeStatistics();
            return AccountError.QUERY_USER_INFO_SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } catch (JSONException e) {
            e.printStackTrace();
            return AccountError.QUERY_USER_INFO_FAIL;
        }
	
	}
	
	private byte[] getEncryptedBytes() throws JSONException
	{
		String dataStr = getEncryptedJSON();
		Log.e(LOGTAG, "send to query server");
        // The AES-framed body is Base64-encoded, URL-encoded, and sent as the form field data.
        byte[] base = Base64.encode(generateVerifyRequestBody(dataStr));
        dataStr = URLEncoder.encode(new String(base));
        dataStr = "data="+dataStr;
        return dataStr.getBytes();
	}
	
	private String getEncryptedJSON()throws JSONException
	{
		JSONObject jo = new JSONObject();
		// user_id is sent as a JSON number, so it must be a decimal integer.
		jo.put("user_id", Integer.valueOf(mVerifyResult.user_id));
		jo.put("key", mVerifyResult.key);
		jo.put("app", MxAccountProperties.APP_NAME);
		jo.put("device", MxAccountProperties.getInstance().getMxDeviceId());
		return jo.toString();
	}
	
	private String getAvatarKeyJSON()throws JSONException
	{
		JSONObject jo = new JSONObject();
		jo.put("user_id", Integer.valueOf(mVerifyResult.user_id));
		// Unlike the query JSON, the key goes under "hashkey", which is what getKey encrypts for
		// the avatar forms.
		jo.put("hashkey", mVerifyResult.key);
		jo.put("app", MxAccountProperties.APP_NAME);
		jo.put("device", MxAccountProperties.getInstance().getMxDeviceId());
		return jo.toString();
	}
	
	public void cancelVerify()
	{
		// cancel(true) interrupts the worker. doInBackground checks isCancelled between stages,
		// and onProgressUpdate drops any later updates.
		mLoginTask.cancel(true);
	}
	
	public void cancelQuery()
	{
		mLoginTask.cancel(true);
		// Also sets the flag, so a query result that has already been published is ignored by
		// handleQueryUserInfoResult.
		QUERY_CANCELED = true;
	}
	
	public boolean hasVerified()
	{
		return HAS_VERIFIED;
	} 
	
	public String getOnlineUserHashKey()
	{
		return getOnlineUser()._hashkey;
	}
	
	public String getOnlineUserDeviceID()
	{
		return getOnlineUser()._deviceid;
	}
	
	public String getOnlineUserID()
	{
		return getOnlineUser()._uid;
	}
	
	public String getOnlineUserMaxAuth() {
		return getOnlineUser()._maxauth;
	}
	
	public String getOnlineUserDomian()
	{
		return getOnlineUser()._domain;
	}
	
	private static byte[] generateVerifyRequestBody(String str)
	{
		// With ENC set to 1, the header "ENC:1\r\n\r\n" is 9 bytes long. The result is those 9
		// bytes followed by the AES output, and it is null if AES throws.
		String info = "ENC:"+ENC+"\r\n\r\n";
        byte[] ret = null;
        switch (ENC)
        {
        case 0:
                ret = (info + str).getBytes();
                break;
        case 1:
                try {
                        byte[] orig = AES.encrypt(str, AES_KEY);
                        ret = new byte[info.length()+orig.length];
                        for (int i = 0;i < info.length(); i++)
                        {
                                ret[i]=info.getBytes()[i];
                        }
                        for (int i = 0;i < orig.length; i++)
                        {
                                ret[info.length()+i]=orig[i];
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                break;
        }
        return ret;
	}
	
	private static String extractVerifyResponseBody(byte [] recv)
	{
        String retStr = null;
        String recvStr = new String(recv);
        // The first blank line ends the header, and the character just before it gives the mode.
        // For "ENC:1\r\n\r\n" followed by data, div is 5, enc is "1", and the body starts at index
        // 9.
        int div = recvStr.indexOf("\r\n\r\n");
        if (-1 == div)
        return null;
        String enc = recvStr.substring(div-1, div);
        String raw = recvStr.substring(div+4, recvStr.length());
        // The body is copied from the original bytes, not the decoded String, so AES gets the
        // exact bytes. A String round trip could change non-text bytes.
        byte[] rawstr = new byte[recv.length-div-4];
        for (int i = 0; i < rawstr.length; i++)
        rawstr[i] = recv[div+4+i];
        if    ("0".equals(enc)) //raw不加密
        {
        	retStr = raw;
        }
        else if ("1".equals(enc)) //AES加密
        {
                try {
                        retStr = AES.decrypt(rawstr, AES_KEY);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }
        // An unrecognised mode, or an AES failure, returns null, which callers treat as failure.
        return retStr;    
	}
	
	/**
	 * Fields are set from the verify reply and cleared together by clear() on logout or on a
	 * password or account error.
	 */
	private class VerifyResult
	{
		public String result;
		public String key;
		public String user_id;
		public String region_domain;
		
		public void clear()
		{
			result = null;
			key = null;
			user_id = null;
			region_domain = null;
		}
	}
	
	/**
	 * On success, the account is switched only when the uid differs, and only then is the new
	 * database broadcast. A wrong password or a missing account clears the verify data and resets
	 * the online user in place to anonymous, without a broadcast. Other failures change nothing.
	 */
	private void handleVerifyResult(int result)
	{
		boolean loginSuccess = (AccountError.LOGIN_SUCCESS == result);
		if (loginSuccess)
		{
			HAS_VERIFIED = true;

			//如果2个用户不同则切换用户，否则不切换用户
			if( isDifferentUser(mVerifyAccount, sOnlineUser)){
				sOnlineUser = mVerifyAccount;
				notifyAccountChanged(sOnlineUser._dbname);
			}
		}
		else if (AccountError.ERROR_OTHER_DOMAIN_ACCOUNT != result && (AccountError.ERROR_PASSWD_ERROR == result || AccountError.ERROR_ACCOUNT_DOES_NOT_EXIST == result))
		{
			mVerifyResult.clear();
			if(!isAnonyMousUserOnline())
			{
				loginAnonymous();
			}
		}
	}
	
	private void printUser( User user){
		// Builds one log line from the user's fields.
		String strUser = " 帐户: " + user._account 
						+" 头像path: "+user._avatarpath
						+" 头像url: "+user._avatarurl
						+" 数据库: "+user._dbname
						+" 设备ID: "+user._deviceid
						+" 域: "+user._domain
						+" 等级: "+user._grade
						+" hashkey: "+user._hashkey
						+" auth: "+ user._maxauth
						+" 网名: "+user._nickname
						+" 在线时间: "+user._onlinetime
						+" 密码: "+user._password
						+" 金沙: "+user._point
						+" 用户ID: "+user._uid
						+" 更新时间: "+user._updatetime;
		Log.i(LOGTAG, strUser);
	}
	
	/**
	 * Runs for both query and avatar results. On query success, the verified account becomes the
	 * online user and receives cookies. Whatever the outcome, the current online user is then
	 * saved as the auto-login target, unless cancelQuery has set the flag.
	 */
	private void handleQueryUserInfoResult(int result)
	{
		if (QUERY_CANCELED)
			return;
		if (AccountError.QUERY_USER_INFO_SUCCESS == result)
		{
            sOnlineUser = mVerifyAccount;
            setMxCookies(getOnlineUser());
		}
		saveAutoLoginUserInfo(getOnlineUser());
	}
	
	/**
	 * 保存自动登录的账户信息
	 * @param user 需要自动登录的用户对象
	 */
	private void saveAutoLoginUserInfo(User user) {
		JSONObject jo;
		try {
			jo = getUserInfoJSON(user);
			saveToPrefs(USER_PREFS, PREF_AUTO_LOGIN, ENCRYPT_VERSION+encryptUserData(jo.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void saveAutoLoginUserInfoUsingAnonymous(){
		saveAutoLoginUserInfo(getAnonymousUser());
	}
	
	//下面为在线时间统计
	 private Timer mOnlineTimeStatisticsTimer;
	 /**
	  * The timer is created once in onlineTimeStatistics as a non-daemon timer. mCurrentTimerTask
	  * always points at the most recently scheduled task, so the cancel runs against it.
	  */
	 private OnlineTimeStatConnListener mOnlineTimeStatConnListener;
	 private OnlineTimeStatisticsTask mCurrentTimerTask;

	 
	 /**
	  * Does nothing for an anonymous verified account. The timer is created only once, and the
	  * listener is either created or re-initialised with the current context.
	  */
	 private void onlineTimeStatistics() {
	        if (isAnonyMousUser(mVerifyAccount)) {
	            return;
	        }
	        if (null == mOnlineTimeStatisticsTimer) {
	            mOnlineTimeStatisticsTimer = new Timer(false);
	        }
	        if (null == mOnlineTimeStatConnListener) {
	            mOnlineTimeStatConnListener = new OnlineTimeStatConnListener(mContext);
	        } else {
	            mOnlineTimeStatConnListener.init(mContext);
	        }
	    }
	 
	protected String getOnlineTimeStatisticsURL() {
		return ONLINE_TIME_STATISTICS_URL;
	}
	
	 /**
	  * Returns 1 on success after storing the interval, and passes any other server result code
	  * through. It returns 0 on IOException, and -1 when the user id is missing, the reply is
	  * empty, or the JSON is bad.
	  */
	 protected int onlineTimeStatisticsRequest(URL url) {
	        try {
	            HttpURLConnection con = new MyHttpClient().getMxURLConnection(url);
	            con.setConnectTimeout(20 * 1000);

	            con.setDoInput(true);
	            con.setDoOutput(true);
	            con.setUseCaches(false);
	            con.setRequestMethod("POST");
	            con.setRequestProperty("Connection", "Keep-Alive");
	            con.setRequestProperty("Content-Type", "application/json");
	            con.setRequestProperty("Charset", "UTF-8"); 

	            DataOutputStream ds = new DataOutputStream(con.getOutputStream());

	            JSONObject jo = new JSONObject();
	            // This check runs only after the output stream has been opened.
	            if (null == mVerifyResult.user_id) {
	                return -1;
	            }
	            jo.put("user_id", Integer.valueOf(mVerifyResult.user_id));
	            jo.put("key", mVerifyResult.key);
	            jo.put("app", MxAccountProperties.APP_NAME);
	            jo.put("ver", String.valueOf(MxAccountProperties.VERSION_CODE));
	            jo.put("device", MxAccountProperties.getInstance().getMxDeviceId());
	            jo.put("status", OnlineTimeStatisticsTask.sStatus);

	            String str = jo.toString();
	            Log.e(LOGTAG, "online time statistics status: " + OnlineTimeStatisticsTask.sStatus);
	            ds.write(str.getBytes());

	            ds.flush();
	            ds.close();

	            InputStream is = con.getInputStream();

	            int ch;
	            StringBuffer buffer= new StringBuffer();
	            while((ch= is.read())!= -1){
	                            buffer.append((char)ch);
	                        }

	            is.close();
	            if (0 == buffer.length()){
	                return -1;
	            }
	            byte [] dec = new byte[buffer.length()];
	            for (int i = 0; i < buffer.length(); i++)
	            {
	                    dec[i] = (byte)buffer.charAt(i);
	            }
	    		String result = new String(dec);
	            Log.e(LOGTAG, "received result from online time statistics server : "+result);
	            JSONObject jobj = new JSONObject(result);
	            // check one to one relationship
	            String user_id = jobj.getString("user_id");
	            // When the reply is for a different uid, the result is 0 if the verified account
	            // is the online user and -1 otherwise. The interval is not updated in either case.
	            if (!sOnlineUser._uid.equals(user_id)) {
	            	if( mVerifyAccount._uid.equals( sOnlineUser._uid))
	            		return 0;
					else
						return -1;
	            }
	            // check the result code     
	            String res = jobj.getString("result");
	            int result_code = Integer.valueOf(res);
	            if (1 != result_code) {
	                return result_code;
	            }
	            String time_interval = jobj.getString("time_interval");
                // The server gives the interval in minutes. For example, "5" becomes 5 × 60 × 1000
                // = 300000 ms.
                OnlineTimeStatisticsTask.sInterval = // 转化为毫秒
                        Integer.valueOf(time_interval) * 60 * 1000;
	            return 1;
	        } catch (IOException e) {
	            e.printStackTrace();
	            return 0;
	        } catch (JSONException e) {
	            e.printStackTrace();
	            return -1;
	        }
	        
	    }
	 
	 /**
	  * Schedules a single run after nInterval ms. Each run reschedules itself with getInterval
	  * while isContinue holds. onlineTimeStatistics must have created the timer before this is
	  * called.
	  */
	 void startOnlineTimeStatistics(long nInterval)
	 {
		 mCurrentTimerTask = new OnlineTimeStatisticsTask()
		 {
			@Override
			public void run() // 任务运行
			{
				// Once the online user is anonymous, the status is set to 0 and the task is not
				// scheduled again, which ends the cycle.
				if (isAnonyMousUserOnline())
                {//停止time统计
					sStatus = 0;
                } else {
                	super.run();
                	if (isContinue())
                		startOnlineTimeStatistics(getInterval());
                }
			}
		 };
		 mOnlineTimeStatisticsTimer.schedule(mCurrentTimerTask, nInterval);
	 }
	 
}
