/*
 * Checks that IconStore offers the full icon set when nothing is stored. It then checks that a
 * "marker_selected" preference narrows availableIcons to the listed indices in ascending order,
 * which serialize writes back as a comma list.
 */
package com.britenex.orangediarydemo.data;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IconStoreTest {
	@Test
	public void markerSelectedGivesAvailableIcons() {
		Context ctx = RuntimeEnvironment.getApplication();
		IconStore all = new IconStore(ctx);
		assertTrue(IconStore.ICONS.length > 81);
		assertEquals(IconStore.iconCount, all.availableIcons.size());
		assertNotEquals(IconStore.ICONS[0], IconStore.ICONS[81]);

		// The value is stored unsorted, as "81,2", so the expected [2, 81] shows that the store
		// sorts the indices.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("marker_selected", "81,2").commit();
		IconStore some = new IconStore(ctx);
		assertEquals(java.util.Arrays.asList(2, 81), some.availableIcons);
		assertEquals("2,81", some.serialize());
	}
}
