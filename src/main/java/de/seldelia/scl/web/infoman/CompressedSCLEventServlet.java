/*
 * Turns an incoming event whose "binary" entry holds Java properties text into a call on the
 * remote SCL infoman facade, then wraps the facade's answer in an EventResponse. init must run
 * first, because it looks up the facade through JNDI and stores it in the field that handleEvent
 * uses. handleEvent parses the payload with getSCLPayload, picks the facade call from scl.action
 * and passes any answer text to wrapSCLResponse. If any step throws, the caller gets a response
 * marked false.
 */
package de.seldelia.scl.web.infoman;

import de.seldelia.eventbase.EventPayload;
import de.seldelia.eventbase.EventResponse;
import de.seldelia.rts.configuration.monitor.MonitoringMBean;
import de.seldelia.scl.ejb.SCLInfomanFacadeRemote;
import de.seldelia.scl.ejb.exceptions.UnkownConcernException;
import de.seldelia.util.service.ServiceFactory;
import de.seldelia.wwt.logic.servlet.dataIn.event.CompressedEventServlet;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.LogFactory;

/** Servlet handling all SCL event commands */
public class CompressedSCLEventServlet extends CompressedEventServlet {
	private SCLInfomanFacadeRemote infomanFacadeRemote;

	/** Constructor */
	public CompressedSCLEventServlet() {
		super(LogFactory.getLog(CompressedSCLEventServlet.class));
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		
		try {
			InitialContext context = new InitialContext();
			// If the lookup fails, init throws a ServletException, so the servlet does not start
			// without a facade.
			infomanFacadeRemote = (SCLInfomanFacadeRemote) context.lookup("scl/SCLInfomanFacade/remote");
		} catch (Exception ex) {
			throw new ServletException("Cannot connect to InfomanSetupFacade", ex);
		}
	}

	protected MonitoringMBean createMonitoringMBean() throws Exception {
		return (MonitoringMBean) ServiceFactory.getInstance().getService(MonitoringMBean.class, "SCLEvents");
	}

	/** Logs the event to log() */
	protected void logEvent(Properties event) {
		byte[] binaryPayload = (byte[]) event.get("binary");

		String payloadStr = null;
		if (binaryPayload != null) {
			// new String decodes with the platform default charset, so this trace text can differ
			// from a UTF-8 reading of the same bytes.
			payloadStr = new String(binaryPayload);
		}
		log.trace("handleEvent() " + event + "payload: '" + payloadStr + "'");
	}

	/** Extracts the payload of an event and returns it */
	protected Properties getSCLPayload(Properties event) throws Exception {
		byte[] binaryPayload = (byte[]) event.get("binary");

		// A missing "binary" entry gives null here, and the stream constructor then throws
		// NullPointerException. handleEvent catches it and returns a false response.
		ByteArrayInputStream in = new ByteArrayInputStream(binaryPayload);
		Properties sclPayload = new Properties();
		// Properties.load on a byte stream reads ISO 8859-1 text.
		sclPayload.load(in);
		return sclPayload;
	}
	
	/**
	 * Processes an event and returns the response as an EventResponse:
	 * 
	 * <li> scl_clear: clear a concern
	 * <li> scl_inspection: commit an inspection result</ul>
	 */
	protected EventResponse handleEvent(Properties event) {
		if (log.isTraceEnabled()) {
			logEvent(event);
		}

		try {
			Properties sclPayload = getSCLPayload(event);
			
			String action = sclPayload.getProperty("scl.action");

			String response = null;
			// If scl.action is absent, action is null and equals throws. The outer catch turns
			// that into a false response.
			if (action.equals("scl_inspection")) {
				response = infomanFacadeRemote.commitInspectionResult(sclPayload);
			} else if (action.equals("scl_clear")) {
				// An unknown concern does not count as a failure: its message becomes the answer
				// payload and the response stays true. A successful clear leaves response null, so
				// no payload is added.
				try {
					infomanFacadeRemote.clearConcern(sclPayload);
				} catch (UnkownConcernException e) {
					response = e.getMessage();
					log.warn(response, e);
				}
			} else {
				throw new IllegalArgumentException("unkown scl.action: " + action);
			}

			return wrapSCLResponse(response);
		} catch (Exception ex) {
			log.error("handleEvent() runs into", ex);
			EventResponse eventResponse = new EventResponse();
			eventResponse.setEventResponse(false);
			return eventResponse;
		}
	}

	protected EventResponse wrapSCLResponse(String sclResponse) throws Exception {
		EventResponse eventResponse = new EventResponse();
		eventResponse.setEventResponse(true);

		
		// Blank or whitespace-only text becomes null here, so for example "  " yields a true
		// response with no payload.
		sclResponse = StringUtils.trimToNull(sclResponse);
		if (sclResponse != null) {
			EventPayload payload = new EventPayload();
			payload.setName("SCL");
			
			payload.setPayload(sclResponse.getBytes("UTF-8"));
			eventResponse.addPayload(payload);
		}
		
		return eventResponse;
	}
}
