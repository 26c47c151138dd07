/*
 * Checks that PasscodeStore.encode never returns the plain code and is repeatable: the same key
 * and code give the same string.
 */
package com.britenex.share.mod.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasscodeStoreTest {

	@Test
	public void rightCodeMatchesAndWrongCodeIsRefused() {
		String stored = PasscodeStore.encode("k", "1234");
		assertNotEquals("1234", stored);
		assertEquals(stored, PasscodeStore.encode("k", "1234"));
		// A one-digit change, an empty code or another key must each give a different string.
		assertNotEquals(stored, PasscodeStore.encode("k", "1235"));
		assertNotEquals(stored, PasscodeStore.encode("k", ""));
		assertNotEquals(stored, PasscodeStore.encode("other", "1234"));
	}
}
