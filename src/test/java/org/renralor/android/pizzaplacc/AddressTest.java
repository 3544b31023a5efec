/*
 * Drives the address screens of a logged-in user against the test server: listing, adding,
 * changing and deleting addresses, the checks on the edit form, and the list closing itself when
 * no one is logged in. Every test logs in through the profile tab first, except the last.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.AddressListActivity;
import org.renralor.android.pizzaplacc.activities.EditAddressActivity;
import org.renralor.android.pizzaplacc.activities.ProfilActivity;

public class AddressTest extends AppTestBase {

	private AddressListActivity openAddresses() {
		ProfilActivity profile = logIn("teszt@example.com", "titok123");
		profile.onCimekClick(null);
		AddressListActivity addresses = host.waitForScreen(AddressListActivity.class);
		host.waitFor("addresses", () -> list(addresses).getAdapter().getCount() > 0);
		return addresses;
	}

	private void waitForCount(AddressListActivity addresses, int count) {
		// Requiring the list to be the current screen again also checks that the edit screen has
		// closed.
		host.waitFor(count + " addresses", () -> host.current() == addresses && list(addresses).getAdapter().getCount() == count);
	}

	@Test
	public void addChangeAndDeleteReloadTheList() {
		AddressListActivity addresses = openAddresses();
		assertEquals(2, list(addresses).getAdapter().getCount());
		// A row shows the two name parts, then the settlement and the street joined by a comma.
		assertEquals("Teszt Elek", rowText(addresses, 0, R.id.tv_name));
		assertEquals("Budapest, Fő utca 1.", rowText(addresses, 0, R.id.tv_address));
		assertEquals("Megnevezés: Iroda", rowText(addresses, 1, R.id.tv_cim_nev));

		addresses.onUjcimClick(null);
		EditAddressActivity add = host.waitForScreen(EditAddressActivity.class);
		assertEquals("Teszt", text(add, R.id.edit_vez_nev));
		// A new address has nothing to delete, so its delete button is hidden.
		assertEquals(View.INVISIBLE, add.findViewById(R.id.btn_torles).getVisibility());
		type(add, R.id.edit_telepules, "Győr");
		type(add, R.id.edit_utca_hazszam, "Baross út 3.");
		add.onOkClick(null);
		waitForCount(addresses, 3);
		assertEquals("Győr, Baross út 3.", rowText(addresses, 2, R.id.tv_address));

		tapRow(addresses, 1);
		EditAddressActivity change = host.waitForScreen(EditAddressActivity.class);
		assertEquals(change.getString(R.string.tv_cim_modositas), text(change, R.id.tv_title));
		type(change, R.id.edit_utca_hazszam, "Váci út 12.");
		change.onOkClick(null);
		host.waitFor("the changed address", () -> host.current() == addresses
				&& rowText(addresses, 1, R.id.tv_address).equals("Budapest, Váci út 12."));

		tapRow(addresses, 2);
		EditAddressActivity delete = host.waitForScreen(EditAddressActivity.class);
		delete.onDeleteClick(null);
		// Deleting asks for confirmation first; the row goes only after OK.
		assertEquals(delete.getString(R.string.msg_cim_torles_kerdes), dialogMessage());
		pressDialog(OK);
		waitForCount(addresses, 2);
		assertEquals(delete.getString(R.string.msg_cim_torolve), toast());
	}

	@Test
	public void theDefaultAddressCannotBeDeletedAndFieldsAreRequired() {
		AddressListActivity addresses = openAddresses();
		tapRow(addresses, 0);
		EditAddressActivity edit = host.waitForScreen(EditAddressActivity.class);

		type(edit, R.id.edit_telepules, "");
		edit.onOkClick(null);
		// The empty field is rejected at once, before any step of the host.
		assertEquals(edit.getString(R.string.msg_missing_field), toast());

		edit.onDeleteClick(null);
		pressDialog(OK);
		// Deleting the default address is refused after the confirmation. The edit screen stays
		// open and the server still holds both addresses.
		waitForToast(edit.getString(R.string.msg_cannot_delete_default));
		assertTrue(host.current() == edit);
		assertEquals(2, server.data.cimek.size());
	}

	@Test
	public void withoutALoginTheListCloses() {
		startApp();

		// startApp runs first so the app is up; opened with no user logged in, the list finishes
		// itself.
		assertTrue(host.start(AddressListActivity.class).isFinishing());
	}
}
