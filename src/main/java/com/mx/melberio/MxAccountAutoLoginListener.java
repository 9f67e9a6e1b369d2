package com.mx.melberio;

/**
 * Account Query interface
 *
 */
public interface MxAccountAutoLoginListener {
    /**
     * Log in to the returned state
     * success: Representatives to log in successfully
     * Failuer: representatives login failed
     */
    public void loginResult( int statecode );

}
