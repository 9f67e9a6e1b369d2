/*
 * Sends an error report and reads it back from the trace URL, which answers with a JSON array of
 * the reports received. The nanoTime in the text singles out this run's report among earlier ones.
 * The test then checks that the report carries the package name and PACKAGE_REVISION 200.
 */
package com.mx.velvezo;

import static org.junit.Assert.assertEquals;

import com.mx.melberio.MxAccountProperties;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void sendsErrorReport() throws Exception {
		MxAccountProperties.getInstance().init(RuntimeEnvironment.getApplication(), "testapp");
		String text = "trace " + System.nanoTime();
		// The report is read back with no waiting, so sendReport must finish its request before it
		// returns.
		Utils.sendReport(text);

		JSONArray reports;
		try (InputStream in = new URL(MxAccountProperties.DEFAULT_TRACE_URL).openStream()) {
			reports = new JSONArray(new String(in.readAllBytes(), "UTF-8"));
		}
		JSONObject report = null;
		for (int i = 0; i < reports.length(); i++) {
			if (text.equals(reports.getJSONObject(i).optString("STACK_TRACE"))) {
				report = reports.getJSONObject(i);
			}
		}
		assertEquals("200", report.getString("PACKAGE_REVISION"));
		assertEquals(RuntimeEnvironment.getApplication().getPackageName(), report.getString("PACKAGE_NAME"));
	}
}
