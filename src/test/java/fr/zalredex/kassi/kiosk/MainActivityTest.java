/*
 * Checks that MainActivity starts under Robolectric with its manifest package and string
 * resources, and that its bridge holds the KassiKioskPrinter plugin.
 */
package fr.zalredex.kassi.kiosk;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheManifestResourcesAndTheLoadedPrinterPlugin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("fr.zalredex.kassi.kiosk", activity.getPackageName());
        assertEquals("Kassi", activity.getString(R.string.app_name));

        PluginCall call = new PluginCall(new JSObject());
        activity.getBridge().callPluginMethod("KassiKioskPrinter", "getStatus", call);
        // If the plugin had not loaded, the bridge would reject the call, getResult would stay
        // null, and this line would fail with a NullPointerException.
        assertTrue(call.getResult().getBoolean("native"));
    }
}
