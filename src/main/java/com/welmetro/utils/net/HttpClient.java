/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns the response body as
 * text, or saves a download to a file. Each public entry point first passes the URL through
 * appendUrl, which adds the rq counter and any encoded query parameters. It then hands off to
 * requestText or requestImageToFile, which check NetworkStatus, apply the headers from
 * setDefaults, and retry after exceptions using Config.value.mNumNetRetry. Callers build the
 * bodies themselves: form-encoded pairs, UTF-8 text, or multipart bytes from codeByMultipart or
 * codeByMultipartNonJSON. Multipart bytes must be sent with postTextMP so the Content-Type
 * boundary matches. Failures are reported as an empty string, a JSON error text, null or false
 * rather than thrown.
 */
package com.welmetro.utils.net;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.welmetro.Config;
import com.welmetro.utils.Login;
import com.welmetro.utils.Misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HttpClient {
	public static final int ID_PROG_TICK = 13121201;

	/**
	 * Lazily created shared client returned by getInstance.
	 */
	private static HttpClient instance = null;
	/**
	 * Counter appended as the rq query parameter; it is static, so every client instance draws
	 * from one sequence, and each appendUrl call uses up one number.
	 */
	private static int mRequestCount = 1;
	/**
	 * Written between multipart parts by both encoders and announced in the Content-Type set by
	 * setMultipartPost, so the body and header always carry the same value.
	 */
	private static final String mMPBoundary = "FROM-ROOM-ATOO";

	/**
	 * Sent as User-Agent on every connection; built once in the constructor from the configured
	 * version name and agent source.
	 */
	private String mUserAgent;
	private String mUuid;

	public static HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	/**
	 * Unlike getInstance, gives a fresh client on each call with its own user agent and uuid,
	 * while the rq counter stays shared.
	 */
	public static HttpClient newInstance() {
		return new HttpClient();
	}

	private HttpClient() {
		mUserAgent = String.format("xqbA_%s_%s", Config.value.mVersionName,
				Config.value.mAgentSource);
		mUuid = Misc.getUUID();
	}

	/**
	 * Same as the no-argument constructor but puts the given text and a dash before the agent
	 * string, so prev "web" gives "web-xqbA_" followed by version and source.
	 */
	private HttpClient(String prev) {
		mUserAgent = String.format("%s-xqbA_%s_%s", prev,
				Config.value.mVersionName, Config.value.mAgentSource);
		mUuid = Misc.getUUID();
	}

	/**
	 * Sends the raw bytes as a POST with only the rq parameter added; buf must be non-null because
	 * requestText sizes the fixed-length stream from it.
	 */
	public String postText(String url, byte[] buf) {
		String turl = appendUrl(url, null);
		String ret = requestText(turl, "POST", buf, Config.value.mNumNetRetry);
		return ret;
	}

	public String postText(String url, String text, boolean bwithSum) {
		try {
			byte buf[] = text.getBytes("UTF-8");
			String ret = null;
			HashMap<String, String> queryParas = null;
			// With bwithSum, a sum value computed by Misc.signifyIt over the exact text is sent as
			// a query parameter alongside the body.
			if (bwithSum) {
				queryParas = new HashMap<String, String>();
				String sum = Misc.signifyIt(text);
				queryParas.put("sum", sum);
			}
			String turl = appendUrl(url, queryParas);
			ret = requestText(turl, "POST", buf, Config.value.mNumNetRetry);
			return ret;
		} catch (Exception e) {
			Log.e("NET", String.format("can not encode body in utf-8 for: %s",
					url));
			return "{\"err\":1,\"err_msg\":\"can not encode the string\"}";
		}
	}

	public String postText(String url, String text) {
		return postText(url, text, false);
	}

	/**
	 * Builds a form-urlencoded body that keeps pair order and sends duplicate names as given:
	 * [("a","1"),("b","x y")] becomes "a=1&b=x+y".
	 */
	public String postText(String url, List<Pair<String, String>> body) {
		try {
			ByteArrayOutputStream ba = new ByteArrayOutputStream(10 * 1024);
			BufferedWriter bw;
			bw = new BufferedWriter(new OutputStreamWriter(ba, "UTF-8"));

			// Puts "&" before every pair except the first.
			boolean bNotFirst = false;

			for (Pair<String, String> p : body) {
				if (bNotFirst)
					bw.write("&");
				else
					bNotFirst = true;
				bw.write(URLEncoder.encode(p.first, "UTF-8"));
				bw.write("=");
				bw.write(URLEncoder.encode(p.second, "UTF-8"));
			}
			bw.flush();
			bw.close();

			// Uses the byte overload; on an encoding error this method returns an empty string,
			// unlike the JSON error text of the String overload.
			return postText(url, ba.toByteArray());
		} catch (Exception e) {
			Log.e("net", String.format("encoding error: %s", e.toString()));
			return "";
		}

	}

	/**
	 * Meant for bodies from the multipart encoders; the POST-MP method makes requestText set the
	 * multipart Content-Type with the shared boundary.
	 */
	public String postTextMP(String url, byte[] buf) {
		String turl = appendUrl(url, null);
		String ret = requestText(turl, "POST-MP", buf, Config.value.mNumNetRetry);
		return ret;
	}

	public String getText(String url) {
		String turl = appendUrl(url, null);
		String ret = requestText(turl);
		return ret;
	}

	/**
	 * Parameters are appended here, then getText(String) runs appendUrl again, so the final URL
	 * holds two rq values from two counter increments: "u?rq=4&k=v&rq=5".
	 */
	public String getText(String url, Map<String, String> queryParas) {
		String turl = appendUrl(url, queryParas);
		String ret = getText(turl);
		return ret;
	}

	public boolean getImageToFile(String url, File outFile) {
		String turl = appendUrl(url, null);
		boolean bRet = requestImageToFile(turl, outFile, null,
				Config.value.mNumNetRetry);
		return bRet;
	}

	/**
	 * When progTick is given, it receives an ID_PROG_TICK message for each chunk read; see
	 * readImageFromIsToFile.
	 */
	public boolean getImageToFile(String url, File outFile, Handler progTick) {
		String turl = appendUrl(url, null);
		boolean bRet = requestImageToFile(turl, outFile, progTick,
				Config.value.mNumNetRetry);
		return bRet;
	}


    /*
     * append the request counter and the url-encoded query parameters to url
     */

	private String appendUrl(String url, Map<String, String> queryParas) {
		String conj;
		if (url.indexOf("?") > -1) {
			conj = "&";
		} else {
			conj = "?";
		}

		String ret;
		if (queryParas == null || queryParas.isEmpty()) {
			ret = String.format("%s%srq=%d", url, conj, mRequestCount++);
		} else {
			StringBuilder sb = new StringBuilder(url);
			sb.append(conj).append("rq=").append(mRequestCount++);
			Iterator<Map.Entry<String, String>> itr = queryParas.entrySet()
					.iterator();
			// Parameters follow the map's iteration order; an entry that fails to encode is logged
			// and left out while the rest are kept.
			while (itr.hasNext()) {
				Map.Entry<String, String> e = itr.next();
				try {
					StringBuilder kv = new StringBuilder("&");
					kv.append(URLEncoder.encode(e.getKey(), "UTF-8"))
							.append('=')
							.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					sb.append(kv);
				} catch (UnsupportedEncodingException e1) {
					Log.e("NET", "encoding url fails");
				}
			}
			ret = sb.toString();
		}

		return ret;

	}

    /*
     * common timeouts and request headers for every connection
	 */

	private void setDefaults(HttpURLConnection conn) {
		conn.setReadTimeout(10000);
		conn.setConnectTimeout(15000);

		conn.setRequestProperty("Charsert", "UTF-8");
		conn.setRequestProperty("Connection", "keep-alive");
		conn.setRequestProperty("User-Agent", mUserAgent);
		// Token, MAC and network type are read as each connection is set up, so a login change or
		// network switch shows on the next request.
		conn.setRequestProperty("Xqbtoken", Login.getToken());
		conn.setRequestProperty("Uuid", mUuid);
		conn.setRequestProperty("Mac", NetworkStatus.getMacAddr());
		conn.setRequestProperty("Network", NetworkStatus.getNetworkType());
		conn.setDoInput(true);
	}

	private void setUrlEncodePost(HttpURLConnection conn) {
		conn.setUseCaches(false);
		// On HttpURLConnection, enabling output turns a request still on the default GET method
		// into POST, which is how both POST variants get their method.
		conn.setDoOutput(true);
	}

	private void setMultipartPost(HttpURLConnection conn) {
		setUrlEncodePost(conn);
		conn.setRequestProperty("Content-Type", "multipart/form-data;"
				+ "boundary=" + mMPBoundary);
	}

	/**
	 * Writes each pair as its own form-data part named by the pair's first value, then, if picFile
	 * is set, a part named "pic" holding the file's raw bytes. Returns null if any step fails,
	 * including a missing file.
	 */
	public byte[] codeByMultipartNonJSON(List<Pair<String, String>> vals,
			String picFile) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream(10 * 1024);

		try {
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ba,
					"UTF-8"));

			for (Pair<String, String> v : vals) {
				bw.write("--");
				bw.write(mMPBoundary);
				bw.write("\r\n");

				bw.write("Content-Disposition: form-data; name=\"");
				bw.write(v.first);
				bw.write("\"");
				bw.write("\r\n");

				bw.write("Content-Type: text/plain; charset=unicode\r\n");
				bw.write("Content-Transfer-Encoding: 8bit\r\n\r\n");
				bw.write(v.second);
				bw.write("\r\n");
			}
			bw.flush();

			if (Misc.isNullString(picFile)) {
				bw.flush();
				bw.close();
			} else {
				// write the file to output
				bw.write("--");
				bw.write(mMPBoundary);
				bw.write("\r\n");

				bw.write("Content-Disposition: form-data; name=\"pic\";");
				bw.write("filename=\"sendimage.jpg\"" + "\r\n");
				bw.write("Content-Type: image/jpeg" + "\r\n\r\n");
				bw.flush();
				// Closing the writer flushes its text into ba before the file bytes are appended
				// directly, keeping the part headers ahead of the data; closing a
				// ByteArrayOutputStream has no effect, so ba still accepts writes.
				bw.close();

				BufferedInputStream bis;
				bis = new BufferedInputStream(new FileInputStream(picFile));
				byte buf[] = new byte[1024];
				int n;
				while ((n = bis.read(buf)) >= 0) {
					ba.write(buf, 0, n);
				}
				bis.close();
			}

			byte end[];
			// The boundary followed by "--" marks the end of the whole multipart body.
			end = String.format("\r\n--%s--\r\n", mMPBoundary).getBytes("UTF-8");
			ba.write(end);
		} catch (Exception e) {
			Log.e("NET", String.format("encoding multipart fails: %s",
					e.toString()));
			return null;
		}
		return ba.toByteArray();
	}

	/**
	 * Unlike codeByMultipartNonJSON, all pairs go into one JSON object sent as a single part named
	 * json, so a repeated name keeps only its last value; the optional file part is named "image".
	 */
	public byte[] codeByMultipart(List<Pair<String, String>> vals, String picFile) {
		ByteArrayOutputStream ba = new ByteArrayOutputStream(10 * 1024);
		try {
			JSONObject jsob = new JSONObject();
			for (Pair<String, String> v : vals)
				jsob.put(v.first, v.second);
			String val = jsob.toString();

			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(ba,
					"UTF-8"));

			bw.write("--");
			bw.write(mMPBoundary);
			bw.write("\r\n");

			bw.write("Content-Disposition: form-data; name=json" + "\r\n");
			bw.write("Content-Type: text/plain; charset=unicode\r\n");
			bw.write("Content-Transfer-Encoding: 8bit\r\n\r\n");
			bw.write(val);
			bw.write("\r\n");
			bw.flush();

			if (Misc.isNullString(picFile)) {
				bw.flush();
				bw.close();
			} else {
				// write the file to output
				bw.write("--");
				bw.write(mMPBoundary);
				bw.write("\r\n");

				bw.write("Content-Disposition: form-data; name=\"image\";");
				bw.write("filename=\"sendimage.jpg\"" + "\r\n");
				bw.write("Content-Type: text/plain; charset=unicode\r\n\r\n");
				bw.flush();

				bw.close();

				BufferedInputStream bis;
				bis = new BufferedInputStream(new FileInputStream(picFile));
				byte buf[] = new byte[1024];
				int n;
				while ((n = bis.read(buf)) >= 0)
					ba.write(buf, 0, n);
				bis.close();
			}

			byte end[];
			end = String.format("\r\n--%s--\r\n", mMPBoundary).getBytes("UTF-8");
			ba.write(end);
		} catch (Exception e) {
			Log.e("NET", String.format("encoding multipart fails: %s",
					e.toString()));
			return null;
		}
		return ba.toByteArray();
	}

	/**
	 * Only POST and POST-MP send the body; GET keeps the connection's default method, and any
	 * other method is set by name and sent without a body. Only a 200 response is read; any other
	 * code returns "" without a retry.
	 */
	private String requestText(String url, String method, byte[] body,
			int nRetry) {
		String sRet = "";
		if (NetworkStatus.isValid()) {
			InputStream inStream = null;

			try {
				HttpURLConnection conn;
				URL _url = new URL(url);
				conn = (HttpURLConnection) _url.openConnection();
				setDefaults(conn);
				Log.d("NET", "after defaul setting connet");
				boolean needBody = false;
				if (method != null && !"GET".equals(method)) {
					if ("POST".equals(method)) {
						setUrlEncodePost(conn);
						needBody = true;
						// Fixed-length mode needs the exact byte count before connecting, so body
						// must be non-null on both POST paths.
						conn.setFixedLengthStreamingMode(body.length);
					} else if ("POST-MP".equals(method)) {
						setMultipartPost(conn);
						needBody = true;
						conn.setFixedLengthStreamingMode(body.length);
					} else {
						try {
							conn.setRequestMethod(method);
						} catch (ProtocolException pe) {
							Log.e("NET", "unsupported protocol", pe);
							return sRet;
						}
					}
				}

				Log.d("NET", "start connet");
				conn.connect();

				// output post body
				if (needBody) {
					OutputStream os = conn.getOutputStream();
					os.write(body);
					os.flush();
					os.close();
				}
				Log.d("NET", "before connet");
				int iRespCode = conn.getResponseCode();
				Log.d("NET", "connet resp");
				if (iRespCode == 200) {
					inStream = conn.getInputStream();
					sRet = readStringFromIs(inStream);
					inStream.close();
					inStream = null;
				} else {
					Log.i("NET", String.format(
							"responese code for %s: %d, and empty "
									+ "string is returned", url, iRespCode));
				}
			} catch (Exception e) {
				// Each exception makes the call repeat itself with one fewer retry, so nRetry 2
				// allows up to three attempts. The error message is set only when the last attempt
				// fails, and sRet carries the final attempt's result.
				Log.e("NET", String.format(
						"net access fails: %s, %d times to retry: %s", url,
						nRetry, e.toString()));
				if (nRetry > 0) {
					sRet = requestText(url, method, body, nRetry - 1);
				} else {
					Misc.setErrorMessage("网络访问出错，已重试多次");
				}
			} finally {
				// Reached with a non-null stream only when reading failed before the explicit
				// close, since that close sets inStream to null.
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException ignored) {
						Log.e("NET", "close input stream fails", ignored);
					}
				}
			}
		} else {
			// With no connection reported, no attempt is made and "" is returned after this
			// message is set.
			Misc.setErrorMessage("网络未打开");
		}

		return sRet;
	}

	private String requestText(String url) {
		return requestText(url, "GET", null, Config.value.mNumNetRetry);
	}

	/**
	 * Decodes the whole stream as UTF-8 in 2048-char chunks until end of stream, then closes the
	 * reader.
	 */
	private String readStringFromIs(InputStream is) throws IOException {
		InputStreamReader isr = new InputStreamReader(is, "UTF-8");

		char buf[] = new char[2048];
		int nread;
		StringBuilder bld = new StringBuilder();

		while ((nread = isr.read(buf)) >= 0) {
			bld.append(buf, 0, nread);
		}
		isr.close();

		return bld.toString();
	}

	/**
	 * Uses the same retry count but retries after the try block instead of inside the catch, so a
	 * failed save to file is retried as well as a network exception; with no network it returns
	 * false at once.
	 */
	private boolean requestImageToFile(String url, File outFile,
			Handler progTick, int nRetry) {
		if (!NetworkStatus.isValid())
			return false;

		boolean bRet = false;
		InputStream inStream = null;

		try {
			HttpURLConnection conn;
			URL _url = new URL(url);
			conn = (HttpURLConnection) _url.openConnection();

			setDefaults(conn);
			conn.connect();

			int iRespCode = conn.getResponseCode();
			if (iRespCode == 200) {
				inStream = conn.getInputStream();
				bRet = readImageFromIsToFile(inStream, outFile, progTick,
						conn.getContentLength());
				inStream.close();
				inStream = null;
			} else {
				Log.i("NET", String.format("responese code for %s: %d, and no "
						+ "file downloaded", url, iRespCode));
				// a non-200 answer is not retried
				nRetry = 0;
			}
		} catch (Exception e) {
			Log.e("NET", String.format("net access fails: %s, %s, %d times to "
					+ "retry", url, e.toString(), nRetry));
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ignored) {
					Log.e("NET", "close input stream fails");
				}
			}
		}

		if (!bRet && nRetry > 0) {
			bRet = requestImageToFile(url, outFile, progTick, nRetry - 1);
		}

		return bRet;
	}

	private boolean readImageFromIsToFile(InputStream is, File outFile,
			Handler progTick, int cntBytes) {
		boolean bRet = false;

		BufferedInputStream bs = new BufferedInputStream(is);

		// Total size in whole kilobytes for progress: 5000 bytes gives 4, and an unknown length of
		// -1 stays -1 after the shift.
		int nKBytes = cntBytes >> 10;
		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(
					new FileOutputStream(outFile));

			byte buf[] = new byte[1024];
			int nread;

			int nTicks = 0;

			// Each message carries the running count of reads as arg1 and nKBytes as arg2; a read
			// may return fewer than 1024 bytes, so the count can run past the kilobytes received.
			while ((nread = bs.read(buf)) >= 0) {
				bos.write(buf, 0, nread);
				++nTicks;

				if (progTick != null) {
					progTick.sendMessage(progTick.obtainMessage(ID_PROG_TICK,
							nTicks, nKBytes));
				}
			}
			bos.close();
			bs.close();
			bRet = true;
		} catch (Exception e) {
			Log.e("NET", String.format("save downloaded image data to file %s "
					+ "fails: %s", outFile.toString(), e.toString()));
			try {
				if (bos != null) bos.close();
			} catch (IOException ignored) {
			}
			// The partly written file is removed so that a false return does not leave a truncated
			// image behind.
			outFile.delete();
		}

		return bRet;
	}
}
