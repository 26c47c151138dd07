/*
 * Binds one gallery cell per attachment row. A photo or image with a path shows a thumbnail file
 * decoded from disk; every other case shows the type's icon. The cell's title is the attachment
 * title.
 */
package com.britenex.orangediarydemo.adapter;

import java.io.File;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.britenex.orangediarydemo.R;
import com.britenex.orangediarydemo.data.AttachmentStore;
import com.britenex.orangediarydemo.data.MediaHelper;

/**
 * Cells of the attachment gallery (cursor over AttachmentStore.columns): the thumbnail of a
 * photo or image, else the type's icon, and the title.
 */
public class AttachmentAdapter extends ResourceCursorAdapter {

	public AttachmentAdapter(Context context, int layout, Cursor cursor) {
		super(context, layout, cursor, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ImageView image = (ImageView) view.findViewById(R.id.iv_thumbnail);
		TextView title = (TextView) view.findViewById(R.id.tv_title);
		// Indexes follow AttachmentStore.columns: 1 noteid, 2 type, 3 title, 4 path.
		long entryId = cursor.getLong(1);
		int type = cursor.getInt(2);
		String path = cursor.getString(4);

		Bitmap thumb = null;
		// Only types 0 and 1 with a path look for a thumbnail. A missing file or a failed decode
		// leaves thumb null, so the type icon is used.
		if ((type == 0 || type == 1) && path != null) {
			File file = MediaHelper.thumbFile(entryId, path);
			if (file.isFile())
				thumb = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		if (thumb != null)
			image.setImageBitmap(thumb);
		else
			image.setImageResource(AttachmentStore.typeIcons[type]);
		title.setText(cursor.getString(3));
	}
}
