/*
 * Takes a LogEvent from a remote client and writes it to standard output as one line, plus the
 * stack on following lines, tagged with the requesting host.
 */
package com.garteren.webcomponent.common.log;

import net.sf.qooxdoo.rpc.Environment;
import net.sf.qooxdoo.rpc.RemoteService;
import net.sf.qooxdoo.rpc.RemoteServiceException;

public class ServerLogService implements RemoteService {

	private Environment mEnvironment;
	
	
	/**
	 * Must be called before log, which reads the current request from this environment.
	 */
	public void setWebcomponentEnvironment(Environment env) {
		mEnvironment = env;
	}

	public void log(LogEvent logEvent) throws RemoteServiceException {
		String host = mEnvironment.getRequest().getRemoteHost();
		
		String indent = "";
		// An indent of 3 gives three spaces; zero or a negative indent gives none.
		for(int i = 0; i < logEvent.getIndent(); i++)
			indent += " ";

		String thr = logEvent.getThrowable();
		String stack = logEvent.getStack();
		
		String msg = "Client " + host + ": "
			+ logEvent.getLevelAsString()+" - "+indent+logEvent.getMessage()
			+ (thr == null ? "" : " "+thr)
			+ (stack == null ? "" : "\n"+stack);
		
		System.out.println(msg);
	}

}
