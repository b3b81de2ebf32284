// Stand-in for the Capacitor Android runtime (stubs/): a JSON array handed to the web layer.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Empty here, whereas Capacitor's JSArray adds constructors and toList.
 */
public class JSArray extends JSONArray {
}
