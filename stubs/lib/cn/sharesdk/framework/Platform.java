// Stand-in for ShareSDK's Platform: authorize through the stand-in's page, share without network.
package cn.sharesdk.framework;

import android.content.Context;
import android.content.Intent;

import cn.sharesdk.framework.authorize.AuthorizeActivity;

import java.util.HashMap;

public abstract class Platform {
	public static final int SHARE_TEXT = 1;
	public static final int SHARE_IMAGE = 2;
	public static final int SHARE_WEBPAGE = 4;
	static final int ACTION_AUTHORIZING = 1;
	static final int ACTION_SHARE = 9;

	private PlatformActionListener listener;
	private PlatformDb db;

	public abstract String getName();

	public synchronized PlatformDb getDb() {
		if (db == null) {
			db = new PlatformDb(getName());
		}
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/**
	 * The stand-in has no client app to hand over to; its page is shown either way.
	 */
	public void SSOSetting(boolean disable) {
	}

	/**
	 * Opens the authorize page; its answer comes back through finishAuthorize.
	 */
	public void authorize() {
		Context context = ShareSDK.getContext();
		Intent intent = new Intent(context, AuthorizeActivity.class);
		intent.putExtra(AuthorizeActivity.EXTRA_PLATFORM, getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Called by the authorize page: keeps the account and answers the listener off the main thread.
	 */
	public void finishAuthorize(final boolean granted) {
		final PlatformActionListener l = listener;
		new Thread() {
			public void run() {
				if (!granted) {
					if (l != null)
						l.onCancel(Platform.this, ACTION_AUTHORIZING);
				} else if (!getDb().signIn(ShareSDK.getSettings())) {
					if (l != null)
						l.onError(Platform.this, ACTION_AUTHORIZING,
								new Throwable("no account for " + getName() + " in ShareSDK.properties"));
				} else if (l != null) {
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("id", getDb().getUserId());
					res.put("nickname", getDb().get("nickname"));
					l.onComplete(Platform.this, ACTION_AUTHORIZING, res);
				}
			}
		}.start();
	}

	public void removeAccount() {
		getDb().removeAccount();
	}

	/**
	 * Completes off the main thread; params with neither text nor image are an error.
	 */
	public void share(final ShareParams params) {
		final PlatformActionListener l = listener;
		// With no listener set, this stub drops the share; the real ShareSDK still sends it.
		if (l == null) {
			return;
		}
		new Thread() {
			public void run() {
				if (params.isEmpty()) {
					l.onError(Platform.this, ACTION_SHARE, new Throwable("nothing to share"));
				} else {
					// The result is a copy of the share params, not an answer from the platform's
					// servers, which the real ShareSDK would contact.
					l.onComplete(Platform.this, ACTION_SHARE, new HashMap<String, Object>(params.values));
				}
			}
		}.start();
	}

	public static class ShareParams {
		private final HashMap<String, Object> values = new HashMap<String, Object>();

		boolean isEmpty() {
			return values.get("text") == null && values.get("imagePath") == null
					&& values.get("imageUrl") == null;
		}

		public void setText(String text) {
			values.put("text", text);
		}

		public void setTitle(String title) {
			values.put("title", title);
		}

		public void setUrl(String url) {
			values.put("url", url);
		}

		public void setImagePath(String path) {
			values.put("imagePath", path);
		}

		public void setImageUrl(String url) {
			values.put("imageUrl", url);
		}

		public void setShareType(int type) {
			values.put("shareType", type);
		}
	}
}
