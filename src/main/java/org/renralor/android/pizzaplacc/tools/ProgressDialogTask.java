/*
 * An AsyncTask whose ProgressDialog is created and configured in the constructor, shown in
 * onPreExecute, and dismissed in onPostExecute or onCancelled. When the dialog is cancelable,
 * cancelling it cancels the task with interruption, which routes completion through onCancelled.
 */
package org.renralor.android.pizzaplacc.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

/**
 * ProgressDialog osztállyal integrált aszinkron task
 */
public abstract class ProgressDialogTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	private ProgressDialog dialog = null;

	public ProgressDialogTask(Context context, String message, int theme,
			boolean cancelable) {
		dialog = new ProgressDialog(context, theme);
		// The dialog is only configured here and stays hidden until execute triggers onPreExecute.
		startDialog(context, message, cancelable);
	}

	public ProgressDialogTask(Context context, String message, boolean cancelable) {
		dialog = new ProgressDialog(context);
		startDialog(context, message, cancelable);
	}

	/**
	 * Setting dialog to null after dismissing means a later call finds nothing to dismiss, and any
	 * dismissal error is ignored.
	 */
	private void onEnd() {
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			dialog = null;
		}
	}

	private void startDialog(Context context, String message, boolean cancelable) {
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		if (cancelable) {
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) may interrupt doInBackground, and AsyncTask then calls
					// onCancelled instead of onPostExecute.
					cancel(true);
				}
			});
		}
	}

	@Override
	protected void onCancelled() {
		onEnd();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Result result) {
		onEnd();
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		try {
			// A failure to show the dialog is ignored, so the background work still runs.
			dialog.show();
		} catch (Exception e) {
		}
		super.onPreExecute();
	}
}
