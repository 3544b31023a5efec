/*
 * Exercises the category screen: server.data is changed before startApp or a SplashScreen start to
 * shape what the app receives, and host.waitForScreen or host.waitFor block until the expected
 * screen or state appears. The tests cover opening a category, prompts raised by server settings,
 * a ban kept while offline, retrying a failed load, the back key and the exit broadcast.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.ActivityBase;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.ProductsActivity;
import org.renralor.android.pizzaplacc.activities.SplashScreen;

public class CategoriesTest extends AppTestBase {

	@Test
	public void tappingACategoryOpensItsProducts() {
		CategoriesActivity categories = startApp();

		// Row 2 is expected to be the category titled Italok, so the title shows that the tapped
		// category reached the product screen.
		tapRow(categories, 2);

		ProductsActivity products = host.waitForScreen(ProductsActivity.class);
		assertEquals("Italok", text(products, R.id.tv_title));
	}

	@Test
	public void settingsPromptsShowForPopupOrderingOffClosedAndNewerVersion() {
		// Each of these four settings should raise its own prompt, and all four messages must be
		// present together.
		server.data.beallitasok.addProperty("popup", "Ma minden pizza 10% kedvezménnyel!");
		server.data.beallitasok.addProperty("rendeles_aktiv", 0);
		server.data.beallitasok.addProperty("nyitva", 0);
		server.data.beallitasok.addProperty("android_ver", 5);

		CategoriesActivity categories = startApp();

		assertTrue(shownDialogs().contains("Ma minden pizza 10% kedvezménnyel!"));
		assertTrue(shownDialogs().contains(categories.getString(R.string.pop_msg_rendeles_tiltva)));
		assertTrue(shownDialogs().contains(categories.getString(R.string.pop_msg_etterem_zarva)));
		assertTrue(shownDialogs().contains(categories.getString(R.string.pop_msg_ujverzio)));
	}

	@Test
	public void openShopWithCurrentVersionShowsNoPrompt() {
		startApp();

		assertTrue(shownDialogs().isEmpty());
	}

	@Test
	public void aBanBlocksTheAppAndIsRememberedOffline() {
		server.data.beallitasok.addProperty("tiltas", "A fiókod le van tiltva.");
		host.start(SplashScreen.class);
		CategoriesActivity categories = host.waitForScreen(CategoriesActivity.class);
		waitForDialog("A fiókod le van tiltva.");
		// The ban dialog must not be cancelable, and the category list must stay empty.
		assertFalse(shadowOfDialogCancelable());
		assertEquals(0, list(categories).getAdapter().getCount());

		// Offline, the ban can only come from what the first run stored, and the identity check
		// confirms that a new screen was built.
		setOnline(false);
		host.start(SplashScreen.class);
		CategoriesActivity offline = host.waitForScreen(CategoriesActivity.class);
		waitForDialog("A fiókod le van tiltva.");
		assertTrue(offline != categories);
	}

	@Test
	public void offlineShowsTheRetryDialogAndTheTextRetries() {
		setOnline(false);
		host.start(SplashScreen.class);
		CategoriesActivity categories = host.waitForScreen(CategoriesActivity.class);
		waitForDialog("Nem sikerült kapcsolódni a központi szerverhez!");
		// While offline the empty-list text is shown and works as the retry control clicked below.
		assertEquals(View.VISIBLE, categories.findViewById(R.id.tv_kat_ures).getVisibility());

		setOnline(true);
		click(categories, R.id.tv_kat_ures);

		// Reaching four categories shows that the retry fetched the list again.
		host.waitFor("categories", () -> list(categories).getAdapter().getCount() == 4);
	}

	@Test
	public void retryButtonOfTheOfflineDialogLoadsTheCategories() {
		setOnline(false);
		host.start(SplashScreen.class);
		CategoriesActivity categories = host.waitForScreen(CategoriesActivity.class);
		waitForDialog("Nem sikerült kapcsolódni a központi szerverhez!");

		setOnline(true);
		pressDialog(OK);

		host.waitFor("categories", () -> list(categories).getAdapter().getCount() == 4);
	}

	@Test
	public void backAsksWhetherToExitAndKeepsTheScreen() {
		CategoriesActivity categories = startApp();

		// A full press needs both the down and the up event, and host.step runs the queued work
		// before the check.
		categories.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		categories.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.step();

		assertEquals(categories.getString(R.string.pop_msg_kilepes), dialogMessage());
		assertFalse(categories.isFinishing());
	}

	@Test
	public void theExitBroadcastClosesEveryScreen() {
		CategoriesActivity categories = startApp();
		tapRow(categories, 0);
		ProductsActivity products = host.waitForScreen(ProductsActivity.class);

		// The broadcast is sent while ProductsActivity is on top, so the check also covers a
		// screen that is not in front.
		categories.sendBroadcast(new Intent(ActivityBase.BROADCAST_EXIT));
		host.step();

		assertTrue(products.isFinishing());
		assertTrue(categories.isFinishing());
	}

	private boolean shadowOfDialogCancelable() {
		return org.robolectric.Shadows.shadowOf(dialog()).isCancelable();
	}
}
