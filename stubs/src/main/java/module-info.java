/* Stands in for the volume manager's API module and the program that loads its plug-ins. */
module com.sshtools.volman.core {
	requires transitive java.json;
	exports com.sshtools.volman.core;
	uses com.sshtools.volman.core.RemoteProviderFactory;
}
