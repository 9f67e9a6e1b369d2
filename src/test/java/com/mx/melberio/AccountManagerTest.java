/*
 * Checks AccountManager's login flows through the servers. Each test starts from the module that
 * AccountTestCase sets up and reads the recorded listener codes, the broadcasts Robolectric
 * captured, and the cookies and saved users left behind. The AccountManager singleton and the
 * server's accounts outlive each test, so the tests build fresh emails and SNS ids from nanoTime
 * to avoid meeting earlier accounts.
 */
package com.mx.melberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class AccountManagerTest extends AccountTestCase {
	/**
	 * The URL whose cookies the login sets; a MAXAUTH entry there shows that the session token is
	 * in place.
	 */
	static final String COOKIE_URL = "http://vendor-com.example";

	/**
	 * Searches the captured broadcasts from the newest back, so it returns the latest
	 * account-change intent, or null when none was sent.
	 */
	Intent lastAccountChange() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (sent.get(i).getAction().equals(am.getAcountChangeActionStr())) {
				return sent.get(i);
			}
		}
		return null;
	}

	@Test
	public void logsInByEmail() throws Exception {
		String email = registered();
		login(email, PASSWORD);
		// The full order for a first email login is states 30 to 35, with login 1 after 30, query
		// 1 after 32 and query 23 before state 35. After an avatar change, changesTheAvatar
		// expects query 22 instead.
		assertEquals(Arrays.asList("state:30", "login:1", "state:31", "state:32", "query:1", "state:33",
				"state:34", "query:23", "state:35"), events);
		User user = am.getOnlineUser();
		assertEquals(email, user._account);
		// The database name is the init prefix, then USER, then the uid; for example, uid 1000
		// gives app_USER1000.db.
		assertEquals(DB_PREFIX + "USER" + user._uid + ".db", user._dbname);
		assertEquals(email.substring(0, email.indexOf('@')), user._nickname);
		assertFalse(user._maxauth.isEmpty());
		assertTrue(am.hasVerified());
		assertEquals(user._dbname, lastAccountChange().getStringExtra(am.getExtraUserDBName()));
		assertTrue(CookieManager.getInstance().getCookie(COOKIE_URL).contains("MAXAUTH=" + user._maxauth));
		assertTrue(Arrays.asList(am.getUserNames()).contains(email));
		assertEquals(PASSWORD, am.getPasswordByUserName(email));
	}

	@Test
	public void wrongPasswordOrUnknownAccountFails() throws Exception {
		String email = loggedIn();
		events.clear();
		// A wrong password for a known email gives 102 and leaves the anonymous user online with
		// an empty uid, even though the same email was logged in just before.
		am.login(email, "wrong-password");
		await("state:31");
		assertEquals(Arrays.asList("state:30", "login:102", "state:31"), events);
		assertTrue(am.isAnonyMousUserOnline());
		assertEquals("", am.getOnlineUser()._uid);

		events.clear();
		// An email that was never registered gives 103 instead.
		am.login(newEmail(), PASSWORD);
		await("login:103");
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void chineseLocaleTakesTheCnServers() throws Exception {
		// The zh-rCN qualifier alone moves the bookmark URL to the cn host before any login, and
		// the account created there reports domain cn.
		assertEquals("http://bookmark.sync.vendor-cn.example", am.getBookmarkURL());
		loggedIn();
		assertEquals("cn", am.getOnlineUserDomian());
	}

	@Test
	public void logsInThroughSocialNetwork() throws Exception {
		String snsId = "sns" + System.nanoTime();
		// The first SNS login for a new id creates the account. A second login with another token
		// and the three-argument form must land on the same uid.
		am.loginWithSNS(snsId, "2", "token", "", "nick");
		await("state:35");
		User first = am.getOnlineUser();
		assertEquals(snsId, first._sns_id);

		am.logout();
		events.clear();
		am.loginWithSNS(snsId, "2", "other-token");
		await("state:35");
		assertEquals(first._uid, am.getOnlineUser()._uid);

		events.clear();
		// An empty token fails at once with 50 and no state codes, so this check needs no waiting.
		am.loginWithSNS(snsId, "2", "");
		assertEquals(Arrays.asList("login:50"), events);
	}

	@Test
	public void logsInAgainFromWhatTheLoginSaved() throws Exception {
		String email = loggedIn();
		String dbname = am.getOnlineUser()._dbname;
		// The login saved the user for auto-login, MAXAUTH included, and remembered its database
		// as the last one.
		assertEquals(email, am.getAutoLoginUser()._account);
		assertEquals(am.getOnlineUserMaxAuth(), am.getAutoLoginUser()._maxauth);
		assertEquals(dbname, am.getLastUserDbName());

		events.clear();
		// autoLogin reuses the saved user, so it reports login 1 and ends at state 35 as a
		// password login does.
		am.autoLogin();
		await("state:35");
		assertTrue(events.contains("login:1"));
		assertEquals(email, am.getOnlineUser()._account);
	}

	@Test
	public void logsOut() throws Exception {
		loggedIn();
		String maxauth = am.getOnlineUserMaxAuth();
		am.logout();
		// Idling runs whatever logout posted to the main looper before the checks read the state.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(am.isAnonyMousUserOnline());
		assertEquals("mxbrowser_default.db", lastAccountChange().getStringExtra(am.getExtraUserDBName()));
		assertTrue(am.isAnonyMousUser(am.getAutoLoginUser()));
		assertFalse(am.hasVerified());
		String cookie = CookieManager.getInstance().getCookie(COOKIE_URL);
		// Either outcome passes: the cookie is gone entirely, or it no longer holds the old
		// MAXAUTH.
		assertTrue(cookie, cookie == null || !cookie.contains("MAXAUTH=" + maxauth));
	}

	@Test
	public void cancelledLoginDeliversNoResult() throws Exception {
		String email = registered();
		am.login(email, PASSWORD);
		// Cancelling right after login suppresses every callback but the first state 30. The two
		// seconds of idling, with a condition that never holds, give any late callback time to
		// show up.
		am.cancelVerify();
		idleUntil(() -> false, 2000);
		assertEquals(Arrays.asList("state:30"), events);

		// After cancelQuery, an SNS login that passes an email and a nickname must still complete
		// and set MAXAUTH, the cookie and the auto-login user.
		am.cancelQuery();
		events.clear();
		am.loginWithSNS("sns" + System.nanoTime(), "3", "tok", email, "Nick");
		await("state:35");
		User user = am.getOnlineUser();
		assertFalse(user._maxauth.isEmpty());
		String cookie = CookieManager.getInstance().getCookie(COOKIE_URL);
		assertTrue(cookie, cookie != null && cookie.contains("MAXAUTH=" + user._maxauth));
		assertEquals(user._uid, am.getAutoLoginUser()._uid);
	}

	@Test
	public void changesTheAvatar() throws Exception {
		String email = loggedIn();
		String shownPath = am.getOnlineUser().getAvatarPath();
		// A 4x4 JPEG in the cache gives uploadAvatar a .jpg path, so the data URI is image/jpeg
		// and the returned link ends in .jpg.
		File jpg = new File(app.getCacheDir(), "avatar.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		String link = am.uploadAvatar(jpg.getPath());
		assertTrue(link, link.matches("http://profile-api.user.vendor-com.example/avatar/.*\\.jpg"));
		// modifyAvator returns the server's code as text, and "0" means the change was accepted.
		assertEquals("0", am.modifyAvator(link));

		// Logging in again picks up the new avatar. Query 22 is reported, the avatar URL is the
		// uploaded link, and the local avatar file takes .jpg in place of .png and has content.
		login(email, PASSWORD);
		assertTrue(events.toString(), events.contains("query:22"));
		assertEquals(link, am.getOnlineUser()._avatarurl);
		assertTrue(am.getAllUsers().contains(am.getOnlineUser()));
		assertEquals(shownPath.replace(".png", ".jpg"), am.getOnlineUser().getAvatarPath());
		assertTrue(new File(am.getOnlineUser().getAvatarPath()).length() > 0);
	}

	@Test
	public void reportsOnlineTime() throws Exception {
		am.logout();
		String email = loggedIn();
		// The sticky connectivity broadcast starts online-time reporting. Once
		// OnlineTimeStatisticsTask.sStatus reads 1, logging in again shows one reported interval
		// as online time 1.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idleUntil(() -> OnlineTimeStatisticsTask.sStatus == 1, 20000);
		login(email, PASSWORD);
		assertEquals("1", am.getOnlineUser()._onlinetime);
		am.logout();
	}

	@Test
	public void movesLegacyUsersIntoPreferences() throws Exception {
		// A user in the old file format, with the keys as the module reads them.
		String legacy = "{\"UserID\":\"7\",\"Account\":\"old@example.com\",\"Password\":\"secret\",\"AvatarURL\":\"\","
				+ "\"dbname\":\"old.db\",\"Nickname\":\"old\",\"UpdateTime\":\"\",\"Point\":\"\",\"Grade\":\"\",\"OnlineTime\":\"\","
				+ "\"HashKey\":\"\",\"Domian\":\"com\",\"sns_id\":\"\",\"sns_type\":\"\",\"sns_key\":\"\"}";
		File users = new File(app.getFilesDir(), "users.dat");
		File auto = new File(app.getFilesDir(), "auto.dat");
		try (FileOutputStream out = new FileOutputStream(users)) {
			// users.dat wraps the users in an array of arrays under "users"; auto.dat holds the
			// auto-login user alone.
			out.write(("{\"users\":[[" + legacy + "]]}").getBytes());
		}
		try (FileOutputStream out = new FileOutputStream(auto)) {
			out.write(legacy.getBytes());
		}
		// Calling init again runs the migration. Both files are deleted once their users are in
		// preferences, and the last database is rebuilt from the prefix and UserID 7 rather than
		// taken from the saved old.db.
		am.init(app, null, DB_PREFIX, "testapp");
		assertFalse(users.exists());
		assertEquals("secret", am.getPasswordByUserName("old@example.com"));
		User user = am.getAutoLoginUser();
		assertFalse(auto.exists());
		assertEquals("old@example.com", user._account);
		assertEquals(DB_PREFIX + "USER7.db", am.getLastUserDbName());

		String email = loggedIn();
		// removeOnlineUserInfo drops the online user's saved password.
		am.removeOnlineUserInfo();
		assertNull(am.getPasswordByUserName(email));
	}
}
