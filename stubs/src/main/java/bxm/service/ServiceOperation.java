/* Stand-in for the framework that the web admin module runs in: one public method of a service, taking (input, header). */
package bxm.service;

import java.lang.reflect.Method;

public class ServiceOperation {

	private final Method method;

	public ServiceOperation(Method method) {
		this.method = method;
	}

	public Method getMethod() {
		return method;
	}

	public String getInputTypeName() {
		return method.getParameterTypes()[0].getName();
	}
}
