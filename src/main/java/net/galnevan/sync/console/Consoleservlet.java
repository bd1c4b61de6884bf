/*
 * Handles every console request: GET and POST both run process, which turns the request parameters
 * into a state map, an output-state map decoded from the incoming state string, and a command. It
 * offers the command first to AjaxHandlers and then to MainFunctions; a non-null Ret from them
 * switches the output to the error subpage. The output state is then put back on the request, both
 * encoded and as a map, and either a section JSP, the base page with a subpage, or nothing is
 * included. The static log, jettyserver, synctools and ft are shared by all requests and are
 * expected to be assigned before any request arrives, since process uses log directly and hands
 * synctools and ft to MainFunctions.
 */
package net.galnevan.sync.console;

import io.utils.FileTools;
import io.utils.IOLogger;
import io.utils.Ret;
import io.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnevan.PlatformJava;
import net.galnevan.sync.SyncTools;

import org.eclipse.jetty.server.Server;

/**
 * Servlet implementation class Consoleservlet
 */
public class Consoleservlet extends HttpServlet implements Servlet {
	static final long serialVersionUID = 1L; // required for serialization
	/**
	 * When true, process_params logs every request header and attribute before reading the
	 * parameters.
	 */
	public static boolean debugmode = false;

	public static IOLogger log = null;
	/**
	 * Stopped from a background thread when the exit-console command is processed.
	 */
	public static Server jettyserver = null;
	/**
	 * Passed with ft into MainFunctions.process on every request.
	 */
	public static SyncTools synctools = null;
	public static FileTools ft = null;
    
	/**
	 * Default constructor. 
	 */
	public Consoleservlet() {
	}


	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,
			IOException {
		try {
			process(request, response);
		}
		catch(Exception e) {
			// The exception is handed to Ret.r with its message, and the resulting Ret is
			// discarded so nothing propagates to the container.
			Ret.r(log, "Unable to process request: " + e.getMessage());
		}
	}

