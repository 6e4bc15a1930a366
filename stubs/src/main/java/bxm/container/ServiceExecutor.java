/* Stand-in for the framework that the web admin module runs in: runs a resolved request's operation. */
package bxm.container;

import bxm.request.ResolvedRequest;

import java.lang.reflect.InvocationTargetException;

public class ServiceExecutor {

	/** Returns what the operation returns and rethrows what it throws, unwrapped. */
	public static Object execute(ApplicationContainer container, ResolvedRequest request) throws Throwable {
		try {
			return request.operation.getMethod().invoke(request.service.getInstance(), request.requestData,
					request.header);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
