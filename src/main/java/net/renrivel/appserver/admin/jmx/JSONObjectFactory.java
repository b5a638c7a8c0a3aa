package net.renrivel.appserver.admin.jmx;

import net.renrivel.appserver.json.JSONException;
import net.renrivel.appserver.json.JSONObject;

/**
 * Maps one collection element to its JSON form for JSONSerializer's array builders.
 */
interface JSONObjectFactory<T> {
    public JSONObject create(T t) throws JSONException;
}
