/*
 * Runs each step as an asynchronous call followed by idleUntilDone, which idles the Robolectric
 * main looper until a listener sets mDone or the time runs out. The steps therefore run one after
 * another on the test thread, while their results arrive through the listeners. mDone is reset
 * before each later wait, because the previous step's listener left it true.
 */
package com.mx.melberio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, with Robolectric as the Android host: registers an account, logs in with
 * it, starts online-time reporting, prints the online user and logs out. Run it with
 * mvn test -Dtest=AccountExample -Demail=someone@example.com -Dpassword=password1
 */
@RunWith(RobolectricTestRunner.class)
public class AccountExample {
	/**
	 * Set by the listeners to end the current wait; volatile so the polling loop sees a write made
	 * on any thread.
	 */
	private volatile boolean mDone;

	@Test
	public void run() throws Exception {
		// -Demail and -Dpassword override these defaults. An email that is already registered
		// still ends the wait, because any registerResult sets mDone.
		String email = System.getProperty("email", "someone@example.com");
		String password = System.getProperty("password", "password1");
		Application app = RuntimeEnvironment.getApplication();
		AccountManager am = AccountManager.instance();
		am.init(app, null, null, "example");

		RegisterManager.instance().setRegisterListener(new MxAccountRegisterListener() {
			public void registerResult(int statecode) {
				System.out.println("registerResult " + statecode);
				mDone = true;
			}
			public void registerState(int statecode) {
				System.out.println("registerState " + statecode);
			}
			public void registerSuccessUserInfo(String username, String pwd) {
				System.out.println("registerSuccessUserInfo " + username);
			}
		});
		RegisterManager.instance().register(email, password);
		idleUntilDone(20);

		am.setMxAccountLoginListener(new MxAccountLoginListener() {
			public void loginResult(int statecode) {
				System.out.println("loginResult " + statecode);
				// A failed login ends the wait at once. A successful one keeps waiting until the
				// avatar-download state below, the last step of the login.
				mDone = statecode != AccountError.LOGIN_SUCCESS;
			}
			public void queryUserInfoResult(int statecode) {
				System.out.println("queryUserInfoResult " + statecode);
			}
			public void loginStateInfo(int statecode) {
				System.out.println("loginStateInfo " + statecode);
				// The |= keeps this state from clearing a failure already recorded by loginResult.
				mDone |= statecode == AccountError.STATE_END_DOWNLOAD_USER_AVATAR;
			}
		});
		mDone = false;
		am.login(email, password);
		idleUntilDone(20);

		// The system's broadcast when a network connects: online-time reporting starts.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		mDone = false;
		// No login runs in this step, so this wait usually runs its full two seconds and gives the
		// reporting time to start.
		idleUntilDone(2);

		User user = am.getOnlineUser();
		System.out.println("online user " + user._account + ", uid " + user._uid + ", database " + user._dbname
				+ ", nickname " + user._nickname + ", online time " + user._onlinetime);
		am.logout();
		// getOnlineUser still returns a user after logout; the tests check that it is the
		// anonymous one.
		System.out.println("after logout: " + am.getOnlineUser()._account);
	}

	/**
	 * Polls every 10 ms and idles the main looper each time, so posted callbacks run. At the
	 * timeout it returns without failing, so the example carries on even if a step never finished.
	 */
	private void idleUntilDone(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!mDone && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
