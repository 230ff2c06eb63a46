// Stand-in for ShareSDK's PlatformDb: the signed-in account of one platform, kept in private prefs.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Properties;

public class PlatformDb {
	private static final String[] FIELDS = { "userId", "nickname", "icon", "gender", "token" };
	private final String platform;

	PlatformDb(String platform) {
		this.platform = platform;
	}

	private SharedPreferences prefs() {
		return ShareSDK.getContext().getSharedPreferences("sharesdk_" + platform, Context.MODE_PRIVATE);
	}

	/**
	 * Keeps the account that the settings give this platform; false when they give none.
	 */
	boolean signIn(Properties settings) {
		if (settings.getProperty(platform + ".userId") == null) {
			return false;
		}
		SharedPreferences.Editor editor = prefs().edit();
		for (String field : FIELDS) {
			// The token is also copied from the properties, whereas the real ShareSDK gets it from
			// the platform's OAuth answer.
			editor.putString(field, settings.getProperty(platform + "." + field, ""));
		}
		editor.commit();
		return true;
	}

	void removeAccount() {
		prefs().edit().clear().commit();
	}

	public String get(String key) {
		return prefs().getString(key, "");
	}

	/** "" when no account is kept. */
	public String getUserId() {
		return get("userId");
	}

	public String getUserIcon() {
		return get("icon");
	}

	/** "m" or "f". */
	public String getUserGender() {
		return get("gender");
	}

	public String getToken() {
		return get("token");
	}
}
