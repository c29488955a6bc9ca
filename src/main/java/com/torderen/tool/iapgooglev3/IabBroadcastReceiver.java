/*
 * Passes every broadcast it receives to its listener as a bare onBroadcast call, ignoring the
 * intent's contents. With no listener set, broadcasts are dropped.
 */
package com.torderen.tool.iapgooglev3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {

    
    private Listener listener;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            listener.onBroadcast();
        }
    }
    
   
    public interface Listener {
        public void onBroadcast();
    }
}
