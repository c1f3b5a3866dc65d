/*
 * Talks to the face server for the tasks. post sends a URL-encoded form to the configured address
 * and parses the full reply as one JSON object. base64 turns JPEG bytes into the single-line text
 * those forms carry.
 */
package com.ixlerix.xgcameralib.util;

import android.util.Base64;
import android.util.Log;

import com.ixlerix.xgcameralib.config.GlobalConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtil {
	/**
	 * 以表单 POST 到 http://IP:PORT/action，参数依次为名、值；返回服务器的 JSON 应答，连不上或读不出时返回 null
	 */
	public static JSONObject post(String action, String... nameValues) {
		try {
			StringBuilder body = new StringBuilder();
			// Names and values alternate: "userID", "7", "userName", "Ann" gives
			// userID=7&userName=Ann; only the values are URL-encoded.
			for (int i = 0; i < nameValues.length; i += 2) {
				body.append(i == 0 ? "" : "&").append(nameValues[i]).append('=')
						.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL("http://" + GlobalConfig.IP + ":"
					+ GlobalConfig.PORT + "/" + action).openConnection();
			conn.setConnectTimeout(GlobalConfig.HTTP_TIMEOUT);
			conn.setReadTimeout(GlobalConfig.HTTP_TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// An error status of 400 or above makes getInputStream throw, so such replies also end
			// in null.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				answer.write(buf, 0, len);
			}
			in.close();
			return new JSONObject(answer.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("HttpUtil", action + " failed: " + e);
			// Any failure gives null, from a null value or an odd argument count to a reply that
			// is not JSON, and the tasks report that null as code -1.
			return null;
		}
	}

	// JPEG 数据转 Base64（不换行）
	public static String base64(ByteArrayOutputStream jpeg) {
		return Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
	}
}
