/*
 * Supplies new D-Bus remote providers through the RemoteProviderFactory service and reports a
 * weight of 0.
 */
package com.sshtools.volman.remote.dbus;

import com.sshtools.volman.core.RemoteProvider;
import com.sshtools.volman.core.RemoteProviderFactory;

public class DBusRemoteProviderFactory implements RemoteProviderFactory {

	@Override
	public int getWeight() {
		return 0;
	}

	@Override
	public RemoteProvider create() {
		return new DBusRemoteProvider();
	}

}
