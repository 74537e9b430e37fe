/* Stands in for the volume manager's API. */
package com.sshtools.volman.core;

import java.io.IOException;

import javax.json.JsonObject;

public interface RemoteProvider {
	int start() throws IOException;

	void init(ManagerContext context, JsonObject configuration);
}
