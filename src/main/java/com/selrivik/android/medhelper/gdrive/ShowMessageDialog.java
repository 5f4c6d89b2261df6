/*
 * Shows a one-button alert for the Drive screens. The OK button finishes the calling activity when
 * its type matches the helper (GDrive, UploadonGoogleDrive or DownloadFromDrive); otherwise it
 * only closes the dialog. Each helper does nothing if the activity is already finishing. The
 * context is cast to Activity, and any exception, including a failed cast, is caught and printed.
 * All three share the static builder, which each call replaces.
 */
package com.selrivik.android.medhelper.gdrive;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class ShowMessageDialog {
	static AlertDialog.Builder alertDialog;
	public ShowMessageDialog(Context ctx) {
	}
	
	public static void showAlertDialog(String title, String message, final Context ctx) {
		
	try{
		if(!((Activity) ctx).isFinishing()){		
		alertDialog = new AlertDialog.Builder(ctx);		
		alertDialog.setMessage(message).setTitle(title).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ctx instanceof GDrive) {
					dialog.dismiss();
					((Activity) ctx).finish();
				} else {
					dialog.dismiss();
				}		
			}
		});
		
		// This overrides the earlier setCancelable(true), so only OK closes this dialog. The
		// upload and download variants stay cancelable.
		alertDialog.setCancelable(false);
		Log.i("TAG", "___________________________________");
		alertDialog.show();		
	}
	
	}catch(Exception e){
		e.printStackTrace();
	}
		
	}
	
	/**
	 * Unlike showAlertDialog, this builds the dialog with create() before showing it and keeps it
	 * cancelable.
	 */
	public static void showUploadAlertDialog(String title, String message, final Context ctx) {
		
	try{
		if(!((Activity) ctx).isFinishing()){		
		alertDialog = new AlertDialog.Builder(ctx);		
		alertDialog.setMessage(message).setTitle(title).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ctx instanceof UploadonGoogleDrive) {
					dialog.dismiss();
					((Activity) ctx).finish();
				} else {
					dialog.dismiss();
				}		
			}
		});
		
		AlertDialog alert = alertDialog.create();
		
		alert.show();		
	}
	
	}catch(Exception e){
		e.printStackTrace();
	}
		
	}
	public static void showDownloadAlertDialog(String title, String message, final Context ctx) {
		
	try{
		if(!((Activity) ctx).isFinishing()){		
		alertDialog = new AlertDialog.Builder(ctx);		
		alertDialog.setMessage(message).setTitle(title).setCancelable(true).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ctx instanceof DownloadFromDrive) {
					dialog.dismiss();
					((Activity) ctx).finish();
				} else {
					dialog.dismiss();
				}		
			}
		});
		
		AlertDialog alert = alertDialog.create();
		
		alert.show();		
	}
	
	}catch(Exception e){
		e.printStackTrace();
	}
		
	}
}
