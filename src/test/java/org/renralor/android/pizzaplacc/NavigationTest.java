/*
 * Checks movement between screens: the bottom tabs, the header close and search buttons, the menu
 * dialog and links that leave the app. host.waitForScreen confirms each arrival, and host.external
 * is read for the intents the app sent out, for the browser check.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.CartActivity;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.InformaciokActivity;
import org.renralor.android.pizzaplacc.activities.KeresesActivity;
import org.renralor.android.pizzaplacc.activities.LoginActivity;
import org.renralor.android.pizzaplacc.activities.ProductsActivity;
import org.renralor.android.pizzaplacc.activities.SzorolapActivity;

public class NavigationTest extends AppTestBase {

	@Test
	public void eachTabOpensItsScreenAndTheCurrentTabDoesNothing() {
		CategoriesActivity categories = startApp();

		click(categories, R.id.kosar);
		CartActivity cart = host.waitForScreen(CartActivity.class);
		// Tapping the tab of the current screen must neither open a new screen nor finish this
		// one.
		click(cart, R.id.kosar);
		assertTrue(host.current() == cart);
		assertFalse(cart.isFinishing());

		click(cart, R.id.info);
		InformaciokActivity info = host.waitForScreen(InformaciokActivity.class);
		click(info, R.id.szorolap);
		SzorolapActivity leaflet = host.waitForScreen(SzorolapActivity.class);
		click(leaflet, R.id.profil);
		// Closing the login reached from the leaflet goes to the categories, not back to the
		// leaflet.
		host.waitForScreen(LoginActivity.class).onCloseClick(null);
		host.waitForScreen(CategoriesActivity.class);

		click(host.current(), R.id.kosar);
		cart = host.waitForScreen(CartActivity.class);
		// The etlap tab leads from the cart to the categories.
		click(cart, R.id.etlap);
		host.waitForScreen(CategoriesActivity.class);
	}

	@Test
	public void headerCloseAndSearchButtons() {
		CategoriesActivity categories = startApp();
		tapRow(categories, 0);
		ProductsActivity products = host.waitForScreen(ProductsActivity.class);

		click(products, R.id.btn_kereses);
		KeresesActivity search = host.waitForScreen(KeresesActivity.class);
		click(search, R.id.tv_header_close);
		host.waitForScreen(ProductsActivity.class);

		click(products, R.id.tv_header_close);
		// The identity check shows that closing the products returns to the same categories
		// instance, not a new one.
		assertTrue(host.waitForScreen(CategoriesActivity.class) == categories);
	}

	@Test
	public void menuDialogOffersItsItemsAndOpensTheInformation() {
		CategoriesActivity categories = startApp();

		click(categories, R.id.btn_more);

		ListView items = dialog().getListView();
		// The menu dialog offers two items, the first being menu_aktualitasok; item 1 opens the
		// information screen once host.step runs the click.
		assertEquals(2, items.getAdapter().getCount());
		assertEquals(categories.getString(R.string.menu_aktualitasok), items.getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(1);
		host.step();
		host.waitForScreen(InformaciokActivity.class);
	}

	@Test
	public void outsideLinksGoToTheBrowser() {
		CategoriesActivity categories = startApp();
		click(categories, R.id.info);
		InformaciokActivity info = host.waitForScreen(InformaciokActivity.class);

		// One link is reached through a clicked view and the other through a direct handler call;
		// both should produce ACTION_VIEW intents, which are collected in order after host.step.
		click(info, R.id.tv_renralor);
		info.onFacebookClick(null);
		host.step();

		List<String> opened = new ArrayList<>();
		for (Intent intent : host.external) {
			// Other intents are skipped, so only browser opens are compared.
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				opened.add(intent.getDataString());
			}
		}
		assertEquals(Arrays.asList("http://studio.example", "https://www.facebook.com/examplepage"), opened);
	}
}
