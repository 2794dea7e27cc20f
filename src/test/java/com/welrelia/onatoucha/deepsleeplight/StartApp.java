package com.welrelia.onatoucha.deepsleeplight;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.welrelia.onatoucha.deepsleep.model.ModelFactory;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a user opens it: the launcher activity in Robolectric, the app's host here.
 * Prints what the main screen holds and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		IconLayerActivity activity = host.launch(IconLayerActivity.class).get();
		// Gives the activity's startup work time to settle before anything is read from the
		// screen.
		AppHost.idle(1000);

		System.out.println("Categories shown: " + activity.getCategories().getCategoryList());
		Menu menu = new RoboMenu(activity);
		// RoboMenu gives onCreatePanelMenu a menu it can fill without a real action bar, so the
		// titles can be read back one by one.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			System.out.println("Menu: " + menu.getItem(i).getTitle());
		}
		System.out.println("Products: " + ModelFactory.getProductModel().getList().size());

		View screen = activity.getWindow().getDecorView();
		// The size comes from the 360x640 dp qualifiers; a zero width or height would make
		// createBitmap throw, so the window must already be laid out here.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels are drawn only because the class runs in NATIVE graphics mode.
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		File file = new File("target/main-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
		host.close();
		// The check comes after close and still works, because the activity object keeps the list
		// it already built.
		Assert.assertFalse(activity.getCategories().getCategoryList().isEmpty());
	}
}
