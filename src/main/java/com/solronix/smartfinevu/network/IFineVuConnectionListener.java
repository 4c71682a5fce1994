package com.solronix.smartfinevu.network;

public interface IFineVuConnectionListener {
    void onBusyTime(int param1, int param2);

    void onErrorBrokenChannel();

    void onErrorTimeout();

    void onEventStartSession(int param1);

    void onEventStopSession(int param1);

    void onFvInfo(Object param1);

    void onReboot(int param1);
}
