/*
 * Drives the app by hand inside Robolectric's paused main looper. pass and until move the looper's
 * clock forward in 100 ms steps, and after each step every intent the app started is followed.
 * alive keeps one controller per activity class in launch order, and current is the activity in
 * front. Finishing activities are destroyed and the last remaining one is resumed, which imitates
 * a back stack. Started services get one controller per class, which later starts reuse. Tests
 * call start or toMain first, then use texts, click and eventually.
 */
package com.example.wondershare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.activity.StartActivity;
import com.example.wondershare.gamemarket.download.BreakDownloadService;
import com.example.wondershare.stubs.MarketService;
import com.example.wondershare.stubs.ReadingService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import cn.sharesdk.framework.authorize.AuthorizeActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs the app as a user would under Robolectric: the stub servers up, the manifest's launcher
 * started, time passing, and every activity the app starts followed.
 */
public class AppDriver {
	/**
	 * Keyed by class name, so there is one instance per activity class; insertion order stands in
	 * for the back stack, and launch puts an entry at the end.
	 */
	private final Map<String, ActivityController<? extends Activity>> alive = new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	/**
	 * Incremented on every startCommand, so each start gets its own id.
	 */
	private int startId = 0;
	public Activity current;

	/** Starts both servers and the launcher activity. */
	@SuppressWarnings("deprecation")
	public AppDriver start() throws Exception {
		// An arena's countdown thread ticks until the arena ends, past the test that opened it; its
		// ticks must not reach a later test's set-up, where the app is not there yet.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().endsWith("$MyTimeThread")) {
				t.stop();
			}
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Native graphics look up their JNI classes on first use: let that be here, on the main
		// thread, and not in one of the app's background image tasks.
		Bitmap warm = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		// 16 bytes hold the 2x2 pixels at 4 bytes each; the pixel copy, the PNG encode and the
		// decode each run once.
		warm.copyPixelsToBuffer(ByteBuffer.allocate(16));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		warm.compress(Bitmap.CompressFormat.PNG, 100, png);
		BitmapFactory.decodeStream(new ByteArrayInputStream(png.toByteArray()));
		// The stub servers start before the launcher, so its first requests get answers.
		ReadingService.start();
		MarketService.start();
		// As the system does, a bound service is created once and hands its binder to whoever binds.
		ServiceController<BreakDownloadService> download = Robolectric.buildService(BreakDownloadService.class).create();
		services.put(BreakDownloadService.class.getName(), download);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BreakDownloadService.class), download.get().onBind(new Intent()));
		// setup takes the launcher through create, start and resume.
		current = launch(Robolectric.buildActivity(StartActivity.class).setup());
		return this;
	}

	/** Starts the app and goes through the splash (and a first start's guide page) to the main screen. */
	public MainActivity toMain() throws Exception {
		start();
		return enterMain();
	}

	/** From the splash, through a first start's guide page, to the main screen. */
	public MainActivity enterMain() throws Exception {
		// Either screen may follow the splash, depending on whether this is a first start.
		until(() -> current instanceof MainActivity || shown(R.id.btn_enter), 8000);
		if (shown(R.id.btn_enter)) {
			current.findViewById(R.id.btn_enter).performClick();
		}
		MainActivity main = waitFor(MainActivity.class, 8000);
		// Gives the main screen time to load its first content.
		pass(1500);
		return main;
	}

	/**
	 * Signs in through LoginActivity: with the Sina Weibo account (a plain user), or the Tencent
	 * one (the moderator).
	 */
	public void login(boolean moderator) throws Exception {
		LoginActivity.open(current);
		waitFor(LoginActivity.class, 2000).findViewById(moderator ? R.id.btnTencentLogin : R.id.btnSinaLogin).performClick();
		AuthorizeActivity page = waitFor(AuthorizeActivity.class, 2000);
		// The authorize page's button is found by its text.
		click(page, "授权");
		final Activity from = page;
		// Waits until a screen other than the login and authorize pages is in front.
		until(() -> !(current instanceof LoginActivity) && current != from, 8000);
		pass(1000);
	}

	/** Opens the drawer and taps its menu row with that text, as a person would. */
	public void menuRow(String text) throws Exception {
		((DrawerLayout) current.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
		// The drawer opens without animation, so a short pass is enough before the rows are read.
		pass(500);
		ListView menu = (ListView) current.findViewById(R.id.menu_item_listview);
		List<Object> seen = new ArrayList<Object>();
		for (int i = 0; i < menu.getCount(); i++) {
			// Each menu item is a map whose "text" entry is the row label; labels that don't match
			// are kept for the failure message.
			Object row = ((Map<?, ?>) menu.getItemAtPosition(i)).get("text");
			if (text.equals(row)) {
				// The row view is built from the adapter, and the position is passed as both
				// position and id.
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
				pass(500);
				return;
			}
			seen.add(row);
		}
		throw new AssertionError("no menu row " + text + " in " + seen);
	}

	/** Whether a view with that id is shown on the front screen. */
	public boolean shown(int id) {
		View v = current == null ? null : current.findViewById(id);
		return v != null && v.isShown();
	}

	/** Clicks the shown view whose text is the given text, on the given activity's screen. */
	public static void click(Activity a, String text) {
		List<View> found = new ArrayList<View>();
		// The cast is needed because findViewsWithText fills an ArrayList; it matches text
		// ignoring case and also text that merely contains the given text, hence the exact check
		// below.
		a.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown() && ((TextView) v).getText().toString().equals(text)) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no \"" + text + "\" shown on " + a);
	}

	private Activity launch(ActivityController<? extends Activity> c) {
		alive.put(c.get().getClass().getName(), c);
		return c.get();
	}

	/** Lets app time pass in steps, while background threads run, following started activities. */
	public Activity pass(long millis) throws Exception {
		// Rounds up to whole steps: pass(150) runs two steps, 200 ms.
		for (long t = 0; t < millis; t += 100) {
			step(100);
		}
		return current;
	}

	/**
	 * Passes time until the condition holds, at most the given app time, then (on a slow machine,
	 * where background work lags) up to 10 s more of real time with the app's clock held; returns
	 * whether it held.
	 */
	public boolean until(BooleanSupplier condition, long millis) throws Exception {
		for (long t = 0; t < millis; t += 100) {
			// Checked before each step, so a condition that already holds costs no app time.
			if (condition.getAsBoolean()) {
				return true;
			}
			step(100);
		}
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			// step(0) runs what is due now without moving the clock, while the real sleep in step
			// gives background threads time.
			step(0);
		}
		return condition.getAsBoolean();
	}

	/**
	 * Checks the assertions once the app's background work has caught up with its clock: on a slow
	 * machine it has up to 10 s of real time, the clock held, before they must hold.
	 */
	public void eventually(Check assertions) throws Exception {
		until(() -> {
			try {
				assertions.run();
				return true;
			} catch (AssertionError | Exception e) {
				return false;
			}
		}, 0);
		assertions.run();
	}

	/** Assertions that may read what the app wrote or the servers keep. */
	public interface Check {
		void run() throws Exception;
	}

	/** Passes time until an activity of the given class is in front. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitFor(final Class<T> cls, long millis) throws Exception {
		until(() -> cls.isInstance(current), millis);
		if (!cls.isInstance(current)) {
			throw new AssertionError("expected " + cls.getSimpleName() + ", showing " + current);
		}
		return (T) current;
	}

	@SuppressWarnings("unchecked")
	private void step(long millis) throws Exception {
		// A short real sleep lets background threads post their results before the looper runs
		// them.
		Thread.sleep(15);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Started activities are followed in order, and each becomes current.
			follow(next);
		}
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Keyed by class name, so the download service built in start also receives the
			// startService commands.
			ServiceController<? extends Service> c = services.get(next.getComponent().getClassName());
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next).create();
				services.put(next.getComponent().getClassName(), c);
			}
			c.withIntent(next).startCommand(0, ++startId);
		}
		// Iterates over a copy because entries are removed inside the loop.
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(alive.values())) {
			if (c.get().isFinishing()) {
				alive.remove(c.get().getClass().getName());
				if (c.get() == current) {
					// Only the front activity is resumed, so only it needs pause and stop before
					// destroy; follow stopped the others when they were covered.
					c.pause().stop();
					current = null;
				}
				c.destroy();
			}
		}
		if (current == null && !alive.isEmpty()) {
			List<ActivityController<? extends Activity>> rest = new ArrayList<ActivityController<? extends Activity>>(alive.values());
			// The last-launched survivor returns through restart, start and resume, as a stopped
			// activity does when it comes back.
			current = rest.get(rest.size() - 1).restart().start().resume().get();
		}
	}

	/** The intents the app sent to outside apps (browser, installer, gallery, other apps), in order. */
	public final List<Intent> outside = new ArrayList<Intent>();

	@SuppressWarnings("unchecked")
	private void follow(Intent intent) throws Exception {
		// An intent with no component, or with another package's component, is only recorded.
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
			outside.add(intent);
			return; // an outside app: browser, installer, gallery
		}
		String name = intent.getComponent().getClassName();
		ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
		ActivityController<? extends Activity> below = current == null ? null : alive.get(current.getClass().getName());
		ActivityController<? extends Activity> c = alive.get(name);
		// Any launch mode other than standard reuses the live instance, which receives onNewIntent
		// instead of a new activity being built.
		if (c != null && info.launchMode != ActivityInfo.LAUNCH_MULTIPLE && !c.get().isFinishing()) {
			// When the reused activity is already in front, it is only paused, given the intent
			// and resumed.
			if (c == below) {
				c.pause().newIntent(intent).resume();
			} else {
				below.pause().stop();
				c.newIntent(intent).restart().start().resume();
			}
			// Removed before launch puts it back, so it moves to the end of the launch order.
			alive.remove(name);
			current = launch(c);
			return;
		}
		// A finishing activity below is left to step, which destroys it.
		if (below != null && !below.get().isFinishing()) {
			below.pause().stop();
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
		current = launch(Robolectric.buildActivity(cls, intent).setup());
	}

	/** The texts a person sees now: the front activity's shown text views, then an open dialog's. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		collect(current.getWindow().getDecorView(), out);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			collect(d.getWindow().getDecorView(), out);
		}
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		// Depth first, so texts come in view-tree order; empty texts are skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Writes the front activity's screen as a PNG (needs native graphics mode). */
	public void shot(File file) throws Exception {
		View root = current.getWindow().getDecorView();
		// At least 1 px on each side, so an unlaid-out screen still gives a valid bitmap.
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		file.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
