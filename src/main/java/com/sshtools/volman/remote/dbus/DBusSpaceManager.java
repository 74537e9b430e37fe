/*
 * Declares the D-Bus interface of the single manager object: read-only Free and Size properties,
 * creating a space, and finding one or all exported spaces. Returned DBusSpace values travel over
 * the bus as object paths.
 */
package com.sshtools.volman.remote.dbus;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.annotations.DBusProperties;
import org.freedesktop.dbus.annotations.DBusProperty;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.types.UInt64;

@DBusInterfaceName("com.sshtools.volman.SpaceManager")
@DBusProperties({
	@DBusProperty(name = "Free", type = UInt64.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "Size", type = UInt64.class, access = DBusProperty.Access.READ),
})
public interface DBusSpaceManager extends DBusInterface, Properties {

	// An empty string stands for an omitted volume group, uuid, label or file system type.
	DBusSpace CreateSpace(String volumeGroup, UInt64 size, String uuid,
			String label, String fileSystemType);

	DBusSpace Get(String uuid);
	
	DBusSpace[] GetSpaces();


}
