package com.dev.app.abdelbasset.hamouda;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: opens a screen from its launcher entry, lets it load its playlist
 * from the local servers, prints its title, rows and status line and saves a PNG of its window.
 * mvn -B -q test -Dtest=ScreenLauncher -Dscreen=Audio492751
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
	@Test
	public void show() throws Exception {
		// -Dscreen names an Activity class in this package; Audio492751 is used when it is absent.
		String name = System.getProperty("screen", "Audio492751");
		AppHost host = new AppHost();
		// The server starts before the screen opens, because the screen loads its playlist from
		// it. Closing it frees the port even if the test fails.
		try (LocalServer server = new LocalServer()) {
			Activity screen = host.open(Class.forName(getClass().getPackage().getName() + "." + name)
					.asSubclass(Activity.class)).get();
			// The condition is never true, so the host always runs the whole 3000 and the screen
			// has time to load.
			host.runUntil(() -> false, 3000);
			System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
			for (String row : AppHost.rows(screen)) {
				System.out.println("Row: " + row);
			}
			System.out.println("Status: " + AppHost.text(screen, R.id.track_title));
			View window = screen.getWindow().getDecorView();
			// The measured size matches the bitmap, so the entire window lands in the PNG.
			window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			window.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File png = new File("target/screens/" + name + ".png");
			// Creates target/screens on the first run.
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Window: " + png.getPath());
		}
	}
}
