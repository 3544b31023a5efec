/*
 * Walks an order from a filled cart to submission. fillCart fills the cart through the product
 * cards, and order or orderAndLogIn opens the order screen. enterCoupon answers the coupon
 * campaign dialog, chooseAll picks the address, shipping method and payment method, and
 * onTovabbClick leads to the summary, whose rows row and rows read. Tests change server.data
 * between steps to reach validation messages, defaults, each coupon kind and a failed submit, and
 * they check server.orders for what was sent.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.AddressListActivity;
import org.renralor.android.pizzaplacc.activities.CartActivity;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.KiegValasztasActivity;
import org.renralor.android.pizzaplacc.activities.LoginActivity;
import org.renralor.android.pizzaplacc.activities.OrderActivity;
import org.renralor.android.pizzaplacc.activities.OrderCommitActivity;
import org.renralor.android.pizzaplacc.activities.ProductInfoActivity;

public class OrderTest extends AppTestBase {

	/** Two Margherita 32 cm (packaging 150 each) and a Coca-Cola in the cart; the cart on screen. */
	private CartActivity fillCart() {
		ProductInfoActivity card = openProduct(0, 0);
		// PLUS raises the first product's quantity to two before it goes into the cart.
		footer(card, PLUS);
		footer(card, TO_CART);
		// Category 2, first product: the Coca-Cola.
		card = openProduct(2, 0);
		footer(card, TO_CART);
		CartActivity cart = host.waitForScreen(CartActivity.class);
		// The cart counts as loaded once its progress bar is gone.
		host.waitFor("cart", () -> cart.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return cart;
	}

	private OrderActivity order(CartActivity cart) {
		cart.onRendelesClick(null);
		return host.waitForScreen(OrderActivity.class);
	}

	/** The order button without a login: the order screen opens the login over itself. */
	private LoginActivity orderAndLogIn(CartActivity cart) {
		cart.onRendelesClick(null);
		LoginActivity login = host.waitForScreen(LoginActivity.class);
		// The check looks at the second-to-last screen on the stack, the one right under the
		// login.
		assertTrue(host.screens().get(host.screens().size() - 2) instanceof OrderActivity);
		return login;
	}

	private void waitForMethods(OrderActivity order) {
		// The methods count as loaded once the order screen's progress bar is gone.
		host.waitFor("methods", () -> order.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	private void enterCoupon(String code) {
		// The campaign dialog's custom view is the EditText for the code; null dismisses it with
		// the negative button, and any code is submitted with the positive one.
		waitForDialog("Használd a CSAKAPLACC kódot, és mobilappunkon keresztüli rendeléskor 10% kedvezményt adunk!");
		AlertDialog dialog = dialog();
		((EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(code);
		pressDialog(code == null ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE);
	}

	private void chooseAll(OrderActivity order) {
		order.onCimClick(null);
		AddressListActivity addresses = host.waitForScreen(AddressListActivity.class);
		// Row 1 is tapped, so at least two addresses must be listed first.
		host.waitFor("addresses", () -> list(addresses).getAdapter().getCount() > 1);
		tapRow(addresses, 1);
		host.waitForScreen(OrderActivity.class);
		order.onSzallmodClick(null);
		// Shipping row 0 and payment row 1 give the Házhozszállítás at 490 Ft and the Bankkártya
		// átvételkor options asserted in the first test.
		tapRow(host.waitForScreen(KiegValasztasActivity.class), 0);
		host.waitForScreen(OrderActivity.class);
		order.onFizModClick(null);
		tapRow(host.waitForScreen(KiegValasztasActivity.class), 1);
		host.waitForScreen(OrderActivity.class);
	}

	private String row(OrderCommitActivity summary, int row, int viewId) {
		// Each summary row is a child of ll_tetelek, and the text is read from the given view
		// inside that child.
		return ((TextView) ((LinearLayout) summary.findViewById(R.id.ll_tetelek)).getChildAt(row).findViewById(viewId)).getText().toString();
	}

	private int rows(OrderCommitActivity summary) {
		return ((LinearLayout) summary.findViewById(R.id.ll_tetelek)).getChildCount();
	}

	@Test
	public void orderScreenLogsInFirstThenTakesCouponAddressAndMethods() {
		LoginActivity login = orderAndLogIn(fillCart());
		type(login, R.id.edit_email, "teszt@example.com");
		type(login, R.id.edit_jelszo, "titok123");
		login.onLoginClick(null);
		OrderActivity order = host.waitForScreen(OrderActivity.class);
		assertEquals("Várható kiszállítási idő: 45-60 perc", text(order, R.id.tv_szall_ido));

		enterCoupon("csakaplacc");
		waitForToast("Kupon kód elvogadva!");
		chooseAll(order);
		assertEquals("Teszt Elek\nIroda\nBudapest, Váci út 10.", text(order, R.id.btn_szall_cim));
		assertEquals("Házhozszállítás\n490 Ft", text(order, R.id.btn_szall_mod));
		assertEquals("Bankkártya átvételkor", text(order, R.id.btn_fiz_mod));

		type(order, R.id.edit_megjegyzes, "Kapucsengő: 12");
		order.onTovabbClick(null);

		OrderCommitActivity summary = host.waitForScreen(OrderCommitActivity.class);
		assertEquals("Kapucsengő: 12", text(summary, R.id.tv_megjegyzes));
		assertEquals("csakaplacc", text(summary, R.id.tv_kuponkod));
		// With a coupon accepted, the summary's coupon block must be visible and carry the code as
		// typed.
		assertEquals(View.VISIBLE, summary.findViewById(R.id.ll_kuponkod).getVisibility());
	}

	@Test
	public void withoutALoginTheOrderScreenCloses() {
		// Closing the login instead of logging in must close the order screen too, leaving the
		// cart in front.
		orderAndLogIn(fillCart()).onCloseClick(null);

		host.waitForScreen(CartActivity.class);
		assertTrue(host.screens().stream().noneMatch(screen -> screen instanceof OrderActivity));
	}

	@Test
	public void aWrongCouponAsksAgainAndNoCampaignAsksNothing() {
		logIn("teszt@example.com", "titok123");
		OrderActivity order = order(fillCart());
		waitForMethods(order);

		enterCoupon("NINCSILYEN");
		waitForToast("Érvénytelen kuponkód!");
		// A wrong code brings the dialog back, and this second call waits for it and dismisses it;
		// afterwards no dialog is left.
		enterCoupon(null);
		assertTrue(shownDialogs().isEmpty());

		// With kupon_kampany at 0, a newly opened order screen must ask for no coupon.
		server.data.kupon_kampany = 0;
		order.onCloseClick(null);
		CartActivity cart = host.waitForScreen(CartActivity.class);
		OrderActivity again = order(cart);
		waitForMethods(again);
		assertTrue(shownDialogs().isEmpty());
	}

	@Test
	public void goingOnNeedsAnAddressAndTheMethodsOfferedOrTheirDefaults() {
		logIn("teszt@example.com", "titok123");
		OrderActivity order = order(fillCart());
		waitForMethods(order);
		enterCoupon(null);

		// Going on is checked in this order: address first, then shipping method, then payment
		// method, each with its own message.
		order.onTovabbClick(null);
		assertEquals(order.getString(R.string.msg_szall_cim_hianyzik), dialogMessage());
		order.onCimClick(null);
		tapRow(host.waitForScreen(AddressListActivity.class), 0);
		host.waitForScreen(OrderActivity.class);
		order.onTovabbClick(null);
		assertEquals(order.getString(R.string.tv_valasszon_szall_modot), dialogMessage());
		order.onSzallmodClick(null);
		tapRow(host.waitForScreen(KiegValasztasActivity.class), 1);
		host.waitForScreen(OrderActivity.class);
		order.onTovabbClick(null);
		assertEquals(order.getString(R.string.pop_msg_valasszon_fiz_modot), dialogMessage());

		// With no shipping or payment methods offered, both buttons hide and the summary falls
		// back to Alapértelmezett for the shipping method.
		server.data.szallmodok = new JsonArray();
		server.data.fizmodok = new JsonArray();
		order.onCloseClick(null);
		OrderActivity again = order(host.waitForScreen(CartActivity.class));
		waitForMethods(again);
		enterCoupon(null);
		assertEquals(View.GONE, again.findViewById(R.id.btn_szall_mod).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.btn_fiz_mod).getVisibility());
		again.onCimClick(null);
		tapRow(host.waitForScreen(AddressListActivity.class), 0);
		host.waitForScreen(OrderActivity.class);
		again.onTovabbClick(null);
		OrderCommitActivity summary = host.waitForScreen(OrderCommitActivity.class);
		assertEquals("Alapértelmezett", text(summary, R.id.tv_szall_mod));
	}

	private OrderCommitActivity summaryWithCoupon(String code) {
		logIn("teszt@example.com", "titok123");
		OrderActivity order = order(fillCart());
		waitForMethods(order);
		enterCoupon(code);
		if (code != null) {
			waitForToast("Kupon kód elvogadva!");
		}
		chooseAll(order);
		order.onTovabbClick(null);
		return host.waitForScreen(OrderCommitActivity.class);
	}

	@Test
	public void summaryListsItemsCouponDeliveryPackagingAndTheTotalThenSubmits() {
		// With MINUSZ500, the asserted totals add up as items 3,980 + 490 = 4,470, less 500, plus
		// 490 delivery and 2 × 150 packaging, giving 4,760.
		OrderCommitActivity summary = summaryWithCoupon("MINUSZ500");
		assertEquals("E-mail: teszt@example.com\nTelefon: +36301234567", text(summary, R.id.tv_user_adatok).trim());
		assertEquals("Budapest, Váci út 10.", text(summary, R.id.tv_szall_cim).split("\n")[2]);
		// There are six rows: Coca-Cola, Margherita, coupon, shipping, packaging and total, in
		// that order.
		assertEquals(6, rows(summary));
		assertEquals("Coca-Cola 0,5 l", row(summary, 0, R.id.tv_name));
		assertEquals("Margherita", row(summary, 1, R.id.tv_name));
		assertEquals("3,980 Ft", row(summary, 1, R.id.tv_price));
		assertEquals("500 Ft kedvezmény", row(summary, 2, R.id.tv_name));
		assertEquals(summary.getString(R.string.tv_szall_mod2), row(summary, 3, R.id.tv_name));
		assertEquals("300 Ft", row(summary, 4, R.id.tv_price));
		assertEquals("4,760 Ft", row(summary, 5, R.id.tv_price));

		summary.onLeadasClick(null);
		// First the submit is confirmed, then the success message is acknowledged.
		pressDialog(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(summary.getString(R.string.msg_rendeles_sikeres));
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		host.waitForScreen(CategoriesActivity.class);
		assertEquals(1, server.orders.size());
		JsonObject sent = server.orders.get(0).getAsJsonObject("order");
		// Only the two cart products are sent as order items; the coupon goes as kuponkod and the
		// shipping method goes by its id.
		assertEquals(2, sent.getAsJsonArray("orderitems").size());
		assertEquals("MINUSZ500", sent.get("kuponkod").getAsString());
		assertEquals(1, sent.getAsJsonObject("szallmod").get("id").getAsInt());
		click(host.current(), R.id.kosar);
		CartActivity cart = host.waitForScreen(CartActivity.class);
		// After a successful order the cart is empty.
		assertEquals(View.VISIBLE, cart.findViewById(R.id.tv_lista_ures).getVisibility());
	}

	@Test
	public void percentCouponTakesItsShareOfTheItemsOnly() {
		OrderCommitActivity summary = summaryWithCoupon("CSAKAPLACC");

		// 10% of the 4,470 Ft of items is 447, and delivery and packaging are not reduced, so
		// 4,470 − 447 + 490 + 300 = 4,813.
		assertEquals("-447 Ft", row(summary, 2, R.id.tv_price));
		assertEquals("4,813 Ft", row(summary, 5, R.id.tv_price));
	}

	@Test
	public void giftCouponAddsTheProductAtZero() {
		OrderCommitActivity summary = summaryWithCoupon("ajandekital");

		// The gift appears as a coupon row priced at 0, so the total is the plain 4,470 + 490 +
		// 300 = 5,260.
		assertEquals("Ajándék Coca-Cola 0,5 l", row(summary, 2, R.id.tv_leiras));
		assertEquals("0 Ft", row(summary, 2, R.id.tv_price));
		assertEquals("5,260 Ft", row(summary, 5, R.id.tv_price));
	}

	@Test
	public void theTotalNeverGoesBelowZero() {
		// A fixed amount of 99999 on the second server coupon makes the discount larger than the
		// whole sum, and the total must stop at 0 Ft.
		server.data.kuponok.get(1).addProperty("fixosszeg", 99999);

		OrderCommitActivity summary = summaryWithCoupon("MINUSZ500");

		assertEquals("0 Ft", row(summary, 5, R.id.tv_price));
	}

	@Test
	public void aFailedSubmitShowsTheServersMessageAndKeepsTheCart() {
		OrderCommitActivity summary = summaryWithCoupon(null);
		// Closing the shop after the summary is built makes the submit itself fail.
		server.data.beallitasok.addProperty("nyitva", 0);

		summary.onLeadasClick(null);
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		waitForDialog(summary.getString(R.string.msg_etterem_zarva));
		assertTrue(server.orders.isEmpty());
		assertTrue(host.current() == summary);
		// The cart still holds its two products in the local database, so nothing was lost.
		assertEquals(2, Database.getDatabase(summary).getKosarTartalom().size());
	}
}
