// Stand-in for the ad network's banner view: the ad network is not rebuilt here, so this view
// only shows a plain placeholder in the ad slot. It loads nothing and uses no network.
package com.britenex.ads;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
	}
}
