/*
 * Stand-in for qooxdoo's Java JSON-RPC backend (not served by any registry): marker for classes
 * that RpcServlet may instantiate.
 */
package net.sf.qooxdoo.rpc;

public interface Service {
}
