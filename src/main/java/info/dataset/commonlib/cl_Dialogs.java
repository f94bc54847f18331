/*
 * Shows modal alert dialogs with the platform AlertDialog: a message with one OK button, and a
 * two-button confirmation. Neither can be dismissed with back or an outside tap, so the user must
 * press a button, whose listener may be null.
 */
package info.dataset.commonlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;

public final class cl_Dialogs {

	public static void ShowMessage(Context context, String Title, String message, @Nullable DialogInterface.OnClickListener okListener) {
		AlertDialog D = (new AlertDialog.Builder(context)).create();
		D.setTitle(Title);
		D.setCancelable(false);
		D.setMessage(message);
		// A null okListener still leaves a working OK button that just closes the dialog.
		D.setButton(AlertDialog.BUTTON_POSITIVE, "OK", okListener);
		D.show();
	}

	public static void Confirm(Context context,	String Title, String message, @Nullable DialogInterface.OnClickListener yesListener,	@Nullable DialogInterface.OnClickListener noListener) {
		AlertDialog.Builder D = (new AlertDialog.Builder(context));
		D.setTitle(Title);
		D.setCancelable(false);
		D.setMessage(message);
		D.setPositiveButton("Si", yesListener);
		D.setNegativeButton("No", noListener);
		// Builder.show() both creates and displays the dialog.
		D.show();
	}

}
