/*
 * Checks under Robolectric that the application built from the manifest is the object
 * Memorion.getInstance returns, and prints its class and app name.
 */
package com.SeldeVo.MemorionV2;

import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemorionTest {
    @Test
    public void applicationStartsWithTheRealManifest() {
        assertSame(RuntimeEnvironment.getApplication(), Memorion.getInstance());
        System.out.println("Started: " + Memorion.getInstance().getClass().getName() + " ("
                + Memorion.getInstance().getString(R.string.app_name) + ")");
    }
}
