/*
 * Immutable record of one discovered device holding its type, printer name and device name.
 * BleTest shows BLE discovery putting the device address in the device name.
 */
package com.epson.epsonio;

// A device found by discovery. The IP and MAC address are not kept: BLE devices have neither.
public class DeviceInfo {
	private int		mDeviceType;
	private String	mPrinterName;
	private String	mDeviceName;

	public DeviceInfo(int deviceType, String printerName, String deviceName, String ipAddress, String macAddress)
	{
		mDeviceType = deviceType;
		mPrinterName = printerName;
		mDeviceName = deviceName;
	}

	public int getDeviceType()
	{
		return mDeviceType;
	}

	public String getPrinterName()
	{
		return mPrinterName;
	}

	public String getDeviceName()
	{
		return mDeviceName;
	}
}
