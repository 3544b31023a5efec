/*
 * Tests the product search screen. A search types a word, presses the keyboard's search key and
 * waits for the progress bar to disappear; results are listed like products, with size prices, and
 * a row opens the product card. The tests also cover words with spaces and commas, a second search
 * started before the first ended, the two-character minimum and the empty text when nothing
 * matches.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.KeresesActivity;
import org.renralor.android.pizzaplacc.activities.ProductInfoActivity;

public class SearchTest extends AppTestBase {

	private KeresesActivity openSearch() {
		CategoriesActivity categories = startApp();
		click(categories, R.id.btn_kereses);
		return host.waitForScreen(KeresesActivity.class);
	}

	/**
	 * The progress bar going away marks the end of the request, so the list is final when this
	 * returns.
	 */
	private void search(KeresesActivity search, String word) {
		type(search, R.id.edit_kereses, word);
		pressSearchKey(search);
		host.waitFor("search", () -> search.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	/**
	 * onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key, which starts the
	 * search.
	 */
	private void pressSearchKey(KeresesActivity search) {
		((EditText) search.findViewById(R.id.edit_kereses)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void aWordFindsProductsWithTheirSizesAndATapOpensTheCard() {
		KeresesActivity search = openSearch();

		// A lower-case word finds "Sonkás" because the server lower-cases both the query and the
		// product's name and description.
		search(search, "sonkás");

		assertEquals(1, list(search).getAdapter().getCount());
		assertEquals("Sonkás", rowText(search, 0, R.id.tv_name));
		assertEquals("32 cm: 2,290 Ft\n45 cm: 3,690 Ft\n50 cm: 4,490 Ft", rowText(search, 0, R.id.tv_ar));

		tapRow(search, 0);
		ProductInfoActivity card = host.waitForScreen(ProductInfoActivity.class);
		assertEquals("Sonkás", text(card, R.id.tv_name));
		assertEquals("Méret:\n32 cm", text(card, R.id.btn_meret));
	}

	@Test
	public void wordsWithSpacesAndCommasAreSentWhole() {
		KeresesActivity search = openSearch();

		// The server looks for "sonka, sajt" as one piece of text, so a single hit shows that it
		// arrived whole, neither split at the comma nor cut at the space.
		search(search, "sonka, sajt");

		assertEquals(1, list(search).getAdapter().getCount());
		assertEquals("Sonkás", rowText(search, 0, R.id.tv_name));
	}

	@Test
	public void aNewSearchBeforeTheLastEndsShowsTheNewResults() {
		KeresesActivity search = openSearch();
		type(search, R.id.edit_kereses, "sonkás");
		pressSearchKey(search);

		// The first search is not awaited, so the empty result of the later one must win,
		// whichever reply arrives last.
		search(search, "lasagne");

		assertEquals(View.VISIBLE, search.findViewById(R.id.tv_ures).getVisibility());
		assertEquals(View.GONE, list(search).getVisibility());
	}

	@Test
	public void fewerThanTwoCharactersAreRefused() {
		KeresesActivity search = openSearch();

		// Spaces around the word are not counted: " a " leaves a single character.
		type(search, R.id.edit_kereses, " a ");
		pressSearchKey(search);

		assertEquals("A kereséshez legalább 2 karaktert meg kell adni!", toast());
		assertEquals(View.GONE, list(search).getVisibility());
	}

	@Test
	public void noMatchShowsTheEmptyText() {
		KeresesActivity search = openSearch();

		search(search, "lasagne");

		assertEquals(View.VISIBLE, search.findViewById(R.id.tv_ures).getVisibility());
		assertTrue(list(search).getAdapter().isEmpty());
	}
}
