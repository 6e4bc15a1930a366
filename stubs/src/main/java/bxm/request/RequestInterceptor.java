/* Stand-in for the framework that the web admin module runs in: hooks around a service call. */
package bxm.request;

public interface RequestInterceptor {

	void preProcess(ResolvedRequest request) throws Exception;

	void postProcess(ResolvedRequest request, ResolvedResponse response) throws Exception;

	void afterCompletion(ResolvedRequest request, ResolvedResponse response, Throwable error) throws Exception;
}
