/*
 * A stand-in for the Blogger blog list that BloggerClient.getBlogList fills from the account's
 * local folder: the blogs (BlogEntry) and a status (200 = ok, 401 = no account).
 */
package com.britenex.share.mod.blogger;

import java.util.ArrayList;
import java.util.List;

public class BlogList {

	public List blogs = new ArrayList();
	public int status;
}
