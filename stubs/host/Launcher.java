package host;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.activities.CategoriesActivity;
import org.renralor.android.pizzaplacc.activities.SplashScreen;
import org.robolectric.RobolectricTestRunner;

import shop.ShopServer;

/**
 * STAND-IN for starting the app on a device: brings up the shop server's stand-in on a free port,
 * points the app at it (mobilapp_server), launches SplashScreen under Robolectric and prints what
 * the categories screen then lists.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		ShopServer server = ShopServer.start(0);
		System.setProperty("mobilapp_server", server.getAddress());
		System.out.println("Shop stand-in at " + server.getAddress());
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("The app did not reach its categories: " + failure.getMessage());
		}
		server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** The app's run inside Robolectric's Android environment. */
	@RunWith(RobolectricTestRunner.class)
	public static class Run {
		@Test
		public void launch() {
			Host host = new Host();
			host.start(SplashScreen.class);
			CategoriesActivity categories = host.waitForScreen(CategoriesActivity.class);
			ListView list = (ListView) categories.findViewById(R.id.listView);
			TextView empty = (TextView) categories.findViewById(R.id.tv_kat_ures);
			host.waitFor("the category list", () -> list.getAdapter().getCount() > 0 || empty.isShown());
			System.out.println("Categories screen:");
			if (list.getAdapter().getCount() == 0) {
				System.out.println("  " + empty.getText());
			}
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_name);
				System.out.println("  " + name.getText());
			}
		}
	}
}
