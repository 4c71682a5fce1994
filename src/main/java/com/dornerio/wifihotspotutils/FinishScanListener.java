/*
 * Callback that receives the list of ClientScanResult entries when a scan finishes.
 */
package com.dornerio.wifihotspotutils;

import java.util.ArrayList;

public interface FinishScanListener {
    void onFinishScan(ArrayList<ClientScanResult> clients);
}
