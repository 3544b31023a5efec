/*
 * Runs login, automatic re-login after a restart, logout and the forgotten-password flow against
 * the test server. Each test checks the screens, the user held by App and what is stored in the
 * app's SharedPreferences. prefs opens that store by the package name, and logIn, startApp and
 * restartApp come from the shared base.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.ElfelejtettJelszoActivity;
import org.renralor.android.pizzaplacc.activities.LoginActivity;
import org.renralor.android.pizzaplacc.activities.ProfilActivity;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTestBase {

	private SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("org.renralor.android.pizzaplacc", Context.MODE_PRIVATE);
	}

	@Test
	public void loginShowsTheProfileAndKeepsTheUser() {
		ProfilActivity profile = logIn("teszt@example.com", "titok123");

		assertEquals("teszt@example.com", text(profile, R.id.tv_email));
		assertEquals("Teszt Elek", text(profile, R.id.tv_nev));
		assertEquals("teszt@example.com", ((App) profile.getApplication()).getLoggedInUser().email);
		// The stored password must exist yet must not contain the typed one, so it is kept in some
		// changed form.
		assertEquals(1, prefs().getInt("user.id", 0));
		String saved = prefs().getString("user.jelszo", "");
		assertTrue(saved.length() > 0 && !saved.contains("titok123"));
		assertEquals("Elek", prefs().getString("user.keresztnev", null));
	}

	@Test
	public void wrongPasswordShowsTheMappedMessage() {
		startApp();
		click(host.current(), R.id.profil);
		LoginActivity login = host.waitForScreen(LoginActivity.class);
		type(login, R.id.edit_email, "teszt@example.com");
		type(login, R.id.edit_jelszo, "rossz");

		login.onLoginClick(null);

		// A wrong password ends in a toast; the login screen stays in front and no user is set.
		waitForToast(login.getString(R.string.msg_login_hiba));
		assertTrue(host.current() == login);
		assertNull(((App) login.getApplication()).getLoggedInUser());
	}

	@Test
	public void aSavedLoginIsFilledInAndLogsInByItself() throws Exception {
		logIn("teszt@example.com", "titok123");
		// After the restart, the profile tab must lead straight to the profile, which the saved
		// login makes possible.
		restartApp();
		startApp();

		click(host.current(), R.id.profil);

		ProfilActivity profile = host.waitForScreen(ProfilActivity.class);
		// The profile fields fill in after the automatic login completes, so the test waits for a
		// non-empty email.
		host.waitFor("the profile", () -> text(profile, R.id.tv_email).length() > 0);
		assertEquals("Teszt Elek", text(profile, R.id.tv_nev));
	}

	@Test
	public void logoutClearsTheStoredUserAndReturnsToTheCategories() {
		ProfilActivity profile = logIn("teszt@example.com", "titok123");

		profile.onLogoutClick(null);

		host.waitForScreen(CategoriesActivity.class);
		assertNull(((App) profile.getApplication()).getLoggedInUser());
		// Logout must remove the stored email and password, not just the user held by App.
		assertNull(prefs().getString("user.email", null));
		assertNull(prefs().getString("user.jelszo", null));
	}

	@Test
	public void forgottenPasswordOfAKnownEmailIsConfirmed() {
		startApp();
		click(host.current(), R.id.profil);
		LoginActivity login = host.waitForScreen(LoginActivity.class);
		type(login, R.id.edit_email, "teszt@example.com");
		login.onElfelejtettJelszoClick(null);
		ElfelejtettJelszoActivity forgotten = host.waitForScreen(ElfelejtettJelszoActivity.class);
		// The email typed on the login screen is carried over to the forgotten-password form.
		assertEquals("teszt@example.com", text(forgotten, R.id.edit_email));

		forgotten.onOkClick(null);

		waitForDialog(forgotten.getString(R.string.msg_jelszo_modositva));
		// Confirming the message leaves the flow and lands on the categories.
		pressDialog(OK);
		host.waitForScreen(CategoriesActivity.class);
	}

	@Test
	public void forgottenPasswordOfAnUnknownEmailShowsTheMappedError() {
		startApp();
		click(host.current(), R.id.profil);
		LoginActivity login = host.waitForScreen(LoginActivity.class);
		login.onElfelejtettJelszoClick(null);
		ElfelejtettJelszoActivity forgotten = host.waitForScreen(ElfelejtettJelszoActivity.class);
		type(forgotten, R.id.edit_email, "senki@example.com");

		forgotten.onOkClick(null);

		waitForDialog(forgotten.getString(R.string.msg_email_hiba));
		// An unknown email shows the mapped error and keeps the form open for another try.
		assertTrue(host.current() == forgotten);
	}
}
