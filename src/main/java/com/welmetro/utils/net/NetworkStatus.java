/*
 * Reports connectivity from a Context stored by init, which has to run first. Until it does,
 * isValid gives false and getMacAddr gives null, while getNetworkType and isWifiType call the
 * context directly and need it set. HttpClient checks isValid before each request and sends the
 * network type and MAC address as headers.
 */
package com.welmetro.utils.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkStatus {
	private static Context smContext = null;

	public static void init(Context ctx) {
		smContext = ctx;
	}

	public static boolean isValid() {
		boolean bRet = false;
		if (smContext != null) {
			ConnectivityManager scm = (ConnectivityManager) smContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = scm.getActiveNetworkInfo();
			bRet = (ni != null && ni.isConnected());
		}
		return bRet;
	}

	public static String getNetworkType() {
		ConnectivityManager scm = (ConnectivityManager) smContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = scm.getActiveNetworkInfo();
		// With no active network the type reads "nonet", which HttpClient sends as the Network
		// header.
		if (ni != null)
			return ni.getTypeName();
		else
			return "nonet";
	}

	public static boolean isWifiType() {
		ConnectivityManager scm = (ConnectivityManager) smContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = scm.getActiveNetworkInfo();
		return (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI);

	}

	public static String getMacAddr() {
		String sRet = null;
		if (smContext != null) {
			WifiManager wm = (WifiManager) smContext
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = (wm == null) ? null : wm.getConnectionInfo();
			if (info != null) {
				sRet = info.getMacAddress();
			}
		}
		return sRet;
	}
}
