// Stand-in for ShareSDK's UIHandler: hands a message to a callback on the main thread.
package cn.sharesdk.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {
	public static void sendMessage(Message msg, Handler.Callback callback) {
		sendMessageDelayed(msg, 0, callback);
	}

	public static void sendEmptyMessage(int what, Handler.Callback callback) {
		Message msg = new Message();
		msg.what = what;
		sendMessageDelayed(msg, 0, callback);
	}

	public static void sendMessageDelayed(final Message msg, long delay, final Handler.Callback callback) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				callback.handleMessage(msg);
			}
		}, delay);
	}
}
