/* Stand-in for the framework that the web admin module runs in: the header every request and response carries. */
package bxm.request;

import java.util.Locale;

public abstract class ContextHeader {

	private Locale locale;
	private EndpointResult result;
	private String message;

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	/** How the call ended, set by ResolvedResponse. */
	public EndpointResult getResult() {
		return result;
	}

	public void setResult(EndpointResult result) {
		this.result = result;
	}

	/** The error's message, where the call failed. */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
