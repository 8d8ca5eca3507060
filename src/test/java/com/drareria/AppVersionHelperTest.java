/*
 * Checks that AppVersionHelper reports the version code 12 and the version name 1.2.0 that
 * Robolectric reads from the application's manifest.
 */
package com.drareria;

import static org.junit.Assert.assertEquals;

import com.drareria.helpers.AppVersionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppVersionHelperTest {
	@Test
	public void givesTheManifestsVersion() {
		assertEquals(12, AppVersionHelper.getVersionCode(RuntimeEnvironment.getApplication()));
		assertEquals("1.2.0", AppVersionHelper.getVersionName(RuntimeEnvironment.getApplication()));
	}
}
