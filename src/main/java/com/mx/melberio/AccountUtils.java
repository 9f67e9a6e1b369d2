package com.mx.melberio;

import com.mx.velvezo.Base64;
import com.mx.velvezo.MyHttpClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Helpers of the avatar requests.
 */
class AccountUtils {

	/**
	 * The file as a data URI ("data:image/png;base64,..."; image/jpeg for .jpg and .jpeg), null
	 * when it can't be read.
	 */
	static String getDataURI(String file) {
		try {
			byte[] data = Files.readAllBytes(new File(file).toPath());
			String name = file.toLowerCase();
			String type = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "image/png";
			return "data:" + type + ";base64," + getBase64ContentFromByte(data);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Posts the form and returns the response body, null on failure.
	 */
	static String sendFormToUrl(String url, List<NameValuePair> params) {
		try {
			return new MyHttpClient().post(url, params);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	static String getBase64ContentFromByte(byte[] data) {
		return new String(Base64.encode(data));
	}
}
