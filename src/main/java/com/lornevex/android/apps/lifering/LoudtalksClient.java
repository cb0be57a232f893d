/*
 * Talks to a Loudtalks server over HTTP POST and keeps the session id and token in fields between
 * calls. authenticate first fetches a token and sid, then login hashes the password with that
 * token and the salt and posts it; every later call appends sid to its URL. Callers put form
 * fields into the shared params list and then call post, which sends them, returns the response
 * body as one string and clears params. Most methods parse that body as JSON and treat a "status"
 * of "OK" as success, turning any failure into false or an error string.
 */
package com.lornevex.android.apps.lifering;

import android.util.Log;

import com.lornevex.android.apps.lifering.util.Logger2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoudtalksClient {
	public String host;
	String password;
	public String salt;
	private static String TAG = "LoudtalksServerAPI";
	public String sid = "";
	public String token = "";
	/**
	 * Holds the form fields for the next request only. post empties it in its finally block, so
	 * fields must be added just before the post call they belong to.
	 */
	ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(3);
	HttpClient httpClient = new DefaultHttpClient();

	public LoudtalksClient(String host, String salt, String sid, String passwd) {
		this.host = host;
		this.sid = sid;
		this.password = passwd;
		this.salt = salt;
	}

	/**
	 * Posts request to Loudtalks server and returns the result. Before calling
	 * make sure to set params if needed.
	 * 
	 * @param urlFragment
	 *            The HTTP request after the address portion of the URI.
	 */
	private String post(String urlFragment) {
		String statusResult = "";

		try {

			HttpPost post = new HttpPost("http://" + host + "/"
					+ urlFragment);
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(params);
			post.setEntity(formEntity);

			HttpResponse response = httpClient.execute(post);

			HttpEntity resEntity = response.getEntity();
			InputStream in_s = resEntity.getContent();
			try {
				BufferedReader rd = new BufferedReader(new InputStreamReader(in_s));
				String response_str = "";
				String line = "";
				// readLine strips line breaks, so a multi-line body comes back joined with no
				// separators.
				while ((line = rd.readLine()) != null) {
					response_str += line;
				}

				return response_str;
			} finally {
				in_s.close();
			}

		} catch (Exception e) {
			// This error text is not JSON, so a caller that builds a JSONObject from it throws and
			// falls into its own catch.
			statusResult = "HTTP REQUEST FAILED - " + e.toString();
		} finally {
			// Runs on success, on failure and after the early return above, so the fields of one
			// request never carry over into the next.
			params.clear();
		}

		return statusResult;
	}

	/**
	 * Log on to Loudtalks server as user.
	 */
	private String login(String user) {
		String statusResult = "";

		try {
			// Without a sid from authenticate there is no session to log into. The empty result is
			// not "OK", so authenticate then returns false.
			if (sid.equals("")) {
				return statusResult;
			}
			String encodedUser = URLEncoder.encode(user, "UTF-8");
			String passwd = URLEncoder.encode(password, "UTF-8");
			String encodedToken = URLEncoder.encode(token, "UTF-8");
			String encodedSalt = URLEncoder.encode(salt, "UTF-8");

			String encodedSid = URLEncoder.encode(sid);

			params.add(new BasicNameValuePair("username", user));

			// The URL-encoded password is hashed, then hashed again with the token and salt
			// appended, so the value sent changes with each new token.
			String md5Password = md5(md5(passwd) + encodedToken + encodedSalt);

			params.add(new BasicNameValuePair("password", md5Password));

			String response = post("user/login?sid=" + encodedSid);

			JSONObject jObject = new JSONObject(response);
			String result = jObject.getString("status");

			Log.i(TAG, "**** Loudtalks USER LOGIN " + user + " results: "
					+ result);

			// Any status other than OK returns the whole raw response, so the caller can see the
			// server's reason.
			if (result.equals("OK")) {
				statusResult = "OK";
			} else {
				statusResult = "LOGIN FAILED" + " - " + response;
			}
		} catch (Exception e) {
			e.printStackTrace();
			statusResult = "LOGIN FAILED" + " - " + e.toString();

		}
		return statusResult;
	}

	/**
	 * Converts to MD5 hash.
	 */
	private String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(s.getBytes());
			byte[] bytes = digest.digest();
			int len = bytes.length;
			// Each byte becomes two lower-case hex digits, high nibble first. For example, byte
			// 0xA3 gives "a3", and a 16-byte MD5 digest gives 32 characters.
			StringBuilder sb = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				sb.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
				sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only if the platform has no MD5 provider, in which case the caller gets null.
		return null;
	}

	/**
	 * Log off user from Loudtalks server.
	 */
	public boolean logout() {
		try {

			String response = post("user/logout?sid=" + sid);

			JSONObject jObject = new JSONObject(response);
			String result = jObject.getString("status");

			if (result.equals("OK")) {
				Log.i(TAG, "**** Loudtalks user logged out");
				return true;
			} else {
				Logger2.error(TAG, "**** Loudtalks user not logged out");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Add a user to Loudtalks server.
	 */
	public boolean saveUser(String user) {
		try {
			String passwd = URLEncoder.encode(password, "UTF-8");
			String encodedUser = URLEncoder.encode(user, "UTF-8");

			// Unlike login, the stored password is a single MD5 of the URL-encoded password, with
			// no token or salt.
			String md5Password = md5(passwd);

			params.add(new BasicNameValuePair("name", user));
			params.add(new BasicNameValuePair("password", md5Password));
			params.add(new BasicNameValuePair("admin", "true"));

			String response = post("user/save?sid=" + sid);

			JSONObject jObject = new JSONObject(response);
			String result = jObject.getString("status");

			Log.i(TAG, "**** Loudtalks SAVE USER result: " + result);

			if (result.equals("OK")) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Fetches users from the server and returns the raw response.
	 * 
	 * @param user
	 *            The user login, or "*" for all users.
	 */
	public String getUsers(String user) {
		String response = "";

		try {
			// A null user throws NullPointerException here, which the catch turns into a "GET
			// USERS FAILED" string.
			if (user.equals("*")) {
				response = post("user/get?sid=" + sid);

			} else {
				response = post("user/get/login/" + user + "?sid=" + sid);
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = "GET USERS FAILED" + " - " + e.toString();
		}
		Log.i(TAG, "**** Loudtalks GET USERS: " + response);
		return response;
	}

	/**
	 * Fetches channels from the server and returns the raw response.
	 * 
	 * @param channel
	 *            The channel name, or "*" for all channels.
	 */
	public String getChannels(String channel) {
		String response = "";
		// There is no try block here. post handles its own errors, but a null channel throws
		// NullPointerException to the caller.
		if (channel.equals("*")) {
			response = post("channel/get?sid=" + sid);

		} else {
			response = post("channel/get/name/" + channel + "?sid=" + sid);
		}
		Log.i(TAG, "**** Loudtalks GET CHANNELS: " + response);
		return response;
	}

	/**
	 * Adds a shared channel to the server.
	 */
	public boolean addChannel(String channel) {
		try {
			String response = post("channel/add/name/" + channel
					+ "/shared/true?sid=" + sid);

			JSONObject jObject = new JSONObject(response);
			String result = jObject.getString("status");

			if (result.equals("OK")) {
				Log.i(TAG, "**** Loudtalks ADD CHANNEL OK: " + response);
				return true;
			} else {
				Log.w(TAG, "**** Loudtalks unable to ADD CHANNEL: " + response);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Add User to Loudtalks channel.
	 */
	public boolean addUserToChannel(String user, String channel) {
		try {
			// The post call on the next line sends this field and then clears it.
			params.add(new BasicNameValuePair("login[]", user));

			String response = post("user/addto/" + channel + "?sid=" + sid);
			JSONObject jObject = new JSONObject(response);
			String result = jObject.getString("status");

			if (result.equals("OK")) {
				Log.i(TAG, "**** Loudtalks user added to channel: " + response);
				return true;
			} else {
				Logger2.error(TAG, "**** Loudtalks user NOT added to channel: "
						+ response);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Removes a user from a Loudtalks channel.
	 */
	public boolean removeUserFromChannel(String user, String channel) {
		try {
			params.add(new BasicNameValuePair("login[]", user));

			String response = post("user/removefrom/" + channel + "?sid="
					+ sid);
			JSONObject jObject = new JSONObject(response);
			String result = jObject.getString("status");

			if (result.equals("OK")) {
				Log.i(TAG, "**** Loudtalks user removed from channel: "
						+ response);
				return true;
			} else {
				Logger2.error(TAG,
						"**** Loudtalks user NOT removed from channel: "
								+ response);
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Obtain a session id and token from Loudtalks server, then log in as the
	 * given user.
	 */
	public boolean authenticate(String username) {
		try {
			// params is normally empty here because every earlier post cleared it, so the token
			// request carries no form fields.
			String response = post("user/gettoken");

			JSONObject jObject = new JSONObject(response);
			String result = jObject.getString("status");

			Log.i(TAG, "**** Loudtalks GET TOKEN result: " + result);

			if (result.equals("OK")) {

				// The new sid and token replace any earlier session before login uses them.
				sid = jObject.getString("sid");
				token = jObject.getString("token");

				String login = login(username);

				if (login.equals("OK")) {
					return true;
				} else {

					return false;
				}
			}

			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
