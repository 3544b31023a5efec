/*
 * Tests registration and the editing of a user's own data through EditUserActivity, against the
 * users and addresses the shop server keeps. A new user must accept a consent dialog before the
 * form is sent; the dialog also links the privacy page and can be backed out of. The tests check
 * the form's rules one by one, with the taken e-mail address known only to the server. They also
 * check that an edited profile shows at once and that the saved login still works after a restart,
 * with or without a new password.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.EditUserActivity;
import org.renralor.android.pizzaplacc.activities.LoginActivity;
import org.renralor.android.pizzaplacc.activities.ProfilActivity;

public class RegisterAndEditUserTest extends AppTestBase {

	/**
	 * With nobody logged in, the profile button leads to the login screen, whose register handler
	 * opens the empty form.
	 */
	private EditUserActivity openRegistration() {
		startApp();
		click(host.current(), R.id.profil);
		host.waitForScreen(LoginActivity.class).onRegisterClick(null);
		return host.waitForScreen(EditUserActivity.class);
	}

	/**
	 * Every field is overwritten on each call, so each step of registrationFormChecksEachRule
	 * starts from a full, valid form except for the value under test.
	 */
	private void fill(EditUserActivity form, String email, String password, String again) {
		type(form, R.id.edit_email, email);
		type(form, R.id.edit_jelszo, password);
		type(form, R.id.edit_jelszo_ujra, again);
		type(form, R.id.edit_vezeteknev, "Kovács");
		type(form, R.id.edit_keresztnev, "Anna");
		type(form, R.id.edit_telefon, "+36209876543");
		type(form, R.id.edit_telepules, "Szeged");
		type(form, R.id.edit_utca, "Kárász utca");
		type(form, R.id.edit_hazszam, "5");
	}

	/** Presses OK and accepts the consent dialog. */
	private void submit(EditUserActivity form) {
		form.onOkClick(null);
		pressDialog(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void registeringLogsTheNewUserInWithADefaultAddress() {
		EditUserActivity form = openRegistration();
		// The hint about the password is hidden on a new registration.
		assertEquals(View.GONE, form.findViewById(R.id.tv_jelszo_info).getVisibility());
		fill(form, "anna@example.com", "jelszo1", "jelszo1");

		form.onOkClick(null);
		assertEquals(form.getString(R.string.pop_msg_hozzajarulas), dialogMessage());
		pressDialog(DialogInterface.BUTTON_POSITIVE);

		ProfilActivity profile = host.waitForScreen(ProfilActivity.class);
		host.waitFor("the profile", () -> text(profile, R.id.tv_email).length() > 0);
		assertEquals("anna@example.com", text(profile, R.id.tv_email));
		assertEquals("Kovács Anna", text(profile, R.id.tv_nev));
		// The newest address belongs to the new user; the server joins street and house number,
		// "Kárász utca" + " " + "5", and marks the address as the default.
		JsonObject address = server.data.cimek.get(server.data.cimek.size() - 1);
		assertEquals("Kárász utca 5", address.get("utca").getAsString());
		assertEquals(1, address.get("alapertelmezett").getAsInt());
	}

	@Test
	public void theFormWithNobodyLoggedInSavesAsARegistration() {
		// Opened straight from the launcher with nobody logged in, the form has no user to update
		// and so registers.
		EditUserActivity form = (EditUserActivity) host.start(EditUserActivity.class);
		fill(form, "anna@example.com", "jelszo1", "jelszo1");

		submit(form);

		host.waitFor("the registration", () -> form.isFinishing());
		// Index 1 is the new user, after the one user the shop data starts with.
		assertEquals("anna@example.com", server.data.felhasznalok.get(1).get("email").getAsString());
	}

	@Test
	public void registrationFormChecksEachRule() {
		EditUserActivity form = openRegistration();

		fill(form, "anna@example.com", "jelszo1", "jelszo1");
		// A house number of only a space counts as missing, and focus moves to that field.
		type(form, R.id.edit_hazszam, " ");
		submit(form);
		assertEquals(form.getString(R.string.msg_missing_field), toast());
		assertTrue(form.findViewById(R.id.edit_hazszam).isFocused());

		// An address without a domain ending is refused at once.
		fill(form, "anna@example", "jelszo1", "jelszo1");
		submit(form);
		assertEquals(form.getString(R.string.msg_email_error), toast());

		fill(form, "anna@example.com", "jelszo1", "jelszo2");
		submit(form);
		assertEquals(form.getString(R.string.msg_jelszo_nem_egyezik), toast());

		// The taken address is only known to the server, so this message is awaited rather than
		// read at once; TESZT in capitals still clashes because the server compares addresses
		// ignoring case.
		fill(form, "TESZT@example.com", "jelszo1", "jelszo1");
		submit(form);
		waitForToast(form.getString(R.string.msg_email_reserved));
		assertTrue(host.current() == form);
	}

	@Test
	public void consentDialogLinksThePrivacyPageAndBackDoesNotSave() {
		EditUserActivity form = openRegistration();
		fill(form, "anna@example.com", "jelszo1", "jelszo1");

		form.onOkClick(null);
		// The neutral button opens the privacy page; the negative one then closes the dialog
		// without sending anything.
		pressDialog(DialogInterface.BUTTON_NEUTRAL);
		form.onOkClick(null);
		pressDialog(DialogInterface.BUTTON_NEGATIVE);

		// The privacy page is for a browser, so Host keeps its intent in external instead of
		// opening a screen.
		Intent privacy = host.external.get(host.external.size() - 1);
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals(Config.adatkezeles_url, privacy.getDataString());
		// Still only the user from the shop data, so backing out saved nothing.
		assertEquals(1, server.data.felhasznalok.size());
		assertTrue(host.current() == form);
	}

	@Test
	public void ownDataIsFilledSavedAndANewPasswordUsedFromThenOn() throws Exception {
		ProfilActivity profile = logIn("teszt@example.com", "titok123");
		profile.onModositasClick(null);
		EditUserActivity form = host.waitForScreen(EditUserActivity.class);
		assertEquals(form.getString(R.string.tv_adatmodositas), text(form, R.id.tv_title));
		assertEquals("teszt@example.com", text(form, R.id.edit_email));
		assertEquals("+36301234567", text(form, R.id.edit_telefon));
		// Editing one's own data hides the settlement row that registration shows.
		assertEquals(View.GONE, form.findViewById(R.id.ll_telepules).getVisibility());

		type(form, R.id.edit_keresztnev, "Ödön");
		type(form, R.id.edit_jelszo, "uj-jelszo");
		type(form, R.id.edit_jelszo_ujra, "uj-jelszo");
		form.onOkClick(null);

		host.waitFor("the profile", () -> host.current() == profile && text(profile, R.id.tv_nev).equals("Teszt Ödön"));
		// The server stores the new password, since a non-empty jelszo replaces the old one.
		assertEquals("uj-jelszo", server.data.felhasznalok.get(0).get("jelszo").getAsString());

		// After the restart the app logs in from its saved login, which must now hold the new
		// password or the profile would not load.
		restartApp();
		startApp();
		click(host.current(), R.id.profil);
		ProfilActivity again = host.waitForScreen(ProfilActivity.class);
		host.waitFor("the profile after the saved login", () -> text(again, R.id.tv_nev).equals("Teszt Ödön"));
	}

	@Test
	public void savingOwnDataWithoutANewPasswordKeepsTheSavedLogin() throws Exception {
		ProfilActivity profile = logIn("teszt@example.com", "titok123");
		profile.onModositasClick(null);
		EditUserActivity form = host.waitForScreen(EditUserActivity.class);
		type(form, R.id.edit_telefon, "+36701112233");
		// No password is typed, so the server keeps the old one and the saved login must not be
		// changed.
		form.onOkClick(null);
		host.waitFor("the profile", () -> host.current() == profile);

		restartApp();
		startApp();
		click(host.current(), R.id.profil);

		ProfilActivity again = host.waitForScreen(ProfilActivity.class);
		host.waitFor("the profile after the saved login", () -> text(again, R.id.tv_email).equals("teszt@example.com"));
	}
}
