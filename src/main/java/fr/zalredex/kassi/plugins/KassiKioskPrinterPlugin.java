/*
 * Gives the web layer three calls: list USB devices that look like printers, report printer and
 * permission status, and print raw bytes. Printing decodes a Base64 payload and sends it either
 * over a TCP socket or to a USB bulk OUT endpoint. The USB path picks a device through the same
 * printer-matching helpers used for listing. If Android has not granted access, it asks the user
 * and finishes the call later from a one-shot broadcast receiver. The UsbManager obtained in
 * load() is the only shared state, and every entry point checks it for null first.
 */
package fr.zalredex.kassi.plugins;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

@CapacitorPlugin(name = "KassiKioskPrinter")
public class KassiKioskPrinterPlugin extends Plugin {

    /**
     * Set once in load(); stays null if the USB system service is unavailable, in which case
     * listing returns nothing and USB printing is rejected.
     */
    private UsbManager usbManager;
    /**
     * Used both as the receiver's filter action and as the action of the PendingIntent given to
     * the system, so the two must stay identical.
     */
    private static final String ACTION_USB_PERMISSION = "fr.zalredex.kassi.kiosk.USB_PERMISSION";

    @Override
    public void load() {
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    // ─── listPrinters ──────────────────────────────────────────────────────

    @PluginMethod
    public void listPrinters(PluginCall call) {
        // Stays an empty array when there is no UsbManager or no matching device. Every device
        // that passes looksLikePrinter is reported, not only the one print would choose.
        JSArray printers = new JSArray();
        if (usbManager != null) {
            for (UsbDevice dev : usbManager.getDeviceList().values()) {
                if (looksLikePrinter(dev)) {
                    JSObject p = new JSObject();
                    p.put("id", dev.getDeviceId());
                    p.put("name", safeName(dev));
                    p.put("vendorId", dev.getVendorId());
                    p.put("productId", dev.getProductId());
                    p.put("deviceClass", dev.getDeviceClass());
                    // Lets the UI know ahead of time whether printing to this device will raise
                    // the system permission dialog.
                    p.put("hasPermission", usbManager.hasPermission(dev));
                    printers.put(p);
                }
            }
        }
        JSObject result = new JSObject();
        result.put("printers", printers);
        call.resolve(result);
    }

    // ─── print ─────────────────────────────────────────────────────────────

    @PluginMethod
    public void print(PluginCall call) {
        // An empty or missing data string decodes to zero bytes. The chosen send path still runs
        // and reports success without writing anything.
        String data = call.getString("data", "");
        // Only the exact value "reseau" selects the network path; any other value, including a
        // misspelling, falls through to USB.
        String connexion = call.getString("connexion", "usb");
        String ip = call.getString("ip", "");
        int port = call.getInt("port", 9100);

        byte[] rawData;
        try {
            // Malformed Base64 makes decode throw IllegalArgumentException, which is turned into a
            // rejection here before anything is sent.
            rawData = Base64.decode(data, Base64.DEFAULT);
        } catch (Exception e) {
            call.reject("Données invalides : " + e.getMessage());
            return;
        }

        try {
            switch (connexion) {
                case "reseau":
                    // The network send is synchronous, so the call is resolved right here. The USB
                    // path resolves or rejects the call itself, possibly later from the permission
                    // receiver, which is why nothing follows sendUsb.
                    sendNetwork(rawData, ip, port);
                    JSObject res = new JSObject();
                    res.put("success", true);
                    call.resolve(res);
                    break;
                case "usb":
                default:
                    sendUsb(rawData, call);
                    break;
            }
        } catch (Exception e) {
            // Catches network failures and anything thrown before the USB path settles the call,
            // such as registering the receiver.
            call.reject("Erreur impression : " + e.getMessage());
        }
    }

    // ─── getStatus ─────────────────────────────────────────────────────────

    @PluginMethod
    public void getStatus(PluginCall call) {
        // connected is true if any device looks like a printer. hasPermission is true if at least
        // one such device is granted, which may not be the device that findPrinter would pick.
        boolean hasPrinter = false;
        boolean hasPermission = false;
        if (usbManager != null) {
            for (UsbDevice dev : usbManager.getDeviceList().values()) {
                if (looksLikePrinter(dev)) {
                    hasPrinter = true;
                    if (usbManager.hasPermission(dev)) hasPermission = true;
                }
            }
        }
        JSObject r = new JSObject();
        r.put("connected", hasPrinter);
        r.put("hasPermission", hasPermission);
        r.put("native", true);
        call.resolve(r);
    }

    // ─── USB ───────────────────────────────────────────────────────────────

    private void sendUsb(byte[] data, PluginCall call) {
        if (usbManager == null) {
            call.reject("USB Manager non disponible");
            return;
        }

        // Prefers a device that declares the printer class, and only then falls back to the bulk
        // OUT heuristic.
        UsbDevice printer = findPrinter();
        if (printer == null) {
            call.reject("Aucune imprimante USB détectée");
            return;
        }

        // With access already granted, printing happens synchronously on this thread. Otherwise
        // the call stays pending until the user answers the dialog.
        if (usbManager.hasPermission(printer)) {
            // Permission déjà accordée : impression directe
            try {
                doSendUsb(printer, data);
                JSObject r = new JSObject();
                r.put("success", true);
                r.put("printerName", safeName(printer));
                call.resolve(r);
            } catch (Exception e) {
                call.reject("Erreur impression USB : " + e.getMessage());
            }
        } else {
            // Demander la permission (popup système Android)
            requestPermissionAndPrint(printer, data, call);
        }
    }

    private void requestPermissionAndPrint(UsbDevice device, byte[] data, PluginCall call) {
        // A fresh receiver is made for each request and captures this call's device, payload and
        // PluginCall.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Ignores any other broadcast action.
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                // Unregisters on the first matching broadcast, so each receiver handles exactly
                // one permission answer.
                ctx.unregisterReceiver(this);
                // A missing extra defaults to false and is treated as a refusal.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    try {
                        doSendUsb(device, data);
                        JSObject r = new JSObject();
                        r.put("success", true);
                        r.put("printerName", safeName(device));
                        call.resolve(r);
                    } catch (Exception e) {
                        call.reject("Erreur impression USB : " + e.getMessage());
                    }
                } else {
                    call.reject("Permission USB refusée par l'utilisateur");
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The exported/not-exported flag exists only from Android 13. Not exported keeps the
        // receiver to broadcasts sent on behalf of this app; older versions use the two-argument
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }

