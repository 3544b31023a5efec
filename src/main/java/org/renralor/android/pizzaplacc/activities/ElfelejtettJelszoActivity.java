/*
 * Asks the server to reset the password of an email address, in a full-width, content-high window
 * without a title bar. The field can be prefilled from the "email" extra. OK checks the network
 * and passes the text to GetNewPasswordTask, which calls the remote service in the background. An
 * error opens a popup and leaves the screen open, while success shows a confirmation whose OK
 * button finishes the activity.
 */
package org.renralor.android.pizzaplacc.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.tools.Activities;
import org.renralor.android.pizzaplacc.tools.Device;
import org.renralor.android.pizzaplacc.tools.ProgressDialogTask;

public class ElfelejtettJelszoActivity extends ActivityBase 
{
	private EditText edit_email;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, because Android rejects window features
		// once content is set.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.elfelejtett_jelszo);
		
		WindowManager.LayoutParams currentParam = getWindow().getAttributes();
		currentParam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		currentParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(currentParam);
		
		edit_email = (EditText) findViewById(R.id.edit_email);

		if(getIntent().hasExtra("email"))
			edit_email.setText(getIntent().getStringExtra("email"));
	}
	

	@Override
	public void onCloseClick(View v) 
	{
		finish();
	}

	public void onOkClick(View v) 
	{
		if (!Device.isNetworkAvailable(getApplicationContext())) 
		{
			Toast.makeText(ElfelejtettJelszoActivity.this, getString(R.string.msg_no_net), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The email is sent exactly as typed, neither trimmed nor checked here.
		new GetNewPasswordTask().execute(edit_email.getText().toString());
	}	
	
	private class GetNewPasswordTask extends ProgressDialogTask<String, Object, String>
	{
		public GetNewPasswordTask()
		{
			super(ElfelejtettJelszoActivity.this, getString(R.string.pop_msg_kis_turelmet), true);
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			try
			{
				// Returns null on success or a message from errorMessage, and onPostExecute
				// branches on that.
				String email = params[0];
				
				App a = (App) getApplication();
				RemoteServices remoteServices = a.getRemoteServices();
				remoteServices.userElfelejtettJelszo(email);
				return null;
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
			
		    if(errorMsg != null)
		    {
		        Activities.showPopUp(getString(R.string.pop_tit_hiba), errorMsg, ElfelejtettJelszoActivity.this);			    	
		    }
			else
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(ElfelejtettJelszoActivity.this);
				alert.setMessage(R.string.msg_jelszo_modositva);
				// Not cancelable, so the only way out is OK, which also finishes the activity.
				alert.setCancelable(false);
				alert.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						dialog.dismiss();
						finish();
					}
				});				
				alert.show();				
			}
		}
	}	
	
}
