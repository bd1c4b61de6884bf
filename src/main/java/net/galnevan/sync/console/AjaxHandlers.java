package net.galnevan.sync.console;

import io.utils.IOLogger;
import io.utils.Ret;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galnevan.Platform;

public class AjaxHandlers {


	// handle console requests made by JavaScript.  There are only two possible output values here, not null for handled
	// request, or null if this should be passed along to the rest of the handlers.
	public static Ret process(Platform pf, HttpServletRequest request, HttpServletResponse response, HashMap<String,String> state, IOLogger log,
			String cmd, HashMap<String,String> outputstate) {  
		return null; // if this wasn't handled, return null.
	}

}
