/*
 * Logs the user in from a dialog-styled screen and keeps the profile and the encrypted password in
 * the app's shared preferences. On creation it reads any stored profile back, fills in the email
 * and, if the stored password decrypts to non-empty text, starts logging in right away. LoginTask
 * sends the credentials in the background, stores the returned profile, sets it as the app's
 * logged-in user and closes the screen; any failure ends in a toast. Registration and
 * password-reset screens are opened for a result: a finished registration logs in with the
 * returned credentials, and any return from password reset closes this screen.
 */
package org.renralor.android.pizzaplacc.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.Database;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.entities.Login;
import org.renralor.android.pizzaplacc.entities.User;
import org.renralor.android.pizzaplacc.tools.Device;
import org.renralor.android.pizzaplacc.tools.ProgressDialogTask;

public class LoginActivity extends ActivityBase {
	private static final int ACTIVITY_REGISTER = 1;
	private static final int ACTIVITY_ELFELEJTETT_JELSZO = 2;
	
	private EditText edit_email;
	private EditText edit_jelszo;
	
	SharedPreferences prefs;

	
	 @Override  
	 protected void onCreate(Bundle savedInstanceState) {  
		  super.onCreate(savedInstanceState);
		  getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		  setContentView(R.layout.login);

		  WindowManager.LayoutParams params    = getWindow().getAttributes();

		  params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		  params.width = WindowManager.LayoutParams.FILL_PARENT;
		  getWindow().setAttributes(params);

		  edit_email = (EditText)findViewById(R.id.edit_email);
		  edit_jelszo = (EditText)findViewById(R.id.edit_jelszo);
		  
		  // Preferences are named after the package; LoginTask writes the same keys that are read
		  // below.
		  prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		  
		  User loggedInUser = null;
		  
		  try {
			  loggedInUser = new User();
			  // A missing user.id reads as 0, which still passes the id>=0 check below, so a
			  // stored email alone decides the prefill.
			  loggedInUser.id = prefs.getInt("user.id", 0);
			  loggedInUser.email = prefs.getString("user.email", "");
			  // The password is kept encrypted with this device's key; anything else reads as "".
			  loggedInUser.jelszo = Database.getDatabase(getApplicationContext()).getPasswordCipher()
					  .decryptPassword(prefs.getString("user.jelszo", ""));
			  loggedInUser.vezeteknev = prefs.getString("user.vezeteknev", "");
			  loggedInUser.keresztnev = prefs.getString("user.keresztnev", "");
			  loggedInUser.telefon = prefs.getString("user.telefon", "");
			  loggedInUser.company = prefs.getString("user.company", "");
			  loggedInUser.hirlevel = prefs.getInt("user.hirlevel", 0);
			  loggedInUser.erosit = prefs.getInt("user.erosit", 0);
			  loggedInUser.gdpr_reg = prefs.getInt("user.gdpr_reg", 0);
		  } catch (Exception e) {
			  loggedInUser = null;
		  }
		  
		  if (loggedInUser!=null && loggedInUser.id>=0 && loggedInUser.email.length()>0) {
			  // Belépési adatok kitöltése
			  edit_email.setText(loggedInUser.email);
			  if (loggedInUser!=null && loggedInUser.jelszo!=null && loggedInUser.jelszo.length()>0) {
				  // Ha mentett jelszó is volt, akkor azonnal be is jelentkezünk
				  edit_jelszo.setText(loggedInUser.jelszo);
				  // The automatic login takes the same path as the button, so the network check
				  // still applies.
				  onLoginClick(null);
			  }
		  }
	 }
	 
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			case ACTIVITY_REGISTER:
				// Only a successful registration that returned data logs in; a cancelled one
				// leaves the fields as they were.
				if (resultCode==RESULT_OK && data!=null) {
					String email = data.getStringExtra("email");
					String jelszo = data.getStringExtra("jelszo");
					
					edit_email.setText(email);
					edit_jelszo.setText(jelszo);
					
					onLoginClick(null);
				}
				break;
			case ACTIVITY_ELFELEJTETT_JELSZO:
				// Whatever the password-reset screen returns, this screen closes too.
				finish();
				break;
		}
		
	}

		public void onRegisterClick(View view) {
			Intent intent = new Intent(this, EditUserActivity.class);
			intent.putExtra("register", true);
			startActivityForResult(intent, LoginActivity.ACTIVITY_REGISTER);
		}
		
		public void onLoginClick(View view) {
			if(!Device.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(this, getString(R.string.msg_no_net), Toast.LENGTH_SHORT).show();
				return;
			}
			

			Login login = new Login();
			// The fields are sent as typed, without trimming.
			login.email = edit_email.getText().toString();
			login.jelszo = edit_jelszo.getText().toString();
			new LoginTask().execute(login);
		}
		
		
		public void onElfelejtettJelszoClick(View view) {
			Intent intent = new Intent(this, ElfelejtettJelszoActivity.class);
			intent.putExtra("email", edit_email.getText().toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP ); // ha volt megnyitva
			startActivityForResult(intent, LoginActivity.ACTIVITY_ELFELEJTETT_JELSZO);
		}
		

		
		private class LoginTask extends ProgressDialogTask<Login, Object, String> {
			/**
			 * Set on the background thread from the login reply; stays null when the service gives
			 * back no user.
			 */
			User user = null;
			
			public LoginTask() {
				// Shows a progress dialog with the login message while the task runs.
				super(LoginActivity.this, LoginActivity.this.getString(R.string.msg_login), true);
			}
			
			@Override
			protected String doInBackground(Login... params) {
				try {
					Login login = params[0];
					user = ((App)getApplication()).getRemoteServices().userLogin(login);
					if (user!=null) {
						Log.i("pizzaplacc", "Sikeres bejelentkezés");
						SharedPreferences.Editor editor = prefs.edit();
						try { 
							editor.putInt("user.id", user.id);
							editor.putString("user.email", user.email);
							editor.putString("user.username", user.username);
							editor.putString("user.jelszo", Database.getDatabase(getApplicationContext())
									.getPasswordCipher().encryptPassword(login.jelszo));
							editor.putString("user.vezeteknev", user.vezeteknev);
							editor.putString("user.keresztnev", user.keresztnev);
							editor.putString("user.telefon", user.telefon);
							editor.putString("user.company", user.company);
							editor.putInt("user.hirlevel", user.hirlevel);
							editor.putInt("user.erosit", user.erosit);
							editor.putInt("user.gdpr_reg", user.gdpr_reg);
						} catch (Exception e) {
							// A failure while filling the editor returns its message and skips
							// setLoggedInUser, but the finally block still commits the keys put
							// before the failure.
							return e.getMessage();
						} finally {
							// commit writes synchronously; this code runs on the task's background
							// thread, not the UI thread.
							editor.commit();
						}
						((App)getApplication()).setLoggedInUser(user);
					}
					
					// No user back means the login did not succeed.
					return (user != null) ? null : getString(R.string.msg_login_hiba);
				} catch (Exception e) {
					// Network or service exceptions are turned into a message by errorMessage and
					// end up in a toast.
					return errorMessage(e);
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				// A null result means success and closes the screen; any text is an error and
				// keeps the screen open for another try.
				if (result!=null) Toast.makeText(LoginActivity.this, result, Toast.LENGTH_SHORT).show();
				else {
					finish();
					
				}
			}
		}

}
