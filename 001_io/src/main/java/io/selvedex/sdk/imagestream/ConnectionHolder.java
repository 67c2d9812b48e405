/*
 * Carries the context and the latest HTTP connection from openStream so that decode can disconnect
 * it.
 */
package io.selvedex.sdk.imagestream;

import android.content.Context;

import java.net.HttpURLConnection;

public class ConnectionHolder {
	public HttpURLConnection connection;
	public final Context context;
	
	public ConnectionHolder(Context context) {
		this.context = context;
	}
}
