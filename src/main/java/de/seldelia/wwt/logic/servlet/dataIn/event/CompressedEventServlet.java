/*
 * Base servlet for posted events. The subclass supplies the monitoring MBean at init and the event
 * logic. doPost builds Properties from the gunzipped body plus the request parameters and passes
 * them to handleEvent. It counts the outcome, then answers 400 or a ZIP with one entry per
 * payload.
 */
package de.seldelia.wwt.logic.servlet.dataIn.event;

import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

/** Servlet receiving GZIP compressed events and answering their payloads as a ZIP */
public abstract class CompressedEventServlet extends HttpServlet {
	protected final Log log;

	private MonitoringMBean monitoring;

	/** Constructor */
	protected CompressedEventServlet(Log log) {
		this.log = log;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			// init runs before any request, so doPost can rely on monitoring being set; a failure
			// here keeps the servlet out of service.
			monitoring = createMonitoringMBean();
		} catch (Exception ex) {
			throw new ServletException("Cannot create monitoring", ex);
		}
	}

	/** Returns the MBean that counts the events */
	protected abstract MonitoringMBean createMonitoringMBean() throws Exception;

	/** Processes an event and returns the response */
	protected abstract EventResponse handleEvent(Properties event);

	/** Inflates the body under "binary", adds the request parameters and answers the payloads as a ZIP */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Properties event = new Properties();
		// The body is stored as a byte[] with put, so getProperty and stringPropertyNames ignore
		// it. A body that is not GZIP throws before handleEvent.
		event.put("binary", new GZIPInputStream(request.getInputStream()).readAllBytes());
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			// Only the first value of a repeated parameter is kept, and a parameter named "binary"
			// replaces the body.
			event.setProperty(parameter.getKey(), parameter.getValue()[0]);
		}

		EventResponse eventResponse = handleEvent(event);
		// Counting happens before the status is chosen, so a rejected event adds one handled and
		// one failed event.
		monitoring.eventHandled(eventResponse.isEventResponse());
		if (!eventResponse.isEventResponse()) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		response.setContentType("application/zip");
		ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
		for (EventPayload payload : eventResponse.getPayloads()) {
			// Entry names must be distinct, or ZipOutputStream throws; with no payloads the answer
			// is an empty archive.
			zip.putNextEntry(new ZipEntry(payload.getName()));
			zip.write(payload.getPayload());
		}
		// Closing writes the archive's central directory, without which the client cannot read the
		// entries.
		zip.close();
	}
}
