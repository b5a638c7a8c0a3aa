/*
 * Converts one item into a JSONObject, so that JSON arrays can be built item by item.
 */
package net.renrivel.appserver.admin.jmx;

import org.json.JSONException;
import org.json.JSONObject;

interface JSONObjectFactory<T> {
    public JSONObject create(T t) throws JSONException;
}
