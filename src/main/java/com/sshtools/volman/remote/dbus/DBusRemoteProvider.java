/*
 * Publishes the volume manager's spaces on D-Bus. start opens a connection, claims the bus name,
 * exports one manager object and one object per valid space, then blocks the calling thread.
 * Remote calls on the manager create or look up spaces, and calls on a space object resize or
 * delete it; every change goes through the ManagerContext's space manager. The dbusSpaces list
 * mirrors what is exported, and it is also the lock that keeps list changes and export or unexport
 * calls together. init must run before start, because start reads the context and configuration
 * that init stores.
 */
package com.sshtools.volman.remote.dbus;

import com.sshtools.volman.core.FileSystemType;
import com.sshtools.volman.core.ManagerContext;
import com.sshtools.volman.core.RemoteProvider;
import com.sshtools.volman.core.Sizes;
import com.sshtools.volman.core.Space;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.json.JsonObject;

import org.freedesktop.dbus.connections.impl.DBusConnection;
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder;
import org.freedesktop.dbus.exceptions.DBusException;
import org.freedesktop.dbus.types.UInt64;
import org.freedesktop.dbus.types.Variant;

public class DBusRemoteProvider implements RemoteProvider {

	public final static String BUS_NAME = "com.sshtools.volman";
	
	private ManagerContext managerContext;
	private DBusConnection bus;
	/**
	 * Wrappers currently exported on the bus, and the monitor that every mutating or listing call
	 * synchronizes on.
	 */
	private List<DBusSpace> dbusSpaces = new ArrayList<>();
	private JsonObject configuration;
	
	/**
	 * Exported at one fixed object path and backed by the shared context's space manager and
	 * storage provider.
	 */
	class DBusSpaceManagerImpl implements DBusSpaceManager {

		@Override
		public String getObjectPath() {
			return "/com/jadaptive/volman";
		}

		@Override
		public DBusSpace CreateSpace(String volumeGroup, UInt64 size, String uuid, String label, String fileSystemType) {
			DBusSpaceImpl newDbusSpace;
			synchronized(dbusSpaces) {
				try {
					// D-Bus cannot carry null, so an empty string means the option is absent. A
					// non-empty uuid or file system type that fails to parse throws
					// IllegalArgumentException before anything is created.
					Space newSpace = managerContext.getSpaceManager().createSpace(
							volumeGroup.equals("") ? Optional.empty() : Optional.of(volumeGroup),
							size.longValue(),
							uuid.equals("") ? Optional.empty() : Optional.of(UUID.fromString(uuid)),
							label.equals("") ? Optional.empty() : Optional.of(label),
							fileSystemType.equals("") ?  Optional.empty() : Optional.of(FileSystemType.valueOf(fileSystemType))
					);
					newDbusSpace = new DBusSpaceImpl(newSpace);
					
					// Added to the list and exported while the lock is held, so GetSpaces and Get
					// never see the wrapper without its bus object.
					dbusSpaces.add(newDbusSpace);
					bus.exportObject(newDbusSpace);
				} catch (IOException | DBusException e) {
					 // Wrapped as an unchecked exception because the interface method declares no
					 // checked exceptions.
					 throw new IllegalStateException("Failed to create space.", e);
				}
			}
			return newDbusSpace;
		}

		@Override
		@SuppressWarnings("unchecked")
		public <A> A Get(String interfaceName, String propertyName) {
			if(interfaceName.equals("com.sshtools.volman.SpaceManager")) {
				if(propertyName.equals("Free")) {
					return (A) new UInt64(managerContext.getStorageProvider().getFree());
				}
				else if(propertyName.equals("Size")) {
					return (A) new UInt64(managerContext.getStorageProvider().getSize());
				}
			}
			throw new IllegalArgumentException();
		}

		@Override
		public <A> void Set(String interfaceName, String propertyName, A value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Map<String, Variant<?>> GetAll(String interfaceName) {
			if(interfaceName.equals("com.sshtools.volman.SpaceManager")) {
				Map<String,Variant<?>> map = new HashMap<>();
				map.put("Free", new Variant<UInt64>(new UInt64(managerContext.getStorageProvider().getFree())));
				map.put("Size", new Variant<UInt64>(new UInt64(managerContext.getStorageProvider().getSize())));
				return map;
			}
			throw new IllegalArgumentException();
		}
		
		@Override
		public DBusSpace[] GetSpaces() {
			synchronized(dbusSpaces) {
				// Returns a copy taken under the lock, so later creates or deletes don't change an
				// array that was already handed out.
				return dbusSpaces.toArray(new DBusSpace[0]);
			}
		}

		@Override
		public DBusSpace Get(String uuid) {
			// The string is parsed before the search, so a malformed uuid fails with
			// IllegalArgumentException, the same as an unknown one.
			UUID uuidObj = UUID.fromString(uuid);
			synchronized(dbusSpaces) {
				for(DBusSpace space : dbusSpaces) {
					// The cast holds because only DBusSpaceImpl instances are ever added to the
					// list.
					if(((DBusSpaceImpl)space).space.getUUID().equals(uuidObj)) {
						return space;
					}
				}
			}
			throw new IllegalArgumentException("No such space.");
		}
		
	}
	
	/**
	 * Wraps one Space; each property read goes to it directly, so the values reflect its current
	 * state.
	 */
	class DBusSpaceImpl implements DBusSpace {

		private Space space;
		
		DBusSpaceImpl(Space space) {
			this.space = space;
		}
		
		@Override
		public String getObjectPath() {
			// D-Bus path elements may hold only letters, digits and underscores, so the dashes are
			// dropped: 123e4567-e89b-12d3-a456-426614174000 becomes the element
			// 123e4567e89b12d3a456426614174000.
			return "/com/jadaptive/volman/" + space.getUUID().toString().replace("-", "");
		}

