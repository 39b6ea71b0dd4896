/*
 * Plain stand-in for Google's GCM client library: the receiver that hands GCM's broadcasts to the
 * app's intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setComponent(new ComponentName(context, getGCMIntentServiceClassName(context)));
		// Unlike GCM's receiver, this holds no wake lock.
		context.startService(service);
		setResult(android.app.Activity.RESULT_OK, null, null);
	}

	/** The service that gets the messages; by default the app's package plus ".GCMIntentService". */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
