/*
 * Servlet context listener whose startup and shutdown callbacks both do nothing.
 */
package net.renrivel.appserver.webapp;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class FirstServletContextListener implements ServletContextListener {

	public void contextDestroyed(ServletContextEvent sce) {
	}

	public void contextInitialized(ServletContextEvent sce) {
	}

}
