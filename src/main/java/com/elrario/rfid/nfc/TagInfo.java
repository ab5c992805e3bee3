/*
 * Mutable holder pairing an address with a name, both null until set.
 */
package com.elrario.rfid.nfc;

public class TagInfo {
	
	private String address;
	private String name;
	
	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
}
