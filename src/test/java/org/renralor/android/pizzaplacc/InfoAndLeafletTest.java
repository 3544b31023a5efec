/*
 * Checks the information screen with its privacy page and the leaflet screen with its zoomable
 * picture. For the zoom, the image is laid out at a fixed size, its fitted scale is read from the
 * image matrix, and pinch feeds hand-built two-finger events through event to spread far past the
 * limit.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.InformaciokActivity;
import org.renralor.android.pizzaplacc.activities.SzorolapActivity;
import org.renralor.android.pizzaplacc.activities.WebBaseActivity;
import org.renralor.android.pizzaplacc.tools.TouchImageView;

public class InfoAndLeafletTest extends AppTestBase {

	@Test
	public void informationShowsTheShopsTextAndThePrivacyPage() {
		CategoriesActivity categories = startApp();
		click(categories, R.id.info);
		InformaciokActivity info = host.waitForScreen(InformaciokActivity.class);
		// The text arrives later, so the test waits for its start before the exact comparison.
		host.waitFor("information", () -> text(info, R.id.tv_content).startsWith("Pizza Placc"));
		assertEquals("Pizza Placc\nNyitva: minden nap 11-23 óráig.\nTelefon: +36 1 555 0100", text(info, R.id.tv_content));

		info.onAdatkezelesClick(null);

		WebBaseActivity page = host.waitForScreen(WebBaseActivity.class);
		assertEquals(info.getString(R.string.btn_adatkezeles), text(page, R.id.tv_title));
		WebView web = (WebView) page.findViewById(R.id.webView);
		// The page is loaded as HTML data and read back from the WebView's Robolectric shadow.
		host.waitFor("privacy page", () -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h2>Adatkezelési tájékoztató</h2>"));
	}

	@Test
	public void leafletShowsThePictureZoomableUpToFiveTimes() {
		CategoriesActivity categories = startApp();
		click(categories, R.id.szorolap);
		SzorolapActivity leaflet = host.waitForScreen(SzorolapActivity.class);
		TouchImageView image = (TouchImageView) leaflet.findViewById(R.id.szorolap_image);
		host.waitFor("leaflet", () -> image.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, leaflet.findViewById(R.id.szorolap_progressBar).getVisibility());
		assertEquals(180, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

		// Gives the view a size to fit the picture into; event centres the fingers on this area.
		image.layout(0, 0, 480, 640);
		float fitted = scale(image);
		// A spread from 10 to 2000 px asks for about 200 times the size, so a measured 5 means the
		// zoom is capped.
		pinch(image, 10, 2000);

		assertEquals(5.0f, scale(image) / fitted, 0.01f);
	}

	private static float scale(View image) {
		float[] values = new float[9];
		((TouchImageView) image).getImageMatrix().getValues(values);
		// The zoom is compared as a ratio to the fitted value, so the starting fit cancels out.
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers moving apart from the given distance to the other. */
	private void pinch(View view, int from, int to) {
		long down = SystemClock.uptimeMillis();
		view.onTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, from));
		// The second finger's pointer index 1 is packed into the action above the action code.
		view.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, from));
		// Moves go in 100 px steps: 10, 110, …, 1910; the next step, 2010, passes the bound, so
		// the final spread of 2000 arrives only with the pointer-up.
		for (int distance = from; distance <= to; distance += 100) {
			view.onTouchEvent(event(down, MotionEvent.ACTION_MOVE, 2, distance));
		}
		view.onTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, to));
		view.onTouchEvent(event(down, MotionEvent.ACTION_UP, 1, to));
	}

	private static MotionEvent event(long down, int action, int pointers, int distance) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits left of x 240 and finger 1 right of it, each half the distance away,
			// so the fingers are exactly that distance apart; for 10 this gives 235 and 245.
			coords[i].x = 240 + (i == 0 ? -distance : distance) / 2f;
			coords[i].y = 320;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
