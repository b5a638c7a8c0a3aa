/*
 * A base for REST handlers that answer with a JSONObject.
 */
package net.renrivel.appserver.admin.jmx;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

abstract class JSONRestHandler extends RestHandler {
    public JSONRestHandler(String pattern) {
        super(pattern);
    }

    /**
     * The content type and charset are set before getWriter so that the UTF-8 charset applies to
     * the writer. If writing throws JSONException, the response is switched to a 500 error and the
     * trace is printed.
     */
    public void sendJSON(JSONObject object, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        try {
            object.write(out);
        } catch (JSONException e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        }
        out.close();
    }

}
