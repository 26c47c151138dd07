/*
 * A stand-in for a blog of the Blogger account, as BloggerClient lists it: its title, and as id
 * the path of the blog's file on this machine (see BloggerClient).
 */
package com.britenex.share.mod.blogger;

public class BlogEntry {

	public String id;
	public String title;
}
