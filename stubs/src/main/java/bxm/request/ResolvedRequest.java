/* Stand-in for the framework that the web admin module runs in: a request resolved to its operation. */
package bxm.request;

import bxm.app.Application;
import bxm.service.Service;
import bxm.service.ServiceOperation;

public class ResolvedRequest {

	public final Application application;
	public final Service service;
	public final ServiceOperation operation;
	public final ContextHeader header;
	public final Object requestData;
	public final RequestTrace.MessageType messageType;
	public String nodeName;
	public String containerName;
	public String contextName;
	public long requestTime;

	public ResolvedRequest(Application application, Service service, ServiceOperation operation,
			ContextHeader header, Object requestData, RequestTrace.MessageType messageType) {
		this.application = application;
		this.service = service;
		this.operation = operation;
		this.header = header;
		this.requestData = requestData;
		this.messageType = messageType;
	}
}
