/*
 * Stand-in for qooxdoo's Java JSON-RPC backend (not served by any registry): marker for services
 * that clients may call.
 */
package net.sf.qooxdoo.rpc;

public interface RemoteService extends Service {
}
