package info.dataset.commonlib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URI;

public class cl_IntentUtils {
	// Ritorna intent per visualizzazione, modifica e invio via e-mail di file

	/**
	 * Return an Intent to open a file into its default app (Compatible with N)
	 *
	 * @param context Context
	 * @param uri     File Uri
	 * @return Intent to open a file
	 */

	public static Intent openFileIntent(Context context, Uri uri){
		// Goes through java.net.URI, so only absolute file: URIs work; any other scheme makes the
		// File constructor throw IllegalArgumentException.
		File F = new File(URI.create(uri.toString()));
		return openFileIntent(context, F.getPath());
	}

	/**
	 * Return an Intent to open a file into its default app (Compatible with N)
	 *
	 * @param context      Context
	 * @param filePathName File Name
	 * @return Intent to open a file
	 */

	public static Intent openFileIntent(Context context, String filePathName) {
		// Stays null when the extension has no known MIME type or no installed activity handles
		// the intent, so callers must check for null.
		Intent Result = null;
		String fileExtension = cl_Utils.getFileExtension(filePathName);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(fileExtension);

		if (!TextUtils.isEmpty(type)) {
			Intent I = new Intent();
			I.setAction(Intent.ACTION_VIEW);
			// NEW_TASK lets a non-Activity context start the intent.
			I.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				I.setDataAndType(FileProvider.getUriForFile(context, "info.dataset.apollo.provider.virtualfiles", new File(filePathName)), type);
				I.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else
				I.setDataAndType(Uri.fromFile(new File(filePathName)), type);
			// Check if the current app context has an intent to manage this
			if (context.getPackageManager().queryIntentActivities(I, 0).size() > 0)
				Result = I;
		}
		return Result;
	}

	/**
	 * Return an Intent to edit a file into its default app
	 *
	 * @param context      Context
	 * @param filePathName File Name
	 * @return Intent to edit a file
	 */
	public static Intent editFileIntent(Context context, String filePathName) {
		Intent Result = null;
		String fileExtension = cl_Utils.getFileExtension(filePathName);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(fileExtension);

		if (!TextUtils.isEmpty(type)) {
			Intent I = new Intent();
			I.setAction(Intent.ACTION_EDIT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				I.setDataAndType(FileProvider.getUriForFile(context, "info.dataset.apollo.provider.virtualfiles", new File(filePathName)), type);
				I.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} else
				I.setDataAndType(Uri.fromFile(new File(filePathName)), type);
			I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Check if the current app context has an intent to manage this
			if (context.getPackageManager().queryIntentActivities(I, 0).size() > 0)
				Result = I;
		}
		return Result;
	}

	/**
	 * Return an Intent to send an email file
	 *
	 * @param context      Context
	 * @param filePathName File to attach
	 * @param emailAddress Destination email
	 * @param subject      Email subject
	 * @param body         Email body
	 * @return Intent to send an email file
	 */
	public static Intent sendEmailFileIntent(Context context, String filePathName, String emailAddress, String subject, String body) {
		Intent Result = null;
		String fileExtension = cl_Utils.getFileExtension(filePathName);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String type = mime.getMimeTypeFromExtension(fileExtension);

		// The MIME type only decides whether an intent is built; the intent itself is always typed
		// text/plain.
		if (!TextUtils.isEmpty(type)) {
			Intent I = new Intent();
			I.setType("text/plain");
			// E-MAIL TO/SUBJECT/BODY (opzionali)
			I.setAction(Intent.ACTION_SEND);
			// Recipient, subject and body are optional; empty ones are left out rather than sent
			// blank.
			if (!TextUtils.isEmpty(emailAddress))
				I.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
			if (!TextUtils.isEmpty(subject))
				I.putExtra(Intent.EXTRA_SUBJECT, subject);
			if (!TextUtils.isEmpty(body))
				I.putExtra(Intent.EXTRA_TEXT, body);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				I.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "info.dataset.apollo.provider.virtualfiles", new File(filePathName)));
				I.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else
				I.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePathName)));
			I.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Check if the current app context has an intent to manage this
			PackageManager pm = context.getPackageManager();
			if (pm.queryIntentActivities(I, 0).size() > 0)
				Result = I;
		}
		return Result;
	}
}
