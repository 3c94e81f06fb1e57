/*
 * Stand-in for qooxdoo's Java JSON-RPC backend (not served by any registry): a method that declares
 * it may be called remotely; thrown, it becomes the error answer of the call.
 */
package net.sf.qooxdoo.rpc;

public class RemoteServiceException extends Exception {
    static final long serialVersionUID = 1L;

    public RemoteServiceException(String message) {
        super(message);
    }

    public RemoteServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
