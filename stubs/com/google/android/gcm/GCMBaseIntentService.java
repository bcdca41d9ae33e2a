/*
 * Stands in for the push service client (com.google.android.gcm), which is not served on Maven
 * Central. There is no push server here: whatever delivers the push service's intents to the
 * subclass (a test, or adb) plays that part.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the push service's intents to the subclass: a registration (extra registration_id, or
 * extra error) to onRegistered or onError, a message to onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService(){
		super("GCMBaseIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent){
		String action = intent.getAction();
		// A registration intent without registration_id always reaches onError here, with a null
		// errorId when there is no error extra. The real library also handles unregistration
		// through onUnregistered and retries when the service is unavailable.
		if (ACTION_REGISTRATION.equals(action)){
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			if (regId != null){
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			}
			else{
				onError(this, intent.getStringExtra(EXTRA_ERROR));
			}
		}
		else if (ACTION_RECEIVE.equals(action)){
			onMessage(this, intent);
		}
	}
}
