/*
 * Starts the repository, fills it and only then prints its address, so whoever reads that line
 * finds the full tree. main owns the Jetty server. fill, addFolder and addModel work through a
 * client session opened on the server's own address, and tests use session() in the same way to
 * change the repository. The model type must be created before any document of that type.
 */
package com.sap.ve;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.client.util.TypeUtils;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test host: the CMIS repository that the Cloud tab browses. It runs the real OpenCMIS InMemory
 * server (its WAR, copied to target/cmis by the build) in Jetty on 127.0.0.1 on a free port, fills
 * it through the CMIS client and prints "CMIS <AtomPub address>". It runs in a JVM of its own
 * (class path in target/cmis/classpath.txt plus target/test-classes), out of Robolectric's
 * sandbox. It runs until it is stopped or, given the argument "stdin" (as the tests start it),
 * until its standard input closes. Run it from the project folder, after "mvn test-compile":
 * java -cp "$(cat target/cmis/classpath.txt):target/test-classes" com.sap.ve.CmisServer
 *
 * The repository: a document type "model" with the string property sap:tags (a Base64 PNG
 * thumbnail); "Pump.vds" and a plain document "Notes.txt" at the top; folders "Pumps" with a
 * subfolder "Archive" and "Spare Pump.vds", "Valves" with "Valve.vds", and an empty "Empty". The
 * models' content and tags come from the sample models in src/main/assets/vds.
 */
public class CmisServer {

	/**
	 * OpenCMIS JSON type definition: a non-versionable subtype of cmis:document with one optional,
	 * single-valued, read-write string property. This matches the VersioningState.NONE used when
	 * its documents are created.
	 */
	private static final String TYPE = "{\"id\":\"model\",\"localName\":\"model\",\"localNamespace\":\"local\","
			+ "\"queryName\":\"model\",\"displayName\":\"Model\",\"description\":\"Model\",\"baseId\":\"cmis:document\","
			+ "\"parentId\":\"cmis:document\",\"creatable\":true,\"fileable\":true,\"queryable\":false,"
			+ "\"fulltextIndexed\":false,\"includedInSupertypeQuery\":true,\"controllablePolicy\":false,"
			+ "\"controllableACL\":false,\"versionable\":false,\"contentStreamAllowed\":\"allowed\","
			+ "\"propertyDefinitions\":{\"sap:tags\":{\"id\":\"sap:tags\",\"localName\":\"tags\","
			+ "\"queryName\":\"sap:tags\",\"displayName\":\"Thumbnail\",\"description\":\"Base64 PNG\","
			+ "\"propertyType\":\"string\",\"cardinality\":\"single\",\"updatability\":\"readwrite\","
			+ "\"inherited\":false,\"required\":false,\"queryable\":false,\"orderable\":false}}}";

	public static void main(String[] args) throws Exception {
		// Port 0 lets the OS pick a free port, read back below once the server has started.
		Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
		// The WAR is served under /cmisro, the first path segment of the address built below.
		WebAppContext webApp = new WebAppContext("target/cmis/inmemory.war", "/cmisro");
		// The web.xml found on the class path replaces the WAR's own deployment descriptor.
		webApp.setDescriptor(CmisServer.class.getResource("/cmis-web.xml").toExternalForm());
		// A web app that fails to start then makes server.start throw, instead of leaving a
		// running server that answers with errors.
		webApp.setThrowUnavailableOnStartupException(true);
		server.setHandler(webApp);
		server.start();
		// The only connector is the one built from the address above, so index 0 gives the real
		// port.
		String url = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
				+ "/cmisro/atom11";
		fill(url);
		// CloudTest scans the log for this line and keeps everything after "CMIS ".
		System.out.println("CMIS " + url);
		if (args.length > 0 && args[0].equals("stdin")) {
			// Reads and discards input until end of stream; nothing ever writes to it, so this
			// returns only when the pipe closes.
			while (System.in.read() != -1) {
			}
			// exit is needed because the server's threads would otherwise keep the JVM alive.
			System.exit(0);
		}
		// Without "stdin", this blocks until the server is stopped.
		server.join();
	}

	/** A CMIS client's session on the repository at url. */
	static Session session(String url) {
		Map<String, String> parameter = new HashMap<String, String>();
		parameter.put(SessionParameter.ATOMPUB_URL, url);
		parameter.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
		SessionFactory factory = SessionFactoryImpl.newInstance();
		// Takes the first repository the endpoint lists, so the endpoint must offer at least one.
		parameter.put(SessionParameter.REPOSITORY_ID, factory.getRepositories(parameter).get(0).getId());
		return factory.createSession(parameter);
	}

	private static void fill(String url) throws Exception {
		Session session = session(url);
		session.createType(TypeUtils.readFromJSON(new ByteArrayInputStream(TYPE.getBytes(StandardCharsets.UTF_8))));
		Folder root = session.getRootFolder();
		addModel(session, root, "Pump.vds", "Gear Pump.vds");
		Folder pumps = addFolder(root, "Pumps");
		addFolder(pumps, "Archive");
		addModel(session, pumps, "Spare Pump.vds", "Gear Pump.vds");
		addModel(session, addFolder(root, "Valves"), "Valve.vds", "Locked Valve.vds");
		addFolder(root, "Empty");
		// A plain cmis:document with no content stream and no thumbnail, which the Cloud tab must
		// leave out.
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
		properties.put(PropertyIds.NAME, "Notes.txt");
		root.createDocument(properties, null, VersioningState.NONE);
	}

	private static Folder addFolder(Folder parent, String name) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
		properties.put(PropertyIds.NAME, name);
		return parent.createFolder(properties);
	}

	private static void addModel(Session session, Folder folder, String name, String sample) throws IOException {
		// A relative path, so the JVM must run from the project folder; CloudTest starts it in its
		// own working folder.
		byte[] content = Files.readAllBytes(Paths.get("src/main/assets/vds", sample));
		String thumbnail = null;
		// Reads the model as UTF-8 text and keeps the trimmed rest of the last line that starts
		// with "thumbnail "; substring(10) skips exactly that prefix.
		for (String line : new String(content, StandardCharsets.UTF_8).split("\n")) {
			if (line.startsWith("thumbnail ")) {
				thumbnail = line.substring(10).trim();
			}
		}
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PropertyIds.OBJECT_TYPE_ID, "model");
		properties.put(PropertyIds.NAME, name);
		// A sample without a thumbnail line stores null for the property.
		properties.put("sap:tags", thumbnail);
		// The content stream carries the document's name, its exact length and a generic binary
		// MIME type.
		folder.createDocument(properties, session.getObjectFactory().createContentStream(name,
				content.length, "application/octet-stream", new ByteArrayInputStream(content)), VersioningState.NONE);
	}
}
