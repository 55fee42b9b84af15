package de.seldelia.scl.web.infoman;

import de.seldelia.scl.ejb.SCLInfomanFacade;

import java.io.File;

import javax.naming.InitialContext;

import org.eclipse.jetty.jndi.NamingUtil;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/** Starts the SCL servlets in an embedded Jetty */
public class InfomanSCLServer {
	/** Binds the facade where the servlets look it up and starts the server */
	public static Server start(int port, String checklistFolder) throws Exception {
		NamingUtil.bind(new InitialContext(), "scl/SCLInfomanFacade/remote", new SCLInfomanFacade(new File(checklistFolder)));

		ServletContextHandler handler = new ServletContextHandler();
		handler.addServlet(InfomanSCLServlet.class, "/scl");
		handler.addServlet(CompressedSCLEventServlet.class, "/scl/event");

		Server server = new Server(port);
		server.setHandler(handler);
		server.start();
		return server;
	}

	/** Arguments: port (8080), checklist folder (checklists) */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "checklists").join();
	}
}