		@Override
		@SuppressWarnings("unchecked")
		public <A> A Get(String interfaceName, String propertyName) {
			if(interfaceName.equals("com.sshtools.volman.Space")) {
				if(propertyName.equals("Free")) {
					return (A) new UInt64(space.getFree());
				}
				else if(propertyName.equals("Size")) {
					return (A) new UInt64(space.getSize());
				}
				else if(propertyName.equals("Mounted")) {
					return (A) (Object) space.isMounted();
				}
				else if(propertyName.equals("Path")) {
					return (A) space.getPath().toString();
				}
				else if(propertyName.equals("UUID")) {
					return (A) space.getUUID().toString();
				}
				else if(propertyName.equals("Owner")) {
					return (A) space.getOwner().getName();
				}
				else if(propertyName.equals("Group")) {
					return (A) space.getGroup().getName();
				}
				else if(propertyName.equals("UID")) {
					// A lookup failure of any kind reports 0 instead of failing the property read;
					// GID below does the same.
					try {
						return (A) new UInt64(managerContext.getUserProvider().getUID(space.getOwner().getName()));
					}
					catch(Exception e) {
						return (A) new UInt64(0);
					}
				}
				else if(propertyName.equals("GID")) {
					try {
						return (A) new UInt64(managerContext.getUserProvider().getGID(space.getGroup().getName()));
					}
					catch(Exception e) {
						return (A) new UInt64(0);
					}
				}
				else if(propertyName.equals("Label")) {
					return (A) space.getLabel();
				}
			}
			throw new IllegalArgumentException();
		}

		@Override
		public <A> void Set(String interfaceName, String propertyName, A value) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Map<String, Variant<?>> GetAll(String interfaceName) {
			// Builds all ten properties in one map, with the same 0 fallback for UID and GID that
			// Get uses.
			if(interfaceName.equals("com.sshtools.volman.Space")) {
				Map<String,Variant<?>> map = new HashMap<>();
				map.put("Free", new Variant<UInt64>(new UInt64(space.getFree())));
				map.put("Size", new Variant<UInt64>(new UInt64(space.getSize())));
				map.put("Mounted", new Variant<Boolean>(space.isMounted()));
				map.put("Path", new Variant<String>(space.getPath().toString()));
				map.put("Owner", new Variant<String>(space.getOwner().getName()));
				try {
					map.put("UID", new Variant<UInt64>(new UInt64(managerContext.getUserProvider().getUID(space.getOwner().getName()))));
				}
				catch(Exception e) {
					map.put("UID", new Variant<UInt64>(new UInt64(0)));
				}
				map.put("Group", new Variant<String>(space.getGroup().getName()));
				try {
					map.put("GID", new Variant<UInt64>(new UInt64(managerContext.getUserProvider().getGID(space.getGroup().getName()))));
				}
				catch(Exception e) {
					map.put("GID", new Variant<UInt64>(new UInt64(0)));
				}
				map.put("UUID", new Variant<String>(space.getUUID().toString()));
				map.put("Label", new Variant<String>(space.getLabel()));
				return map;
			}
			throw new IllegalArgumentException();
		}
		
		@Override
		public void Delete() {
			synchronized(dbusSpaces) {
				try {
					// The space is deleted first. If that throws, the wrapper stays listed and
					// exported.
					managerContext.getSpaceManager().deleteSpace(space.getUUID());
					dbusSpaces.remove(this);
					bus.unExportObject(getObjectPath());
				} catch (IOException e) {
					throw new IllegalStateException("Failed to delete space.", e);
				}
			}

		}
		
		@Override
		public void IncreaseSpace(String amount) {
			synchronized(dbusSpaces) {
				try {
					// "+5G" grows the space by Sizes.parseSize("5G"), while "20G" asks for a total
					// of Sizes.parseSize("20G").
					if(amount.startsWith("+"))
						managerContext.getSpaceManager().increaseSpace(space.getUUID(), Sizes.parseSize(amount.substring(1)));
					else
						managerContext.getSpaceManager().increaseSpaceTo(space.getUUID(), Sizes.parseSize(amount));
				} catch (IOException e) {
					 throw new IllegalStateException("Failed to increase space.", e);
				}
			}
		}
	}

	@Override
	public int start() throws IOException {
		try {			
			// The bus type comes from the busType setting and defaults to SYSTEM; a name that is
			// not a DBusBusType constant throws IllegalArgumentException. A non-shared connection
			// gives this provider a connection of its own.
			bus = DBusConnectionBuilder.forType(DBusConnection.DBusBusType.valueOf(configuration.getString("busType", DBusConnection.DBusBusType.SYSTEM.name()))).withShared(false).build();
			bus.requestBusName(BUS_NAME);
			bus.exportObject(new DBusSpaceManagerImpl());
			// Only spaces whose isValid returns true are wrapped and exported.
			dbusSpaces.addAll(managerContext.getSpaceManager().getSpaces().stream().filter(s -> s.isValid()).map(s -> new DBusSpaceImpl(s)).collect(Collectors.toList()));
			for(DBusSpace dbusSpace : dbusSpaces)
				bus.exportObject(dbusSpace);
			// A thread that joins itself waits until it is interrupted, so this keeps the service
			// running. An interrupt surfaces as the IOException below.
			Thread.currentThread().join();
			return 0;
		} catch (DBusException | InterruptedException e) {
			throw new IOException("Could not connect to bus.", e);
		}
	}

	@Override
	public void init(ManagerContext context, JsonObject configuration) {
		this.managerContext = context;
		this.configuration = configuration;
	}

}
