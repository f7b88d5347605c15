// Stand-in for Google Play services' InstanceID (com.google.android.gms.iid): the Google Play
// services app is not on these machines. The id is a random one made on first use and kept in
// this app's SharedPreferences; a token is made from the id, the sender id and the scope.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {

	private static final String PREFERENCES = "com.google.android.gms.iid";
	private static final String KEY_ID = "id";

	private final SharedPreferences preferences;

	private InstanceID(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getId() {
		synchronized (InstanceID.class) {
			String id = preferences.getString(KEY_ID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				preferences.edit().putString(KEY_ID, id).commit();
			}
			return id;
		}
	}

	public String getToken(String authorizedEntity, String scope, Bundle options) {
		return getId() + ":" + authorizedEntity + ":" + scope;
	}
}
