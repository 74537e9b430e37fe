/*
 * Runs the D-Bus remote provider against a volume manager over a temporary folder that holds two
 * spaces, one of which has lost its folder. The provider is found through the service loader and
 * served from a daemon thread, and a second session-bus connection drives it through a
 * DBusSpaceManager proxy. Every test shares the static proxy and volume manager set up once in
 * start. Spaces made by one test stay exported for the rest, so the listings are checked with
 * contains rather than in full.
 */
package com.sshtools.volman.remote.dbus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sshtools.volman.core.RemoteProvider;
import com.sshtools.volman.core.Volman;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.Json;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusExecutionException;
import org.freedesktop.dbus.types.UInt64;
import org.freedesktop.dbus.types.Variant;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/* Starts the provider as the volume manager does, on the session bus the tests run under, and calls it as another program would. */
class DBusRemoteProviderTest {

	/**
	 * Interface name given to the properties Get, GetAll and Set calls on each space object.
	 */
	static final String SPACE = "com.sshtools.volman.Space";

	static Volman volman;
	static UUID existing;
	/**
	 * Keeps its properties record but not its folder, so the stub's getSpaces still lists it while
	 * isValid reports false.
	 */
	static UUID gone;
	static DBusSpaceManager manager;

	@BeforeAll
	static void start(@TempDir Path folder) throws Exception {
		volman = new Volman(folder);
		existing = volman.getSpaceManager().createSpace(Optional.empty(), 1024, Optional.empty(), Optional.empty(), Optional.empty()).getUUID();
		gone = volman.getSpaceManager().createSpace(Optional.empty(), 1024, Optional.empty(), Optional.empty(), Optional.empty()).getUUID();
		Files.delete(folder.resolve(gone.toString()));
		// busType SESSION puts the provider on the same bus the client below connects to.
		RemoteProvider provider = Volman.load(volman, Json.createObjectBuilder().add("busType", "SESSION").build());
		// Started on a separate daemon thread, so a start that keeps serving neither blocks setup
		// nor keeps the JVM alive after the tests.
		Thread server = new Thread(() -> {
			try {
				provider.start();
			} catch(IOException e) {
				// The lambda cannot throw the checked IOException, so it is wrapped.
				throw new IllegalStateException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		// withShared(false) gives the client a connection of its own rather than a shared one.
		DBusConnection client = DBusConnectionBuilder.forSessionBus().withShared(false).build();
		manager = client.getRemoteObject(DBusRemoteProvider.BUS_NAME, "/com/jadaptive/volman", DBusSpaceManager.class);
		// Polls until the provider answers for the existing space: up to 101 tries 100 ms apart,
		// about 10 seconds, after which the last failure is rethrown.
		for(int i = 0; ; i++) {
			try {
				manager.Get(existing.toString());
				break;
			} catch(DBusExecutionException e) {
				if(i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	static List<String> paths() {
		return Arrays.stream(manager.GetSpaces()).map(DBusSpace::getObjectPath).collect(Collectors.toList());
	}

	/**
	 * For example, 123e4567-e89b-12d3-a456-426614174000 gives
	 * /com/jadaptive/volman/123e4567e89b12d3a456426614174000.
	 */
	static String path(UUID uuid) {
		return "/com/jadaptive/volman/" + uuid.toString().replace("-", "");
	}

	/**
	 * Empty strings fill the volume group, UUID, label and file system type, and the tests expect
	 * this to give a random UUID and an empty label.
	 */
	static DBusSpace create(long size) {
		return manager.CreateSpace("", new UInt64(size), "", "", "");
	}

	@Test
	void startExportsTheValidSpaces() {
		List<String> paths = paths();
		assertTrue(paths.contains(path(existing)));
		assertFalse(paths.contains(path(gone)));
	}

	@Test
	void createSpace() {
		UUID uuid = UUID.randomUUID();
		// A UUID given by the caller must become the object path.
		DBusSpace given = manager.CreateSpace("vg0", new UInt64(4096), uuid.toString(), "given", "XFS");
		assertEquals(path(uuid), given.getObjectPath());
		assertEquals("given", given.Get(SPACE, "Label"));
		DBusSpace unnamed = create(4096);
		assertEquals("", unnamed.Get(SPACE, "Label"));
		// The UUID property of an unnamed space must lead back to its own object path.
		assertEquals(unnamed.getObjectPath(), path(UUID.fromString(unnamed.Get(SPACE, "UUID"))));
	}

	@Test
	void getSpacesListsEverySpace() {
		DBusSpace created = create(4096);
		assertTrue(paths().containsAll(List.of(path(existing), created.getObjectPath())));
	}

	@Test
	void getFindsASpaceByItsUuid() {
		assertEquals(path(existing), manager.Get(existing.toString()).getObjectPath());
		assertTrue(assertThrows(DBusExecutionException.class, () -> manager.Get(gone.toString())).getMessage().endsWith("No such space."));
	}

	@Test
	void spaceProperties() throws Exception {
		DBusSpace created = create(4096);
		Path path = Path.of(created.<String>Get(SPACE, "Path"));
		Files.write(path.resolve("data"), new byte[1000]);
		String owner = Files.getOwner(path).getName();
		// Free is expected to be 4096 less the 1000 bytes written, since the stub subtracts the
		// sizes of regular files. Group is expected to share the owner's name.
		Map<String, Object> expected = Map.of("Free", new UInt64(3096), "Size", new UInt64(4096), "Mounted", true, "Path", path.toString(),
				"UUID", path.getFileName().toString(), "Owner", owner, "Group", owner, "UID", new UInt64(volman.getUID(owner)),
				"GID", new UInt64(volman.getGID(owner)), "Label", "");
		for(String name : expected.keySet())
			assertEquals(expected.get(name), created.Get(SPACE, name), name);
		// GetAll is unwrapped from its Variants and must equal the map exactly, so it may hold no
		// other properties.
		assertEquals(expected, created.GetAll(SPACE).entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getValue())));
	}

	@Test
	void increaseSpace() {
		// Starts at 1 MiB. "+512M" adds 512 MiB to give 513 MiB, and "2G" with no plus sets the
		// size to 2 GiB.
		DBusSpace created = create(1024 * 1024);
		created.IncreaseSpace("+512M");
		assertEquals(new UInt64(513L * 1024 * 1024), created.Get(SPACE, "Size"));
		created.IncreaseSpace("2G");
		assertEquals(new UInt64(2L * 1024 * 1024 * 1024), created.Get(SPACE, "Size"));
	}

	@Test
	void deleteSpace() {
		DBusSpace created = create(4096);
		Path path = Path.of(created.<String>Get(SPACE, "Path"));
		created.Delete();
		assertFalse(Files.exists(path));
		assertFalse(paths().contains(created.getObjectPath()));
		// Once deleted, the object is no longer exported, so a call to it fails.
		assertThrows(DBusExecutionException.class, () -> created.Get(SPACE, "UUID"));
	}

	@Test
	void errorsComeBackAndServingGoesOn() {
		DBusSpace created = create(4096);
		// NTFS is not one of EXT4, XFS or BTRFS, so this create is refused. An unknown property
		// and a Set on Label are refused as well, and the label stays as it was.
		assertThrows(DBusExecutionException.class, () -> manager.CreateSpace("", new UInt64(4096), "", "", "NTFS"));
		assertThrows(DBusExecutionException.class, () -> created.Get(SPACE, "Colour"));
		assertThrows(DBusExecutionException.class, () -> created.Set(SPACE, "Label", "renamed"));
		assertEquals("", created.Get(SPACE, "Label"));
	}

	@Test
	void managerFreeAndSize() {
		String name = "com.sshtools.volman.SpaceManager";
		Map<String, Variant<?>> all = manager.GetAll(name);
		// Size is checked both as a plain long from Get and as a UInt64 from GetAll.
		assertEquals(volman.getSize(), manager.<UInt64>Get(name, "Size").longValue());
		assertEquals(new UInt64(volman.getSize()), all.get("Size").getValue());
		/* the disk's free bytes move as other programs write */
		assertEquals(volman.getFree(), manager.<UInt64>Get(name, "Free").longValue(), 1 << 26);
		// The tolerance 1 << 26 is 64 MiB, the same as on the line above.
		assertEquals(volman.getFree(), ((UInt64) all.get("Free").getValue()).longValue(), 1 << 26);
	}
}
