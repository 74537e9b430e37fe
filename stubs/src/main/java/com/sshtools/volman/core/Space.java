/* Stands in for the volume manager's API. */
package com.sshtools.volman.core;

import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.UserPrincipal;
import java.util.UUID;

public interface Space {
	UUID getUUID();

	long getFree();

	long getSize();

	boolean isMounted();

	Path getPath();

	UserPrincipal getOwner();

	GroupPrincipal getGroup();

	String getLabel();

	boolean isValid();
}
