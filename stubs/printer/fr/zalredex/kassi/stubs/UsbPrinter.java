// Stand-in for a USB ticket printer and for the system's USB side (stubs/, test scope): builds a
// device from the framework's hidden constructors, keeps what the app sends it, and answers the
// permission request as the system dialog would.
package fr.zalredex.kassi.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

public final class UsbPrinter {

    private static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

    private UsbPrinter() {}

    /**
     * A device with one interface; with bulkOut, that interface has a bulk OUT endpoint of 64-byte
     * packets, else none. A null productName leaves the device unnamed.
     */
    public static UsbDevice device(String productName, int vendorId, int productId,
                                   int deviceClass, int interfaceClass, boolean bulkOut) {
        UsbInterface iface = new UsbInterface(0, 0, "printer", interfaceClass, 0, 0);
        iface.setEndpoints(bulkOut ? new UsbEndpoint[] {new UsbEndpoint(0x01, 0x02, 64, 0)}
                : new UsbEndpoint[0]);
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new UsbInterface[] {iface});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId,
                deviceClass, 0, 0, "Maker", productName, "1.0", new UsbConfiguration[] {config},
                "SN" + productId, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
    }

    /** Plugs the device in, with or without the app's permission to use it. */
    public static void plugIn(Context context, UsbDevice device, boolean granted) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
    }

    /** Every byte the printers received over bulk transfers since the last reset, in order. */
    public static byte[] received() {
        return RECEIVED.toByteArray();
    }

    /** Forgets what the printers received; it outlives a test, as the connections are many. */
    public static void reset() {
        RECEIVED.reset();
    }

    /**
     * The user's answer to the permission dialog: sends the pending permission intent with the
     * result filled in, then lets the main looper deliver it.
     */
    public static void answerPermission(Context context, boolean granted) throws Exception {
        Intent request = new Intent("fr.zalredex.kassi.kiosk.USB_PERMISSION")
                .setPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, request,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        pending.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The connection openDevice gives: keeps each bulk transfer instead of piping it. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {

        @Implementation
        protected boolean claimInterface(UsbInterface iface, boolean force) {
            // Always true, ignoring its arguments, whereas UsbDeviceConnection.claimInterface
            // returns false when the claim fails.
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface iface) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Keeps the bytes and reports all of them sent, ignoring endpoint and timeout; the
            // real bulkTransfer sends them to the device and returns a negative value on failure.
            RECEIVED.write(buffer, 0, length);
            return length;
        }
    }
}
