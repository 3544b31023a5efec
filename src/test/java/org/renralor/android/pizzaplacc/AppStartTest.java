/*
 * Checks a cold start: the splash screen leads to four categories with "Pizzák" first. Exactly one
 * usage log reaches the server, and it carries the version name 1.1.2.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;

public class AppStartTest extends AppTestBase {

	@Test
	public void splashSendsTheLogAndOpensTheCategories() {
		CategoriesActivity categories = startApp();

		assertEquals(4, list(categories).getAdapter().getCount());
		assertEquals("Pizzák", rowText(categories, 0, R.id.tv_name));
		assertEquals(1, server.logs.size());
		assertEquals("1.1.2", server.logs.get(0).get("vername").getAsString());
		assertTrue(categories.getApplication() instanceof App);
	}
}
