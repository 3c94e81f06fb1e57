/*
 * Stand-in for qooxdoo's Java JSON-RPC backend (not served by any registry): what a service sees of
 * the servlet that calls it.
 */
package net.sf.qooxdoo.rpc;

import javax.servlet.http.HttpServletRequest;

public class Environment {
    private final RpcServlet rpcServlet;

    public Environment(RpcServlet rpcServlet) {
        this.rpcServlet = rpcServlet;
    }

    public RpcServlet getRpcServlet() {
        return rpcServlet;
    }

    /** The request of the call now running on this thread. */
    public HttpServletRequest getRequest() {
        return rpcServlet.getCurrentRequest();
    }
}
