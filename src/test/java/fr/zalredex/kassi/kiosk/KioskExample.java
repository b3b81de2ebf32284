/*
 * Walks the kiosk app through the plugin's jobs under Robolectric and prints each outcome instead
 * of asserting it. A USB printer is plugged in without permission and a loopback NetworkPrinter
 * listens. Then listPrinters, getStatus and a print over each link go through the bridge, and the
 * bytes each printer got are written out. The USB print must be issued before the permission
 * answer, and the network printer must be listening before its print.
 */
package fr.zalredex.kassi.kiosk;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import fr.zalredex.kassi.stubs.NetworkPrinter;
import fr.zalredex.kassi.stubs.UsbPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * The README's start example: the kiosk app starts, a USB printer without permission and a network
 * printer are plugged in, and the web layer calls each of KassiKioskPrinter's jobs.
 * Run with: mvn -q test -Dtest=KioskExample [-Dticket="..."]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinter.Connection.class)
public class KioskExample {

    private MainActivity activity;

    @Test
    public void run() throws Exception {
        // The ticket is encoded as UTF-8 and then as Base64, because print reads Base64 text from
        // data; text() decodes UTF-8 again, so the accented letter comes back as typed.
        String ticket = System.getProperty("ticket", "KASSI\nCafé x2   5,00 EUR\nMerci !\n");
        String data = Base64.encodeToString(ticket.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UsbPrinter.plugIn(activity, UsbPrinter.device("TM-T20", 0x04b8, 0x0e15, 0, 7, true), false);

        try (NetworkPrinter network = new NetworkPrinter()) {
            show("listPrinters", call("listPrinters", new JSObject()));
            show("getStatus", call("getStatus", new JSObject()));

            PluginCall usb = call("print", new JSObject().put("data", data).put("connexion", "usb"));
            // answerPermission looks up the pending intent with FLAG_NO_CREATE, so it works only
            // after the print above has asked for permission.
            UsbPrinter.answerPermission(activity, true);
            show("print usb (permission granted)", usb);
            System.out.println("USB printer received:\n" + text(UsbPrinter.received()));

            show("print reseau", call("print", new JSObject().put("data", data)
                    .put("connexion", "reseau").put("ip", network.ip()).put("port", network.port())));
            System.out.println("Network printer received:\n" + text(network.received()));
        }
    }

    private PluginCall call(String method, JSObject data) {
        PluginCall call = new PluginCall(data);
        activity.getBridge().callPluginMethod("KassiKioskPrinter", method, call);
        return call;
    }

    private static void show(String what, PluginCall call) {
        System.out.println(what + " -> " + (call.getError() != null
                ? "rejected: " + call.getError() : call.getResult()));
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
