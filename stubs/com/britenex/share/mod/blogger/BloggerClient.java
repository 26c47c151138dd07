/*
 * A stand-in for the Blogger client. It talks to no server: the account is the folder of the
 * DocsUploader stand-in, <app files>/google-docs/<user>/, where each file "<title>.blog" is one
 * blog (an account without any gets "My blog.blog"). The blog list is read from there, and a post
 * is written there: appended to its blog's file as an HTML block. Sign-in is DocsUploader's: any
 * non-empty user and password.
 */
package com.britenex.share.mod.blogger;

import android.net.Uri;
import android.text.TextUtils;

import com.britenex.orangediarydemo.data.MyApp;
import com.britenex.orangediarydemo.mod.googleapi.DocsUploader;
import com.britenex.share.utils.FileHelper;

import java.io.File;
import java.util.Arrays;

public class BloggerClient {

	public int errorCode;
	public String errorMessage;

	/** Fills list with the account's blogs in title order: status 200, or 401 without an account. */
	public BlogList getBlogList(BlogList list, String user, String password) {
		list.blogs.clear();
		DocsUploader account = new DocsUploader(MyApp.appContext, user, password);
		if (!account.signIn()) {
			list.status = 401;
			return list;
		}
		account.folder.mkdirs();
		String[] names = account.folder.list();
		Arrays.sort(names);
		for (String name : names) {
			if (!name.endsWith(".blog")) continue;
			BlogEntry blog = new BlogEntry();
			blog.id = new File(account.folder, name).getAbsolutePath();
			blog.title = name.substring(0, name.length() - 5);
			list.blogs.add(blog);
		}
		if (list.blogs.isEmpty() && FileHelper.writeText(new File(account.folder, "My blog.blog"), "", false, false))
			return getBlogList(list, user, password);
		list.status = 200;
		return list;
	}

	/** Appends the post to the blog's file; returns the blog's address, or null with errorCode > 0. */
	public String publish(BlogEntry blog, String user, String password, String title, String labels,
			String html, boolean draft) {
		errorCode = 0;
		errorMessage = null;
		if (!new DocsUploader(MyApp.appContext, user, password).signIn()) {
			errorCode = 401;
			errorMessage = "No account set";
			return null;
		}
		String text = "<div class=\"" + (draft ? "draft" : "post") + "\"><h1>" + TextUtils.htmlEncode(title)
				+ "</h1>\n<p>Labels: " + TextUtils.htmlEncode(labels) + "</p>\n" + html + "</div>";
		if (!FileHelper.writeText(new File(blog.id), text, true, true)) {
			errorCode = 2;
			errorMessage = "Post not stored";
			return null;
		}
		return Uri.fromFile(new File(blog.id)).toString();
	}
}
