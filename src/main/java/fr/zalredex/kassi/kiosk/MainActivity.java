/*
 * Registers the printer plugin before the base onCreate runs, because Capacitor only exposes
 * plugins registered before its bridge starts.
 */
package fr.zalredex.kassi.kiosk;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import fr.zalredex.kassi.plugins.KassiKioskPrinterPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KassiKioskPrinterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
