/* Stand-in for the framework that the web admin module runs in: a call's answer, its result put on the header. */
package bxm.request;

public class ResolvedResponse {

	public final ContextHeader header;
	public final Object responseData;
	public final RequestTrace.MessageType messageType;
	public String nodeName;
	public String containerName;
	public String contextName;
	public long elapsedTime;

	public ResolvedResponse(ContextHeader header, Object responseData, EndpointResult result,
			RequestTrace.MessageType messageType) {
		this(header, responseData, result, null, messageType);
	}

	public ResolvedResponse(ContextHeader header, Object responseData, EndpointResult result, Throwable error,
			RequestTrace.MessageType messageType) {
		this.header = header;
		this.responseData = responseData;
		this.messageType = messageType;
		header.setResult(result);
		if (error != null) {
			header.setMessage(error.getMessage());
		}
	}
}
