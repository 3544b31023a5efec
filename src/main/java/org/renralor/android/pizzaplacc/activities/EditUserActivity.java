/*
 * Shows one form that either registers a new account or edits the logged-in user's profile, chosen
 * by the "register" extra, and it falls back to registration when nobody is logged in. OK leads to
 * Mentes, after a consent dialog when registering. Mentes checks the network, validates the fields
 * into user and starts EditUserTask. The task calls the remote register or update service in the
 * background; after an update it logs in again, stores the result in App and mirrors the profile
 * into private SharedPreferences. Success finishes with RESULT_OK.
 */
package org.renralor.android.pizzaplacc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.Config;
import org.renralor.android.pizzaplacc.Database;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Login;
import org.renralor.android.pizzaplacc.entities.User;
import org.renralor.android.pizzaplacc.tools.Device;
import org.renralor.android.pizzaplacc.tools.ProgressDialogTask;
import org.renralor.android.pizzaplacc.tools.Tools;

public class EditUserActivity extends ActivityBase 
{

	private EditText edit_email;
	private EditText edit_jelszo;
	private EditText edit_jelszo_ujra;
	private EditText edit_vezeteknev;
	private EditText edit_keresztnev;
	private EditText edit_company;
	private EditText edit_telefon;
	private EditText edit_telepules;
	private EditText edit_utca;
	private EditText edit_hazszam;
	private CheckBox cb_hirlevel;
	
	private TextView tv_jelszo_info;	
	private TextView tv_title;
	
	private LinearLayout ll_telepules;
	private LinearLayout ll_utca;
	private LinearLayout ll_hazszam;
	
	/**
	 * True when the form saves a new registration; onCreate also forces it true when nobody is
	 * logged in, and both Mentes and EditUserTask branch on it.
	 */
	private boolean register = false;
	/**
	 * Built fresh by each Mentes call from the form fields and read by EditUserTask, so it must be
	 * filled before the task starts.
	 */
	private User user = null;
	
