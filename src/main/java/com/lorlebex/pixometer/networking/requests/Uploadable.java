/*
 * Lets a request supply a file's bytes and name for upload.
 */
package com.lorlebex.pixometer.networking.requests;

public interface Uploadable {
	byte[] getByteArray();
	String getFilename();
}
