/*
 * Drives the product card screen through the AppTestBase helpers against the shop server's data.
 * It checks how size, toppings and quantity change the price, and that add-to-cart is blocked
 * until the required choice groups are made, even when one group's options fail to load. It also
 * checks the message for a product that cannot be ordered. The last test builds the card directly
 * and lets two downloads finish before the main thread runs, to check that the chooser is built
 * only once.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.CartActivity;
import org.renralor.android.pizzaplacc.activities.ProductInfoActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProductCardTest extends AppTestBase {

	@Test
	public void pizzaCardPricesSizeToppingsAndQuantity() {
		// The first size is preselected, so the price starts at the 32 cm price that the products
		// list also shows for Margherita.
		ProductInfoActivity card = openProduct(0, 0);
		assertEquals("Méret:\n32 cm", text(card, R.id.btn_meret));
		assertEquals("1,990", text(card, R.id.tv_termeklap_ar));

		// Expecting 2 ties this to the two sizes the data gives Margherita, 32 and 45 cm; index 1
		// picks 45 cm.
		assertEquals(2, choose(card, R.id.btn_meret, 1));
		assertEquals("Méret:\n45 cm", text(card, R.id.btn_meret));
		// The shown price stays the plain 45 cm price; the packaging fee is only named on its own
		// line, not added in.
		assertEquals("3,290", text(card, R.id.tv_termeklap_ar));
		assertEquals("+ 250 Ft csomagolás", text(card, R.id.tv_price_csomag));

		tapTopping(card, 0);
		assertTrue(((CheckBox) ((LinearLayout) card.findViewById(R.id.ll_feltetek)).getChildAt(0).findViewById(R.id.checkBox)).isChecked());
		// The first topping adds 450: 3,290 + 450 = 3,740.
		assertEquals("3,740", text(card, R.id.tv_termeklap_ar));
		footer(card, PLUS);
		assertEquals("2", text(card, R.id.tv_termeklap_mennyiseg));
		// The quantity multiplies the whole price, topping included: 2 × 3,740 = 7,480.
		assertEquals("7,480", text(card, R.id.tv_termeklap_ar));
		footer(card, MINUS);
		footer(card, MINUS);
		// Two taps on minus from 2 leave 1, so the quantity stops at 1 rather than reaching 0.
		assertEquals("1", text(card, R.id.tv_termeklap_mennyiseg));
		tapTopping(card, 0);
		assertEquals("3,290", text(card, R.id.tv_termeklap_ar));

		ImageView image = (ImageView) card.findViewById(R.id.image);
		// The picture arrives asynchronously, so waitFor keeps the host running until a bitmap is
		// set and visible.
		host.waitFor("picture", () -> image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void requiredChoicesBlockUntilMadeAndWithoutCountsAsAChoice() {
		ProductInfoActivity card = openProduct(1, 0);
		assertEquals("Köret választás...", text(card, R.id.btn_koret));

		footer(card, TO_CART);
		// Both missing groups are named in one message, in order, rather than one per tap.
		assertEquals("Választani kell: Köret, Szósz", toast());

		// The without-side entry at index 0 counts as a choice, so Köret no longer blocks.
		assertEquals(3, choose(card, R.id.btn_koret, 0));
		assertEquals("Köret:\nKöret nélkül kérem", text(card, R.id.btn_koret));
		assertEquals(2, choose(card, R.id.btn_szosz, 1));
		assertEquals("Szósz:\nBBQ szósz", text(card, R.id.btn_szosz));
		// With no side chosen, the price is this product's base price plus the BBQ sauce.
		assertEquals("2,040", text(card, R.id.tv_termeklap_ar));

		footer(card, TO_CART);
		host.waitForScreen(CartActivity.class);
	}

	@Test
	public void aRequiredChoiceWhoseDownloadFailsStillBlocks() {
		// A non-numeric price on every category 11 product makes those options fail to load; the
		// message below shows that this is the Köret group.
		for (JsonObject product : server.data.termekek) {
			if (product.get("kategoria").getAsInt() == 11) {
				product.addProperty("ar", "sok");
			}
		}
		ProductInfoActivity card = openProduct(1, 0);
		choose(card, R.id.btn_szosz, 0);

		footer(card, TO_CART);

		assertEquals("Választani kell: Köret", toast());
		// The card stays on top, so no cart screen was opened.
		assertTrue(host.current() == card);
	}

	@Test
	public void productThatCannotBeOrderedSaysSo() {
		ProductInfoActivity card = openProduct(0, 2);

		footer(card, TO_CART);

		assertEquals(card.getString(R.string.msg_nem_rendelheto), toast());
		assertTrue(host.current() == card);
	}

	@Test
	public void withoutEntryIsOfferedOnceWhenTheDownloadsFinishTogether() throws Exception {
		JsonObject burger = server.data.termekek.get(3);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductInfoActivity.class);
		intent.putExtra("termek", burger.toString());
		// The activity is built outside Host so that nothing runs the main looper between setup
		// and the sleep.
		ProductInfoActivity card = Robolectric.buildActivity(ProductInfoActivity.class, intent).setup().get();
		// The main thread is busy while both downloads finish, then handles both results at once.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();

		card.onKoretClick(null);

		String koretek = shadowOf(card).getNextStartedActivity().getStringExtra("koretek");
		// Splitting with limit -1 keeps trailing empty pieces, so the number of pieces minus one
		// is the number of occurrences: "x nélkül kérem y" gives 2 pieces, that is 1 entry.
		assertEquals(1, koretek.split("nélkül kérem", -1).length - 1);
	}
}
