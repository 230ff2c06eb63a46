/*
 * Shows a spinning image while a request runs, then the success or failure image, and closes after
 * a pause. A single Handler holds the pending close, and doPost and doFinish each clear it first.
 * A new request that starts during the pause therefore keeps the dialog open, and the earlier
 * onFinished never runs.
 */
package com.example.wondershare.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.wondershare.R;

/**
 * Shows a request in progress (doPost), then its result (doFinish), which stays for a moment
 * before the dialog closes and the listener hears the outcome.
 */
public class SubmitDialog extends Dialog {
	public interface OnPostListener {
		void onFinished(boolean success);
		void onPosting();
	}

	/**
	 * Milliseconds the result stays on screen before dismiss and onFinished.
	 */
	private static final int RESULT_SHOW_TIME = 1500;

	private ImageView image;
	private TextView text;
	private OnPostListener onPostListener;
	private Handler handler = new Handler();

	public SubmitDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_submit);
		image = (ImageView) findViewById(R.id.dialog_submit_image);
		text = (TextView) findViewById(R.id.dialog_submit_text);
	}

	public void setOnPostListener(OnPostListener listener) {
		onPostListener = listener;
	}

	public void doPost(String msg) {
		handler.removeCallbacksAndMessages(null);
		image.setImageResource(R.drawable.logo_submiting);
		// Pivots at the image's centre and turns once per 1000 ms, repeating until doFinish clears
		// it.
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		image.startAnimation(rotate);
		text.setText(msg);
		show();
		if (onPostListener != null) {
			onPostListener.onPosting();
		}
	}

	public void doFinish(String msg, final boolean success) {
		// Stops the spin before the result image replaces the spinner.
		image.clearAnimation();
		image.setImageResource(success ? R.drawable.logo_submit_success : R.drawable.logo_submit_failed);
		text.setText(msg);
		// show is called again, so doFinish also works without an earlier doPost.
		show();
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismiss();
				if (onPostListener != null) {
					onPostListener.onFinished(success);
				}
			}
		}, RESULT_SHOW_TIME);
	}
}