	/**
	 * Private preferences named after the package; EditUserTask writes the edited profile here
	 * after a successful update.
	 */
	SharedPreferences prefs;

	
	/**
	 * Read from App in onCreate; the task replaces it with the re-login result, or with null when
	 * that step fails.
	 */
	User loggedIn = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_user);
		// Starts as canceled so leaving through close or back reports no change; only a successful
		// save replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);		    
			
		prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		
		ll_telepules = (LinearLayout) findViewById(R.id.ll_telepules);
		ll_utca = (LinearLayout) findViewById(R.id.ll_utca);
		ll_hazszam = (LinearLayout) findViewById(R.id.ll_hazszam);
		
		edit_email = (EditText) findViewById(R.id.edit_email);
		edit_jelszo = (EditText) findViewById(R.id.edit_jelszo);
		edit_jelszo_ujra = (EditText) findViewById(R.id.edit_jelszo_ujra);
		edit_vezeteknev = (EditText) findViewById(R.id.edit_vezeteknev);
		edit_keresztnev = (EditText) findViewById(R.id.edit_keresztnev);
		edit_company = (EditText) findViewById(R.id.edit_company);
		edit_telefon = (EditText) findViewById(R.id.edit_telefon);
		edit_telepules = (EditText) findViewById(R.id.edit_telepules);
		edit_utca = (EditText) findViewById(R.id.edit_utca);
		edit_hazszam = (EditText) findViewById(R.id.edit_hazszam);
		cb_hirlevel = (CheckBox) findViewById(R.id.cb_hirlevel);
		tv_jelszo_info = (TextView) findViewById(R.id.tv_jelszo_info);
		tv_title = (TextView) findViewById(R.id.tv_title);

		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey("register"))
			register = extras.getBoolean("register");

		if(!register)
		{
			tv_title.setText(R.string.tv_adatmodositas);
		}
		loggedIn = ((App)getApplication()).getLoggedInUser();
		if (register || loggedIn == null) 
		{
			// With nobody logged in there is no data to change, so the form saves as a registration.
			register = true;
			tv_jelszo_info.setVisibility(View.GONE);
			cb_hirlevel.setVisibility(View.GONE);
		} 
		else 
		{
			// In edit mode the address rows are hidden and only contact fields are prefilled; the
			// newsletter box stays hidden but is still set from the stored flag and read back when
			// saving.
			cb_hirlevel.setVisibility(View.GONE);
			edit_email.setText(loggedIn.email);
			edit_vezeteknev.setText(loggedIn.vezeteknev);
			edit_keresztnev.setText(loggedIn.keresztnev);
			edit_company.setText(loggedIn.company);
			edit_telefon.setText(loggedIn.telefon);
			cb_hirlevel.setChecked(loggedIn.hirlevel == 1);
			ll_telepules.setVisibility(View.GONE);
			ll_utca.setVisibility(View.GONE);
			ll_hazszam.setVisibility(View.GONE);
		}

	}//EO create
	
	
	public void onOkClick(View v) 
	{
		if(register)
		{//adatkezelési hozzájárulás kérése
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.pop_tit_hozzajarulas));
			builder.setMessage(getString(R.string.pop_msg_hozzajarulas));

			// Only the accept button leads to Mentes; this button just closes the dialog and keeps
			// the form as typed.
			builder.setNegativeButton(getString(R.string.pop_btn_vissza), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					
				}
			});
			builder.setPositiveButton(getString(R.string.pop_btn_elfogadom), new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Mentes();
				}
			});
			builder.setNeutralButton(getString(R.string.pop_btn_adatvedelem), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Any exception from opening the privacy URL, such as no app able to show it,
					// is swallowed, so the dialog simply closes.
					try
					{
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.adatkezeles_url));
						startActivity(i);
					}
					catch (Exception ignore)
					{
					}
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}//EO register
		else
		{
			Mentes();
		}
	}//EO onOkClick
	

	public void Mentes()
	{
		// A missing network stops here with a toast, before any field is validated.
		if (!Device.isNetworkAvailable(getApplicationContext())) 
		{
			Toast.makeText(EditUserActivity.this, getString(R.string.msg_no_net), Toast.LENGTH_SHORT).show();
			return;
		}

		user = new User();
		// Only an update carries the logged-in user's id; a registration leaves the id at the User
		// default.
		if (!register)
			user.id = loggedIn.id;

		try 
		{
			EditText[] inputs = null;
			// Registration needs all nine fields, including both password boxes and the address.
			// An edit needs only email, names and phone, so its password is optional.
			if (register) 
			{
				inputs = new EditText[] { edit_email, edit_jelszo, edit_jelszo_ujra, edit_vezeteknev, edit_keresztnev, edit_telefon, edit_telepules, edit_utca, edit_hazszam };
			} 
			else 
			{
				inputs = new EditText[] { edit_email, edit_vezeteknev, edit_keresztnev, edit_telefon };
			}

			for (EditText input : inputs)
			{
				// Whitespace-only input counts as empty, and the first empty field in array order
				// is reported: a blank surname and a blank phone report the surname.
				if (input.getText().toString().trim().length() == 0)
				{
					throw new InvalidInputException(getString(R.string.msg_missing_field), input);
				}
					
			}

			user.email = edit_email.getText().toString().trim();
			if (!Tools.isEmailValid(user.email))
				throw new InvalidInputException(getString(R.string.msg_email_error), edit_email);

			// Kept untrimmed; when not blank it must equal the repeat box exactly, so "abc"
			// against "abc " fails with the mismatch message and focus on the repeat box.
			user.jelszo = edit_jelszo.getText().toString();
			if(!user.jelszo.trim().equals(""))
			{
				if(user.jelszo.length() < 1)
					throw new InvalidInputException(getString(R.string.msg_jelszo_rovid), edit_jelszo);
				
				if(!edit_jelszo_ujra.getText().toString().equals(user.jelszo))
					throw new InvalidInputException(getString(R.string.msg_jelszo_nem_egyezik), edit_jelszo_ujra);
			}

			// Names and email are trimmed, while company, phone and address are stored as typed.
			user.keresztnev = edit_keresztnev.getText().toString().trim();
			user.vezeteknev = edit_vezeteknev.getText().toString().trim();
			user.company = edit_company.getText().toString();
			user.telefon = edit_telefon.getText().toString();
			
			if (register) 
			{
				user.telepules = edit_telepules.getText().toString();
				user.utca = edit_utca.getText().toString();
				user.hazszam = edit_hazszam.getText().toString();
			} 
			else 
			{
				user.hirlevel = cb_hirlevel.isChecked() ? 1 : 0;
			}

			new EditUserTask().execute(this);

		}
		catch (InvalidInputException e) 
		{
			// Focus moves to the field carried by the exception, so the user lands on the one that
			// failed.
			Toast.makeText(EditUserActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
			e.getView().requestFocus();
		}

	}// EO mentes
	


	@Override
	public void onCloseClick(View v) 
	{
		finish();
	}


	/**
	 * Pairs the message to toast with the field that failed, so Mentes handles every validation
	 * error in one catch.
	 */
	private static class InvalidInputException extends Exception 
	{
		private View view;
		public InvalidInputException(String detailMessage, View view) 
		{
			super(detailMessage);
			this.view = view;
		}

		public View getView() 
		{
			return view;
		}
	}

	/**
	 * doInBackground returns null on success or an error text; onPostExecute shows that text as a
	 * toast or finishes the activity.
	 */
	private class EditUserTask extends ProgressDialogTask<Object, Object, String> 
	{
		public EditUserTask() 
		{
			super(EditUserActivity.this, getString(R.string.msg_turelem), true);
		}

		@Override
		protected String doInBackground(Object... params) 
		{
			App a = (App) getApplication();
			RemoteServices remoteServices = a.getRemoteServices();
			try 
			{
				if (register)
				{
					remoteServices.userRegister(user);

					return null;
				} 
				else
				{
					// The stored user's login data go with the update request as its credentials.
					Login loggedInLogin = new Login();
					loggedIn.getLoginData(loggedInLogin);

					remoteServices.userUpdate(loggedInLogin, user);

					try
					{	// bejelentkezi, de csak belső adatokra (pl. id)
						// Logs in again with the new email and, when one was typed, the new
						// password, so App holds the server's copy; a null login ends here without
						// touching the preferences.
						loggedInLogin.email = user.email;
						if(user.jelszo.length() > 0)
						{
							loggedInLogin.jelszo = user.jelszo;
							//belső tárolót frissítjük
							loggedIn.jelszo = user.jelszo;
						}
						loggedIn = remoteServices.userLogin(loggedInLogin);
						if(loggedIn == null)
							return null;
						
						a.setLoggedInUser(loggedIn);
						
						Tools.removeNullStrings(user);
						
						SharedPreferences.Editor editor = prefs.edit();
						try
						{	// módosítjuk a belső tárolót
							// Because commit sits in finally, keys put before a failing step are
							// still written, and the failure text is returned for display.
							editor.putInt("user.id", user.id);
							editor.putString("user.email", user.email);
							editor.putString("user.username", user.username);
							// The password in effect: the new one, or the old one when none was given.
							editor.putString("user.jelszo", Database.getDatabase(getApplicationContext())
									.getPasswordCipher().encryptPassword(loggedInLogin.jelszo));
							
							editor.putString("user.vezeteknev", user.vezeteknev);
							editor.putString("user.keresztnev", user.keresztnev);

							editor.putString("user.telefon", user.telefon);
							editor.putString("user.company", user.company);
							editor.putInt("user.hirlevel", user.hirlevel);							
							editor.putInt("user.erosit", user.erosit);
							editor.putInt("user.gdpr_reg", user.gdpr_reg);
							
						}
						catch (Exception e)
						{
							return e.getMessage();			
						}
						finally
						{
							editor.commit();
						}
						
					}
					catch (Exception e)
					{
						// A failure after the update itself, such as in the re-login, drops the
						// local logged-in copy but still returns null, so onPostExecute reports
						// success.
						loggedIn = null;
						return null;
					}
					 				
					return null;
				}
				
			}
			catch (Exception e)
			{
				return errorMessage(e);
			}
		}

		@Override
		protected void onPostExecute(String errorMsg) 
		{
			super.onPostExecute(errorMsg);

			// An error keeps the activity open with its input, so the user can correct it and
			// press OK again.
			if (errorMsg != null)
			{
				Toast.makeText(EditUserActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
			} 
			else 
			{
				if (register) 
				{//usernek elmentjük a belépési adatokat, amit a regisztrációban használt
					Intent intent = new Intent();
					intent.putExtra("email", user.email);
					intent.putExtra("jelszo", user.jelszo);
					setResult(RESULT_OK, intent);
					finish();
				} 
				else 
				{
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

}
