/*
 * Exercises the cart end to end against the test server: adding products from their cards, how
 * lines merge, the +/-/delete buttons and their stored totals, opening a line, the order button's
 * checks, and emptying the cart on a version change. Line prices are quantity times unit price;
 * for example, the pizza line is 2 x 3,740 = 7,480 Ft, with 2 x 250 = 500 Ft packaging.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.CartActivity;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.LoginActivity;
import org.renralor.android.pizzaplacc.activities.OrderActivity;
import org.renralor.android.pizzaplacc.activities.ProductInfoActivity;
import org.renralor.android.pizzaplacc.activities.SplashScreen;
import org.renralor.android.pizzaplacc.entities.Beallitas;
import org.renralor.android.pizzaplacc.entities.KosarTetel;
import org.robolectric.RuntimeEnvironment;

public class CartTest extends AppTestBase {

	/** Margherita, 45 cm, with extra cheese, two of them. */
	private CartActivity addPizza() {
		ProductInfoActivity card = openProduct(0, 0);
		// Row 1 of the size chooser is 45 cm, the first topping is the extra cheese, and one press
		// of + makes two pieces.
		choose(card, R.id.btn_meret, 1);
		tapTopping(card, 0);
		footer(card, PLUS);
		footer(card, TO_CART);
		return waitForCart();
	}

	/** A plain product without choices: Coca-Cola. */
	private CartActivity addDrink(int pieces) {
		ProductInfoActivity card = openProduct(2, 0);
		// The card starts at one piece, so pieces - 1 presses of + are needed.
		for (int i = 1; i < pieces; i++) {
			footer(card, PLUS);
		}
		footer(card, TO_CART);
		return waitForCart();
	}

	/** Sajtburger with fries and ketchup. */
	private CartActivity addBurger() {
		ProductInfoActivity card = openProduct(1, 0);
		choose(card, R.id.btn_koret, 1);
		choose(card, R.id.btn_szosz, 0);
		footer(card, TO_CART);
		return waitForCart();
	}

	private CartActivity waitForCart() {
		CartActivity cart = host.waitForScreen(CartActivity.class);
		host.waitFor("cart", () -> cart.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return cart;
	}

	private void rowButton(CartActivity cart, int row, int buttonId) {
		list(cart).getAdapter().getView(row, null, list(cart)).findViewById(buttonId).performClick();
		host.step();
	}

	@Test
	public void toCartStoresTheLineAndTheCartListsItWithTotals() {
		CartActivity cart = addPizza();

		assertEquals(1, list(cart).getAdapter().getCount());
		assertEquals("Margherita - 45 cm", rowText(cart, 0, R.id.tv_name));
		assertEquals("+ Extra sajt", rowText(cart, 0, R.id.tv_feltetek));
		assertEquals("2 db  7,480 Ft", rowText(cart, 0, R.id.tv_ar));
		assertEquals("7,480", text(cart, R.id.tv_fizetendo_ar));
		assertEquals("500", text(cart, R.id.tv_csomag_ar));

		ProductInfoActivity card = openProduct(0, 0);
		assertEquals("2", text(card, R.id.tv_mar_kosarban));
	}

	@Test
	public void plainProductsMergeIntoTheirLineAndProductsWithChoicesDoNot() {
		addDrink(1);
		// The drink has no choices, so the second add raises its line to 3 x 490 = 1,470 Ft.
		CartActivity cart = addDrink(2);
		assertEquals(1, list(cart).getAdapter().getCount());
		assertEquals("3 db  1,470 Ft", rowText(cart, 0, R.id.tv_ar));

		addBurger();
		cart = addBurger();
		// The burger lines stay apart, giving three rows in all; the total is 1,470 + 2 x 2,380 =
		// 6,230 Ft.
		assertEquals(3, list(cart).getAdapter().getCount());
		assertEquals("+ Hasábburgonya\n+ Ketchup", rowText(cart, 0, R.id.tv_feltetek));
		assertEquals("1 db  2,380 Ft", rowText(cart, 0, R.id.tv_ar));
		assertEquals("6,230", text(cart, R.id.tv_fizetendo_ar));
		assertEquals("200", text(cart, R.id.tv_csomag_ar));
	}

	@Test
	public void aPlainSizedProductMergesOnlyIntoTheLineOfItsSize() {
		server.data.termekek.get(0).remove("feltet_kat");
		footer(openProduct(0, 0), TO_CART);
		waitForCart();
		ProductInfoActivity card = openProduct(0, 0);
		choose(card, R.id.btn_meret, 1);
		footer(card, TO_CART);
		footer(openProduct(0, 0), TO_CART);

		CartActivity cart = waitForCart();
		// Both default-size adds merge into one line, 2 x 1,990 = 3,980 Ft, while the 45 cm line
		// stays separate.
		assertEquals(2, list(cart).getAdapter().getCount());
		assertEquals("Margherita - 45 cm", rowText(cart, 0, R.id.tv_name));
		assertEquals("1 db  3,290 Ft", rowText(cart, 0, R.id.tv_ar));
		assertEquals("2 db  3,980 Ft", rowText(cart, 1, R.id.tv_ar));
	}

	@Test
	public void aLineThatNoLongerReadsIsLeftOutAndTheOthersStay() throws Exception {
		addDrink(1);
		addBurger();
		Database db = Database.getDatabase(RuntimeEnvironment.getApplication());
		// Giving the stored product JSON a non-numeric id makes that row fail to parse.
		db.getDbAdapter().getOpenedDatabase().execSQL("UPDATE Kosar SET product = ? WHERE product_id = 201",
				new Object[] { "{\"id\": \"x\"}" });

		List<?>[] read = new List<?>[1];
		Thread reader = new Thread(() -> read[0] = db.getKosarTartalom());
		reader.setDaemon(true);
		reader.start();
		// Reading on a daemon thread with a 10 s join turns a hanging read into a failed
		// assertion.
		reader.join(10000);

		assertNotNull("the cart read ends", read[0]);
		assertEquals(1, read[0].size());
		// Only the line of product 301 remains; the unreadable line is dropped without failing the
		// whole read.
		assertEquals(301, ((KosarTetel) read[0].get(0)).product_id);
	}

	@Test
	public void plusMinusAndDeleteAreStoredAndTheTotalsFollow() throws Exception {
		addDrink(1);
		CartActivity cart = addPizza();

		rowButton(cart, 1, R.id.btn_plus);
		// Pressing + on the drink row gives 2 x 490 = 980, so the total is 980 + 7,480 = 8,460.
		assertEquals("2 db  980 Ft", rowText(cart, 1, R.id.tv_ar));
		assertEquals("8,460", text(cart, R.id.tv_fizetendo_ar));
		rowButton(cart, 1, R.id.btn_minus);
		rowButton(cart, 1, R.id.btn_minus);
		// Two presses of - from 2 leave 1, so - never takes a line below one piece.
		assertEquals("1 db  490 Ft", rowText(cart, 1, R.id.tv_ar));
		rowButton(cart, 0, R.id.btn_minus);
		assertEquals("4,230", text(cart, R.id.tv_fizetendo_ar));
		// With the pizza at one piece: 3,740 + 490 = 4,230 Ft, and packaging 250 Ft.
		assertEquals("250", text(cart, R.id.tv_csomag_ar));

		restartApp();
		startApp();
		click(host.current(), R.id.kosar);
		cart = waitForCart();
		assertEquals("1 db  3,740 Ft", rowText(cart, 0, R.id.tv_ar));
		assertEquals("4,230", text(cart, R.id.tv_fizetendo_ar));

		rowButton(cart, 0, R.id.btn_torol);
		assertEquals("490", text(cart, R.id.tv_fizetendo_ar));
		// With only the drink left, the packaging total is 0 and its row is hidden.
		assertEquals(View.GONE, cart.findViewById(R.id.ll_csomag_ar).getVisibility());
		rowButton(cart, 0, R.id.btn_torol);
		assertEquals(View.VISIBLE, cart.findViewById(R.id.tv_lista_ures).getVisibility());
		assertEquals(View.INVISIBLE, cart.findViewById(R.id.btn_rendeles).getVisibility());
		assertEquals("0", text(cart, R.id.tv_fizetendo_ar));
	}

	@Test
	public void tappingALineOpensTheProductViewOnly() {
		CartActivity cart = addPizza();

		tapRow(cart, 0);

		ProductInfoActivity card = host.waitForScreen(ProductInfoActivity.class);
		assertEquals("Margherita", text(card, R.id.tv_name));
		// Opened from the cart, the card hides its footer and size row, so the line cannot be
		// changed there.
		assertEquals(View.GONE, card.findViewById(R.id.footer).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.ll_meret).getVisibility());
	}

	@Test
	public void withoutSizesAPizzaLineStillShowsItsExtrasAndPriceAndOpens() throws Exception {
		addPizza();
		restartApp();
		// The server now sends no sizes, so the line loses its size suffix but keeps its extras
		// and price.
		server.data.meretek = null;
		startApp();
		click(host.current(), R.id.kosar);
		CartActivity cart = waitForCart();

		assertEquals("Margherita", rowText(cart, 0, R.id.tv_name));
		assertEquals("+ Extra sajt", rowText(cart, 0, R.id.tv_feltetek));
		assertEquals("2 db  7,480 Ft", rowText(cart, 0, R.id.tv_ar));

		tapRow(cart, 0);
		ProductInfoActivity card = host.waitForScreen(ProductInfoActivity.class);
		assertEquals("Margherita", text(card, R.id.tv_name));
	}

	@Test
	public void orderButtonRunsTheChecksInOrderThenOpensTheOrder() {
		CartActivity cart = addDrink(2);
		server.data.beallitasok.addProperty("tiltas", "Tiltva.");
		server.data.beallitasok.addProperty("android_ver", 5);
		server.data.beallitasok.addProperty("rendeles_aktiv", 0);
		server.data.beallitasok.addProperty("nyitva", 0);
		server.data.termekek.get(5).addProperty("kosar", 0);

		// Each press rechecks the settings the server sends at that moment, in this order: tiltas,
		// a newer android_ver, rendeles_aktiv, the minimum amount, nyitva, then whether each
		// product can be ordered.
		order(cart);
		waitForDialog("Tiltva.");
		server.data.beallitasok.addProperty("tiltas", "");
		order(cart);
		waitForDialog(cart.getString(R.string.pop_msg_ujverzio));
		server.data.beallitasok.addProperty("android_ver", 4);
		order(cart);
		waitForDialog(cart.getString(R.string.pop_msg_rendeles_tiltva));
		server.data.beallitasok.addProperty("rendeles_aktiv", 1);
		order(cart);
		waitForDialog("A minimális rendelési összeg 1500 Ft!");
		// 980 Ft of drinks passes a minimum of exactly 980.
		server.data.beallitasok.addProperty("minimum_osszeg", 980);
		order(cart);
		waitForDialog(cart.getString(R.string.pop_msg_etterem_zarva));
		server.data.beallitasok.addProperty("nyitva", 1);
		order(cart);
		waitForDialog("Coca-Cola 0,5 l jelenleg nem rendelhető.\nKérlek, töröld a kosárból!");
		server.data.termekek.get(5).addProperty("kosar", 1);
		order(cart);

		host.waitForScreen(LoginActivity.class);
		// Once every check passes, the order screen opens with the login screen above it and gets
		// the settings as JSON in the "beallitasok" extra.
		OrderActivity orderScreen = (OrderActivity) host.screens().get(host.screens().size() - 2);
		Beallitas settings = new Gson().fromJson(orderScreen.getIntent().getStringExtra("beallitasok"), Beallitas.class);
		assertEquals("45-60 perc", settings.kiszallitasi_ido);
	}

	@Test
	public void settingsWithoutAFieldOrOfflineStopTheOrder() {
		CartActivity cart = addDrink(4);
		server.data.beallitasok.remove("kiszallitasi_ido");
		order(cart);
		// A missing field counts as not delivered, so the order stops with an error toast.
		waitForToast("Hiba az adatok ellenőrzése közben, próbáld újra!");

		setOnline(false);
		// Offline, the check fails at once: the toast appears without a host step and the cart
		// stays current.
		cart.onRendelesClick(null);
		assertEquals(cart.getString(R.string.msg_no_net), toast());
		assertTrue(host.current() == cart);
	}

	@Test
	public void aVersionChangeAtStartEmptiesTheCart() throws Exception {
		// The stored version name 1.1.1 differs from the running 1.1.2, so the start empties the
		// cart.
		drinkInTheCartOfAnOlderVersion();

		startApp();
		click(host.current(), R.id.kosar);

		CartActivity cart = waitForCart();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.tv_lista_ures).getVisibility());
	}

	@Test
	public void aVersionChangeEmptiesTheCartAlsoWhenTheStartIsOffline() throws Exception {
		drinkInTheCartOfAnOlderVersion();
		setOnline(false);

		host.start(SplashScreen.class);
		host.waitForScreen(CategoriesActivity.class);
		// The network returns only after the start, so the cart was emptied even though the start
		// itself was offline.
		setOnline(true);
		click(host.current(), R.id.kosar);

		CartActivity cart = waitForCart();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.tv_lista_ures).getVisibility());
	}

	/** A drink in the cart, then the app starts anew as if the last run was version 1.1.1. */
	private void drinkInTheCartOfAnOlderVersion() throws Exception {
		addDrink(1);
		restartApp();
		RuntimeEnvironment.getApplication().getSharedPreferences("org.renralor.android.pizzaplacc", Context.MODE_PRIVATE)
				.edit().putString("appvername", "1.1.1").commit();
	}

	private void order(CartActivity cart) {
		cart.onRendelesClick(null);
		host.step();
	}
}
