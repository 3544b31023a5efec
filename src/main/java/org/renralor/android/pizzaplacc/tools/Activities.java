package org.renralor.android.pizzaplacc.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.renralor.android.pizzaplacc.R;

/**
 * Small screen helpers shared by the activities.
 */
public class Activities {

	/**
	 * A message dialog with an OK button; a null or empty title shows none.
	 */
	public static void showPopUp(String title, String message, Activity activity) {
		showPopUpDialog(title, message, activity.getString(R.string.pop_btn_ok), activity);
	}

	public static void showPopUpDialog(String title, String message, String buttonText, Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Without this check an empty title would still add a title area.
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		builder.setMessage(message);
		// A null listener: the button only closes the dialog.
		builder.setPositiveButton(buttonText, null);
		builder.create().show();
	}

	/**
	 * Opens the given screen over the ones below it and closes the current one.
	 */
	public static void navigateToActivity(Activity activity, Class<?> target) {
		Intent intent = new Intent(activity, target);
		// If target is already on the stack, the screens above it close and it comes to the front;
		// finish() then also ends the calling screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
