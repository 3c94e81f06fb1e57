/*
 * Stand-in for qooxdoo's Java JSONObject (not served by any registry): hands on to org.json.
 */
package net.sf.qooxdoo.json;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject accumulate(String key, Object value) {
        super.accumulate(key, value);
        return this;
    }
}
