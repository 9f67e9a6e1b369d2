/*
 * Checks the codes that RegisterManager reports, as recorded by the base class: a full
 * registration and a repeat of it, the input checks that answer without a request, and the
 * no-network answer.
 */
package com.mx.melberio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RegisterManagerTest extends AccountTestCase {

	@Test
	public void registersNewEmailAndRefusesItAgain() throws Exception {
		String email = newEmail();
		RegisterManager.instance().register(email, PASSWORD);
		await("reg:40");
		// A successful registration reports states 43 and 44, then result 40, then hands back the
		// account and password. The same email a second time gives 42.
		assertEquals(Arrays.asList("regstate:43", "regstate:44", "reg:40", "info:" + email + "/" + PASSWORD), events);

		events.clear();
		RegisterManager.instance().register(email, PASSWORD);
		await("reg:42");
	}

	@Test
	public void invalidInputIsReportedWithoutRequest() {
		String email = newEmail();
		RegisterManager rm = RegisterManager.instance();
		rm.register("", "");
		rm.register("", PASSWORD);
		rm.register("not-an-email", PASSWORD);
		rm.register(email, "");
		rm.register(email, "1234567");
		rm.register(email, "123456789012345678901");
		am.login("not-an-email", PASSWORD);
		// Each invalid case is reported synchronously, so no waiting is needed. Both fields empty
		// give 12, an empty email 10, a malformed email 13 and an empty password 11. A 7-character
		// password gives 16, a 21-character one gives 17, and a login with a malformed email gives
		// 13.
		assertEquals(Arrays.asList("reg:12", "reg:10", "reg:13", "reg:11", "reg:16", "reg:17", "login:13"), events);
	}

	@Test
	public void withoutNetworkRegisterAndLoginGive15() {
		setNoNetwork();
		RegisterManager.instance().register(newEmail(), PASSWORD);
		am.login(newEmail(), PASSWORD);
		am.loginWithSNS("sns" + System.nanoTime(), "1", "token");
		assertEquals(Arrays.asList("reg:15", "login:15", "login:15"), events);
	}
}
