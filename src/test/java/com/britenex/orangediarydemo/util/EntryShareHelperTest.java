/*
 * Robolectric test that EntryShareHelper.share sends an entry's text as an ACTION_SEND intent
 * wrapped in a chooser.
 */
package com.britenex.orangediarydemo.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryShareHelperTest {

	@Test
	public void shareSendsTheTextThroughTheChooser() {
		Activity a = Robolectric.setupActivity(Activity.class);
		EntryShareHelper.share(a, 3, "Walk in the park");
		// Robolectric records the started chooser instead of showing it.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The real send intent is carried inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Walk in the park", send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
