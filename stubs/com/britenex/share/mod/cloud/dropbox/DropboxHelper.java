/*
 * Stand-in for the Dropbox client: Dropbox can't be reached here. "The linked account's folder"
 * is a local folder, <app files>/dropbox/; linking always succeeds and only keeps a token in the
 * preferences file "dropbox_stand_in". Backups are copied to, listed in, downloaded from and
 * deleted from that folder for real.
 */
package com.britenex.share.mod.cloud.dropbox;

import android.content.Context;
import android.content.SharedPreferences;

import com.britenex.share.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DropboxHelper {

	public boolean linked;

	SharedPreferences store;
	File root;

	public DropboxHelper(Context context) {
		store = context.getSharedPreferences("dropbox_stand_in", Context.MODE_PRIVATE);
		root = new File(context.getFilesDir(), "dropbox");
	}

	/** Takes up the stored session, if any. */
	public void restoreSession() {
		linked = store.getString("token", null) != null;
	}

	/** Links the account: the stand-in always succeeds at once. */
	public void startLink() {
		store.edit().putString("token", "local").commit();
		linked = true;
	}

	/** Ends the session and forgets the token. */
	public void unlink() {
		store.edit().remove("token").commit();
		linked = false;
	}

	/** Account text shown under the link state. */
	public String getAccountInfo() {
		List<String> names = listFolders();
		return "local folder, " + (names == null ? 0 : names.size()) + " backup(s)";
	}

	/** Names of the folders in the account's folder, or null when it can't be read. */
	public List<String> listFolders() {
		if (!linked)
			return null;
		root.mkdirs();
		File[] files = root.listFiles();
		if (files == null)
			return null;
		List<String> names = new ArrayList<String>();
		for (File f : files)
			if (f.isDirectory())
				names.add(f.getName());
		return names;
	}

	/** Copies the folder set (its files) into the account's folder. */
	public boolean upload(File set) {
		return linked && copyFolder(set, new File(root, set.getName()));
	}

	/** Copies the folder name of the account's folder to dest. */
	public boolean download(String name, File dest) {
		File src = new File(root, name);
		return linked && src.isDirectory() && copyFolder(src, dest);
	}

	/** Deletes every folder in the account's folder. */
	public boolean deleteAll() {
		List<String> names = listFolders();
		if (names == null)
			return false;
		for (String name : names) {
			File[] files = new File(root, name).listFiles();
			if (files != null)
				for (File f : files)
					FileUtils.delete(f);
			FileUtils.delete(new File(root, name));
		}
		return true;
	}

	static boolean copyFolder(File src, File dest) {
		dest.mkdirs();
		File[] files = src.listFiles();
		if (files == null)
			return false;
		for (File f : files)
			if (f.isFile() && !FileUtils.copy(f, new File(dest, f.getName())))
				return false;
		return true;
	}
}
