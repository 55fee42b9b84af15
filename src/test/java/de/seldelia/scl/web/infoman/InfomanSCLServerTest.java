/*
 * Each test writes a checklist for unit 3 to a fresh temporary folder and starts the server on a
 * free port. get and body send query requests to /scl, event gzips a body and posts it to
 * /scl/event, and sclEntry reads the first ZIP entry of the answer. The monitoring MBean lives in
 * the JVM-wide platform MBean server, so its counts are checked as differences.
 */
package de.seldelia.scl.web.infoman;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Starts the program on a free port and sends it real requests */
public class InfomanSCLServerTest {
	private Server server;

	private String url;

	@Before
	public void start() throws Exception {
		Path checklists = Files.createTempDirectory("checklists");
		Files.writeString(checklists.resolve("3.properties"), "scl.item.tyres=Tyres ok\n");
		// Port 0 lets Jetty pick a free port, which getURI then reports.
		server = InfomanSCLServer.start(0, checklists.toString());
		url = server.getURI() + "scl";
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	private HttpURLConnection get(String query) throws IOException {
		return (HttpURLConnection) new URL(url + "?" + query).openConnection();
	}

	private String body(String query) throws IOException {
		return new String(get(query).getInputStream().readAllBytes(), UTF_8);
	}

	private HttpURLConnection event(String payload) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/event").openConnection();
		connection.setDoOutput(true);
		// Without this, HttpURLConnection posts as a form, and reading the parameter map could
		// consume the body the servlet must gunzip.
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		// Closing the GZIP stream writes its trailer before the response is requested.
		try (OutputStream out = new GZIPOutputStream(connection.getOutputStream())) {
			out.write(payload.getBytes(UTF_8));
		}
		return connection;
	}

	/** Returns the SCL entry of an event's ZIP answer, null when it has none */
	private String sclEntry(String payload) throws IOException {
		// getInputStream throws on an error status such as 400, so this helper suits only
		// successful events.
		ZipInputStream zip = new ZipInputStream(event(payload).getInputStream());
		ZipEntry entry = zip.getNextEntry();
		// A successful event with no payloads answers an empty ZIP.
		if (entry == null) {
			return null;
		}
		assertEquals("SCL", entry.getName());
		return new String(zip.readAllBytes(), UTF_8);
	}

	@Test
	public void downloadsChecklist() throws Exception {
		assertEquals("scl.item.tyres=Tyres ok\n", body("action=scl_update&u=3"));
		// Unit 4 has no checklist file, and the answer is expected to be "scl.empty=true" instead
		// of an error.
		assertEquals("scl.empty=true", body("action=scl_update&u=4"));
	}

	@Test
	public void rejectsBadRequests() throws Exception {
		// A missing unit, an unknown action and a non-numeric unit are each expected to give 400.
		assertEquals(400, get("action=scl_update").getResponseCode());
		assertEquals(400, get("action=scl_nothing&u=3").getResponseCode());
		assertEquals(400, get("scl.action=scl_inspection&u=x").getResponseCode());
	}

	@Test
	public void inspectionOverHttpOpensConcernsThatAClearEventClears() throws Exception {
		// On a fresh facade the horn defect becomes concern 1, which the clear event then moves to
		// unit 3's cleared list.
		assertEquals(200, get("scl.action=scl_inspection&u=3&scl.defect.horn=mute").getResponseCode());
		assertNull(sclEntry("scl.action=scl_clear\nscl.concern=1\n"));
		assertEquals("scl.cleared=1", body("action=scl_clear&u=3"));
	}

	@Test
	public void eventsAnswerAndAreCounted() throws Exception {
		MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
		ObjectName monitoring = new ObjectName("de.seldelia.rts.configuration.monitor:type=Monitoring,name=SCLEvents");
		// Numbers follow the sorted defect names, so brakes gets 1 and lights 2.
		assertEquals("scl.concern.brakes=1\nscl.concern.lights=2", sclEntry("scl.action=scl_inspection\nu=5\nscl.defect.lights=x\nscl.defect.brakes=y\n"));
		// Read after the first event, so the deltas below cover only the three later events.
		long handled = (Long) mbeans.getAttribute(monitoring, "HandledEvents");
		long failed = (Long) mbeans.getAttribute(monitoring, "FailedEvents");

		assertNull(sclEntry("scl.action=scl_clear\nscl.concern=2\n"));
		// Clearing concern 2 again still answers a ZIP, with the error message as its entry, and
		// is counted as successful.
		assertEquals("unknown concern 2", sclEntry("scl.action=scl_clear\nscl.concern=2\n"));
		assertEquals(400, event("scl.action=scl_nothing\n").getResponseCode());
		// Two clear events and the unknown action make 3 handled events; only the unknown action's
		// 400 adds a failed one.
		assertEquals(handled + 3, mbeans.getAttribute(monitoring, "HandledEvents"));
		assertEquals(failed + 1, mbeans.getAttribute(monitoring, "FailedEvents"));
	}
}
