package com.sky.personalweatherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    /** Saving restarts the app and ends its process, as on a phone: here that exit is caught. */
    @Test
    public void confirmStoresTheChosenUnits() throws Exception {
        new CSVhandler(RuntimeEnvironment.getApplication()).writeSettingsFile("Units", "C");
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        ToggleButton units = activity.findViewById(R.id.toggleTempUnits);
        assertEquals(false, units.isChecked());

        units.setChecked(true);
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            activity.findViewById(R.id.btnConfirm).performClick();
        } catch (SecurityException expected) {
            assertTrue(expected.getMessage().startsWith("exit"));
        } finally {
            System.setSecurityManager(previous);
        }
        assertEquals("F", new CSVhandler(activity).readSettingsFile("Units"));
        assertEquals("F", MainActivity.getUnits(activity));
    }
}
