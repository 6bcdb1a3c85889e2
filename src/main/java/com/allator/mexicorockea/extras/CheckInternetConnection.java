/*
 * Reports whether the device has an active network that is connected or still connecting, asking
 * the connectivity system service through the context given at construction.
 */
package com.allator.mexicorockea.extras;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class CheckInternetConnection {

    private Context _context = null;

    public CheckInternetConnection(Context context) {
        this._context = context;
    }


    /**
     * Returns false when the connectivity service or the active network info is null; otherwise
     * the network's connected-or-connecting state is the result.
     */
    public boolean isConnectingToInternet() {
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnectedOrConnecting()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }


    }
}
