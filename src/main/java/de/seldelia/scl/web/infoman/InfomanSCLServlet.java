/*
 * Serves GET and POST alike through processRequest, which writes a plain-text body in UTF-8. A
 * request with scl.action=scl_inspection copies each parameter's first value into Properties,
 * passes them to handleEvent and writes back the facade's answer. Any other request uses the
 * parameters action and u to download a unit's checklist or fetch its cleared concerns. Errors
 * become a 400 carrying the exception message. init must first look up the facade through JNDI.
 */
package de.seldelia.scl.web.infoman;

import de.seldelia.scl.ejb.SCLInfomanFacadeRemote;
import de.seldelia.scl.ejb.exceptions.UnknownSafetyChecklistException;
import de.seldelia.scl.ejb.exceptions.UnkownConcernException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/***
 * This class implements an HTTP based servlet for the InfomanSCL application.
 * It basicly answers the global SCL clear requests and passes along concern
 * clearances and inspection results to the business logic.
 */
public class InfomanSCLServlet extends HttpServlet {
	private static final Log log = LogFactory.getLog(InfomanSCLServlet.class);

	private SCLInfomanFacadeRemote infomanFacadeRemote;

	private static final String DEFAULT_CHARSET_NAME = "UTF-8";

	/**
	 * The same name sets the response header and encodes the written bytes, so the declared and
	 * actual encodings match.
	 */
	private String charsetName = DEFAULT_CHARSET_NAME;

	/**
	 * Called when a servlet is started. Initializes the SCLInfomanFacadeRemote
	 * with the remote access
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		try {
			InitialContext context = new InitialContext();
			infomanFacadeRemote = (SCLInfomanFacadeRemote) context.lookup("scl/SCLInfomanFacade/remote");
		} catch (Exception ex) {
			throw new ServletException("Cannot connect to InfomanSetupFacade", ex);
		}
	}

	/**
	 * Processes a servlet request
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/plain");
		response.setCharacterEncoding(charsetName);

		ServletOutputStream outputStream = response.getOutputStream();

		// Only scl_inspection takes this branch. A request with scl.action=scl_clear falls through
		// to the branch below, which reads "action" and "u" instead.
		if ("scl_inspection".equals(request.getParameter("scl.action"))) {
			try {
				String sclAction = request.getParameter("scl.action");
				Properties sclActionProperties = new Properties();
				Map<String, String> parameters = new HashMap<>();
				Map<String, String[]> paramMap = request.getParameterMap();
				Iterator<Map.Entry<String, String[]>> iter = paramMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String[]> entry = iter.next();
					// Only the first value of a repeated parameter is kept: a=1&a=2 gives a=1.
					// scl.action itself is copied into the properties too.
					parameters.put(entry.getKey(), entry.getValue()[0]);
				}
				
				sclActionProperties.putAll(parameters);
				
				// If the facade returns null, getBytes throws NullPointerException, which the
				// catch reports as a 400.
				outputStream.write(handleEvent(sclAction, sclActionProperties).getBytes(charsetName));
				return;
			} catch (Exception e) {
				log.error("processRequest() runs into", e);
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
				return;
			}
		}

		String action = request.getParameter("action");
		try {
			// A missing or non-numeric u throws NumberFormatException before action is checked, so
			// that error wins when both parameters are missing.
			int unitId = Integer.parseInt(request.getParameter("u"));

			log.debug("New SCL event -> " + unitId + " action: " + action);

			if (action == null) {
				throw new IllegalArgumentException("request parameter 'action' missing");
			}

			String responseContent;

			if (action.equals("scl_update")) {
				try {
					responseContent = infomanFacadeRemote.downloadSafetyChecklist(unitId);
				} catch (UnknownSafetyChecklistException ex) {
					// A unit without a checklist gets the body "scl.empty=true" instead of an
					// error.
					responseContent = "scl.empty=true";
				}
			} else if (action.equals("scl_clear")) {
				responseContent = infomanFacadeRemote.getClearedConcerns(unitId);
			} else {
				throw new IllegalArgumentException("unkown action '" + action + "'");
			}

			outputStream.write(responseContent.getBytes(charsetName));
		} catch (Exception ex) {
			log.error("processRequest() runs into", ex);

			response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
			return;
		} finally {
			// Runs on every path of this branch, including after sendError.
			outputStream.close();
		}
	}

	/**
	 * Passes the received and evaluated scl properties to the business logic. <br>
	 * 
	 * @param sclAction
	 * @param sclProperties
	 */
	public String handleEvent(String sclAction, Properties sclProperties) {
		try {

			String response = null;

			// A null sclAction throws NullPointerException, which the catch logs and rethrows.
			if (sclAction.equals("scl_inspection")) {
				response = infomanFacadeRemote.commitInspectionResult(sclProperties);
			} else if (sclAction.equals("scl_clear")) {
				try {
					infomanFacadeRemote.clearConcern(sclProperties);
				} catch (UnkownConcernException e) {
					// An unknown concern returns its message as the answer, while a successful
					// clear returns null.
					response = e.getMessage();
					log.warn(response, e);
				}
			} else {
				throw new IllegalArgumentException("unkown scl.action: " + sclAction);
			}
			return response;
		} catch (Exception e) {
			// The same exception is rethrown unchanged. Because the method declares no checked
			// exceptions, the calls in the try can only throw unchecked ones here.
			log.error("runs into: ", e);
			throw e;
		}
	}

	/**
	 * Handles the HTTP <code>GET</code> method.
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	/**
	 * Handles the HTTP <code>POST</code> method.
	 * 
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}
}