        // Android 12 and later require a mutability flag on every PendingIntent. It must be mutable:
        // the system fills in EXTRA_PERMISSION_GRANTED, which an immutable one would drop.
        int piFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : 0;
        // The explicit package makes the broadcast go only to this app. The fixed request code 0
        // and identical intent mean repeated prints reuse the same PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(
                getContext(), 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName()),
                piFlags
        );
        // Shows the system dialog. The answer arrives asynchronously through pi to the receiver
        // registered above.
        usbManager.requestPermission(device, pi);
    }

    /**
     * Each failure step throws with a message that the caller passes into its rejection.
     */
    private void doSendUsb(UsbDevice device, byte[] data) throws Exception {
        UsbInterface iface = findBulkOutInterface(device);
        if (iface == null) throw new Exception("Interface USB imprimante non trouvée");

        UsbEndpoint endpoint = findBulkOutEndpoint(iface);
        if (endpoint == null) throw new Exception("Endpoint bulk OUT non trouvé");

        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) throw new Exception("Impossible d'ouvrir la connexion USB");

        try {
            // force=true lets the claim detach any kernel driver bound to the interface. A false
            // result aborts before any bytes are sent.
            if (!conn.claimInterface(iface, true)) {
                throw new Exception("claim interface échoué");
            }

            // Transfert par chunks (max 16 * wMaxPacketSize par transfert bulk)
            int offset = 0;
            // Each transfer carries up to 16 packets. With a 64-byte max packet, 2500 bytes go out
            // as 1024, 1024 and 452.
            int chunkMax = endpoint.getMaxPacketSize();
            while (offset < data.length) {
                int len = Math.min(chunkMax * 16, data.length - offset);
                byte[] chunk = Arrays.copyOfRange(data, offset, offset + len);
                // Each transfer waits up to 5000 ms. A negative result aborts. A short count
                // advances offset only by the bytes actually sent, so the rest is retried in the
                // next chunk.
                int transferred = conn.bulkTransfer(endpoint, chunk, len, 5000);
                if (transferred < 0) throw new Exception("Transfert USB échoué (offset=" + offset + ")");
                offset += transferred;
            }
        } finally {
            // Runs on success and failure alike, so the interface is released and the connection
            // closed even when a transfer throws.
            conn.releaseInterface(iface);
            conn.close();
        }
    }

    // ─── Réseau ────────────────────────────────────────────────────────────

    private void sendNetwork(byte[] data, String ip, int port) throws Exception {
        if (ip == null || ip.isEmpty()) throw new Exception("Adresse IP manquante");
        // try-with-resources closes the socket even if the write fails. setSoTimeout only bounds
        // blocking reads, so it does not limit the connect done by this constructor or the write.
        try (Socket socket = new Socket(ip, port)) {
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        }
    }

    // ─── Helpers USB ────────────────────────────────────────────────────────

    private boolean looksLikePrinter(UsbDevice dev) {
        // Classe 7 = PRINTER
        if (dev.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        // Interface de classe printer
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            // Printer class on any interface also counts, for devices whose device-level class is
            // set per interface.
            if (dev.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return true;
        }
        // Device avec bulk OUT endpoint (heuristique)
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface iface = dev.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT
                        && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Two passes, so a real printer-class device wins over an earlier heuristic match. Within a
     * pass, order follows the HashMap iteration of getDeviceList, which has no defined order.
     */
    private UsbDevice findPrinter() {
        if (usbManager == null) return null;
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        // Priorité : classe printer
        for (UsbDevice dev : devices.values()) {
            if (dev.getDeviceClass() == UsbConstants.USB_CLASS_PRINTER) return dev;
            for (int i = 0; i < dev.getInterfaceCount(); i++) {
                if (dev.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return dev;
            }
        }
        // Fallback : looksLikePrinter
        for (UsbDevice dev : devices.values()) {
            if (looksLikePrinter(dev)) return dev;
        }
        return null;
    }

    /**
     * Prefers a printer-class interface that has a bulk OUT endpoint, then any interface with one.
     * Returns null only when no interface has one.
     */
    private UsbInterface findBulkOutInterface(UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface iface = dev.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && hasBulkOut(iface)) return iface;
        }
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            UsbInterface iface = dev.getInterface(i);
            if (hasBulkOut(iface)) return iface;
        }
        return null;
    }

    private boolean hasBulkOut(UsbInterface iface) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT
                    && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) return true;
        }
        return false;
    }

    /**
     * Returns the first bulk OUT endpoint. It is never null for an interface returned by
     * findBulkOutInterface, since hasBulkOut tests the same condition.
     */
    private UsbEndpoint findBulkOutEndpoint(UsbInterface iface) {
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT
                    && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) return ep;
        }
        return null;
    }

    private String safeName(UsbDevice d) {
        String name = d.getProductName();
        if (name != null && !name.isEmpty()) return name;
        // Locale.ROOT keeps the hex digits ASCII whatever the device locale. Vendor 0x1a2b and
        // product 0xc3 give "USB 1a2b:00c3".
        return String.format(Locale.ROOT, "USB %04x:%04x", d.getVendorId(), d.getProductId());
    }
}
