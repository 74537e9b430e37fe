/* Stands in for the volume manager's space manager, which is not to be had: a space is a folder named after its UUID, its record a properties file beside it. */
package com.sshtools.volman.core;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.UserPrincipal;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class FolderSpaceManager implements SpaceManager {

	private final Path folder;

	FolderSpaceManager(Path folder) {
		this.folder = folder;
	}

	@Override
	public Space createSpace(Optional<String> volumeGroup, long size, Optional<UUID> uuid, Optional<String> label, Optional<FileSystemType> fileSystemType) throws IOException {
		FolderSpace space = new FolderSpace(uuid.orElseGet(UUID::randomUUID));
		Files.createDirectory(space.getPath());
		Properties record = new Properties();
		record.setProperty("size", String.valueOf(size));
		record.setProperty("label", label.orElse(""));
		volumeGroup.ifPresent(v -> record.setProperty("volumeGroup", v));
		fileSystemType.ifPresent(f -> record.setProperty("fileSystemType", f.name()));
		space.store(record);
		return space;
	}

	@Override
	public void deleteSpace(UUID uuid) throws IOException {
		FolderSpace space = new FolderSpace(uuid);
		Files.delete(space.record());
		try(Stream<Path> paths = Files.walk(space.getPath())) {
			for(Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
				Files.delete(path);
		}
	}

	@Override
	public void increaseSpace(UUID uuid, long amount) throws IOException {
		increaseSpaceTo(uuid, Math.addExact(new FolderSpace(uuid).getSize(), amount));
	}

	@Override
	public void increaseSpaceTo(UUID uuid, long size) throws IOException {
		FolderSpace space = new FolderSpace(uuid);
		Properties record = space.load();
		record.setProperty("size", String.valueOf(size));
		space.store(record);
	}

	@Override
	public List<Space> getSpaces() {
		try(Stream<Path> paths = Files.list(folder)) {
			return paths.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".properties"))
					.map(n -> new FolderSpace(UUID.fromString(n.substring(0, n.indexOf('.'))))).collect(Collectors.toList());
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/* Reads its record anew on each call, so that it follows the manager. */
	class FolderSpace implements Space {

		private final UUID uuid;

		FolderSpace(UUID uuid) {
			this.uuid = uuid;
		}

		Path record() {
			return folder.resolve(uuid + ".properties");
		}

		Properties load() throws IOException {
			Properties record = new Properties();
			try(Reader in = Files.newBufferedReader(record())) {
				record.load(in);
			}
			return record;
		}

		void store(Properties record) throws IOException {
			try(Writer out = Files.newBufferedWriter(record())) {
				record.store(out, null);
			}
		}

		private PosixFileAttributes attributes() {
			try {
				return Files.readAttributes(getPath(), PosixFileAttributes.class);
			} catch(IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public UUID getUUID() {
			return uuid;
		}

		@Override
		public long getFree() {
			try(Stream<Path> paths = Files.walk(getPath())) {
				return getSize() - paths.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
			} catch(IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public long getSize() {
			return Long.parseLong(get("size"));
		}

		@Override
		public boolean isMounted() {
			return isValid();
		}

		@Override
		public Path getPath() {
			return folder.resolve(uuid.toString());
		}

		@Override
		public UserPrincipal getOwner() {
			return attributes().owner();
		}

		@Override
		public GroupPrincipal getGroup() {
			return attributes().group();
		}

		@Override
		public String getLabel() {
			return get("label");
		}

		private String get(String key) {
			try {
				return load().getProperty(key);
			} catch(IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public boolean isValid() {
			return Files.isDirectory(getPath());
		}
	}
}
