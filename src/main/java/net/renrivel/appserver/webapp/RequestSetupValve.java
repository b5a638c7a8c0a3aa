/*
 * Tomcat valve that sets UTF-8 as the character encoding of every request before passing it to the
 * next valve; its init needs no configuration.
 */
package net.renrivel.appserver.webapp;

import com.ralvalor.appserver.IAppServerConfiguration;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class RequestSetupValve extends ValveBase {

    public RequestSetupValve(IAppServerConfiguration config) throws ServletException {
        init(config);
    }

    /**
     * The encoding only affects parameters and body text not yet read, so this valve must run
     * before any valve that reads request parameters.
     */
    public void invoke(Request request, Response response) throws IOException, ServletException {
        //force UTF-8 request encoding
        request.setCharacterEncoding("UTF-8");
        Valve nextValve = getNext();
		if (nextValve != null) {
			nextValve.invoke(request, response);
		}
    }

    public void init(IAppServerConfiguration config) throws ServletException {
        //nothing to do
    }
}
