/*
 * Holds one client's IP address, hardware address, device string and reachability flag, all set
 * once by the constructor.
 */
package com.dornerio.wifihotspotutils;

public class ClientScanResult{

	private String IpAddr;
	private String HWAddr;
	private String Device;
	private boolean isReachable;

	public ClientScanResult(String ipAddr, String hWAddr, String device, boolean isReach) {
		this.IpAddr = ipAddr;
		this.HWAddr = hWAddr;
		this.Device = device;
		this.isReachable = isReach;
	}

}
