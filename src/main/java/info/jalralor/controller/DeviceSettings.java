package info.jalralor.controller;

import java.net.InetAddress;

/**
 * A board found by a search: its address and the name it answered with.
 */
public class DeviceSettings {

	private final InetAddress address;
	private final String name;

	public DeviceSettings(InetAddress address, String name) {
		this.address = address;
		this.name = name;
	}

	public InetAddress getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + " (" + address.getHostAddress() + ")";
	}
}
