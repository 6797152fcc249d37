/*
 * Starts the HealthServer on port 443 and launches MainActivity under the shared Robolectric
 * runner with native graphics on a 360x640dp screen. It waits for the app's background requests,
 * prints the visible texts of the whole window, and renders the decor view into a PNG. It relies
 * on TestSupport for the server, for pumping the main looper and for text collection.
 */
package com.brariza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brariza.main.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app (README: mvn -B -q test -Dtest=Start): the health server stand-in, then MainActivity in Robolectric;
 * prints what the screen shows and saves it to target/screen.png. Kept out of the normal test run.
 */
@RunWith(TestSupport.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		// A condition that is already true makes waitUntil idle the main looper once and return,
		// which flushes the work queued during setup.
		TestSupport.waitUntil(() -> true);
		// Gives the app's request threads time to answer; the second idle below then runs the
		// callbacks they posted to the main thread.
		Thread.sleep(1000);
		TestSupport.waitUntil(() -> true);
		System.out.println("=== MainActivity ===\n" + TestSupport.texts(screen));
		// The bitmap takes the decor view's laid-out size, which depends on the w360dp-h640dp
		// qualifiers in @Config.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/screen.png");
	}
}
