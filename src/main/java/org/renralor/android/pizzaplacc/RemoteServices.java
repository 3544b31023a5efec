/*
 * Client for the shop's HTTP API. It builds query URLs, sends them through an HttpObjectServices
 * instance that turns responses into entity classes, and returns the results. createApiUrl reads
 * the static app field that the constructor sets, so an instance must exist before any API call.
 * Every API URL carries the app version code and a type, followed by the call's own query
 * parameters. Write calls post a TreeMap of named objects. Content files and logos skip the helper
 * and use URLConnection with timeouts, returning null on failure.
 */
package org.renralor.android.pizzaplacc;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.renralor.android.pizzaplacc.entities.Beallitas;
import org.renralor.android.pizzaplacc.entities.Cim;
import org.renralor.android.pizzaplacc.entities.FizMod;
import org.renralor.android.pizzaplacc.entities.Kategoria;
import org.renralor.android.pizzaplacc.entities.Kupon;
import org.renralor.android.pizzaplacc.entities.LogNaplo;
import org.renralor.android.pizzaplacc.entities.Login;
import org.renralor.android.pizzaplacc.entities.Meret;
import org.renralor.android.pizzaplacc.entities.Order;
import org.renralor.android.pizzaplacc.entities.SzallMod;
import org.renralor.android.pizzaplacc.entities.Termek;
import org.renralor.android.pizzaplacc.entities.User;
import org.renralor.android.pizzaplacc.tools.HttpObjectServices;
import org.renralor.android.pizzaplacc.tools.Tools;

public class RemoteServices {
	private HttpObjectServices http = null;
	/**
	 * Static and overwritten by each constructor call, so the last instance built decides which
	 * application is used.
	 */
	private static Application app;
	
	public RemoteServices(Application _app) {
		app = _app;
		
		http = new HttpObjectServices("", "", "", null, app);
		http.setDefaultErrMessage(app.getString(R.string.msg_muvelet_hiba));
		http.setNetErrMessage(app.getString(R.string.msg_net_hiba));
		http.setNoNetErrMessage(app.getString(R.string.msg_no_net));
		
		// Maps each error key to the string resource id of its message.
		HttpObjectServices.ErrorMessages em = new HttpObjectServices.ErrorMessages();
		em.put("login_hiba", R.string.msg_login_hiba);
		em.put("missing_field", R.string.msg_missing_field);
		em.put("cannot_delete_default", R.string.msg_cannot_delete_default);
		em.put("email_error", R.string.msg_email_error);
		em.put("email_reserved", R.string.msg_email_reserved);
		em.put("username_reserved", R.string.msg_username_reserved);
		em.put("store_closed", R.string.msg_etterem_zarva);
		em.put("email_hiba", R.string.msg_email_hiba);
		
		http.setErrMessages(em);
		
		http.setCompressionEnabled(true);
	}
	
	// ----------------------------------------------------------------------------------------------------
	
