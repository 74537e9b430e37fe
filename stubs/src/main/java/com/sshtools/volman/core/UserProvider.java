/* Stands in for the volume manager's API. */
package com.sshtools.volman.core;

import java.io.IOException;

public interface UserProvider {
	long getUID(String name) throws IOException;

	long getGID(String name) throws IOException;
}
