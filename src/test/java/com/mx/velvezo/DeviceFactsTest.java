/*
 * Checks two kinds of device facts: the device id that MxAccountProperties picks and the way
 * ConnectionUtility classifies the active network. Each case first sets Robolectric's telephony,
 * Wi-Fi or connectivity shadows and then reads the result. setPhoneId reruns init after changing
 * the phone id, so every device-id case is read after init has seen the current shadows.
 */
package com.mx.velvezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.mx.melberio.MxAccountProperties;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
	final Application app = RuntimeEnvironment.getApplication();
	final MxAccountProperties props = MxAccountProperties.getInstance();

	void setPhoneId(String id) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
		props.init(app, "testapp");
	}

	@Test
	public void deviceIdIsPhoneIdElseMacElseKeptGuid() {
		// A phone id, when present, is the device id as it stands.
		setPhoneId("356938035643809");
		assertEquals("356938035643809", props.getMxDeviceId());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("aa:bb:cc:dd:ee:ff");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		setPhoneId(null);
		// With no phone id, the Wi-Fi MAC is used with its colons removed, so aa:bb:cc:dd:ee:ff
		// gives aabbccddeeff.
		assertEquals("aabbccddeeff", props.getMxDeviceId());

		// An empty phone id yields a generated UUID even while the MAC is still set. The
		// fromString round trip passes only for a well-formed UUID, and a second call must return
		// the same value.
		setPhoneId("");
		String guid = props.getMxDeviceId();
		assertEquals(guid, UUID.fromString(guid).toString());
		assertEquals(guid, props.getMxDeviceId());

		// The MAC 02:00:00:00:00:00 is not taken as an id, so the kept GUID comes back even with
		// no phone id.
		shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
		setPhoneId(null);
		assertEquals(guid, props.getMxDeviceId());
	}

	@Test
	public void connectTypeAndCmWap() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected mobile network whose extra info is CMWAP counts as mobile and as CMWAP. With
		// no active network, the type is disconnected and neither check holds.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(mobile).setExtraInfo("CMWAP");
		shadowOf(cm).setActiveNetworkInfo(mobile);
		assertEquals(ConnectionUtility.TYPE_MOBILE, ConnectionUtility.getConnectType(app));
		assertTrue(ConnectionUtility.isCmWap(app));

		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(ConnectionUtility.TYPE_DISCONNECTED, ConnectionUtility.getConnectType(app));
		assertFalse(ConnectionUtility.isNetworkAvailable(app));
		assertFalse(ConnectionUtility.isCmWap(app));
	}
}
