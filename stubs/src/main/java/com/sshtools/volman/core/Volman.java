/* Stands in for the volume manager program, which is not to be had: it loads the remote provider plug-in and serves it a context over a folder of spaces. */
package com.sshtools.volman.core;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ServiceLoader;

import javax.json.Json;
import javax.json.JsonObject;

public class Volman implements ManagerContext, StorageProvider, UserProvider {

	private final Path folder;
	private final SpaceManager spaceManager;

	public Volman(Path folder) throws IOException {
		this.folder = Files.createDirectories(folder.toAbsolutePath());
		spaceManager = new FolderSpaceManager(this.folder);
	}

	/** Usage: Volman SPACES-FOLDER CONFIGURATION.json */
	public static void main(String[] args) throws IOException {
		try(Reader in = Files.newBufferedReader(Path.of(args[1]))) {
			System.exit(load(new Volman(Path.of(args[0])), Json.createReader(in).readObject()).start());
		}
	}

	/** Creates the remote provider of the highest weight and hands it the context and its configuration. */
	public static RemoteProvider load(ManagerContext context, JsonObject configuration) {
		RemoteProvider provider = ServiceLoader.load(RemoteProviderFactory.class).stream().map(ServiceLoader.Provider::get)
				.max(Comparator.comparingInt(RemoteProviderFactory::getWeight)).orElseThrow().create();
		provider.init(context, configuration);
		return provider;
	}

	@Override
	public SpaceManager getSpaceManager() {
		return spaceManager;
	}

	@Override
	public StorageProvider getStorageProvider() {
		return this;
	}

	@Override
	public UserProvider getUserProvider() {
		return this;
	}

	@Override
	public long getFree() {
		return folder.toFile().getUsableSpace();
	}

	@Override
	public long getSize() {
		return folder.toFile().getTotalSpace();
	}

	@Override
	public long getUID(String name) throws IOException {
		return id("/etc/passwd", name);
	}

	@Override
	public long getGID(String name) throws IOException {
		return id("/etc/group", name);
	}

	/* The third field of the line for that name: name:password:id:... */
	private static long id(String file, String name) throws IOException {
		for(String line : Files.readAllLines(Path.of(file))) {
			String[] fields = line.split(":");
			if(fields.length > 2 && fields[0].equals(name))
				return Long.parseLong(fields[2]);
		}
		throw new IOException("No such name " + name + " in " + file + ".");
	}
}
