/*
 * Shows the logged-in user's email and name. onCreate opens LoginActivity when the network is up;
 * when that or the edit screen returns, onActivityResult reads the user from App and either shows
 * the data or goes back to the categories through vissza. Logging out removes the stored user.*
 * keys from the preferences, clears App's user and then goes back the same way. The back key also
 * goes through vissza.
 */
package org.renralor.android.pizzaplacc.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.entities.User;
import org.renralor.android.pizzaplacc.tools.Device;

public class ProfilActivity extends TabbedActivityBase {
	/**
	 * Request codes checked in onActivityResult; onCimekClick reuses ACTIVITY_LOGIN, so returning
	 * from the address list re-checks the user as well.
	 */
	private static final int ACTIVITY_LOGIN = 1;
	private static final int ACTIVITY_ADATMODOSITAS = 2;
	
	private TextView tv_email;
	private TextView tv_nev;
	private View buttons;

	SharedPreferences prefs;

    // Vissza gomb kezelése
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// vissza finishes this activity, and the key event is still passed to super
    		// afterwards.
    		vissza();
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }

	// visszatérés, mintha a főoldalról indították volna
	private void vissza() {
        Intent intent = new Intent(this.getBaseContext(), CategoriesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
        overridePendingTransition(R.anim.slide_right, R.anim.hold);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContent(R.layout.profile);
        this.setCurrent(R.id.profil);
		this.setHeaderContent(false);
		this.setHeaderCloseText(R.string.tv_etlap);

		// Same preference file as SplashScreen (named after the package); onLogoutClick removes
		// the stored user keys from it.
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_nev = (TextView) findViewById(R.id.tv_nev);
		buttons = findViewById(R.id.buttons);
		
		tv_email.setText("");
		tv_nev.setText("");
		
		// Bejelentkezési dialógus megnyitása
		if (Device.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, ACTIVITY_LOGIN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		App application = ((App) this.getApplication());
        User user = application.getLoggedInUser();
        // Results of any other request are ignored.
        if ((requestCode != ACTIVITY_LOGIN) && (requestCode != ACTIVITY_ADATMODOSITAS)) {
        	return;
        }
        // No user after login or editing means the login did not succeed, so the screen leaves.
        if (user == null) {
        	vissza();
        } else {
    		adatMegjelenites(user);
        }
	}

	public void onModositasClick(View view) {
        Intent intent = new Intent(this, EditUserActivity.class);
        startActivityForResult(intent, ACTIVITY_ADATMODOSITAS);
	}

    public void onCimekClick(View view) {
        Intent intent = new Intent(this, AddressListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, ACTIVITY_LOGIN);
	}

	private void adatMegjelenites(User user) {
		if (user == null) {
			return;
		}
		if (!Device.isNetworkAvailable(this)) {
			// Offline the buttons are hidden, but the data is still shown.
			buttons.setVisibility(View.GONE);
		}
		tv_email.setText(user.email);
		tv_nev.setText(user.vezeteknev + " " + user.keresztnev);
	}
	

	@Override
    public void onCloseClick(View view) {
        // The header's close field leads to the menu screen through onEtlapClick.
        super.onEtlapClick(null);
	}


	public void onLogoutClick(View view) {
		SharedPreferences.Editor editor = prefs.edit();
		
		try {
			editor.remove("user.id");
			editor.remove("user.email");
			editor.remove("user.username");
			editor.remove("user.jelszo");
			editor.remove("user.vezeteknev");
			editor.remove("user.keresztnev");
			editor.remove("user.telefon");
			editor.remove("user.irszam");
			editor.remove("user.varos");
			editor.remove("user.utca");
			editor.remove("user.hazszam");
			editor.remove("user.lepcsohaz");
			editor.remove("user.emelet");
			editor.remove("user.ajto");
			editor.remove("user.kapucsengo");
			editor.remove("user.company");
			editor.remove("user.cim_megjegyzes");
			editor.remove("user.hirlevel");
			editor.remove("user.erosit");
			editor.remove("user.gdpr_reg");
		} catch (Exception e) {
		} finally {
			// commit runs in finally, so the removals done before any exception are still written,
			// synchronously.
			editor.commit();			
		}

		((App) this.getApplication()).setLoggedInUser(null);
		
		// App's user is already null at this point, so vissza leaves a logged-out state.
		vissza();
	}
}
