package com.mx.melberio;

/**
 * Registration interface
 *
 */

public interface MxAccountRegisterListener{

	/**
	 * Register returned status
	 * The success of the returned state means a successful registration
	 */
	public void registerResult( int statecode );

	/**
	 * Register to return status information
	 * The success of the returned state has no meaning, just to facilitate the caller to make a prompt
	 */
	public void registerState( int statecode );

	/**
	 * Gets the information for a successful registration
	 */
	public void registerSuccessUserInfo(String username,String password);
}
