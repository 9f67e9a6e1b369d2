package com.mx.melberio;

/**
 * Codes passed as int to the account listeners. Values repeat across groups: STATUS_FAIL,
 * LOGIN_FAILED and QUERY_USER_INFO_FAIL are all -1, and the matching success codes are all 1. Only
 * the callback a code arrives on tells which group it belongs to.
 */
public class AccountError {
    // The notification of login, logout or register 
    public static final int STATUS_FAIL             = -1; // fail
    public static final int STATUS_SUCCESS          = 1; // success

    // The notification of login, logout or register 
    public static final int LOGIN_FAILED            = -1; // login fail
    public static final int LOGIN_SUCCESS           = 1; // login success

    /**
     * Results of the input format check. RegisterManager treats any value from that check other
     * than USERNAME_PASSWORD_AVILABLE as a failure and passes it on unchanged.
     */
    public static final int ERROR_USERNAME_EMPTY        = 10; //User name is empty
    public static final int ERROR_PASSWORD_EMPTY        = 11;//Password is empty
    public static final int ERROR_USERNAME_PASSWORD_EMPTY     = 12;//User name and password are empty
    public static final int ERROR_USERNAME_NOT_EMAIL         = 13;// User name is not email fomat
    /**
     * This is the "input is fine" result, not an error.
     */
    public static final int USERNAME_PASSWORD_AVILABLE = 14;   // Valid password and user name input format
    public static final int NETWORK_UNAVAILABLE = 15; // net work unavailable

    /**
     * Sent by RegisterManager when the password is outside 8 to 20 characters; both ends are
     * allowed.
     */
    public static final int REG_ERROR_PASSWD_LEN_LESS_THAN_8        = 16; //error password, less than 8 chars
    public static final int REG_ERROR_PASSWD_LEN_MORE_THAN_20       = 17; //error password, more than 20 char

    // The user information is successfully obtained notice
    public static final int QUERY_USER_INFO_FAIL    = -1; // Failed to query user information
    public static final int QUERY_USER_INFO_SUCCESS = 1; // Successful user information query
    public static final int QUERY_USER_AVATAR_SUCCESS = 22; // User avatar obtained successfully
    public static final int QUERY_USER_AVATAR_FAIL = 23; // Failed to obtain user avatar
    // Status codes returned by the server
    public static final int ERROR_INTERNAL_ERROR                    = 6; // An exception occurs on the server
    public static final int ERROR_PROTOCOL_ERROR                    = 7; // Protocol error
    public static final int ERROR_PASSWD_ERROR                      = 102; // Password error
    public static final int ERROR_ACCOUNT_DOES_NOT_EXIST            = 103; // Account does not exist
    public static final int ERROR_CLIENT_VERSION_TOO_LOW            = 104; // Client version is too low
    public static final int ERROR_OTHER_DOMAIN_ACCOUNT              = 107; //other domain account


    // Login state
    public static final int STATE_START_LOGIN                       = 30;// Start login
    public static final int STATE_END_LOGIN                         = 31;// End login
    public static final int STATE_START_QUERY_USER_INFO             = 32;// Start querying user information
    public static final int STATE_END_QUERY_USER_INFO               = 33;// End query user information
    public static final int STATE_START_DOWNLOAD_USER_AVATAR        = 34;// Begin to obtain user avatar
    public static final int STATE_END_DOWNLOAD_USER_AVATAR          = 35;// Access user avatar ended
    public static final int STATE_VERIFY_CANCELED                   = 36; //verify canceled
    public static final int STATE_QUERY_CANCELED                    = 37;
    public static final int STATE_LOGIN_THREAD_RUNNING              = 38;
    
    // Registration status and results
    public static final int REG_REG_SUCCESS                         = 40; // Registration success
    public static final int REG_ERROR_REG_FAIL                      = 41; // Registration failed
    public static final int REG_ERROR_USER_MAIL_EXIST               = 42; //User mail already exist
    public static final int REG_STATE_START      				= 43; // start register
    public static final int REG_STATE_END      				= 44; //end register 

    // SNS Login
    public static final int SNS_LOGIN_PARAMS_ERROR               = 50; // sns params err

    /**
     * Account errror code
    */
    private AccountError() {}
}
