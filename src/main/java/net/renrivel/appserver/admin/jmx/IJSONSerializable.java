package net.renrivel.appserver.admin.jmx;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * If a value should be serialized as JSON, implement this interface.  Otherwise
 * all non-JRE objects will be serialized to JSON objects using bean introspection
 * via the toJSONValue method of JSONSerializer.
 */
public interface IJSONSerializable {
    /**
     * Takes precedence over bean introspection, and the returned object is embedded without any
     * depth or cycle checks.
     */
    public JSONObject toJSON() throws JSONException;
}
