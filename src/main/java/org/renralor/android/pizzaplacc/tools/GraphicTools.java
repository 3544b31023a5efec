/*
 * Provides static helpers for photos: turning a content URI into a file path, reading image bounds
 * and EXIF rotation, decoding downsampled previews with three rounding rules, scaling and rotating
 * bitmaps, and launching the camera into a new file. The preview and size helpers first decode
 * with inJustDecodeBounds so only dimensions are read. The preview helpers then decode pixels
 * once, with a sample factor derived from the longest side. The methods share no state.
 */
package org.renralor.android.pizzaplacc.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.renralor.android.pizzaplacc.R;

public class GraphicTools {

	/**
	 * Reads the MediaStore DATA column of the first row the resolver returns for the URI; when the
	 * query yields no rows the result is the empty string, not null.
	 */
	public static String imageUriToPath(Activity context, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, projection,
				null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = "";

		if (!cursor.isAfterLast()) {
			path = cursor.getString(column_index);
		}

		cursor.close();

		return path;
	}

	/**
	 * Only one target dimension is scaled by the aspect ratio: a 400x200 bitmap asked for 100x100
	 * has ratio 0.5 and becomes 100x50, and a 200x400 bitmap becomes 50x100. A square bitmap takes
	 * the else branch with ratio 1 and keeps both targets.
	 */
	public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		if (bm.getWidth() > bm.getHeight()) {
			float ratio = bm.getHeight() / (float) bm.getWidth();

			newHeight = (int) (ratio * newHeight);
		}

		else {
			float ratio = bm.getWidth() / (float) bm.getHeight();

			newWidth = (int) (ratio * newWidth);
		}

		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}

	/**
	 * Only right and bottom are written, so the caller's left and top stay as passed; false means
	 * the decoder reported -1 because it could not read dimensions.
	 */
	public static boolean getImageSize(String path, Rect result) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		if (options.outWidth == -1 || options.outHeight == -1)
			return false;

		result.bottom = options.outHeight;
		result.right = options.outWidth;

		return true;
	}

	/**
	 * Maps the EXIF orientation tag to clockwise degrees; a missing tag defaults to the normal
	 * value, and mirrored orientations, unreadable files or any exception all give 0.
	 */
	public static int getAngleForImage(String path) {
		int degree = 0;

		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, 1);

			switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				degree = 0;
				break;

			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;

			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;

			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			}
		} catch (Exception e) {

		}

		return degree;
	}

	/**
	 * width and height describe the source region measured from the top-left corner; at zero
	 * degrees the same instance is returned, otherwise a new filtered bitmap.
	 */
	public static Bitmap rotateImage(Bitmap bitmap, float degrees, int width,
			int height) {
		if (degrees == 0)
			return bitmap;
		else {
			Matrix matrix = new Matrix();
			matrix.postRotate(degrees);
			return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
					true);
		}
	}

	public static Bitmap getPreview(File image, int size) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), options);

		if (options.outWidth != -1 && options.outHeight != -1) {
			int originalSize = (options.outHeight > options.outWidth) ? options.outHeight
					: options.outWidth;
			// For a 3000 pixel long side and size 400 the ratio is 7.5, the loop picks 8, and the
			// decode yields about 375 pixels on the long side.
			float ratio = originalSize / (float) size;
			// smallest power of two up to 512 that covers the ratio, otherwise 1
			int scale = 1;
			for (int candidate = 1; candidate <= 512; candidate *= 2) {
				if (ratio <= candidate) {
					scale = candidate;
					break;
				}
			}

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			bitmap = BitmapFactory.decodeFile(image.getPath(), opts);
		}

		return bitmap;
	}

	public static Bitmap getPreviewMin(File image, int size) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), options);

		if (options.outWidth != -1 && options.outHeight != -1) {
			int originalSize = (options.outHeight > options.outWidth) ? options.outHeight
					: options.outWidth;
			// Truncation keeps the factor at or below the ratio, for example 7.5 becomes 7; a
			// ratio under 1 gives 0, which BitmapFactory treats like 1.
			int scale = (int) (originalSize / (float) size);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			bitmap = BitmapFactory.decodeFile(image.getPath(), opts);
		}

		return bitmap;
	}

	public static Bitmap getPreviewMax(File image, int size) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(image.getPath(), options);

		if (options.outWidth != -1 && options.outHeight != -1) {
			int originalSize = (options.outHeight > options.outWidth) ? options.outHeight
					: options.outWidth;
			// Rounding up turns 7.5 into 8, so the requested reduction aims for a long side of at
			// most about size.
			int scale = (int) Math.ceil((originalSize / (float) size));

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;
			bitmap = BitmapFactory.decodeFile(image.getPath(), opts);
		}

		return bitmap;
	}

	/**
	 * Shows a dialog and returns null when external storage is not mounted; otherwise returns the
	 * target file so the caller can read the photo when the result for requestCode arrives.
	 */
	public static File takePicture(Activity context, int requestCode) {
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			new AlertDialog.Builder(context)
					.setMessage(
							context.getString(R.string.pop_msg_sd_not_mounted))
					.setCancelable(true).create().show();

			return null;
		}

		Random random = new Random();
		// The name is a random non-negative int under the app's external files folder; if a file
		// with that name already exists, it is reused as is.
		String p = Environment.getExternalStorageDirectory().getPath()
				+ File.separatorChar + "Android/data/"
				+ context.getPackageName() + "/files/"
				+ Integer.toString(random.nextInt(Integer.MAX_VALUE)) + ".jpg";
		File out = new File(p);

		// Parent folders and an empty file are created up front; a failure is only logged, and the
		// camera is still launched with this path.
		try {
			if (!out.exists()) {
				File dir = out.getParentFile();
				dir.mkdirs();
				out.createNewFile();
			}
		} catch (IOException e) {
			Log.e("GraphicTools", "Could not create file.", e);
		}

		Log.i("GraphicTools", p);

		Uri imageUri = Uri.fromFile(out);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		context.startActivityForResult(intent, requestCode);

		return out;
	}

}
