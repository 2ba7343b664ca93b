/*
 * Reports the device's current connectivity from ConnectivityManager's per-type NetworkInfo. One
 * method reduces it to one of three string constants, and two others give yes/no answers for
 * mobile and Wi-Fi.
 */
package com.evmetra.sido.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	public static final String NETWORK_TYPE_WIFI = "WIFI";
	public static final String NETWORK_TYPE_MOBILE = "MOBILE";
	public static final String NETWORK_TYPE_NO_CONNECT = "NO_CONNECT";
	
	public NetworkUtils() { }
	
	public static String getConnectedNetworkType(Context context) {
		// Kept when neither network is connected, including when both NetworkInfo lookups give
		// null.
		String netType = NETWORK_TYPE_NO_CONNECT; 
		
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile_network_info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi_network_info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		// Mobile is tested first, so with mobile and Wi-Fi both connected the result is MOBILE,
		// not WIFI.
		if (mobile_network_info != null && mobile_network_info.isConnected() ) {
			netType = NETWORK_TYPE_MOBILE;
		} else if (wifi_network_info != null && wifi_network_info.isConnected() ) {
			netType = NETWORK_TYPE_WIFI;
		}
		
		return netType;
	}	
	
	public static boolean NetworkMobileMode(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null on a device without mobile networking, which counts as not connected.
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return info != null && info.isConnected();
	}
	
	public static boolean NetworkWiFiMode(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null result, as on hardware without Wi-Fi, reads as not connected.
		return info != null && info.isConnected();
	}
	
	public static String getMacAddress(Context prefActivity) {
		String mac = "";

		return mac;
	}
}
