/* Stands in for the volume manager's API. */
package com.sshtools.volman.core;

public enum FileSystemType {
	EXT4, XFS, BTRFS
}
