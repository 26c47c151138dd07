package com.britenex.orangediarydemo.data;

/**
 * One attachment row. type 0..7: camera, image, video, voice, audio, file, task list, expense
 * list; path is the file path, or the list id as text for types 6 and 7.
 */
public class Attachment {
	public long id;
	public long entryId;
	public int type;
	public String title;
	public String path;
}
