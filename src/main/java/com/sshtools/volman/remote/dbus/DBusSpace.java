/*
 * Declares the D-Bus interface that each exported space implements: ten read-only properties
 * served through the standard Properties calls, plus methods to grow and delete the space.
 * DBusRemoteProvider's inner DBusSpaceImpl answers these calls.
 */
package com.sshtools.volman.remote.dbus;

import org.freedesktop.dbus.annotations.DBusInterfaceName;
import org.freedesktop.dbus.annotations.DBusProperties;
import org.freedesktop.dbus.annotations.DBusProperty;
import org.freedesktop.dbus.interfaces.DBusInterface;
import org.freedesktop.dbus.interfaces.Properties;
import org.freedesktop.dbus.types.UInt64;

@DBusProperties({
	@DBusProperty(name = "Free", type = UInt64.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "UUID", type = String.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "Size", type = UInt64.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "UID", type = UInt64.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "Owner", type = String.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "GID", type = UInt64.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "Group", type = String.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "Label", type = String.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "Mounted", type = Boolean.class, access = DBusProperty.Access.READ),
	@DBusProperty(name = "Path", type = String.class, access = DBusProperty.Access.READ),
})
@DBusInterfaceName("com.sshtools.volman.Space")
public interface DBusSpace extends DBusInterface, Properties {

	// amount is a size string. A leading + means growth by that amount; otherwise the string is
	// the target total size.
	void IncreaseSpace(String amount);

	// Removes the space and withdraws its bus object.
	void Delete();

}
