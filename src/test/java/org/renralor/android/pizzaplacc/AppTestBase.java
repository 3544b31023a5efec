package org.renralor.android.pizzaplacc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.KiegValasztasActivity;
import org.renralor.android.pizzaplacc.activities.LoginActivity;
import org.renralor.android.pizzaplacc.activities.ProductInfoActivity;
import org.renralor.android.pizzaplacc.activities.ProductsActivity;
import org.renralor.android.pizzaplacc.activities.ProfilActivity;
import org.renralor.android.pizzaplacc.activities.SplashScreen;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import shop.ShopServer;

/**
 * Runs the app under Robolectric against the shop server's stand-in, started once in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static ShopServer server;
	protected Host host;

	@BeforeClass
	public static void startServer() throws Exception {
		// Static, so one server serves every test class in this JVM.
		if (server == null) {
			// Port 0 lets the system pick a free port.
			server = ShopServer.start(0);
			// The app under test takes its server address from this property.
			System.setProperty("mobilapp_server", server.getAddress());
		}
	}

	@Before
	public void newProcess() throws Exception {
		// Each test starts from the server's starting data.
		server.reset();
		host = new Host();
		// Also clears the database singleton, so the next start opens its database anew.
		closeDatabase();
	}

	/** The app's process ends and a new one starts: open screens, the user and the database go. */
	protected void restartApp() throws Exception {
		App app = (App) RuntimeEnvironment.getApplication();
		// Cleared so the next start runs the tasks done after opening again, as a new process
		// would.
		app.setTasksDoneAfterOpen(false);
		app.setLoggedInUser(null);
		host = new Host();
		closeDatabase();
	}

	private void closeDatabase() throws Exception {
		// Each test is a new process of the app: the database singleton of the last one goes.
		Field singleton = Database.class.getDeclaredField("singleton");
		// The field is private and static, so reflection is the only way to clear it.
		singleton.setAccessible(true);
		if (singleton.get(null) != null) {
			((Database) singleton.get(null)).close();
		}
		singleton.set(null, null);
	}

	/** Starts the app from its launcher screen and waits for the filled category list. */
	protected CategoriesActivity startApp() {
		host.start(SplashScreen.class);
		CategoriesActivity categories = host.waitForScreen(CategoriesActivity.class);
		// Categories arrive from the server after the screen opens.
		host.waitFor("categories", () -> list(categories).getAdapter().getCount() > 0);
		return categories;
	}

	/** Opens a product card from the categories: the app is started first if it is not running. */
	protected ProductInfoActivity openProduct(int category, int product) {
		CategoriesActivity categories;
		if (host.current() == null) {
			categories = startApp();
		} else {
			// Goes back through the menu tab, so any screen can be the starting point.
			click(host.current(), R.id.etlap);
			categories = host.waitForScreen(CategoriesActivity.class);
			host.waitFor("categories", () -> list(categories).getAdapter().getCount() > 0);
		}
		tapRow(categories, category);
		ProductsActivity products = host.waitForScreen(ProductsActivity.class);
		// The adapter is null until the products have loaded.
		host.waitFor("products", () -> list(products).getAdapter() != null && list(products).getAdapter().getCount() > product);
		tapRow(products, product);
		ProductInfoActivity card = host.waitForScreen(ProductInfoActivity.class);
		// The progress bar is gone once the card's extras have loaded.
		host.waitFor("extras", () -> card.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return card;
	}

	/** Opens a chooser with its button and picks a row; returns the rows it offered. */
	protected int choose(ProductInfoActivity card, int buttonId, int row) {
		click(card, buttonId);
		KiegValasztasActivity chooser = host.waitForScreen(KiegValasztasActivity.class);
		int rows = list(chooser).getAdapter().getCount();
		tapRow(chooser, row);
		host.waitForScreen(ProductInfoActivity.class);
		return rows;
	}

	/**
	 * Child indexes in the footer layout; they must follow any change to that layout.
	 */
	protected static final int MINUS = 0, PLUS = 2, TO_CART = 5;

	/** Presses a button of the card's footer: -, +, or "to cart". */
	protected void footer(ProductInfoActivity card, int index) {
		((LinearLayout) card.findViewById(R.id.footer)).getChildAt(index).performClick();
		host.step();
	}

	/**
	 * Each topping is every second child of ll_feltetek.
	 */
	protected void tapTopping(ProductInfoActivity card, int topping) {
		((LinearLayout) card.findViewById(R.id.ll_feltetek)).getChildAt(2 * topping).performClick();
	}

	/** Logs in from the profile tab and returns the profile showing the user. */
	protected ProfilActivity logIn(String email, String password) {
		startApp();
		click(host.current(), R.id.profil);
		LoginActivity login = host.waitForScreen(LoginActivity.class);
		type(login, R.id.edit_email, email);
		type(login, R.id.edit_jelszo, password);
		login.onLoginClick(null);
		ProfilActivity profile = host.waitForScreen(ProfilActivity.class);
		host.waitFor("the profile", () -> text(profile, R.id.tv_email).length() > 0);
		return profile;
	}

	protected ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	/** Taps a row of a list as the user would. */
	protected void tapRow(Activity activity, int position) {
		ListView list = list(activity);
		// The row view is built from the adapter, so the tap does not depend on the list having
		// been laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Lets posted work and the screen change run before the test goes on.
		host.step();
	}

	protected String rowText(Activity activity, int position, int viewId) {
		ListView list = list(activity);
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
	}

	protected void click(Activity activity, int viewId) {
		View view = activity.findViewById(viewId);
		view.performClick();
		host.step();
	}

	protected String text(Activity activity, int viewId) {
		return ((TextView) activity.findViewById(viewId)).getText().toString();
	}

	/**
	 * Sets the text directly; no key events reach the field.
	 */
	protected void type(Activity activity, int viewId, String text) {
		((TextView) activity.findViewById(viewId)).setText(text);
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	protected void pressDialog(int which) {
		dialog().getButton(which).performClick();
		host.step();
	}

	protected void waitForToast(String expected) {
		host.waitFor("toast " + expected, () -> expected.equals(toast()));
	}

	protected void waitForDialog(String message) {
		host.waitFor("dialog " + message, () -> dialog() != null && dialog().isShowing()
				&& shadowOf(dialog()).getMessage() != null && message.equals(dialogMessage()));
	}

	/** Messages of the dialogs shown so far and still showing. */
	protected List<String> shownDialogs() {
		List<String> messages = new ArrayList<>();
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown instanceof AlertDialog && shadowOf((AlertDialog) shown).getMessage() != null) {
				messages.add(shadowOf((AlertDialog) shown).getMessage().toString());
			}
		}
		return messages;
	}

	/** Turns the device's network on or off. */
	protected void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device read as offline.
		shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	protected static final int OK = DialogInterface.BUTTON_POSITIVE;
}
