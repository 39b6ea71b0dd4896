/*
 * Routes GCM broadcasts to GCMIntentService by returning its fully qualified class name, which
 * must match that class's package and name.
 */
package com.zaldefen.gostreaming.uilib;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMLibBroadcastReceiver extends
		GCMBroadcastReceiver {

	// Points GCM at this app's IntentService subclass
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.zaldefen.gostreaming.uilib.GCMIntentService";
	}
	
}
