package com.cyrevik.sudais;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands over the app's Context in
 * onCreate.
 */
final class Connectivity {

	private static Context context;

	static void init(Context cx) {
		context = cx.getApplicationContext();
	}

	static boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		return (info != null) && info.isConnected();
	}

}
