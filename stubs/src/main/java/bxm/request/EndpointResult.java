/* Stand-in for the framework that the web admin module runs in: how a call ended. */
package bxm.request;

public enum EndpointResult {
	RETURN_OK, RETURN_SERVICE_ERROR, RETURN_PLATFORM_ERROR
}
