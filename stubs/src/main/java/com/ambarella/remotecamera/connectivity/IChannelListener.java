// Replacement for the dashcam link library's listener: RemoteCam reports every event of the link through it.
package com.ambarella.remotecamera.connectivity;

public interface IChannelListener {
    void onChannelEvent(int type, Object param, String... strings);
}
