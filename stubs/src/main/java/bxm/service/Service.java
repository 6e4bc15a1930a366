/* Stand-in for the framework that the web admin module runs in: one service class of an application. */
package bxm.service;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

public class Service {

	private final Object instance;
	private final Map<String, ServiceOperation> operations = new HashMap<String, ServiceOperation>();

	public Service(Class<?> serviceClass) throws ReflectiveOperationException {
		instance = serviceClass.newInstance();
		for (Method method : serviceClass.getDeclaredMethods()) {
			if (Modifier.isPublic(method.getModifiers()) && method.getParameterTypes().length == 2) {
				operations.put(method.getName(), new ServiceOperation(method));
			}
		}
	}

	public Object getInstance() {
		return instance;
	}

	public ServiceOperation lookupOperation(String name) {
		ServiceOperation operation = operations.get(name);
		if (operation == null) {
			throw new IllegalArgumentException("unknown operation: " + name);
		}
		return operation;
	}
}
