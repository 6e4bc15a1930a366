/* Stand-in for the framework that the web admin module runs in: an application and its services. */
package bxm.app;

import bxm.service.Service;

import java.util.HashMap;
import java.util.Map;

public class Application {

	public interface ClassLoaderRef {
		ClassLoader getClassLoader();
	}

	private final ClassLoader classLoader;
	private final Map<String, Service> services = new HashMap<String, Service>();
	private Object objectMapper;

	/** Services are named by their simple class name. */
	public Application(ClassLoader classLoader, String serviceClassNames) throws ReflectiveOperationException {
		this.classLoader = classLoader;
		for (String className : serviceClassNames.split(",")) {
			Class<?> serviceClass = classLoader.loadClass(className.trim());
			services.put(serviceClass.getSimpleName(), new Service(serviceClass));
		}
	}

	public Service lookupService(String name) {
		Service service = services.get(name);
		if (service == null) {
			throw new IllegalArgumentException("unknown service: " + name);
		}
		return service;
	}

	public ClassLoaderRef getClassLoaderRef() {
		return () -> classLoader;
	}

	public Object getObjectMapper() {
		return objectMapper;
	}

	public void setObjectMapper(Object objectMapper) {
		this.objectMapper = objectMapper;
	}
}
