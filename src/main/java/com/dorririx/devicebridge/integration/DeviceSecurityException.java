/*
 * Checked exception that carries only a message string.
 */
package com.dorririx.devicebridge.integration;

public class DeviceSecurityException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceSecurityException(String msg){
        super(msg);
    }
}
