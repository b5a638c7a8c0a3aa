/*
 * Converts between JSON and the JMX resource types. It parses request bodies into MBeanAttrs and
 * MBeanParams, and renders lists of MBean names, MBean descriptions and attribute values as
 * JSONObjects. Lists pass through setObject and create, which apply a JSONObjectFactory to each
 * item and store the resulting JSONArray under a key. Attribute values are converted recursively
 * by toJSONValue, with the depth capped and with values already on the current path left out.
 */
package net.renrivel.appserver.admin.jmx;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class JSONSerializer {

    /**
     * Reads one JSON object and copies each top-level key and value unchanged into the map, so
     * nested values stay org.json types. A body that is not a JSON object throws JSONException.
     */
    public static MBeanAttrs attrsFromReader(String mbeanName, Reader reader)
            throws JSONException {
        JSONTokener tokener = new JSONTokener(reader);
        JSONObject obj = new JSONObject(tokener);
        Map<String, Object> attrs = new HashMap<String, Object>();
        // "{}" gives no attributes.
        for (String name : obj.keySet()) {
            attrs.put(name, obj.get(name));
        }
        return new MBeanAttrs(mbeanName, attrs);
    }

    /**
     * Expects an object with an optional params array whose entries need a signature and may have
     * a name and a value. For example, {"params":[{"value":"5","signature":"int"}]} gives one
     * param with a null name.
     */
    public static MBeanParams paramsFromReader(String mbeanName, Reader reader)
            throws Exception {
        JSONTokener tokener = new JSONTokener(reader);
        JSONObject obj = new JSONObject(tokener);
        ArrayList<MBeanParam> params = new ArrayList<MBeanParam>();

        // This key is optional.
        if (obj.has("params")) {
            JSONArray jsonParams = obj.getJSONArray("params");
            for (int i = 0; i < jsonParams.length(); i++) {
                JSONObject jsonParam = jsonParams.getJSONObject(i);
                String name = jsonParam.has("name") ? jsonParam
                        .getString("name") : null;
                Object value = jsonParam.has("value") ? jsonParam
                        .getString("value") : null;
                // A missing signature aborts the whole parse with IllegalArgumentException.
                if (!jsonParam.has("signature")) {
                    throw new IllegalArgumentException(
                            "Parameter is missing required key: signature");
                }
                String signature = jsonParam.getString("signature");

                MBeanParam param = new MBeanParam(name, value, signature);
                params.add(param);
            }
        }

        return new MBeanParams(params);
    }

    /**
     * Builds {"mbeans":[{"name":..., "links":[{"href":..., "rel":...}]}]}, with the links for each
     * name made by LinkGenerator from that name and the request.
     */
    public static JSONObject toJSON(Collection<MBeanName> resources,
            final HttpServletRequest request) throws JSONException {
        JSONObject object = new JSONObject();

        setObject(object, "mbeans", resources, new JSONObjectFactory<MBeanName>() {
            public JSONObject create(MBeanName mbean) throws JSONException {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", mbean.getName());

                Collection<Link> links = LinkGenerator.createMBeanLinks(
                        mbean.getName(), request);
                setObject(jsonObject, "links", links, new JSONObjectFactory<Link>() {
                    @Override
                    public JSONObject create(Link link) throws JSONException {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("href", link.getUrl());
                        jsonObject.put("rel", link.getRel());
                        return jsonObject;
                    }
                });

                return jsonObject;
            }
        });

        return object;
    }

    public static JSONObject toJSON(MBeanAttrs attrs) throws JSONException {
        JSONObject object = new JSONObject();
        for( Map.Entry<String,Object> entry : attrs.getAttributes().entrySet() ) {
          Object value = entry.getValue();
          object.put( entry.getKey(), toJSONValue(value) );
        }
        return object;
    }

    private static Object toJSONValue(Object value) throws JSONException {
        // Starts at depth 1 with a maximum of 3 and nothing seen. For example, if an attribute
        // bean has a bean property B, and B has a bean property C, then C is at depth 3. All of
        // C's own properties would be at depth 4, so C renders as {}.
        return toJSONValue(value, new ArrayList<Object>(), 1, 3);
    }
    
    private static Object toJSONValue(Object value, List<Object> seenValues, int depth, int maxDepth) throws JSONException {
        
        // Float, Short and other types not listed here go to the bean branch below.
        if (value instanceof Boolean || value instanceof Double
                || value instanceof Integer || value instanceof Long
                || value instanceof String || value == null) {
            return value;
        } else if (value instanceof IJSONSerializable) {
            IJSONSerializable ser = (IJSONSerializable) value;
            return ser.toJSON();
        } else if (value instanceof String[]) {
            String[] array = (String[]) value;
            return new JSONArray(array);
        } else if( value instanceof Object[] ) {
            final Object[] array = (Object[]) value;
            JSONArray jsonArray = new JSONArray();
            for( int i = 0; i < array.length; i++ ) {
                try {
                    final Object jsonValue = maybeToJSONValue(array[i], seenValues, depth, maxDepth);
                    jsonArray.put(i, jsonValue); 
                } catch( JSONValueAbortException e ) {
                    // ignore
                } catch( Throwable th ) {
                    // ignore
                }
            }
            return jsonArray;
        } else {
            // Any other object becomes a JSON object of its readable bean properties.
            JSONObject jsonObject = new JSONObject();
            try {
                BeanInfo bi = Introspector.getBeanInfo(value.getClass());
                for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                    try {
                        Method reader = pd.getReadMethod();
                        if (reader != null) {
                            // Getters declared in JDK classes, such as Object.getClass, are
                            // skipped, so only properties from other classes appear.
                            String declaringClass = reader.getDeclaringClass()
                                    .getName();
                            if (declaringClass.startsWith("java")
                                    || declaringClass.startsWith("javax")) {
                                continue;
                            }
                            // A property whose getter throws, or whose value aborts the recursion,
                            // is left out, and the remaining properties are kept.
                            final Object propertyValue = reader.invoke(value);

                            final Object jsonValue = maybeToJSONValue(propertyValue, seenValues, depth, maxDepth);
                            jsonObject.put(pd.getName(), jsonValue);
                        }
                    } catch( JSONValueAbortException e ) {
                        // ignore
                    } catch( Throwable th ) {
                        // ignore
                    }
                }
            } catch (Exception e) {
                // If introspection fails, whatever properties were gathered are returned, at worst
                // an empty object.
                e.printStackTrace();
                // swallow the exception
            }
            return jsonObject;
        }
    }

    /**
     * seenValues holds the values on the current recursion path, and contains uses equals, so an
     * equal value counts as seen. A seen value, or one that would go past maxDepth, throws
     * JSONValueAbortException so that the caller drops it.
     */
    static Object maybeToJSONValue(Object propertyValue, List<Object> seenValues, int depth, int maxDepth) throws JSONException, JSONValueAbortException {
        boolean seenValue = seenValues.contains(propertyValue);
        int nextDepth = depth + 1;
        
        if( seenValue || nextDepth > maxDepth ) {
            // if this is a recursive/redundant call or it seems like
            // we're going to the max depth, abort
            throw new JSONValueAbortException();
        } else {
            seenValues.add(propertyValue);
            try {
                return JSONSerializer.toJSONValue(propertyValue, seenValues, nextDepth, maxDepth);
            } finally {
                // Removing the value afterwards means the same value can still appear in sibling
                // branches.
                seenValues.remove(propertyValue);
            }
        }
    }

    static class JSONValueAbortException extends Exception {
        
    }

    /**
     * Describes an MBean as attributes, each with name, description, readable, writable and type,
     * and operations, each with name, description, return type, an invoke link and parameters. The
     * operations key is left out when getOperations returns null.
     */
    public static JSONObject toJSON(final MBeanInfoResource info,
            final HttpServletRequest request) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        setObject(jsonObject, "attributes", info.getAttributes(),
                new JSONObjectFactory<MBeanAttributeInfo>() {
                    public JSONObject create(MBeanAttributeInfo attr)
                            throws JSONException {
                        JSONObject attrObject = new JSONObject();
                        attrObject.put("name", attr.getName());
                        attrObject.put("description", attr.getDescription());
                        attrObject.put("readable", attr.isReadable());
                        attrObject.put("writable", attr.isWritable());
                        attrObject.put("type", attr.getType());
                        return attrObject;
                    }
                });

        Collection<MBeanOperationInfo> operations = info.getOperations();
        if (operations != null) {
            setObject(jsonObject, "operations", operations,
                    new JSONObjectFactory<MBeanOperationInfo>() {
                        public JSONObject create(MBeanOperationInfo op)
                                throws JSONException {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", op.getName());
                            jsonObject.put("description", op.getDescription());
                            jsonObject.put("returns", op.getReturnType());

                            Link link = LinkGenerator.createMBeanInvoke(
                                    info.getName(), op.getName(), request);
                            JSONObject linkObject = new JSONObject();
                            linkObject.put("href", link.getUrl());
                            linkObject.put("rel", link.getRel());
                            jsonObject.put("link", linkObject);

                            // The signature becomes the parameters list, so an operation with no
                            // arguments gets an empty array.
                            Collection parameterInfo = Arrays.asList(op
                                    .getSignature());
                            setObject(jsonObject, "parameters", parameterInfo,
                                    new JSONObjectFactory<MBeanParameterInfo>() {
                                        public JSONObject create(
                                                MBeanParameterInfo param)
                                                throws JSONException {
                                            JSONObject paramObject = new JSONObject();
                                            paramObject.put("name",
                                                    param.getName());
                                            paramObject.put("type",
                                                    param.getType());
                                            paramObject.put("description",
                                                    param.getDescription());
                                            return paramObject;
                                        }
                                    });

                            return jsonObject;
                        }
                    });
        }

        return jsonObject;
    }

    private static JSONObject toJSON(String rootName, Collection resources,
            JSONObjectFactory objectFactory) throws JSONException {
        JSONObject json = new JSONObject();
        return setObject(json, rootName, resources, objectFactory);
    }

    /**
     * Replaces any existing value under name and returns the same object.
     */
    private static JSONObject setObject(JSONObject json, String name,
            Collection resources, JSONObjectFactory objectFactory)
            throws JSONException {
        JSONArray array = create(resources, objectFactory);
        json.put(name, array);
        return json;
    }

    /**
     * Items are put at explicit indexes in iteration order, so the array keeps the collection's
     * order; an empty collection gives [].
     */
    private static JSONArray create(Collection collection,
            JSONObjectFactory factory) throws JSONException {
        JSONArray array = new JSONArray();
        int i = 0;
        for (Iterator it = collection.iterator(); it.hasNext();) {
            array.put(i, factory.create(it.next()));
            i++;
        }
        return array;
    }
}
