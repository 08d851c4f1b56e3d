/*
 * Collects static helpers for the billing code: an HTTP client that sends GET or POST requests
 * with identification headers, follows 302 redirects by hand and reads the body into bytes, which
 * executeHttpRequest turns into a string in a chosen charset; asset files decrypted by byte-wise
 * subtraction of a repeating key; URL encoding and decoding; and queries for storage space and
 * device identifiers. The user agent and header values are static state set through the setters
 * and read by every later request, so they must be set before a request that needs them. ut_assets
 * must be assigned before openDataInputStream or GetDecryptData is called. Most errors are
 * swallowed and reported as a null result.
 */
package belrafen.igb.billing.ut;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import belrafen.igb.billing.IGBKernel;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: HTTP requests, asset decryption, URL encoding and device information.
 */
public class Utilities {

	public static final String TagName = "Utilities";

	/**
	 * 暫停執行緒
	 * 
	 * @param aduration
	 */
	public static void sleep(long aduration) {
		try {
			// An interrupt ends the sleep early and is swallowed, so the thread's interrupt flag
			// is left cleared.
			Thread.sleep(aduration);
		} catch (InterruptedException ignored) {
		}
	}

	/**
	 * classic mode
	 */
	public static boolean alert_pass = false;

	/**
	 * 使用者選擇選單
	 */
	public static int choice_selet;

	private static int[] snsratearrary;

	static class STATUS {
		public static final int WAIT = 0;
		public static final int OK = 1;
		public static final int CANCEL = 0x02;

		/** 選單選項 使用者按下取消的選項序號 */
		private static int CHOICE_CANCEL_INDEX = 0;
		/** 選單選項 使用者按下確定的選項序號 */
		private static int CHOICE_OK_INDEX = 1;
	}

	/**
	 * Splits on every occurrence of delimiter and keeps empty pieces: "a&&b" gives {"a","","b"},
	 * and "a&" gives {"a",""}. A null or empty source gives null, not an empty array.
	 */
	public static final String[] stringTokenize(String source, char delimiter) {
		if (source == null || source.length() == 0) {
			return null;
		}
		java.util.Vector<String> vc = new java.util.Vector<String>();
		int idx = 0;
		while (idx != -1) {
			int i = source.indexOf(delimiter, idx);
			if (i == -1) {
				vc.addElement(source.substring(idx));
				idx = -1;
			} else {
				vc.addElement(source.substring(idx, i));
				idx = i + 1;
			}
		}
		String[] result = new String[vc.size()];
		for (int i = 0; i < vc.size(); i++) {
			result[i] = vc.elementAt(i);
		}
		return result;
	}

	/**
	 * Left-pads the decimal form of avalue with zeros to alength characters; longer values are
	 * returned unchanged. For example 7 with length 3 gives "007" and 1234 with length 3 stays
	 * "1234", while -5 with length 3 gives "0-5" because the sign counts as a character.
	 */
	public static String TurnStrNumber(int avalue, int alength) {
		String result = "" + avalue;
		if (result.length() < alength) {
			int padding = alength - result.length();
			String zeros = "";
			for (int i = 0; i < padding; i++) {
				zeros += "0";
			}
			result = zeros + result;
		}
		return result;
	}

	/**
	 * 解密
	 * 
	 * @param akey
	 * @param adata
	 * @return
	 */
	protected static byte[] decrypt(byte[] akey, byte[] adata) {
		// Subtracts the key from the data byte by byte, with the key repeated over the data; index
		// runs once over every data byte, and each subtraction wraps modulo 256.
		int index = 0;

		if (akey == null || adata == null) {
			throw new IllegalArgumentException();
		}

		// The input is copied first, so adata itself is left unchanged.
		byte[] result = new byte[adata.length];
		System.arraycopy(adata, 0, result, 0, adata.length);

		// Whole key-length blocks come first, then the leftover tail: with a 3-byte key and 7 data
		// bytes, two passes cover bytes 0 to 5 and byte 6 uses key byte 0.
		for (int i = 0; i < adata.length / akey.length; i++) {
			for (int j = 0; j < akey.length; j++) {
				result[index++] -= akey[j];
			}
		}

		for (int i = 0; i < adata.length % akey.length; i++) {
			result[index++] -= akey[i];
		}

		return result;
	}

