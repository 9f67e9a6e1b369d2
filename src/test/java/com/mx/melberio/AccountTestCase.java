package com.mx.melberio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the module as an app does, with a listener that records every code it gets, and waits
 * for the codes by idling the main looper. The stand-in servers of stubs/ answer the requests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AccountTestCase implements MxAccountLoginListener, MxAccountRegisterListener {
	static final String PASSWORD = "password1";
	static final String DB_PREFIX = "app_";

	final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	Application app;
	AccountManager am;

	@Before
	public void startModule() {
		app = RuntimeEnvironment.getApplication();
		am = AccountManager.instance();
		am.init(app, null, DB_PREFIX, "testapp");
		am.setMxAccountLoginListener(this);
		RegisterManager.instance().setRegisterListener(this);
	}

	public void loginResult(int code) { events.add("login:" + code); }
	public void queryUserInfoResult(int code) { events.add("query:" + code); }
	public void loginStateInfo(int code) { events.add("state:" + code); }
	public void registerResult(int code) { events.add("reg:" + code); }
	public void registerState(int code) { events.add("regstate:" + code); }
	public void registerSuccessUserInfo(String account, String password) { events.add("info:" + account + "/" + password); }

	static String newEmail() {
		return "u" + System.nanoTime() + "@example.com";
	}

	/** Idles the main looper until the condition holds, for the given milliseconds at most. */
	static void idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** Idles the main looper until the event has come, for 20 seconds at most. */
	void await(String event) throws InterruptedException {
		idleUntil(() -> events.contains(event), 20000);
		assertTrue("no " + event + " in " + events, events.contains(event));
	}

	String registered() throws InterruptedException {
		String email = newEmail();
		RegisterManager.instance().register(email, PASSWORD);
		await("reg:40");
		events.clear();
		return email;
	}

	/** Logs in and waits for the whole login, up to the end of the avatar download. */
	void login(String email, String password) throws InterruptedException {
		events.clear();
		am.login(email, password);
		await("state:35");
	}

	String loggedIn() throws InterruptedException {
		String email = registered();
		login(email, PASSWORD);
		return email;
	}

	void setNoNetwork() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
}
