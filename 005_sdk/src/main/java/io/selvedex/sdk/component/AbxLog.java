/*
 * Routes all SDK logging to logcat under one fixed tag, but only while the shared QA-mode flag in
 * SdkStatusHolder is set. checkDebugAppInstalled sets that flag by probing for a fixed debug
 * package, so no message of any level appears until it has run and found that package.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.util.Log;

import io.selvedex.sdk.data.SdkStatusHolder;

public class AbxLog {
	
	private AbxLog(){
	}

	public static void checkDebugAppInstalled(Context context) {
		// The flag is overwritten with the probe result, so a later call can also turn QA mode off
		// again if the package has gone.
		SdkStatusHolder.InstanceHolder.getInstance().atomicIsQAMode.getAndSet(isDebugAppInstalled(context));

		if(SdkStatusHolder.InstanceHolder.getInstance().atomicIsQAMode.get()){
			d("QA MODE!", true);
		}
	}

	public static void v(String message, boolean isActive) {
		if (!SdkStatusHolder.InstanceHolder.getInstance().atomicIsQAMode.get()) return;
		Log.v("abxrm", message);
	}
	
	public static void d(String message, boolean isActive) {
		if (!SdkStatusHolder.InstanceHolder.getInstance().atomicIsQAMode.get()) return;
		// logcat truncates long entries, so long messages are written in 4000-char chunks
		if(message.length() > 4000) {
			String tag = "abxrm";
			// Worked example: a 9000-char message logs chars 0–3999, leaves 5000, logs 4000 more,
			// leaves 1000, exits the loop and logs the last 1000 below.
			for (int index = message.length(); index > 4000; index = message.length() ) {
				Log.d(tag, message.substring(0, 4000));
				message = message.substring(4000);
			}
			Log.d(tag, message);
		} else {
			Log.d("abxrm", message);
		}
		
	}

	public static void i(String message, boolean QaModeOnly) {
		if (!SdkStatusHolder.InstanceHolder.getInstance().atomicIsQAMode.get()) return;
		Log.i("abxrm", message);		
	}

	public static void w(String message, boolean QaModeOnly) {
		if (!SdkStatusHolder.InstanceHolder.getInstance().atomicIsQAMode.get()) return;
		Log.w("abxrm", message);		
	}

	public static void e(String message, boolean QaModeOnly) {
		if (!SdkStatusHolder.InstanceHolder.getInstance().atomicIsQAMode.get()) return;
		Log.e("abxrm", message);		
	}

	/**
	 * Any exception from the lookup, not only a missing package, is treated as not installed.
	 */
	private static boolean isDebugAppInstalled(Context context) {
		try {
			context.getPackageManager().getApplicationInfo("com.igaworks.adbrixrm.debug", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
