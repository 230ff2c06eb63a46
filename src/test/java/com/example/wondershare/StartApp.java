/*
 * Walks the app from launch to its main screen and then its open drawer under Robolectric, saving
 * every screen it reaches as a numbered PNG and a text file of the texts shown. Each step lets
 * AppDriver time pass before write runs, so the files are numbered in the order the screens
 * appeared.
 */
package com.example.wondershare;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.example.wondershare.activity.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see the README): the app from its launcher, each screen it shows written to
 * target/start/ as the texts a person sees and a PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	/**
	 * Counts the screens written so far; write increments it before formatting, so the first file
	 * is numbered 01.
	 */
	private int screen = 0;

	@Test
	public void start() throws Exception {
		AppDriver app = new AppDriver().start();
		write(app);
		app.pass(2000);
		View enter = app.current.findViewById(R.id.btn_enter);
		// If the enter button is not found or not shown, the guide screen is neither saved nor
		// tapped, and the test goes on to wait for MainActivity.
		if (enter != null && enter.isShown()) { // the guide page of a first start
			write(app);
			enter.performClick();
		}
		// Waits up to 8000 ms whether or not the guide was tapped, then lets 3000 ms pass so the
		// main screen can fill in before it is saved.
		app.waitFor(MainActivity.class, 8000);
		app.pass(3000);
		write(app);
		DrawerLayout drawer = (DrawerLayout) app.current.findViewById(R.id.drawer_layout);
		if (drawer != null) {
			// Passing false opens the drawer without animation, so after the following pass the
			// shot shows it fully open.
			drawer.openDrawer(Gravity.START, false);
			app.pass(1000);
			write(app);
		}
	}

	private void write(AppDriver app) throws Exception {
		// The name joins the counter with the front activity's class; for example, the third
		// screen shown while MainActivity is in front becomes target/start/03-MainActivity, with
		// .png and .txt then added.
		String name = String.format("target/start/%02d-%s", ++screen, app.current.getClass().getSimpleName());
		app.shot(new File(name + ".png"));
		Files.write(new File(name + ".txt").toPath(), String.join("\n", app.texts()).getBytes(StandardCharsets.UTF_8));
		System.out.println("screen " + name + ": " + app.texts());
	}
}
