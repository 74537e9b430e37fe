/**
 * Registers DBusRemoteProviderFactory as a RemoteProviderFactory service and passes the JSON, core
 * and D-Bus modules on to readers.
 */
module com.sshtools.volman.remote.dbus {
	requires transitive java.json;
	requires transitive com.sshtools.volman.core;
	requires transitive org.freedesktop.dbus;
	
	exports com.sshtools.volman.remote.dbus;
	
	provides com.sshtools.volman.core.RemoteProviderFactory with com.sshtools.volman.remote.dbus.DBusRemoteProviderFactory;
}
