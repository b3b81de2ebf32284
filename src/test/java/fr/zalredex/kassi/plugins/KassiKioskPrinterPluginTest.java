/*
 * Drives the KassiKioskPrinter plugin through MainActivity's bridge and checks what it lists,
 * reports, prints and rejects. USB devices are faked through UsbPrinter before each call, and
 * their bytes land in its shadowed connection; network prints go to a loopback NetworkPrinter.
 * Calls settle at once, except a USB print that awaits permission, which stays open until
 * answerPermission delivers the user's answer.
 */
package fr.zalredex.kassi.plugins;

import android.hardware.usb.UsbDevice;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import fr.zalredex.kassi.kiosk.MainActivity;
import fr.zalredex.kassi.stubs.NetworkPrinter;
import fr.zalredex.kassi.stubs.UsbPrinter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinter.Connection.class)
public class KassiKioskPrinterPluginTest {

    private static final byte[] TICKET = ticket();

    private MainActivity activity;

    @Before
    public void launch() {
        // UsbPrinter keeps received bytes in a static buffer that outlives each test, so without
        // this reset one test's print would show up in the next.
        UsbPrinter.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static byte[] ticket() {
        byte[] bytes = new byte[2500];
        // The cast wraps i, so 200 becomes -56 and every byte value occurs; 2500 bytes span many
        // 64-byte stub packets, so lost, reordered or altered bytes fail the array comparisons.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        return bytes;
    }

    private UsbDevice plugIn(String name, int deviceClass, int interfaceClass, boolean bulkOut,
                             boolean granted) {
        // The product id follows the class pair: device class 0 with interface class 0xff gives
        // 0x0eff, as in the expected name USB 04b8:0eff. Distinct pairs keep the devices plugged
        // into one test apart.
        UsbDevice device = UsbPrinter.device(name, 0x04b8, 0x0e00 + deviceClass * 16 + interfaceClass,
                deviceClass, interfaceClass, bulkOut);
        UsbPrinter.plugIn(activity, device, granted);
        return device;
    }

    private PluginCall call(String method, JSObject data) {
        PluginCall call = new PluginCall(data);
        activity.getBridge().callPluginMethod("KassiKioskPrinter", method, call);
        return call;
    }

    private PluginCall print(byte[] bytes) {
        return call("print", new JSObject().put("data", Base64.encodeToString(bytes, Base64.DEFAULT)));
    }

    @Test
    public void listPrintersReportsEachPrinter() throws Exception {
        UsbDevice device = plugIn("TM-T20", 0, 7, true, true);

        JSONArray printers = call("listPrinters", new JSObject()).getResult().getJSONArray("printers");
        assertEquals(1, printers.length());
        JSONObject printer = printers.getJSONObject(0);
        assertEquals(device.getDeviceId(), printer.getInt("id"));
        assertEquals("TM-T20", printer.getString("name"));
        assertEquals(0x04b8, printer.getInt("vendorId"));
        assertEquals(device.getProductId(), printer.getInt("productId"));
        assertEquals(0, printer.getInt("deviceClass"));
        assertTrue(printer.getBoolean("hasPermission"));
    }

    @Test
    public void getStatusTellsAPrinterIsConnectedWithoutPermission() throws Exception {
        plugIn("TM-T20", 7, 7, true, false);

        JSObject status = call("getStatus", new JSObject()).getResult();
        assertTrue(status.getBoolean("connected"));
        assertFalse(status.getBoolean("hasPermission"));
        assertTrue(status.getBoolean("native"));
    }

    @Test
    public void printSendsTheBytesToTheUsbPrinter() throws Exception {
        plugIn("TM-T20", 7, 7, true, true);

        JSObject result = print(TICKET).getResult();
        assertTrue(result.getBoolean("success"));
        assertEquals("TM-T20", result.getString("printerName"));
        assertArrayEquals(TICKET, UsbPrinter.received());
    }

    @Test
    public void printAsksForPermissionAndPrintsOnceGranted() throws Exception {
        plugIn("TM-T20", 7, 7, true, false);

        PluginCall call = print(TICKET);
        // While the permission answer is outstanding, the call is neither resolved nor rejected;
        // the broadcast that answerPermission delivers is what settles it.
        assertNull(call.getResult());
        UsbPrinter.answerPermission(activity, true);
        assertTrue(call.getResult().getBoolean("success"));
        assertArrayEquals(TICKET, UsbPrinter.received());
    }

    @Test
    public void printSendsTheBytesToTheNetworkPrinter() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            JSObject data = new JSObject().put("data", Base64.encodeToString(TICKET, Base64.DEFAULT))
                    .put("connexion", "reseau").put("ip", printer.ip()).put("port", printer.port());

            assertTrue(call("print", data).getResult().getBoolean("success"));
            // received() waits up to five seconds for the plugin to close its socket before
            // returning what came.
            assertArrayEquals(TICKET, printer.received());
        }
    }

    @Test
    public void printRejectsWhatItCannotPrint() throws Exception {
        // Without a connexion value the print goes to USB, and with no device plugged in it is
        // rejected.
        assertEquals("Aucune imprimante USB détectée", print(TICKET).getError());

        assertEquals("Erreur impression : Adresse IP manquante",
                call("print", new JSObject().put("data", "").put("connexion", "reseau")).getError());
        // A single Base64 character cannot decode to a byte, so decoding fails; only the message
        // prefix is checked, because the rest comes from the decoder.
        assertTrue(call("print", new JSObject().put("data", "A")).getError()
                .startsWith("Données invalides : "));

        plugIn("TM-T20", 7, 7, true, false);
        PluginCall refused = print(TICKET);
        UsbPrinter.answerPermission(activity, false);
        // A refused permission rejects the call, and no byte reaches the USB stub.
        assertEquals("Permission USB refusée par l'utilisateur", refused.getError());
        assertEquals(0, UsbPrinter.received().length);
    }

    @Test
    public void printerLikeDevicesAndTheirNames() throws Exception {
        // Device or interface class 7 makes a device a printer even without a bulk OUT endpoint,
        // and so does a bulk OUT endpoint on a class 0xff interface; the class 3 keyboard has
        // neither. An unnamed device is named from its ids in lowercase hex.
        plugIn("Class 7", 7, 0, false, true);
        plugIn("Interface 7", 0, 7, false, true);
        plugIn(null, 0, 0xff, true, true);
        plugIn("Keyboard", 0, 3, false, true);

        JSONArray printers = call("listPrinters", new JSObject()).getResult().getJSONArray("printers");
        String[] names = new String[printers.length()];
        for (int i = 0; i < names.length; i++) names[i] = printers.getJSONObject(i).getString("name");
        Arrays.sort(names);
        assertArrayEquals(new String[] {"Class 7", "Interface 7", "USB 04b8:0eff"}, names);
    }

    @Test
    public void printPrefersAPrinterClassDeviceOverABulkOutOne() throws Exception {
        plugIn("Bulk only", 0, 0xff, true, true);
        plugIn("TM-T20", 0, 7, true, true);

        // Both devices have a bulk OUT endpoint, and TM-T20 wins through its interface class 7
        // although it is plugged in second.
        assertEquals("TM-T20", print(TICKET).getResult().getString("printerName"));
    }
}