	/**
	 * Read File Data and decrypt it
	 * 
	 * @param afilename
	 * @param akeyname
	 * @return
	 */
	protected static byte[] GetDecryptData(String afilename, String akeyname) {
		// Reads the whole asset afilename, then tries to decrypt it using the whole asset akeyname
		// as the key. The buffer is sized by available() and filled by a single read.
		DataInputStream in = null;
		DataInputStream key_in = null;
		byte[] result = null;
		byte[] data = null;
		boolean doDecrypt = true;
		try {
			in = openDataInputStream(afilename);
			data = new byte[in.available()];
			int size = in.read(data);
			result = new byte[size];
			try {
				key_in = openDataInputStream(akeyname);
				byte[] keyData = new byte[key_in.available()];
				key_in.read(keyData);
				// If the key asset cannot be opened or read, the catch clears doDecrypt and the
				// raw file bytes are returned undecrypted.
				result = decrypt(keyData, data);
			} catch (Exception ex) {
				doDecrypt = false;
				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "Get key error: " + "keyname=" + akeyname + "Exception=" + ex.toString());
				}
			}
			// Records the byte count of the data asset, not of the key, for GetStreamDataLength.
			SetStreamDataLength(size);
		} catch (Exception e) {
		} catch (Throwable e) {
		} finally {
			if (in != null) {
				try {
					in.close();
					key_in.close();
				} catch (Exception e) {
				}
			}
		}
		// If the data asset cannot be opened, openDataInputStream returns null, in.available()
		// throws, and the outer catch leaves doDecrypt true and result null, so null is returned;
		// only a key failure yields the raw bytes.
		if (!doDecrypt) {
			result = data;
		}
		return result;
	}

	/* 讀檔暫存大小 */
	private static int StreamDataLength = 0;

	/**
	 * 取得上次讀檔資料的長度
	 * 
	 * @return
	 */
	private static int GetStreamDataLength() {
		return StreamDataLength;
	}

	/*
	 * 設定assets資料夾
	 */
	public static AssetManager ut_assets;

	/**
	 * 開啟檔案資料流
	 * @param key
	 * @return
	 * @throws IOException
	 */
	public static DataInputStream openDataInputStream(String key) throws IOException {
		if (IGBKernel.Kernel_trace) {
			Log.i("UT-openDataInputStream", "key=" + key + ":ut_assets=" + ut_assets);
		}
		DataInputStream stream = null;
		// Any failure, including ut_assets still being null, is logged when tracing and becomes a
		// null return rather than an exception, so callers must check for null.
		try {
			stream = new DataInputStream(ut_assets.open(key));
		} catch (Exception ex) {
			if (IGBKernel.Kernel_trace) {
				Log.i("UT-openDataInputStream", "err=" + ex.toString());
			}
		}
		return stream;
	}

	/**
	 * 設定上次讀檔資料的長度
	 * 
	 * @param avalue
	 */
	private static void SetStreamDataLength(int avalue) {
		StreamDataLength = avalue;
	}

	/**
	 * 應用程式的使用者代理 String
	 */
	private static String MyUserAgent = null;

	/**
	 * Sets the value sent as User-Agent by both the direct and the proxied request methods,
	 * through the client parameters and, when non-null, as an explicit header.
	 */
	public static void setMyUserAgrnt(String ua) {
		MyUserAgent = ua;
	}

	/**
	 * Header , 使用者IGB登入的資訊
	 */
	private static String UserAccInfo = null;

	/**
	 * Header , 使用者IGB登入的SIM卡資訊
	 */
	private static String UserSIMOP = null;

	/**
	 * Each of these values is added as a custom header to every later request while it is
	 * non-null; passing null stops that header from being sent.
	 */
	public static void setUserAccInfo(String acc) {
		UserAccInfo = acc;
	}

	public static void setUserSIMOP(String acc) {
		UserSIMOP = acc;
	}

	/**
	 * Header , This is for IGB SIM card identification. Format will be UID_upldb.carrier.example
	 */
	private static String TccUid = null;

	private static final String Heade_TCC_UID = "X_UP_SUBNO";
	private static final String Heade_UserACC = "X-IGB-GOOGLE-ACCOUNT";
	private static final String Heade_SIMOP = "X-IGB-ISP";
	private static final String Heade_Useragent = "User-Agent";

	/**
	 * Stores uid with a fixed domain suffix; a null uid still gives a non-null value starting with
	 * "null", so clearTccUid is what stops the header.
	 */
	public static void setTccUid(String uid) {
		if (IGBKernel.Kernel_trace) {
			Log.i("IGBKernel", "setTccuid=" + uid);
		}
		TccUid = uid + "_upldb.carrier.example";
	}

	public static void clearTccUid() {
		TccUid = null;
	}

	private static final int DATA_READ_LENGTH = 1;
	/**
	 * Size of the read buffer, so each read pulls at most 2048 bytes.
	 */
	private static final int MAX_PACKET_LEN = 2048;

	/**
	 * 讀取http資料
	 * 
	 * @param url
	 * @param mode
	 *            http request method <br>
	 *            0 get <br>
	 *            1 post
	 * @param encode
	 *            0== unicode, 1==UFT-8,2==BIG5
	 * @param datalength
	 *            The data length
	 * @return 回傳結果
	 */
	private static byte[] executeHttpRequestB(String url, int mode, int encode, int datalength) {

		InputStream is = null;
		byte[] temp;
		if (IGBKernel.Kernel_trace) {
			Log.i("UT-", "executeHttpRequestB url=" + url);
		}
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		// Redirects are off so that a 302 is followed below with the same custom headers and, where
		// the Location has a query, the same mode.
		HttpClientParams.setRedirecting(httpParameters, false);
		HttpProtocolParams.setUserAgent(httpParameters, MyUserAgent);

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpResponse httpResponse = null;
		try {
			HttpUriRequest request = null;
			int myDataLength;
			// Mode 0 sends a GET of the full url; any other mode sends a POST to the part before
			// the first '?' with the part after it as the body. POST mode therefore needs a '?':
			// without one substring throws, the outer catch logs it, and null is returned.
			if (mode == 0) {
				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "HttpGet");
				}
				request = new HttpGet(url);
				if (MyUserAgent != null) {
					request.setHeader(Heade_Useragent, MyUserAgent); // User-Agent
				}

				if (UserAccInfo != null) {
					request.addHeader(Heade_UserACC, UserAccInfo);
				}
				if (UserSIMOP != null) {
					request.addHeader(Heade_SIMOP, UserSIMOP);
				}
				if (TccUid != null) {
					request.addHeader(Heade_TCC_UID, TccUid);
				}
				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "MyUserAgent=" + MyUserAgent);
				}

				httpResponse = client.execute(request);
			} else {

				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "HttpPost =" + url.substring(0, url.indexOf("?")));
				}
				request = new HttpPost(url.substring(0, url.indexOf("?")));

				if (MyUserAgent != null) {
					request.setHeader(Heade_Useragent, MyUserAgent); // User-Agent
				}

				if (UserAccInfo != null) {
					request.addHeader(Heade_UserACC, UserAccInfo);
				}
				if (UserSIMOP != null) {
					request.addHeader(Heade_SIMOP, UserSIMOP);
				}
				if (TccUid != null) {
					request.addHeader(Heade_TCC_UID, TccUid);
				}

				String postData = url.substring(url.indexOf("?") + 1, url.length());
				try {
					// JSON body is sent as-is, otherwise the query is sent as a form
					new JSONObject(postData);
					StringEntity se = new StringEntity(postData, HTTP.UTF_8);
					((HttpPost) request).setEntity(se);
				} catch (JSONException e) {
					// Form mode splits the query on '&' and each piece at its first '='; a piece
					// with no '=' throws from substring and ends the request with null. For
					// "a=1&b=x y" the pairs are (a,1) and (b,"x y"), form-encoded again as UTF-8.
					String[] postValue = stringTokenize(url.substring(url.indexOf("?") + 1, url.length()), '&');
					List<NameValuePair> params = new ArrayList<NameValuePair>();

					for (int i = 0; i < postValue.length; i++) {
						params.add(new BasicNameValuePair(postValue[i].substring(0, postValue[i].indexOf("=")),
								postValue[i].substring(postValue[i].indexOf("=") + 1, postValue[i].length())));
					}
					((HttpPost) request).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				}
				httpResponse = client.execute(request);
			}
			int rc = httpResponse.getStatusLine().getStatusCode();
			// A datalength of 0 means using the response's Content-Length; a positive datalength
			// caps the bytes read to that count. getContentLength is negative when the length is
			// unknown, as with a chunked body, which picks the read-everything branch below.
			if (datalength == 0) {
				myDataLength = (int) httpResponse.getEntity().getContentLength();
			} else {
				myDataLength = datalength;
			}

			if (IGBKernel.Kernel_trace) {
				Log.i("UT-", "-->rc=" + rc);
			}
			if (IGBKernel.Kernel_trace) {
				Log.i("UT-", "-->myDataLength=" + myDataLength);
			}
			// Only 200 and 302 are accepted; any other status throws an IOException that the outer
			// catch turns into null.
			if (rc != HttpURLConnection.HTTP_OK && rc != HttpURLConnection.HTTP_MOVED_TEMP) {
				throw new IOException("HTTP response code: " + rc);
			}
			if (rc == HttpURLConnection.HTTP_MOVED_TEMP) {

				// A 302 without a Location header makes getFirstHeader return null, and the
				// resulting exception also ends in null. Each redirect runs a nested call with a
				// fresh client, and this call's client is shut down only after that nested call
				// returns.
				String reallyurl = httpResponse.getFirstHeader("location").getValue();
				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "location url=" + reallyurl);
				}
				// The three-argument overload resets datalength to 0, so the redirected response
				// is sized by its own Content-Length. A POST sent to a Location without a query
				// is followed as a GET.
				return executeHttpRequestB(reallyurl, reallyurl.indexOf("?") < 0 ? 0 : mode, encode);
			} else if (myDataLength == -1) {

				temp = EntityUtils.toByteArray(httpResponse.getEntity());

			} else {
				is = httpResponse.getEntity().getContent();
				int i;
				int length = 0;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[MAX_PACKET_LEN];
				// Reads until myDataLength bytes have arrived or the stream ends early, so a short
				// body returns what was received. With myDataLength 5000 the reads ask for 2048,
				// 2048 and then 904 bytes; with 0 the loop is skipped and an empty array results.
				while (length < myDataLength) {
					i = is.read(buffer, 0, Math.min(buffer.length, myDataLength - length));
					if (i <= 0) {
						break;
					}
					data.write(buffer, 0, i);
					length += i;
				}

				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "length=" + length);
				}

				temp = data.toByteArray();
			}
		} catch (Exception ex) {
			if (IGBKernel.Kernel_trace) {
				Log.i("UT-", "ex=" + ex.toString());
			}
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();

				} catch (Exception e) {
				}
			}
			try {
				// Shutting the manager down releases the connection, also when the request failed.
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
		return temp;
	}

	private static byte[] executeHttpRequestB(String url, int mode, int encode) {
		// Passes datalength 0, so the response's Content-Length decides how much is read.
		return executeHttpRequestB(url, mode, encode, 0);
	}

	/**
	 * Same flow as executeHttpRequestB, but routed through an HTTP proxy at host:port with
	 * 20-second timeouts. Here POST always sends the query as a form without the JSON check, and
	 * an unknown content length ends the request with null instead of being read in full.
	 */
	private static byte[] executeHttpRequestpoxy(String url, String protocol, String host, int port, int mode, int encode,
			int datalength) {

		InputStream is = null;
		byte[] temp;
		if (IGBKernel.Kernel_trace) {
			Log.i("UT-", "executeHttpRequestB url=" + url);
		}
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		HttpClientParams.setRedirecting(httpParameters, false);
		HttpProtocolParams.setUserAgent(httpParameters, MyUserAgent);

		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpHost proxy = new HttpHost(host, port);
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		HttpResponse httpResponse = null;
		try {
			HttpUriRequest request = null;
			int myDataLength;
			if (mode == 0) {
				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "HttpGet");
				}
				request = new HttpGet(url);
				if (MyUserAgent != null) {
					request.setHeader(Heade_Useragent, MyUserAgent); // User-Agent
				}

				if (UserAccInfo != null) {
					request.addHeader(Heade_UserACC, UserAccInfo);
				}
				if (UserSIMOP != null) {
					request.addHeader(Heade_SIMOP, UserSIMOP);
				}
				if (TccUid != null) {
					request.addHeader(Heade_TCC_UID, TccUid);
				}
				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "MyUserAgent=" + MyUserAgent);
				}

				httpResponse = client.execute(request);
			} else {

				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "HttpPost =" + url.substring(0, url.indexOf("?")));
				}
				request = new HttpPost(url.substring(0, url.indexOf("?")));

				if (MyUserAgent != null) {
					request.setHeader(Heade_Useragent, MyUserAgent); // User-Agent
				}

				if (UserAccInfo != null) {
					request.addHeader(Heade_UserACC, UserAccInfo);
				}
				if (UserSIMOP != null) {
					request.addHeader(Heade_SIMOP, UserSIMOP);
				}
				if (TccUid != null) {
					request.addHeader(Heade_TCC_UID, TccUid);
				}

				String[] postValue = stringTokenize(url.substring(url.indexOf("?") + 1, url.length()), '&');
				List<NameValuePair> params = new ArrayList<NameValuePair>();

				for (int i = 0; i < postValue.length; i++) {
					params.add(new BasicNameValuePair(postValue[i].substring(0, postValue[i].indexOf("=")),
							postValue[i].substring(postValue[i].indexOf("=") + 1, postValue[i].length())));
				}
				((HttpPost) request).setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

				httpResponse = client.execute(request);
			}
			int rc = httpResponse.getStatusLine().getStatusCode();
			if (datalength == 0) {
				myDataLength = (int) httpResponse.getEntity().getContentLength();
			} else {
				myDataLength = datalength;
			}

			if (IGBKernel.Kernel_trace) {
				Log.i("UT-", "-->rc=" + rc);
			}
			if (IGBKernel.Kernel_trace) {
				Log.i("UT-", "-->myDataLength=" + myDataLength);
			}
			if (rc != HttpURLConnection.HTTP_OK && rc != HttpURLConnection.HTTP_MOVED_TEMP) {
				throw new IOException("HTTP response code: " + rc);
			}
			if (rc == HttpURLConnection.HTTP_MOVED_TEMP) {

				String reallyurl = httpResponse.getFirstHeader("location").getValue();
				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "location url=" + reallyurl);
				}
				// Redirects keep the same proxy settings and, like the direct method, switch to
				// GET when the Location has no query.
				return executeHttpRequestpoxy(reallyurl, protocol, host, port, reallyurl.indexOf("?") < 0 ? 0 : mode,
						encode);
			} else {
				// A negative length means the response gave no Content-Length.
				if (myDataLength < 0) {
					throw new IOException("Unknown content length");
				}
				is = httpResponse.getEntity().getContent();
				int i;
				int length = 0;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[MAX_PACKET_LEN];
				while (length < myDataLength) {
					i = is.read(buffer, 0, Math.min(buffer.length, myDataLength - length));
					if (i <= 0) {
						break;
					}
					data.write(buffer, 0, i);
					length += i;
				}

				if (IGBKernel.Kernel_trace) {
					Log.i("UT-", "length=" + length);
				}

				temp = data.toByteArray();
			}
		} catch (Exception ex) {
			if (IGBKernel.Kernel_trace) {
				Log.i("UT-", "ex=" + ex.toString());
			}
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();

				} catch (Exception e) {
				}
			}
			try {
				client.getConnectionManager().shutdown();
			} catch (Exception e) {
			}
		}
		return temp;
	}

	public static byte[] executeHttpRequestpoxy(String url, String protocol, String host, int port, int mode, int encode) {
		// Passes datalength 0, so the response's Content-Length decides how much is read.
		return executeHttpRequestpoxy(url, protocol, host, port, mode, encode, 0);
	}

	public static String executeHttpRequest(String url, int mode, int encode) {
		// Direct request with no proxy, sized by Content-Length.
		return executeHttpRequest(url, null, null, 0, mode, encode, 0);
	}

	public static String executeHttpRequest(String url, int mode, int encode, int datalength) {
		return executeHttpRequest(url, null, null, 0, mode, encode, datalength);
	}

	public static String executeHttpRequest(String url, String protocol, String host, int port, int mode, int encode) {
		return executeHttpRequest(url, protocol, host, port, mode, encode, 0);
	}

	public static String executeHttpRequest(String url, String protocol, String host, int port, int mode, int encode,
			int datalength) {
		byte[] data;
		// A non-null host selects the proxied path. The bytes are then decoded by encode: 0 uses
		// the platform default charset, 1 UTF-8, 2 BIG5, 3 ISO-8859-1, and any other value the
		// charset named by the microedition.encoding system property.
		if (host != null) {
			data = executeHttpRequestpoxy(url, protocol, host, port, mode, encode, datalength);
		} else {
			data = executeHttpRequestB(url, mode, encode, datalength);
		}
		String s;
		// A failed request and an empty body both give null.
		if (data == null || data.length == 0) {
			return null;
		}
		int length = data.length;
		try {
			switch (encode) {
			case 0:
				s = new String(data, 0, length);
				break;
			case 1:
				s = new String(data, 0, length, "UTF-8");
				break;
			case 2:
				s = new String(data, 0, length, "BIG5");
				break;
			case 3:
				s = new String(data, 0, length, "ISO8859_1");
				break;
			default:
				s = new String(data, 0, length, System.getProperty("microedition.encoding"));
				break;
			}
			if (IGBKernel.Kernel_trace) {
				Log.i("UT-", "-->result=" + s);
			}
		} catch (Exception ex) {
			if (IGBKernel.Kernel_trace) {
				Log.i("UT-", "executeHttpRequest Exception->" + ex.toString());
			}

			// A decoding failure, such as an unsupported charset name, returns the string "-1"
			// rather than null, so callers can see two different failure results.
			s = "-1";
		}
		return s;
	}

	/**
	 * @param s
	 * @return
	 */
	private static String URLencode(String s) {
		// Letters, digits and . - * _ are kept and a space becomes '+'. Every other character
		// becomes '%' and two upper-case hex digits of its low 8 bits; the shift pair strips the
		// sign extension to give 0..255, so '/' (47) becomes "%2F".
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ('0' <= ch && ch <= '9' || 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z' || ch == '.' || ch == '-' || ch == '*'
					|| ch == '_') {

				result.append(ch);

				// " " convert to "+"

			} else if (ch == ' ') {

				result.append('+');

			} else {

				byte b = (byte) ch;

				int value = (b << 24) >>> 24;

				result.append('%');
				// Values below 16 get a leading zero, so a newline (10) gives "%0A".
				if (value < 16) {
					result.append('0');
				}
				result.append(Integer.toHexString(value).toUpperCase());

			}
		}
		return result.toString();
	}

	/**
	 * 取得 UTF8 bytes .
	 * 
	 * @param s
	 * @return
	 */
	public static byte[] getUTF8Bytes(String s) {
		// writeUTF writes modified UTF-8 after a two-byte big-endian length, so "ab" yields the
		// bytes 0, 2, 'a', 'b'. Text whose encoding exceeds 65535 bytes makes writeUTF throw, and
		// fixed fallback bytes are returned instead.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			try {
				dos.writeUTF(s);
				return baos.toByteArray();
			} catch (IOException ioe) {
				ioe.printStackTrace();
				return "SHIT".getBytes();
			}
		} finally {
			try {
				dos.close();
				baos.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * unicode in htm format <br>
	 * eg: from &30679&26438&30561 to %26%2330679%3B%26%2326438%3B
	 * %26%2330561%3B
	 */
	public static String doUNCode(String s) {
		// Every char, ASCII letters included, becomes its decimal code wrapped in URL-encoded "&#"
		// and ";": "A" gives "%26%2365%3B". Work is done per UTF-16 unit, so a surrogate pair
		// gives two references.
		StringBuffer buffer = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			int code = s.charAt(i);
			buffer.append("%26%23");
			buffer.append(String.valueOf(code));
			buffer.append("%3B");
		}
		return buffer.toString();
	}

	/**
	 * URL encode with the given charset, e.g. 豆腐 in utf8 -> %E8%B1%86%E8%85%90
	 */
	public static String dojaURLEncode(String s, String enc) {
		// Characters accepted by dontNeedEncoding pass through with space turned into '+'. Every
		// other character is encoded to bytes in enc, or in the platform default charset when enc
		// is not supported, and each byte is written as %XX.
		StringBuffer buffer = new StringBuffer(s.length());

		for (int i = 0; i < s.length(); i++) {

			int code = s.charAt(i);

			if (dontNeedEncoding(code)) {
				if (code == ' ') {
					code = '+';
				}
				buffer.append((char) code);
			} else {

				byte[] bytes;
				// A surrogate pair is one character and is encoded whole.
				int n = Character.charCount(s.codePointAt(i));
				try {
					bytes = s.substring(i, i + n).getBytes(enc);
				} catch (Exception e) {
					bytes = s.substring(i, i + n).getBytes();
				}
				// Moves past the second half of a surrogate pair already encoded with the first;
				// the loop's own i++ then steps to the next character.
				i += n - 1;

				for (int j = 0; j < bytes.length; j++) {
					buffer.append('%');
					// 48 + nibble yields '0'..'9' and 55 + nibble yields 'A'..'F' (55 + 10 = 65); byte
					// 0xE8 becomes "%E8".
					int nibble = (bytes[j] >> 4) & 0xf;

					char digit;

					if (nibble < 10) {
						digit = (char) (48 + nibble);
					} else {
						digit = (char) (55 + nibble);
					}
					buffer.append(digit);
					nibble = bytes[j] & 0xf;
					if (nibble < 10) {
						digit = (char) (48 + nibble);
					} else {
						digit = (char) (55 + nibble);
					}
					buffer.append(digit);
				}

			}
		}

		return buffer.toString();
	}

	/**
	 * Space is included because dojaURLEncode writes it as '+'.
	 */
	static boolean dontNeedEncoding(int i) {
		return i >= 'a' && i <= 'z' || i >= 'A' && i <= 'Z' || i >= '0' && i <= '9' || i == ' ' || i == '-' || i == '_' || i == '.'
				|| i == '*';
	}

	public static String dojaURLDecode(String s, String enc) {

		String result;

		// Collects raw bytes first and decodes them with enc only at the end, so a multi-byte
		// sequence such as %E8%B1%86 becomes a single character.
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		for (int i = 0; i < s.length();) {

			char c = s.charAt(i);
			switch (c) {
			case '+':
				out.write(' ');
				break;
			case '%':
				try {
					// The two characters after '%' form one byte and i skips them; non-hex digits
					// raise IllegalArgumentException, while a '%' within two characters of the end
					// raises StringIndexOutOfBoundsException from substring.
					out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));

					i += 2;
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException("String is not x-www-form-urlencoded");
				}
				break;
			default:
				// Any other character outside printable ASCII, from space to '~', is rejected.
				if (c < ' ' || c > '~') {
					throw new IllegalArgumentException("String is not x-www-form-urlencoded");
				}
				out.write(c);
				break;
			}
			i++;
		}

		try {

			// An unsupported enc falls back to the platform default charset.
			result = new String(out.toByteArray(), enc);
		} catch (IOException e) {

			result = new String(out.toByteArray());
		}

		return result;
	}

	/**
	 * 下載圖片
	 * 
	 * @param aurl
	 * @return
	 */
	public static Bitmap getURLBitmap(String aurl) {
		if (IGBKernel.Kernel_trace) {
			Log.d("Utilities", " UT-getURLBitmap aurl=" + aurl);
		}
		// Returns null on any failure: a malformed URL leaves imageUrl null, openConnection then
		// throws and the general catch absorbs it. The result is also null when BitmapFactory
		// cannot decode the stream.
		URL imageUrl = null;
		Bitmap bitmap = null;
		try {
			imageUrl = new URL(aurl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {

			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			// Only the connect timeout is set, to 3 seconds; reading uses the connection's default
			// timeout.
			conn.setConnectTimeout(3000);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();

		} catch (IOException e) {
			if (IGBKernel.Kernel_trace) {
				Log.d("Utilities", " UT-getURLBitmap IOException->" + e.toString());
			}
		} catch (Exception e) {
			if (IGBKernel.Kernel_trace) {
				Log.d("Utilities", " UT-getURLBitmap Exception->" + e.toString());
			}
		}

		return bitmap;

	}

	/**
	 * Check SD card is mounted
	 * 
	 * @return
	 */
	public static boolean isSdPresent() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Convert space information to readable format
	 * 
	 * @return
	 */
	public static float availableSpaceInSD() {
		// Returns 0 when external storage is not mounted; otherwise available blocks times block
		// size, in KB.
		float kb = 0;
		if (isSdPresent()) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			int availableBlocks = stat.getAvailableBlocks();
			int blockSize = stat.getBlockSize();
			kb = humanReadableSize(availableBlocks, blockSize);
		}
		return kb;
	}

	/**
	 * Convert space information to readable format
	 * 
	 * @return
	 */
	public static float totalSpaceInSD() {
		// Returns 0 when external storage is not mounted; otherwise the total block count times
		// block size, in KB.
		float kb = 0;
		if (isSdPresent()) {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			int totalBlocks = stat.getBlockCount();
			int blockSize = stat.getBlockSize();
			kb = humanReadableSize(totalBlocks, blockSize);
		}
		return kb;
	}

	/**
	 * KB
	 * 
	 * @param blocks
	 * @param blockSize
	 * @return
	 */
	private static float humanReadableSize(int blocks, int blockSize) {
		float blockSizeKB;
		float sizeInKB;

		// The division is done in integers before the float store: 4096-byte blocks give 4 KB
		// each, so 1000 blocks are 4000 KB, while 512-byte blocks give 0 here and take the inverse
		// branch, 1024 / 512 = 2 blocks per KB, so 1000 blocks are 500 KB.
		blockSizeKB = blockSize / 1024;
		if (blockSizeKB > 0) { // large block size
			sizeInKB = blocks * blockSizeKB;
		} else { // small block size
			float invBlockSizeKB;
			invBlockSizeKB = 1024 / blockSize;
			sizeInKB = blocks / invBlockSizeKB;
		}
		return sizeInKB;
	}

	/**
	 * 取得 device ID
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceID(Context context) {
		// getDeviceId requires the READ_PHONE_STATE permission.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * 取得 android id
	 * 
	 * @param context
	 * @return
	 */
	public static String getAndroidID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getUUID(Context context) {
		// Builds a name-based (version 3, MD5) UUID from the UTF-8 bytes of the Android ID, so the
		// same Android ID always gives the same UUID string; null comes back only if the charset
		// name is rejected.
		final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		String uniqueId = null;

		try {
			UUID uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			uniqueId = uuid.toString();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return uniqueId;
	}

	/**
	 * 回傳 android 版本
	 * 
	 * @return
	 */
	public static int androidVersion() {
		// The API level number of the running system, not its release name.
		return Build.VERSION.SDK_INT;
	}

}
