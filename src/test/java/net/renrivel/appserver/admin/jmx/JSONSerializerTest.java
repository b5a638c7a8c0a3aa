/*
 * Serializes an MBeanAttrs holding one bean-like value and checks that getters become nested JSON
 * objects, cut off at a depth limit and when an object repeats. It also checks that a parameter
 * read from JSON must have a signature.
 */
package net.renrivel.appserver.admin.jmx;

import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class JSONSerializerTest {

    public static class Node {
        private final String name;
        Node child;

        Node(String name, Node child) {
            this.name = name;
            this.child = child;
        }

        public String getName() {
            return name;
        }

        public Node getChild() {
            return child;
        }
    }

    /**
     * Wraps the node as the attribute "node" of an MBeanAttrs named "x" and returns just that
     * attribute's JSON.
     */
    static JSONObject serialize(Node node) throws Exception {
        return JSONSerializer.toJSON(new MBeanAttrs("x", Collections.<String, Object>singletonMap("node", node)))
                .getJSONObject("node");
    }

    @Test
    public void nestedValuesStopAtTheDepthLimitAndAtCycles() throws Exception {
        Node chain = new Node("a", new Node("b", new Node("c", new Node("d", null))));
        // Only a and b keep their fields; c becomes an empty object and d does not appear.
        // similar() compares content without regard to key order.
        assertTrue(serialize(chain).similar(new JSONObject("{name: a, child: {name: b, child: {}}}")));
        Node cycle = new Node("a", null);
        cycle.child = cycle;
        // Meeting the same object again gives its name with no child, so the self-reference ends
        // after one repeat.
        assertTrue(serialize(cycle).similar(new JSONObject("{name: a, child: {name: a}}")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aParameterWithoutSignatureIsRefused() throws Exception {
        // The parameter has a name and a value but no signature, which is refused with
        // IllegalArgumentException.
        JSONSerializer.paramsFromReader("x", new StringReader("{params: [{name: p0, value: v}]}"));
    }
}
