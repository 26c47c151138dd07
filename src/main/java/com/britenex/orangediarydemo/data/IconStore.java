/*
 * Maps each marker icon id (an entry's groupid) to its drawable and a display name, and works out
 * which icons the choosers offer from the "marker_selected" preference. The constructor reads the
 * preference once into selected and the ordered availableIcons list, and serialize writes selected
 * back in the same comma format. Ids run from 0 to iconCount - 1, and every lookup elsewhere is
 * expected to check that range first.
 */
package com.britenex.orangediarydemo.data;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.preference.PreferenceManager;

import com.britenex.orangediarydemo.R;

/**
 * The marker icons. An icon id is an index into ICONS (an entry's groupid); the user's choice of
 * offered icons is kept in pref "marker_selected" as a comma list of ids (absent = all).
 */
public class IconStore {

	/**
	 * Position in this array is the icon id stored in groupid, so appending keeps existing
	 * entries' icons, while reordering or removing changes them; the array holds 82 drawables, ids
	 * 0 to 81.
	 */
	public static final int[] ICONS = {
		R.drawable.ic_marker_00, R.drawable.ic_marker_01, R.drawable.ic_marker_02, R.drawable.ic_marker_03,
		R.drawable.ic_marker_04, R.drawable.ic_marker_05, R.drawable.ic_marker_06, R.drawable.ic_marker_07,
		R.drawable.ic_marker_08, R.drawable.ic_marker_09, R.drawable.ic_marker_10, R.drawable.ic_marker_11,
		R.drawable.ic_marker_12, R.drawable.ic_marker_13, R.drawable.ic_marker_14, R.drawable.ic_marker_15,
		R.drawable.ic_marker_16, R.drawable.ic_marker_17, R.drawable.ic_marker_18, R.drawable.ic_marker_19,
		R.drawable.ic_marker_20, R.drawable.ic_marker_21, R.drawable.ic_marker_22, R.drawable.ic_marker_23,
		R.drawable.ic_marker_24, R.drawable.ic_marker_25, R.drawable.ic_marker_26, R.drawable.ic_marker_27,
		R.drawable.ic_marker_28, R.drawable.ic_marker_29, R.drawable.ic_marker_30, R.drawable.ic_marker_31,
		R.drawable.ic_marker_32, R.drawable.ic_marker_33, R.drawable.ic_marker_34, R.drawable.ic_marker_35,
		R.drawable.ic_marker_36, R.drawable.ic_marker_37, R.drawable.ic_marker_38, R.drawable.ic_marker_39,
		R.drawable.ic_marker_40, R.drawable.ic_marker_41, R.drawable.ic_marker_42, R.drawable.ic_marker_43,
		R.drawable.ic_marker_44, R.drawable.ic_marker_45, R.drawable.ic_marker_46, R.drawable.ic_marker_47,
		R.drawable.ic_marker_48, R.drawable.ic_marker_49, R.drawable.ic_marker_50, R.drawable.ic_marker_51,
		R.drawable.ic_marker_52, R.drawable.ic_marker_53, R.drawable.ic_marker_54, R.drawable.ic_marker_55,
		R.drawable.ic_marker_56, R.drawable.ic_marker_57, R.drawable.ic_marker_58, R.drawable.ic_marker_59,
		R.drawable.ic_marker_60, R.drawable.ic_marker_61, R.drawable.ic_marker_62, R.drawable.ic_marker_63,
		R.drawable.ic_marker_64, R.drawable.ic_marker_65, R.drawable.ic_marker_66, R.drawable.ic_marker_67,
		R.drawable.ic_marker_68, R.drawable.ic_marker_69, R.drawable.ic_marker_70, R.drawable.ic_marker_71,
		R.drawable.ic_marker_72, R.drawable.ic_marker_73, R.drawable.ic_marker_74, R.drawable.ic_marker_75,
		R.drawable.ic_marker_76, R.drawable.ic_marker_77, R.drawable.ic_marker_78, R.drawable.ic_marker_79,
		R.drawable.ic_marker_80, R.drawable.ic_marker_81
	};

	public static final int iconCount = ICONS.length;

	/**
	 * Display names are 1-based: id 0 is "Marker 1" and id 81 is "Marker 82".
	 */
	public static final String[] iconNames = new String[iconCount];
	static {
		for (int i = 0; i < iconCount; i++)
			iconNames[i] = "Marker " + (i + 1);
	}

	/** ids of the icons offered in the choosers, in id order */
	public List<Integer> availableIcons = new ArrayList<Integer>();
	/** selected[id]: the icon is offered */
	public boolean[] selected = new boolean[iconCount];

	public IconStore(Context context) {
		String stored = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("marker_selected", null);
		// An absent preference means every icon is offered, but a stored empty string splits to
		// one blank piece that fails to parse, so it offers none.
		if (stored == null) {
			for (int i = 0; i < iconCount; i++)
				selected[i] = true;
		} else {
			// Blank or non-numeric pieces and ids outside 0..iconCount-1 are skipped, and a
			// repeated id just sets the same flag again; for example " 3,x,7,99" selects ids 3 and
			// 7.
			for (String s : stored.split(",")) {
				try {
					int id = Integer.parseInt(s.trim());
					if (id >= 0 && id < iconCount)
						selected[id] = true;
				} catch (NumberFormatException e) {
				}
			}
		}
		// availableIcons is filled only here, so later changes to selected are not reflected in it
		// until a new IconStore is built.
		for (int i = 0; i < iconCount; i++)
			if (selected[i])
				availableIcons.add(i);
	}

	/** The selection in the "marker_selected" format. */
	public String serialize() {
		// Ids are written in ascending order with no spaces, e.g. ids 3 and 7 give "3,7"; with
		// nothing selected the result is "", which the constructor reads back as none offered.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < iconCount; i++) {
			if (selected[i]) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append(i);
			}
		}
		return sb.toString();
	}
}
