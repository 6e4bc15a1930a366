/* Stand-in for the framework that the web admin module runs in: the container, started from web.xml. */
package bxm.container;

import bxm.app.Application;
import bxm.request.RequestTrace;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;

/**
 * Reads /WEB-INF/container.properties, builds the applications and the data source, and sets itself
 * as the servlet context attribute "framework-instance".
 */
public class ApplicationContainer implements ServletContextListener {

	private final Properties settings = new Properties();
	private final Map<String, Application> applications = new HashMap<String, Application>();
	private final JdbcDataSource dataSource = new JdbcDataSource();

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try (InputStream in = event.getServletContext().getResourceAsStream("/WEB-INF/container.properties")) {
			settings.load(in);
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			for (String name : settings.getProperty("applications").split(",")) {
				applications.put(name.trim(), new Application(classLoader,
						settings.getProperty("application." + name.trim() + ".services")));
			}
			dataSource.setURL(settings.getProperty("datasource.url"));
			dataSource.setUser("sa");
			RequestTrace.createTable(dataSource);
		} catch (Exception e) {
			throw new IllegalStateException("container start failed", e);
		}
		event.getServletContext().setAttribute("framework-instance", this);
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}

	public Application lookupApplication(String name, String remoteAddr) {
		Application application = applications.get(name);
		if (application == null) {
			throw new IllegalArgumentException("unknown application: " + name);
		}
		return application;
	}

	public DataSource getDataSoruce() {
		return dataSource;
	}

	public boolean isImageLogging() {
		return Boolean.parseBoolean(settings.getProperty("image.logging"));
	}

	public String getRequestHeaderClassName() {
		return settings.getProperty("request.header.class");
	}

	public String getRequestInterceptorClassName() {
		return settings.getProperty("request.interceptor.class");
	}

	public String getRequestTraceClassName() {
		return settings.getProperty("request.trace.class");
	}

	public String getNodeName() {
		return settings.getProperty("node.name");
	}

	public String getContainerName() {
		return settings.getProperty("container.name");
	}

	public String getContextName() {
		return settings.getProperty("context.name");
	}
}
