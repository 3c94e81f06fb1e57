/*
 * Stand-in for qooxdoo's Java JSON-RPC backend (not served by any registry): a working JSON-RPC
 * servlet written from its callers. org.json does the JSON work.
 *
 * A call is {"service": class name, "method", "id", "params": [...]} sent by POST, or by GET in
 * the script transport's _ScriptTransport_id and _ScriptTransport_data parameters. An optional
 * instanceId URL parameter (as qx.io.remote.Rpc.makeServerURL(instanceId) appends it) names the
 * service instance; without it the session's default instance of the class is used. The answer
 * is {"id", "result"} or {"id", "error": {"origin", "code", "message"}}.
 */
package net.sf.qooxdoo.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RpcServlet extends HttpServlet {
    static final long serialVersionUID = 1L;

    /** Error origins */
    public static final int ORIGIN_SERVER = 1;
    public static final int ORIGIN_APPLICATION = 2;

    /** Server error codes */
    public static final int ERROR_ILLEGAL_SERVICE = 1;
    public static final int ERROR_SERVICE_NOT_FOUND = 2;
    public static final int ERROR_CLASS_NOT_FOUND = 3;
    public static final int ERROR_METHOD_NOT_FOUND = 4;
    public static final int ERROR_PARAMETER_MISMATCH = 5;
    public static final int ERROR_PERMISSION_DENIED = 6;

    /** Instances a session may hold of one service class */
    protected static final int MAX_INSTANCES = 1;

    private static final String COUNT_PREFIX = "rpc.instancecount.";

    private static ThreadLocal currentRequest = new ThreadLocal();

    /** Thrown inside handleRPC to become an error answer. */
    private static class RpcError extends Exception {
        static final long serialVersionUID = 1L;
        final int origin, code;

        RpcError(int origin, int code, String message) {
            super(message);
            this.origin = origin;
            this.code = code;
        }
    }

    HttpServletRequest getCurrentRequest() {
        return (HttpServletRequest) currentRequest.get();
    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        try {
            InputStream in = req.getInputStream();
            String body = new String(in.readAllBytes(), "UTF-8");
            String answer = callRPC(req, body);
            res.setContentType("application/json; charset=UTF-8");
            res.getOutputStream().write(answer.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        String transportId = req.getParameter("_ScriptTransport_id");
        String data = req.getParameter("_ScriptTransport_data");
        try {
            if (transportId == null || data == null) {
                res.sendError(HttpServletResponse.SC_BAD_REQUEST, "No script transport request");
                return;
            }
            String answer = "qx.io.remote.ScriptTransport._requestFinished(" + JSONObject.quote(transportId)
                    + ", " + callRPC(req, data) + ");";
            res.setContentType("text/javascript; charset=UTF-8");
            res.getOutputStream().write(answer.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }

    private String callRPC(HttpServletRequest req, String body) {
        currentRequest.set(req);
        try {
            return handleRPC(req, body);
        } catch (Exception e) {
            // what the subclass refused before the call reached a service
            Object id = null;
            try {
                id = new JSONObject(body).opt("id");
            } catch (Exception ignored) {
            }
            return errorAnswer(id, new RpcError(ORIGIN_SERVER, ERROR_PERMISSION_DENIED, String.valueOf(e.getMessage())));
        } finally {
            currentRequest.set(null);
        }
    }

    private static String errorAnswer(Object id, RpcError e) {
        JSONObject error = new JSONObject();
        error.put("origin", e.origin);
        error.put("code", e.code);
        error.put("message", e.getMessage());
        JSONObject answer = new JSONObject();
        answer.put("id", id == null ? JSONObject.NULL : id);
        answer.put("error", error);
        return answer.toString();
    }

    /**
     * Runs one JSON-RPC call and returns the answer text; errors of the call are answered, not
     * thrown.
     */
    protected String handleRPC(HttpServletRequest req, String requestBody) throws Exception {
        Object id = null;
        try {
            JSONObject call;
            try {
                call = new JSONObject(new JSONTokener(requestBody));
            } catch (Exception e) {
                throw new RpcError(ORIGIN_SERVER, ERROR_ILLEGAL_SERVICE, "Malformed request: " + e.getMessage());
            }
            id = call.opt("id");
            String serviceName = call.optString("service", null);
            String methodName = call.optString("method", null);
            if (serviceName == null || methodName == null)
                throw new RpcError(ORIGIN_SERVER, ERROR_ILLEGAL_SERVICE, "Service or method missing");
            JSONArray params = call.optJSONArray("params");
            if (params == null)
                params = new JSONArray();
            Object instanceId = req.getParameter("instanceId");

            Service service;
            try {
                service = getServiceInstance(req.getSession(), serviceName, instanceId, RemoteService.class);
            } catch (ClassNotFoundException e) {
                throw new RpcError(ORIGIN_SERVER, ERROR_CLASS_NOT_FOUND, "Service not found: " + serviceName);
            } catch (InvocationTargetException e) {
                throw new RpcError(ORIGIN_SERVER, ERROR_SERVICE_NOT_FOUND,
                        "Service " + serviceName + " could not start: " + e.getTargetException());
            } catch (ClassCastException | IllegalStateException e) {
                throw new RpcError(ORIGIN_SERVER, ERROR_ILLEGAL_SERVICE, e.getMessage());
            }
            Object result = invoke(service, methodName, params);
            JSONObject answer = new JSONObject();
            answer.put("id", id == null ? JSONObject.NULL : id);
            answer.put("result", result == null ? JSONObject.NULL : JSONObject.wrap(result));
            return answer.toString();
        } catch (RpcError e) {
            return errorAnswer(id, e);
        }
    }

    private Object invoke(Service service, String methodName, JSONArray params) throws RpcError {
        boolean found = false;
        Method[] methods = service.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(methodName) || !Modifier.isPublic(m.getModifiers())
                    || !declaresRemoteServiceException(m))
                continue;
            found = true;
            Class[] types = m.getParameterTypes();
            if (types.length != params.length())
                continue;
            Object[] args = new Object[types.length];
            try {
                for (int p = 0; p < types.length; p++)
                    args[p] = convert(params.get(p), types[p]);
            } catch (IllegalArgumentException e) {
                continue;
            }
            try {
                return m.invoke(service, args);
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                throw new RpcError(ORIGIN_APPLICATION, 1, t.getMessage() != null ? t.getMessage() : t.toString());
            } catch (IllegalAccessException e) {
                throw new RpcError(ORIGIN_SERVER, ERROR_PERMISSION_DENIED, e.getMessage());
            }
        }
        if (found)
            throw new RpcError(ORIGIN_SERVER, ERROR_PARAMETER_MISMATCH, "Parameters do not match method " + methodName);
        throw new RpcError(ORIGIN_SERVER, ERROR_METHOD_NOT_FOUND, "Method not found: " + methodName);
    }

    private static boolean declaresRemoteServiceException(Method m) {
        Class[] exceptions = m.getExceptionTypes();
        for (int i = 0; i < exceptions.length; i++)
            if (exceptions[i] == RemoteServiceException.class)
                return true;
        return false;
    }

    /** Converts a JSON value to the given parameter type. */
    private static Object convert(Object value, Class type) {
        if (value == JSONObject.NULL) {
            if (type.isPrimitive())
                throw new IllegalArgumentException("null for " + type);
            return null;
        }
        try {
            if (type == String.class) {
                if (!(value instanceof String))
                    throw new IllegalArgumentException("not a string");
                return value;
            }
            if (type == int.class || type == Integer.class)
                return Integer.valueOf(number(value).intValue());
            if (type == long.class || type == Long.class)
                return Long.valueOf(number(value).longValue());
            if (type == double.class || type == Double.class)
                return Double.valueOf(number(value).doubleValue());
            if (type == float.class || type == Float.class)
                return Float.valueOf(number(value).floatValue());
            if (type == boolean.class || type == Boolean.class) {
                if (!(value instanceof Boolean))
                    throw new IllegalArgumentException("not a boolean");
                return value;
            }
            if (type.isArray() && value instanceof JSONArray) {
                JSONArray a = (JSONArray) value;
                Object array = Array.newInstance(type.getComponentType(), a.length());
                for (int i = 0; i < a.length(); i++)
                    Array.set(array, i, convert(a.get(i), type.getComponentType()));
                return array;
            }
            if (type.isAssignableFrom(ArrayList.class) && value instanceof JSONArray)
                return new ArrayList(((JSONArray) value).toList());
            if (type.isAssignableFrom(HashMap.class) && value instanceof JSONObject)
                return new HashMap(((JSONObject) value).toMap());
            if (value instanceof JSONObject)
                return toBean((JSONObject) value, type);
            if (type.isInstance(value))
                return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
        throw new IllegalArgumentException("cannot convert to " + type.getName());
    }

    private static Number number(Object value) {
        if (!(value instanceof Number))
            throw new IllegalArgumentException("not a number");
        return (Number) value;
    }

    /** Fills a new bean through the setters named by the object's keys. */
    private static Object toBean(JSONObject value, Class type) throws ReflectiveOperationException {
        Object bean = type.getDeclaredConstructor().newInstance();
        Method[] methods = type.getMethods();
        for (Iterator keys = value.keys(); keys.hasNext();) {
            String key = (String) keys.next();
            String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(setter) && methods[i].getParameterTypes().length == 1) {
                    methods[i].invoke(bean, convert(value.get(key), methods[i].getParameterTypes()[0]));
                    break;
                }
            }
        }
        return bean;
    }

    /**
     * Accepts a call whose Referer header is missing or lies within this application.
     */
    protected boolean checkReferrer(HttpServletRequest req) {
        String referrer = req.getHeader("Referer");
        return referrer == null || referrer.startsWith(getContextURL(req));
    }

    /**
     * Retrieves the context URL of this application, taken from the request.
     */
    protected String getContextURL(HttpServletRequest req) {
        StringBuffer url = req.getRequestURL();
        String uri = req.getRequestURI();
        return url.substring(0, url.length() - uri.length()) + req.getContextPath();
    }

    /**
     * Returns the session's instance of a service class, kept under className + "/" + instanceId.
     * A new instance must be of requiredClass, gets setWebcomponentEnvironment called when it has
     * that method, and counts against MAX_INSTANCES of its class in the session.
     */
    public Service getServiceInstance(HttpSession session, String className, Object instanceId, Class requiredClass)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            InvocationTargetException, NoSuchMethodException {
        String key = className + "/" + instanceId;
        Service service = (Service) session.getAttribute(key);
        if (service != null)
            return service;

        Class serviceClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        if (!requiredClass.isAssignableFrom(serviceClass))
            throw new ClassCastException(className + " is not a " + requiredClass.getName());
        Integer count = (Integer) session.getAttribute(COUNT_PREFIX + className);
        if (count != null && count.intValue() >= MAX_INSTANCES)
            throw new IllegalStateException("No more instances of " + className + " in this session");

        service = (Service) serviceClass.getDeclaredConstructor().newInstance();
        try {
            serviceClass.getMethod("setWebcomponentEnvironment", Environment.class).invoke(service, new Environment(this));
        } catch (NoSuchMethodException e) {
            // a service that does not ask for its environment
        }
        session.setAttribute(COUNT_PREFIX + className, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        session.setAttribute(key, service);
        return service;
    }
}
