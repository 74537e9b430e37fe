/* Stands in for the volume manager's API. */
package com.sshtools.volman.core;

public interface StorageProvider {
	long getFree();

	long getSize();
}
