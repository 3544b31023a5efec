/*
 * errorOf pulls the private http field out of a fresh RemoteServices by reflection and returns the
 * message of the HttpServiceException that a request raises, so the test sees the same setup the
 * app uses.
 */
package org.renralor.android.pizzaplacc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Test;
import org.renralor.android.pizzaplacc.tools.HttpObjectServices;
import org.robolectric.RuntimeEnvironment;

/**
 * How the app turns the server's error replies into messages, as RemoteServices sets it up.
 */
public class HttpObjectServicesTest extends AppTestBase {

	private String errorOf(String url) throws Exception {
		Field field = RemoteServices.class.getDeclaredField("http");
		field.setAccessible(true);
		HttpObjectServices http = (HttpObjectServices) field.get(new RemoteServices(RuntimeEnvironment.getApplication()));
		try {
			http.getObject(url, Integer.class);
		} catch (HttpObjectServices.HttpServiceException e) {
			return e.getMessage();
		}
		// This is reached only when the request succeeds; fail throws, so the return after it only
		// satisfies the compiler.
		fail("no error for " + url);
		return null;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void errorCodesAreMappedShownRawOrReplacedByTheDefault() throws Exception {
		String api = Config.api_url + Config.apiUri + "vercode=4";

		assertEquals(string(R.string.msg_login_hiba), errorOf(api + "&type=kupon&action=check"));
		// A code with no mapping is passed through as the server sent it, while an unknown
		// endpoint falls back to the default message.
		assertEquals("unknown_type", errorOf(api + "&type=nincs"));
		assertEquals(string(R.string.msg_muvelet_hiba), errorOf(Config.api_url + "nincs.php"));

		setOnline(false);
		assertEquals(string(R.string.msg_no_net), errorOf(api + "&type=kupon"));
	}
}
