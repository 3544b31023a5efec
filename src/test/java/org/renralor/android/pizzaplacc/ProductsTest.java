/*
 * Tests the product list screen against the shop server's data. They cover pizza rows with one
 * price line per size, plain rows with a single price, and the choice group names appended to each
 * description. They also cover thumbnails, the empty text for an empty category or a failed size
 * download, and opening a product's card from a row. One test uses ImageManager directly to check
 * how a resized thumbnail's stamp is stored and replaced. Another builds the screen outside Host
 * to test two downloads that finish before the main thread handles them.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.ProductInfoActivity;
import org.renralor.android.pizzaplacc.activities.ProductsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProductsTest extends AppTestBase {

	/**
	 * Starts from the categories screen as a user would, then waits until the progress bar is
	 * gone, so the rows or the empty text are final before the test asserts.
	 */
	private ProductsActivity openCategory(int position) {
		CategoriesActivity categories = startApp();
		tapRow(categories, position);
		ProductsActivity products = host.waitForScreen(ProductsActivity.class);
		host.waitFor("products", () -> products.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return products;
	}

	@Test
	public void pizzaCategoryListsPricesPerSizeWithChoicesAndPictures() {
		ProductsActivity products = openCategory(0);

		assertEquals(3, list(products).getAdapter().getCount());
		assertEquals("Margherita", rowText(products, 0, R.id.tv_name));
		// The choice groups follow the description after a blank line, named after "Választható:".
		assertEquals("Paradicsomszósz, mozzarella, bazsalikom\n\nVálasztható: Extra feltét", rowText(products, 0, R.id.tv_leiras));
		// Each size gets its own line, "size: price Ft", in the order of the size list; the second
		// pizza has three sizes where Margherita has two.
		assertEquals("32 cm: 1,990 Ft\n45 cm: 3,290 Ft", rowText(products, 0, R.id.tv_ar));
		assertEquals("32 cm: 2,290 Ft\n45 cm: 3,690 Ft\n50 cm: 4,490 Ft", rowText(products, 1, R.id.tv_ar));

		ListView list = list(products);
		// getView with a null convertView inflates a new row, whose thumbnail is filled in later;
		// the wait ends only once a bitmap 64 pixels high is set.
		ImageView image = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.image);
		host.waitFor("thumbnail", () -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 64);
	}

	@Test
	public void pizzaListIsBuiltWhenBothDownloadsFinishBeforeTheScreenHandlesThem() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsActivity.class);
		intent.putExtra("kategoria", "{\"id\":1,\"nev_hu\":\"Pizzák\",\"pizza\":1}");
		// The screen is built directly, not through Host, so the main looper stays idle until both
		// downloads have finished.
		ProductsActivity products = Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
		// The main thread is busy while both downloads finish, then handles both results at once.
		Thread.sleep(1500);
		// One idle call delivers both results back to back; the list must still come out built and
		// visible, with the size prices filled in.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, list(products).getVisibility());
		assertEquals(View.GONE, products.findViewById(R.id.tv_kat_ures).getVisibility());
		assertEquals("32 cm: 1,990 Ft\n45 cm: 3,290 Ft", rowText(products, 0, R.id.tv_ar));
	}

	@Test
	public void pizzaCategoryWhoseSizesFailToLoadShowsItsEmptyText() {
		// The size request then answers null, and a pizza category cannot be listed without sizes.
		server.data.meretek = null;

		ProductsActivity products = openCategory(0);

		assertEquals(View.VISIBLE, products.findViewById(R.id.tv_kat_ures).getVisibility());
		assertEquals(View.GONE, list(products).getVisibility());
	}

	@Test
	public void aResizedThumbnailIsStoredWithItsStampAndANewerOneReplacesIt() {
		App app = (App) RuntimeEnvironment.getApplication();
		ImageManager images = new ImageManager(app, "product_thumb");
		// Only the small size's saved height is set here, and the getImage calls below ask for
		// that size.
		images.setSavedMaxHeight(32, ImageManager.SIZE_SMALL);
		String url = server.getAddress() + "/img/pizza.png";
		// Stamps are kept in this preferences file, keyed by the thumbnail's absolute path.
		SharedPreferences stamps = app.getSharedPreferences("fileModifiedDates", 0);

		images.getImage(999, url, ImageManager.SIZE_SMALL, 1, true);
		File thumbnail = images.getDownloadedLogo(999, ImageManager.SIZE_SMALL);
		assertNotNull(thumbnail);
		// getInt defaults to 0, so reading 1 shows that the stamp passed to getImage was written.
		assertEquals(1, stamps.getInt(thumbnail.getAbsolutePath(), 0));

		images.getImage(999, url, ImageManager.SIZE_SMALL, 2, true);
		// The same file path now holds stamp 2, so a newer stamp replaces the stored thumbnail's
		// entry rather than adding a second one.
		assertEquals(2, stamps.getInt(thumbnail.getAbsolutePath(), 0));
	}

	@Test
	public void plainCategoryShowsOnePriceAndItsChoiceGroups() {
		ProductsActivity products = openCategory(1);

		// A category without sizes shows a single price with no size label.
		assertEquals("1,890 Ft", rowText(products, 0, R.id.tv_ar));
		assertTrue(rowText(products, 0, R.id.tv_leiras).endsWith("Választható: Köret, Szósz"));
		// Each product lists its own groups: the first has Szósz, the second Hús.
		assertTrue(rowText(products, 1, R.id.tv_leiras).endsWith("Választható: Köret, Hús"));
	}

	@Test
	public void emptyCategoryShowsItsEmptyText() {
		// The category at position 3 has no products, so only the empty text shows.
		ProductsActivity products = openCategory(3);

		assertEquals(View.VISIBLE, products.findViewById(R.id.tv_kat_ures).getVisibility());
		assertEquals(View.GONE, list(products).getVisibility());
	}

	@Test
	public void tappingAProductOpensItsCard() {
		ProductsActivity products = openCategory(0);

		tapRow(products, 1);

		ProductInfoActivity card = host.waitForScreen(ProductInfoActivity.class);
		assertEquals("Sonkás", text(card, R.id.tv_name));
		// The card shows the product's category name as well as its own name.
		assertEquals("Pizzák", text(card, R.id.tv_kat));
	}
}
