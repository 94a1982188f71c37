/*
 * Turns a Volley failure into one readable line, choosing by error kind first and then by HTTP
 * status.
 */
package com.lanrania.sdk.volley;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

public class VolleyErrorHelper {

    /**
     * A readable message for the error's kind.
     */
    public static String getMessage(VolleyError error) {
        if (error instanceof TimeoutError) {
            return "The server did not answer in time";
        } else if (error instanceof NoConnectionError) {
            return "No connection to the server";
        } else if (error.networkResponse != null) {
            return "The server answered with status " + error.networkResponse.statusCode;
        }
        return error.getMessage();
    }
}
