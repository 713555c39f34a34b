/*
 * Shows user messages for the given Context: AlertDialogs in the TrexaDialog style, toasts placed
 * at the top of the screen, and one blocking progress dialog. The showMessageDlg overloads resolve
 * string resources and a default app-name title. All of them except the listener variant end in
 * showMessageDlg(String, String). handleNetworkErrors picks a title and text from the exception
 * type. showPrg and hidePrg share the prgDlg field and post their dialog calls to the main looper,
 * so those calls run in the order they were posted.
 */
package com.melvovex.trexa.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.Toast;

import com.melvovex.trexa.R;
import com.melvovex.trexa.common.InvalidResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class MessageUtils {

	protected Context context;

	public MessageUtils(Context context) {
		this.context = context;
	}

	public void showMessageDlg(String msg) {
		showMessageDlg(context.getString(R.string.app_name), msg);
	}

	/**
	 * titleStr and msg are string resource ids. Cancel only closes the dialog. The settings button
	 * opens the system app-details screen for a fixed package name, and any failure to start that
	 * activity is printed and swallowed.
	 */
	public void showPermissionDialog(int titleStr, int msg) {
		new AlertDialog.Builder(context, R.style.TrexaDialog).setTitle(context.getString(titleStr))
				.setMessage(context.getString(msg))
				.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton(context.getString(R.string.permission_dlg_setting), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = null;
						try {
							intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.fromParts("package", "com.trexa.eform", null);
							intent.setData(uri);
							context.startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).show();
	}

	public void showMessageDlg(int msg) {
		showMessageDlg(context.getResources().getString(msg));
	}

	public void showMessageDlg(int title, int message) {
		showMessageDlg(context.getResources().getString(title), context.getResources().getString(message));
	}

	/**
	 * Not cancelable, so the dialog closes only through the OK button, whose click goes to the
	 * caller's listener.
	 */
	public void showMessageDlg(String msg, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(context, R.style.TrexaDialog).setTitle(context.getString(R.string.app_name)).setMessage(msg).setCancelable(false)
				.setPositiveButton(context.getString(R.string.lbl_ok), listener).show();
	}

	public void showMessageDlg(String title, String msg) {

		new AlertDialog.Builder(context, R.style.TrexaDialog).setTitle(title).setMessage(msg)
				.setPositiveButton(context.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	private boolean isNetworkException(Exception e) {
		// SocketTimeoutException and UnknownHostException are both IOException subclasses, so the
		// IOException test alone decides the result and any IOException counts as a network
		// failure.
		return (e instanceof SocketTimeoutException || e instanceof IOException || (e instanceof UnknownHostException));
	}

	/**
	 * InvalidResponse is tested first, so its own description is shown. A connection error shows
	 * the caller's errorMsg resource. Anything else shows e.getMessage(), which can be null.
	 */
	public void handleNetworkErrors(Exception e, int errorMsg) {
		if (e instanceof InvalidResponse) {
			InvalidResponse ivr = (InvalidResponse) e;
			showMessageDlg(context.getString(R.string.err_title_invalid_response), ivr.getDescription());
		} else if (isNetworkException(e)) {
			showMessageDlg(context.getString(R.string.err_title_not_connected), context.getString(errorMsg));
		} else {
			showMessageDlg(context.getString(R.string.err_title_invalid_response), e.getMessage());
		}
	}

	public void showError(Exception e) {
		showMessageDlg(e.getMessage());
	}

	public void showError(Throwable e) {
		showMessageDlg(e.getMessage());
	}

	public void showCnfDialog(String msg, DialogInterface.OnClickListener listener) {
		showCnfDialog(context.getString(R.string.app_name), msg, listener);

	}

	public void showCnfDialog(String title, String msg, DialogInterface.OnClickListener listener) {

		new AlertDialog.Builder(context, R.style.TrexaDialog).setTitle(title).setMessage(msg)
				.setPositiveButton(context.getString(R.string.lbl_yes), listener)
				.setNegativeButton(context.getString(R.string.lbl_No), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	public void showInternetDialog() {
		showMessageDlg("Information", context.getString(R.string.err_internet_not_available));
	}

	public void showInternetToast() {
		// Same top placement as showToast, but uses LENGTH_LONG.
		Toast toast = Toast.makeText(context, context.getString(R.string.err_internet_not_available), Toast.LENGTH_LONG);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}

	public void showToast(String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();
	}

	public void showToast(int resMsgId) {
		Toast toast = Toast.makeText(context, context.getString(resMsgId), Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.TOP, 0, 0);
		toast.show();

	}

	/**
	 * Each showPrg call replaces this reference, so hidePrg reaches only the dialog from the
	 * latest call.
	 */
	ProgressDialog prgDlg;

	public void showPrg(int msgId) {
		showPrg(context.getString(msgId));
	}

	public void showPrg(String msg) {
		try {
			// The dialog is built on the calling thread but shown through a main-looper post, so
			// the try covers only construction and posting, not the later show.
			prgDlg = new ProgressDialog(context);
			prgDlg.setCancelable(false);
			if (Utils.validStr(msg)) {
				prgDlg.setMessage(msg);
			} else {
				prgDlg.setMessage(context.getString(R.string.msg_loading));
			}
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					prgDlg.show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void hidePrg() {
		// Posted to the main looper like the show, so a hidePrg made right after showPrg from the
		// same thread runs after the show and still dismisses it. Exceptions from dismiss are
		// ignored.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				try {
					if (prgDlg != null && prgDlg.isShowing()) {
						prgDlg.dismiss();
					}
				} catch (Exception e) {
				}
			}
		});
	}

}
