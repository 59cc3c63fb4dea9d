/*
 * Holds one scanned network client: its IP address, hardware address, device text and whether it
 * answered. The constructor sets all four values, and each one can then be read or replaced
 * through its own getter and setter.
 */
package com.dalvolio.oner.lifa.helper;

public class ClientScanResult
{

	private String IpAddr;
	private String HWAddr;
	private String Device;
	private boolean isReachable;

	public ClientScanResult(String ipAddr, String hWAddr, String device, boolean isReachable) {
		super();
		IpAddr = ipAddr;
		HWAddr = hWAddr;
		Device = device;
		this.isReachable=isReachable;
	}

	public String getIpAddr() {
		return IpAddr;
	}

	public void setIpAddr(String ipAddr) {
		IpAddr = ipAddr;
	}

	public String getHWAddr() {
		return HWAddr;
	}

	public void setHWAddr(String hWAddr) {
		HWAddr = hWAddr;
	}

	public String getDevice() {
		return Device;
	}

	public void setDevice(String device) {
		Device = device;
	}

	public boolean isReachable(){
		return isReachable;
	}

	public void setReachable(boolean reachable){
		isReachable=reachable;
	}
	


}
