/*
 * A stand-in for Google's image upload (the pictures of the Docs export and of Blogger posts). It
 * talks to no server: it copies the image into the account's folder of the DocsUploader stand-in,
 * <app files>/google-docs/<user>/, beside the documents, and returns the copy's address (a file:
 * Uri). Sign-in is DocsUploader's: any non-empty user and password.
 */
package com.britenex.orangediarydemo.mod.googleapi;

import android.content.Context;
import android.net.Uri;

import com.britenex.share.utils.FileUtils;

import java.io.File;

public class ImageUploader extends DocsUploader {

	public ImageUploader(Context context, String user, String password) {
		super(context, user, password);
	}

	/** Copies the image into the account's folder; returns its address, or null with errorCode > 0. */
	public String upload(File image) {
		errorCode = 0;
		errorMessage = null;
		if (!signIn()) return null;
		File copy = new File(folder, image.getName());
		if (!FileUtils.copy(image, copy)) {
			errorCode = 2;
			errorMessage = "Image not stored: " + image.getName();
			return null;
		}
		return Uri.fromFile(copy).toString();
	}
}
