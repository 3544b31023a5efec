/*
 * Lets the user add a new address or edit or delete an existing one for the logged-in user.
 * onCreate picks the mode from the optional "address" extra: a Cim decoded from it means edit mode
 * with its fields filled in, otherwise add mode prefilled from the user's data. Saving checks the
 * network, requires four fields, copies the form into cim and runs EditAddressTask, while deleting
 * asks for confirmation and runs DeleteTask with cim.id. Both tasks send the user's login data and
 * return null on success or an error message otherwise.
 */
package org.renralor.android.pizzaplacc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Cim;
import org.renralor.android.pizzaplacc.entities.Login;
import org.renralor.android.pizzaplacc.entities.User;
import org.renralor.android.pizzaplacc.tools.Device;
import org.renralor.android.pizzaplacc.tools.ProgressDialogTask;

public class EditAddressActivity extends ActivityBase
{
	private RemoteServices remoteServices;
	private EditText edit_vezeteknev, edit_keresztnev, edit_telepules, edit_utca, edit_megnevezes;
	private View btn_torles;
	private TextView tv_title;
	
	private boolean addAddress = true;
	private User user = null;
	private Cim cim = null;
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.edit_address );

		// Cancelled is the default, so leaving through close or back reports no change. RESULT_OK
		// is only set after a server call succeeds.
		setResult( RESULT_CANCELED );

		btn_torles = findViewById( R.id.btn_torles );
		edit_vezeteknev = (EditText)findViewById( R.id.edit_vez_nev );
		edit_keresztnev = (EditText)findViewById( R.id.edit_ker_nev );
		edit_telepules = (EditText)findViewById( R.id.edit_telepules );
		edit_utca = (EditText)findViewById( R.id.edit_utca_hazszam );
		edit_megnevezes = (EditText)findViewById( R.id.edit_cim_nev );

        tv_title = (TextView)findViewById( R.id.tv_title );

		Bundle b = getIntent().getExtras();
		if( b != null && b.containsKey( "address" ) )
		{
			String jsonAddress = b.getString( "address" );
			cim = new Gson().fromJson( jsonAddress , Cim.class );
			
			// Gson returns null for an empty JSON string, which keeps the screen in add mode.
			if( cim == null )
				addAddress = true;
            else
				addAddress = false;
		}

        if( ! addAddress ) tv_title.setText( R.string.tv_cim_modositas );
		
		App app = (App)getApplication();
        remoteServices = app.getRemoteServices();
		user = app.getLoggedInUser();
		
		// Add mode hides the delete button with INVISIBLE, so it keeps its space but takes no
		// taps, and prefills from the user, with company going into the name field.
		if( addAddress || cim == null )
		{
			btn_torles.setVisibility( View.INVISIBLE );
			edit_vezeteknev.setText( user.vezeteknev );
			edit_keresztnev.setText( user.keresztnev );
			edit_megnevezes.setText( user.company );
		}
        else
		{
			edit_vezeteknev.setText( cim.vez_nev );
			edit_keresztnev.setText( cim.ker_nev );
			edit_telepules.setText( cim.telepules );
			edit_utca.setText( cim.utca );
			edit_megnevezes.setText( cim.megnevezes );
		}
	}

	public void onOkClick( View v )
	{
		if( !Device.isNetworkAvailable( getApplicationContext() ) )
		{
			Toast.makeText(this, getString( R.string.msg_no_net), Toast.LENGTH_SHORT).show();
			return;
		}
		// Add mode builds a new Cim on each press. Edit mode changes the decoded object in place,
		// so it keeps its id.
		if( addAddress )
			cim = new Cim();
		try
		{
			// The name field (edit_megnevezes) is optional. The check uses trimmed text, so "   "
			// counts as missing, yet the values below are stored exactly as typed.
			EditText[] editTexts = { edit_vezeteknev, edit_keresztnev, edit_telepules, edit_utca };
			for( EditText et : editTexts )
			{
				String text = et.getText().toString().trim();
				if( text.length() == 0 )
					throw new InvalidInputException( getString( R.string.msg_missing_field ), et );
			}

			cim.vez_nev = edit_vezeteknev.getText().toString();
			cim.ker_nev = edit_keresztnev.getText().toString();
			cim.telepules = edit_telepules.getText().toString();
			cim.utca = edit_utca.getText().toString();
			cim.megnevezes = edit_megnevezes.getText().toString();

			EditAddressTask editAddressTask = new EditAddressTask();
			editAddressTask.execute( this );
		}
        catch( InvalidInputException e )
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			// Focus goes to the first empty field in the order of the array above.
			e.getView().requestFocus();
		}
	}
	
	public void onDeleteClick( View v )
	{
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( getString( R.string.msg_cim_torles_kerdes ) );
		builder.setPositiveButton( getString(R.string.pop_btn_igen), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
				new DeleteTask().execute( getApplicationContext() );
			}
		});
		builder.setNegativeButton( getString(R.string.pop_btn_nem), new DialogInterface.OnClickListener()
		{
			public void onClick( DialogInterface dialog, int which )
			{
			}
		});
		
		AlertDialog d = builder.create();
		d.show();
	}
	
	private static class InvalidInputException extends Exception
	{
		private View view;

		public InvalidInputException( String message, View view )
		{
			super( message );
			this.view = view;
		}		
		public View getView()
		{
			return view;
		}
	}
	
	@Override
	public void onCloseClick( View v )
	{
		finish();
	}
	
	/**
	 * Sends both new and edited addresses through the same service call and returns null on
	 * success or an error text from errorMessage.
	 */
	private class EditAddressTask extends ProgressDialogTask<Object, Object, String>
	{
		public EditAddressTask()
		{
			super( EditAddressActivity.this, getString( R.string.msg_turelem ), true );
		}
		@Override
		protected String doInBackground( Object... params )
		{
			Login login = new Login();
			// Login data is copied from the logged-in user and goes with every request.
			user.getLoginData( login );
			try
			{
				remoteServices.userCimUjMod( login, cim );
                return null;
            }
			catch( Exception e ){ return errorMessage( e ); }
		}
		@Override
		protected void onPostExecute( String message )
		{
			super.onPostExecute( message );
			// On failure the form stays open with the typed values so the user can try again.
			if( message != null )
				Toast.makeText( EditAddressActivity.this, message, Toast.LENGTH_SHORT ).show();
			else
			{
				setResult( RESULT_OK );
				finish();
			}			
		}
	}
	
	private class DeleteTask extends ProgressDialogTask<Object, Object, String>
	{
		public DeleteTask()
		{
			super( EditAddressActivity.this, getString( R.string.msg_turelem ), true );
		}
		@Override
		protected String doInBackground( Object... params )
		{
			Login login = new Login();
			user.getLoginData( login );
			try
			{
				// Only reachable in edit mode, because the delete button is hidden in add mode, so
				// cim here is the decoded address with its id.
				remoteServices.userCimTorol( login, cim.id );
                return null;
            }
			catch( Exception e ) { return errorMessage( e ); }
		}
		@Override
		protected void onPostExecute( String message )
		{
			super.onPostExecute( message );
			if( message != null )
				Toast.makeText( EditAddressActivity.this, message, Toast.LENGTH_SHORT).show();
			else
			{
				// The result is set before finish() so that the calling activity receives
				// RESULT_OK.
				setResult( RESULT_OK );
				Toast.makeText(EditAddressActivity.this, getString( R.string.msg_cim_torolve ), Toast.LENGTH_SHORT).show();
				finish();
			}			
		}
	}
}
