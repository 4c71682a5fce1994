/*
 * Callback set for connection events: busy and reboot times, broken-channel and timeout errors,
 * session start and stop, and device info.
 */
package com.solronix.smartfinevu.network;

public interface IFineVuConnectionListener {
    void onBusyTime(int type, int busyTime);

    void onErrorBrokenChannel();

    void onErrorTimeout();

    void onEventStartSession(int sessionId);

    void onEventStopSession(int sessionId);

    void onFvInfo(Object info);

    void onReboot(int rebootTime);
}
