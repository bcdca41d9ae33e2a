/*
 * Stands in for the push service client (com.google.android.gcm), which is not served on Maven
 * Central. There is no push server here: register asks nothing, and an id reaches the app only as
 * a registration intent delivered to GCMBaseIntentService, which stores it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar(){
	}

	/**
	 * Every system the app runs on (minSdkVersion 14) takes push messages, so nothing is refused.
	 */
	public static void checkDevice(Context context){
	}

	/**
	 * The id that the push service last handed to the app, "" when none.
	 */
	public static String getRegistrationId(Context context){
		// The real GCMRegistrar also answers "" when the stored id was saved under another app
		// version. This stub never checks the version.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * There is no push server to ask: the id arrives, if ever, as a registration intent.
	 */
	public static void register(Context context, String senderId){
		Log.i("GCMRegistrar", "register " + context.getPackageName() + " for sender " + senderId + ": no push server, waiting for a registration intent");
	}

	static void setRegistrationId(Context context, String regId){
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context){
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
