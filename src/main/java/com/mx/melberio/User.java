/*
 * Holds one account's data in public fields that default to empty strings. The avatar's local path
 * is derived lazily. getAvatarPath builds it the first time it is read while still empty: the
 * AccountManager avatar root is joined, with no separator added, to "USER", the uid and an image
 * suffix.
 */
package com.mx.melberio;

/**
 * User information class. Includes: user ID. User name. User nickname. User avatar path.
 */
public  class  User{
	public String _uid = "";
	public String _account = "";
	public String _password = "";
	public String _dbname = "";
	public String _maxauth = "";
	public String _hashkey = "";
	public String _deviceid = "";
	public String _domain = "";
	public String _sns_id = "";
	public String _sns_type = "";
	public String _sns_key = "";
	public String _nickname = "";
	public String _avatarurl = "";
	public String _updatetime = "";
	public String _point = "";
	public String _grade = "";
	public String _onlinetime = "";
	public String _avatarpath = "";

	User(){}

	/**
	 * Argument order matters: iconpath fills _avatarurl, passportpoint fills _point and point
	 * fills _grade.
	 */
	User(String uid, String username, String password, String dbname,String maxauth,
		 String nickname,String iconpath, String updatetime,String passportpoint,String point,String onlinetime,String deviceid,String hashkey,String domain,String sns_id,String sns_type,String sns_key){
		_uid = uid;
		_account = username;
		_password = password;
		_dbname = dbname;
		_maxauth = maxauth;
		_nickname = nickname;
		_avatarurl = iconpath;
		_updatetime = updatetime;
		_point = passportpoint;
		_grade = point;
		_onlinetime = onlinetime;
		_deviceid = deviceid;
		_hashkey = hashkey;
		_domain = domain;

		_sns_id = sns_id;
		_sns_type = sns_type;
		_sns_key= sns_key;
	}

	public String getAvatarPath(){
		if(_avatarpath.equals("")){
			String rootpath = AccountManager.instance().getAvatarPath();
			setAvatarPath(rootpath);
		}

		return _avatarpath;
	}

	public void setAvatarPath(String rootpath){
		String suffix = ".png";
		try{
			// For example, a url ending "a.jpg" with uid "42" and root "/av/" gives
			// "/av/USER42.jpg". A url ending ".gif" gives ".png". A url with no dot makes
			// substring throw, which leaves ".png".
			suffix = _avatarurl.substring(_avatarurl.lastIndexOf("."),_avatarurl.length());
			if( !suffix.equals(".jpg") && !suffix.equals(".jpeg") )
				suffix = ".png";
		}catch( Exception e ){
			e.printStackTrace();
		}
		_avatarpath = rootpath + "USER" + _uid + suffix;
	}

	/**
	 * Set the local path of the user's avatar
	 * @see #getAvatarPath()
	 * @param filepath Absolute Path of Avatar
	 */
	public void setAvatarAbsolutePath(String filepath){
		// Once this path is set, getAvatarPath returns it as is, because it is no longer empty.
		_avatarpath = filepath;
	}
}
