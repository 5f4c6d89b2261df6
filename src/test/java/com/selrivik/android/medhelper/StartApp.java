/*
 * Launches Home with the same MAIN/LAUNCHER intent the launcher sends, prints the non-empty text
 * of each visible TextView under the decor view, and renders that decor view into a PNG.
 */
package com.selrivik.android.medhelper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as the launcher would (its MAIN/LAUNCHER activity, Home), prints the texts on
 * the screen and writes target/home.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.selrivik.android.medhelper", Home.class.getName());
		// setup() drives the activity through create, start, resume and visible, so the decor view
		// is laid out. Its width and height are nonzero only after that, and Bitmap.createBitmap
		// rejects a zero size.
		Home home = Robolectric.buildActivity(Home.class, launch).setup().get();
		View root = home.getWindow().getDecorView();
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// The NATIVE graphics mode on this test is what makes draw put real pixels into the
		// bitmap.
		root.draw(new Canvas(bitmap));
		// This path is relative to the working directory, so a target folder must exist there or
		// the stream cannot be opened.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/home.png");
	}

	private static void printTexts(View view) {
		// A view that is not VISIBLE hides its whole subtree, so returning here also skips all of
		// its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
