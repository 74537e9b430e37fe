/* Stands in for the volume manager's API. */
package com.sshtools.volman.core;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface SpaceManager {
	Space createSpace(Optional<String> volumeGroup, long size, Optional<UUID> uuid, Optional<String> label, Optional<FileSystemType> fileSystemType) throws IOException;

	void deleteSpace(UUID uuid) throws IOException;

	void increaseSpace(UUID uuid, long amount) throws IOException;

	void increaseSpaceTo(UUID uuid, long size) throws IOException;

	List<Space> getSpaces();
}