	/**
	 * POST takes the same path as GET, so form posts and plain links are handled alike.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
	IOException {
		try {
			process(request, response);
		}
		catch(Exception e) {
			Ret.r(log, "Unable to process request: " + e.getMessage());
		}
	}
 
	 
	private void process(HttpServletRequest request, HttpServletResponse response) {
		// process_params fills this list in a fixed order (state, output state, state string,
		// command), and the reads below must use that same order.
		ArrayList<Object> pp = new ArrayList<Object>();
		process_params(request, log, pp);
		int ip = 0;
		HashMap<String,String> state = (HashMap<String,String>)pp.get(ip++);
		HashMap<String,String> outputstate = (HashMap<String,String>)pp.get(ip++);
		String statestring = (String)pp.get(ip++);
		String cmd = (String)pp.get(ip++);
		// the section to include is chosen by the handlers for this request only.
		outputstate.remove(SyncConsoleDefs.OUTPUT_SECTION);
		// we're all set
		String remotehost = request.getRemoteAddr();
		// log is used here without a null check, unlike the finally block below.
		log.info("Incoming request from: " + remotehost);
		PlatformJava pf = new PlatformJava(log);

		try {
			// A request with no cmd parameter arrives as an empty string and becomes the main
			// command; MainFunctions has no branch for it, so only the main page data is loaded.
			if(cmd.length() == 0)
				cmd = SyncConsoleDefs.CMD_MAIN;
			
			// the handlers return null if the command passed is not for that handler, so the next one gets a try.
			Ret ret = AjaxHandlers.process(pf, request, response, state, Consoleservlet.log, cmd, outputstate);
			if(ret == null) {
				ret = MainFunctions.process(pf, request, state, Consoleservlet.log, cmd, outputstate, synctools, ft);
			}
			
			// Only a failure while loading the main page data comes back as a Ret from the shown
			// handlers; errorpage then points the subpage at the error JSP.
			if(ret != null) {
				// do error processing
				errorpage(request, Consoleservlet.log, outputstate, ret);
			}
			
			// propagate our display variables.
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_STATESTR, net.galnevan.sync.console.State.encodestate(outputstate));
			// The raw map is also exposed, so the tag library can read single values without
			// decoding the string.
			request.setAttribute(SyncConsoleDefs.OUTTOJSP_STATE, outputstate);
			
			// include the section only, if one is set.
			String section = outputstate.get(SyncConsoleDefs.OUTPUT_SECTION);
			// A section takes precedence over the subpage. Because the section key was removed
			// from the decoded state earlier, only a handler in this request can set it; in the
			// shown code that is the status-log command.
			if(section != null) {
				// The JSP_NONE marker means the handler wants no JSP output at all.
				if(section.compareTo(SyncConsoleDefs.JSP_NONE) == 0) {
					log.debug("Not forwarding to jsp." );
					return;
				}
				Consoleservlet.log.debug("Including jsp section: " + section);
		        // The section path is resolved from the context root and included, so only that
		        // fragment is written to the response.
		        request.getSession().getServletContext().getRequestDispatcher("/" + section).include(request, response);
		        Consoleservlet.log.debug("Back from include jsp section." );
		        return;
			}
			
			String basepage = SyncConsoleDefs.JSP_BASEPAGE;
			// if no sub page is specified, then use main.
			String subpage = SyncConsoleDefs.SUBPAGE_MAIN;
			// The handler's subpage overrides the default; after errorpage this is the error JSP,
			// and after the exit command it is the shutdown page.
			String osp = outputstate.get(SyncConsoleDefs.OUTPUT_SUBPAGE);
			if(osp != null) {
				if(osp.compareTo(SyncConsoleDefs.JSP_NONE) == 0) {
					log.debug("Not forwarding to jsp." );
					return;
				}
				subpage = osp;
			}
	        // The base page reads this attribute to decide which inner page to show.
	        request.setAttribute(SyncConsoleDefs.OUTPUT_SUBPAGE, subpage);
	        String fwdto = "/" + basepage;
			log.debug("showing sub page to: " + fwdto + " " + subpage );
	        request.getSession().getServletContext().getRequestDispatcher(fwdto).include(request, response);

	        // Checked only after the shutdown page has been included, so the page is fully written
	        // before the server is stopped.
	        if(cmd.equals(SyncConsoleDefs.CMD_EXIT_CONSOLE)) {
	        	// stop the jetty server in the background, so that this request can finish; the page is
	        	// completed first, so that the stop cannot cut it off.
	        	response.getWriter().close();
	        	log.info("Stopping jetty server.");
				(new Thread() {
					public void run() {
						try
					    {
							log.info("Shutting down the server...");
							// If jettyserver was never assigned, the resulting exception is caught
							// below and only logged.
							Consoleservlet.jettyserver.stop();
							log.info("Server has stopped.");
					    }
					    catch (Exception e)
					    {
					    	log.error("Error when stopping Jetty server: " + e.getMessage());
					    }			
					}
				}).start();
	        }
	        
		}
		catch(Throwable e) {
			// Catching Throwable means Errors raised by handlers or JSPs are also logged with a
			// full stack trace instead of reaching the container.
			safelogger(log, "FATAL ERROR. Somebody didn't catch something. stack trace: " + Utils.getstacktrace(e));
			// This only records the error string and sets the error subpage in outputstate;
			// nothing is included after this point.
			errorpage(request, log, outputstate, Ret.r(log, "Fatal Internal Error: " + e.getMessage()));
		}
		finally {
			// log is checked here because it may be unset, and this block runs even when an
			// exception was caught.
			if(log != null)
				log.info("process_request ending");
		}
	}
	


	/**
	 * Always clears pp and refills it with exactly four entries, so the caller's positional reads
	 * stay valid.
	 */
	public static void process_params(HttpServletRequest request, IOLogger log, ArrayList<Object> pp) {
		if(debugmode) {
			Enumeration<?> e = request.getHeaderNames();
			log.debug("Headers: ");
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = request.getHeader(key);
				log.debug("Header in: " + key + " = [" + value + "]");
			}
			e = request.getAttributeNames();
			log.debug("Attributes: ");
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				String value = request.getAttribute(key).toString();
				log.debug("Attribute in: " + key + " = [" + value + "]");
			}
		}
		
		String ct = request.getContentType();
		log.debug("request content type: " + ct);

		HashMap<String, String>state = new HashMap<String,String>();
		String cmd = null;
		HashMap<String, String> outputstate = new HashMap<String,String>();

		// handle the regular request parameters.
		Enumeration<?> e = request.getParameterNames();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			// For a parameter sent more than once, getParameter returns only the first value, so
			// state keeps one value per name.
			Object vo = request.getParameter(key);
			if(vo instanceof String) {
				String v = (String)vo;
				String trimeddata =  v;
				// Only the log line is shortened: a 150-character value is logged as its first 99
				// characters, while state keeps the full text.
				if(trimeddata.length() > 100)
					trimeddata = trimeddata.substring(0, 99);
				log.debug("Param in: " + key + " = [" + trimeddata + "]");
			}

			state.put(key, (String)vo);
		}

		// pull out the pieces we need.
		String statestring = state.get(SyncConsoleDefs.INFROMJSP_STATESTR);
		if(request != null) {
			cmd = state.get(SyncConsoleDefs.INFROMJSP_CMD);
		}
		if(cmd == null)
			cmd = "";
		// Without a state string, the empty output-state map created above is kept.
		if(statestring != null)
			outputstate = State.decodestate(statestring);
		pp.clear();
		pp.add(state);
		pp.add(outputstate);
		pp.add(statestring);
		pp.add(cmd);
		return;
	}
	
	/**
	 * Uses the app message as the visible error text, logs both messages, and selects the error
	 * JSP as the subpage.
	 */
	private void errorpage(HttpServletRequest request, IOLogger log,
			HashMap<String, String> outputstate, Ret r) {
		safelogger(log, "Rendering error page: " + r.getappmsg() + "/" + r.geterrmsg());
		request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, r.getappmsg());
		outputstate.put(SyncConsoleDefs.OUTPUT_SUBPAGE, SyncConsoleDefs.JSP_ERROR);
	}		

	/**
	 * Falls back to standard error when no logger has been set, so fatal messages are not lost.
	 */
	private void safelogger(IOLogger log, String msg) {
		if(log == null)
			System.err.println(msg);
		else
			log.error(msg);
	}

	
	/**
	 * Static helpers for setting the same error and message attributes that errorpage and the JSPs
	 * use.
	 */
	public static void showerror(HttpServletRequest request, String msg) {
		request.setAttribute(SyncConsoleDefs.OUTTOJSP_ERRORSTRING, msg);
	}

	public static void showmessage(HttpServletRequest request, String msg) {
		request.setAttribute(SyncConsoleDefs.OUTTOJSP_MESSAGESTRING, msg);
	}
	
}
