/*
 * Asserts nothing: it uses the inherited server, launch and texts, then draws the launched
 * activity's decor view into a bitmap and writes it as a PNG under target/start, named after the
 * activity's class.
 */
package com.valvilor.android.edeally;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part and no more. Starts the server replacement on 127.0.0.1, points
 * the app's server setting at it, launches MainActivity as the launcher does, prints what the
 * screen shows and saves it as a PNG. Run with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("server replacement at " + server.url());
		Activity activity = launch(MainActivity.class);
		// The decor view is the window's root, so the printed texts and the picture cover the
		// whole window.
		View screen = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getSimpleName());
		for (String text : texts(screen))
			System.out.println("  " + text.replace('\n', ' '));
		// createBitmap throws on a zero width or height, so this needs launch to have laid the
		// window out.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/start/" + activity.getClass().getSimpleName() + ".png").getAbsoluteFile();
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture of the screen: " + png);
	}
}
