package com.mx.melberio;

/**
 * Implementers also receive loginResult from the parent interface, alongside the query and
 * progress callbacks.
 */
public interface MxAccountLoginListener extends MxAccountAutoLoginListener{

	
	/**
	 * The query interface of the user return state
	 * success: indicates that the data was inserted into the local database
	 * Failuer: Representatives inserted the data into the local database failed
	 */
	public void queryUserInfoResult( int statecode );
	
	/**
	 * Log in state information to report to the caller
	 * The success of the returned state has no meaning, just to facilitate the caller to make a prompt
	 */
	public void loginStateInfo( int statecode );
	
}
