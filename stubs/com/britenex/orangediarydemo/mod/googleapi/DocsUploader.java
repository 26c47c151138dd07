/*
 * A stand-in for Google Docs (sign-in and document upload). It talks to no server: an account is
 * a folder on this machine, <app files>/google-docs/<user>/, and an upload writes the document
 * there and returns its address (a file: Uri). Sign-in accepts any non-empty user and password.
 */
package com.britenex.orangediarydemo.mod.googleapi;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

public class DocsUploader {

	public int errorCode;
	public String errorMessage;
	public final File folder;
	private final String user, password;

	public DocsUploader(Context context, String user, String password) {
		this.user = user == null ? "" : user;
		this.password = password == null ? "" : password;
		folder = new File(new File(context.getFilesDir(), "google-docs"), this.user.replaceAll("[^\\w.@-]", "_"));
	}

	/** Sign-in stand-in: a non-empty user and password are accepted. */
	public boolean signIn() {
		if (user.length() > 0 && password.length() > 0) return true;
		errorCode = 1;
		errorMessage = "No account set";
		return false;
	}

	/** Writes the document into the account's folder; returns its address, or null with errorCode > 0. */
	public String upload(String title, String content, boolean html) {
		errorCode = 0;
		errorMessage = null;
		if (!signIn()) return null;
		File file = new File(folder, title.replaceAll("[^\\w .-]", "_") + (html ? ".html" : ".txt"));
		try {
			folder.mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			errorCode = 2;
			errorMessage = e.toString();
			return null;
		}
		return Uri.fromFile(file).toString();
	}
}