	private static String createApiUrl(String params, String syncType) throws UnsupportedEncodingException {
		
		Context context = app.getApplicationContext();
		// Stays -1 if the package lookup fails, so the server then receives vercode=-1.
		int version_code = -1;
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version_code = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		
		String paramsText = "vercode="+version_code;
		if (syncType != null)
			paramsText += "&type="+syncType;
		
		// The query text is appended directly after Config.apiUri. Example: version 7, type
		// beallitasok and params "sync=meret" give "vercode=7&type=beallitasok&sync=meret".
		String result = Config.api_url+Config.apiUri+(params != null? paramsText+"&"+params : paramsText ); 
		
		Log.i("pizzaplacc", "createApiUrl: "+result);
		return result;
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------------
	
	
	public void sendLog(LogNaplo log) throws Exception {
		// Posted to log.php with no result class, so no reply object is parsed.
		http.postObject(Config.api_url+"log.php", log, null);
	}
	
	// -------------------------------------------------------------------------------------------------------------------------------------
	
	public Beallitas syncBeallitasok(String mezo) throws Exception {
		// mezo is appended as given, and only when it is non-null.
		String params = "sync=beallitasok"+ ( (mezo != null) ? "&mezo="+mezo : "");
		String url = createApiUrl(params, "beallitasok");
		
		return (Beallitas)http.getObject(url, Beallitas.class);
	}
	
	public List<Meret> syncMeretek() throws Exception {
		String params = "sync=meret";
		String url = createApiUrl(params, "beallitasok");
		
		// Arrays.asList returns a fixed-size list backed by the array, so add or remove on it
		// throws.
		return Arrays.asList((Meret[])http.getObject(url, Meret[].class));
	}
	
	public List<Kategoria> syncKategoriak() throws Exception {
		String params = "sync=kategoria";
		String url = createApiUrl(params, "termek");
		
		return Arrays.asList((Kategoria[])http.getObject(url, Kategoria[].class));
	}
	
	
	/**
	 * kat of 0 or less means no category filter. The params start with "&", which joins them onto
	 * "sync=termek". keres is URL-encoded as UTF-8, so spaces or "&" in it stay part of the word.
	 */
	public LinkedList<Termek> getTermekek(int kat, String ids, String keres, boolean kosar) throws Exception {
		
		String params = "";
		
		if (kat > 0)
			params += "&kategoria="+kat;
		
		if (ids != null)
			params += "&ids="+ids;
		
		if (keres != null)
			params += "&keres="+URLEncoder.encode(keres, "UTF-8");
		
		// Example: kat 3, ids null, keres "sajt", kosar true give
		// "sync=termek&kategoria=3&keres=sajt&kosar=true".
		String urlParams = "sync=termek"+ (kosar ? params+"&kosar=true" : params);
		String url = createApiUrl(urlParams, "termek");
		
		Termek[] termekek = (Termek[])http.getObject(url, Termek[].class);
		// Copied into a LinkedList so callers can add and remove products.
		return new LinkedList<Termek>(Arrays.asList(termekek));
	}


	// --------------------------------------- User -------------------------------------------------------------------------

	public User userLogin(Login login) throws Exception {
		String url = createApiUrl("action=login", "user");
		// The password from the login is set on the returned user, and removeNullStrings is then
		// applied to it.
		User user = (User)http.postObject(url, login, User.class);
		user.jelszo = login.jelszo;
		Tools.removeNullStrings(user);
		return user;
	}
	
	public int userUpdate(Login login, User user) throws Exception {
		// TreeMap iterates keys in sorted order, so "login" always comes before "user" in the
		// posted map.
		Map<String, Object> postobj = new TreeMap<String, Object>();
		
		postobj.put("login",login);
		postobj.put("user", user);
		String url = createApiUrl("action=update", "user");
		return (Integer)http.postObject(url, postobj, Integer.class);
	}
	
	public int userRegister(User user) throws Exception {
		Map<String, Object> postobj = new TreeMap<String, Object>();
		
		postobj.put("user", user);
		String url = createApiUrl("action=register", "user");
		int ret = (Integer)http.postObject(url, postobj, Integer.class);
		// The id returned by the server is written back into the user object the caller passed in.
		user.id = ret;
		return ret;
	}
	
	public int userElfelejtettJelszo(String email) throws Exception {
		Map<String, Object> postobj = new TreeMap<String, Object>();
		postobj.put("email", email);
		String url = createApiUrl("action=elfelejtett_jelszo", "user");
		return (Integer)http.postObject(url, postobj, Integer.class);
	}
	
	public List<Cim> userCimek(Login login) throws Exception {
		String url = createApiUrl("action=cimek", "user");
		return Arrays.asList((Cim[])http.postObject(url, login, Cim[].class));
	}
	
	public int userCimUjMod(Login login, Cim cim) throws Exception {
		Map<String, Object> postobj = new TreeMap<String, Object>();
		postobj.put("login", login);
		postobj.put("cim", cim);
		
		String url = createApiUrl("action=ujmodcim", "user");
		int ret = (Integer)http.postObject(url, postobj, Integer.class);
		// The returned id is stored on the address, so a new address takes on its server id.
		cim.id = ret;
		return ret;
	}
	
	public int userCimTorol(Login login, int cim_id) throws Exception {
		Map<String, Object> postobj = new TreeMap<String, Object>();
		postobj.put("login", login);
		postobj.put("cim_id", cim_id);
		
		String url = createApiUrl("action=torolcim", "user");
		return (Integer)http.postObject(url, postobj, Integer.class);
	}
	

	
	// ----------------------------------------- Kupon ---------------------------------------------------------------------------------------
	
	public int aktivKupon() throws Exception {
		// With null params, the URL carries only vercode and type=kupon.
		String url = createApiUrl(null, "kupon");
		
		return (Integer)http.getObject(url, Integer.class);
	}
	
	public Kupon checkKupon(Login login, String kuponkod) throws Exception {
		Map<String, Object> postobj = new TreeMap<String, Object>();
		postobj.put("login", login);
		postobj.put("kuponkod", kuponkod);
		
		String url = createApiUrl("action=check", "kupon");
		return (Kupon)http.postObject(url, postobj, Kupon.class);
	}

	
	// ----------------------------------------- Rendeles ---------------------------------------------------------------------------------------

	public List<SzallMod> syncSzallMod() throws Exception {
		String params = "sync=szallmod";
		String url = createApiUrl(params, "beallitasok");
		
		return Arrays.asList((SzallMod[])http.getObject(url, SzallMod[].class));
	}
	
	public List<FizMod> syncFizMod() throws Exception {
		String params = "sync=fizmod";
		String url = createApiUrl(params, "beallitasok");
		
		return Arrays.asList((FizMod[])http.getObject(url, FizMod[].class));
	}
	
	public int rendeles(Login login, Order order) throws Exception {
		Map<String, Object> postobj = new TreeMap<String, Object>();
		postobj.put("login", login);
		postobj.put("order", order);
		
		// The URL carries only vercode and type=rendeles. Login and order travel in the posted
		// body.
		String url = createApiUrl(null, "rendeles");
		return (Integer)http.postObject(url, postobj, Integer.class);
	}
	
	// ------------------------------------ My Contents -------------------------------------------------------------------------------
	
	public int getContentFileMDate(String remoteFilename) throws Exception {
		// The file name is appended to the query string as given.
		return (Integer)http.getObject(Config.api_url+"filemdate.php?file="+remoteFilename, Integer.class);
	}
	
	public InputStream getContentFile(String remoteFilename) {
		try {
            URL url = new URL(Config.api_url+"get_content.php?filename="+remoteFilename);
            URLConnection conn = url.openConnection();
            // Connect and read each time out after 5 s. Any failure returns null, so callers must
            // check for it.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            return conn.getInputStream();
		} catch (Exception e) {
    		e.printStackTrace();
    	}
		
		return null;
	}
	
	// ======================================= LOGO letoltese
	
	public static InputStream openUrl(String url, boolean withoutCompression) {
		try {
            // With withoutCompression set, an empty Accept-Encoding header asks for an
            // uncompressed body. Both timeouts are 10 s, and any failure returns null.
            URL conn_url = new URL(url);
            URLConnection conn = conn_url.openConnection();
            if (withoutCompression)
            	conn.addRequestProperty("Accept-Encoding", "");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            return conn.getInputStream();
		} catch (Exception e) {
    		e.printStackTrace();
    	}
		
		return null;
	}
	
}
