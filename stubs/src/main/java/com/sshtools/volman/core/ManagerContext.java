/* Stands in for the volume manager's API. */
package com.sshtools.volman.core;

public interface ManagerContext {
	SpaceManager getSpaceManager();

	StorageProvider getStorageProvider();

	UserProvider getUserProvider();
}
