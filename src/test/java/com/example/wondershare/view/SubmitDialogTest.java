/*
 * Checks SubmitDialog's posting and finishing steps. doPost shows the dialog and calls onPosting
 * at once. doFinish shows the result, and only after a delay closes the dialog and calls
 * onFinished with the success flag.
 */
package com.example.wondershare.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.example.wondershare.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubmitDialogTest {
	private final StringBuilder calls = new StringBuilder();

	@Test
	public void finishShowsResultThenClosesAndCallsBack() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SubmitDialog dialog = new SubmitDialog(a, R.style.FullscreenDialog);
		dialog.setOnPostListener(new SubmitDialog.OnPostListener() {
			public void onPosting() {
				calls.append("posting ");
			}

			public void onFinished(boolean success) {
				calls.append(success);
			}
		});
		dialog.doPost("sending");
		dialog.doFinish("done", true);
		// Idling runs only what is due now, so the dialog is still up and onFinished has not run.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		assertEquals("posting ", calls.toString());
		// Two seconds of fake clock time are enough for the delayed close and callback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(false, dialog.isShowing());
		assertEquals("posting true", calls.toString());
	}
}
