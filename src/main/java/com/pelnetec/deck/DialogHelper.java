package com.pelnetec.deck;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds and shows the progress dialogs; the callers dismiss them.
 */
public class DialogHelper {

	public static ProgressDialog progressDialog(Activity activity) {
		return showProgress(activity, "Loading...");
	}

	public static ProgressDialog showProgress(Context context, String message) {
		return ProgressDialog.show(context, null, message);
	}
}
