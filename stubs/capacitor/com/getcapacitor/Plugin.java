// Stand-in for the Capacitor Android runtime (stubs/): the base of a native plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    /**
     * Capacitor's Plugin also holds its Bridge; this stub keeps only the context.
     */
    Context context;

    public void load() {
    }

    public Context getContext() {
        return context;
    }
}
