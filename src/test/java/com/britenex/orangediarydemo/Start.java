package com.britenex.orangediarydemo;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start: launches the manifest's launcher activity, ListTop, under Robolectric (the host here)
 * and prints what its screen shows: title, header, list rows and options menu.
 * Run with `mvn -q test-compile exec:java@start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		ListTop activity = Robolectric.buildActivity(ListTop.class).setup().get();
		System.out.println("== " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
		System.out.println("== Menu");
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) System.out.println("  [" + menu.getItem(i).getTitle() + "]");
		}
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				StringBuilder row = new StringBuilder();
				collect(list.getAdapter().getView(i, null, list), row);
				System.out.println(indent + "- " + row.toString().trim());
			}
		} else if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) System.out.println(indent + (view instanceof android.widget.Button ? "[" + text + "]" : text));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
		}
	}

	private static void collect(View view, StringBuilder row) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) row.append(((TextView) view).getText()).append("  ");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), row);
		}
	}
}
