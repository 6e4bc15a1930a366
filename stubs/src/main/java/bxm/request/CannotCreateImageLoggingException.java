/* Stand-in for the framework that the web admin module runs in: a request image that can't be stored. */
package bxm.request;

public class CannotCreateImageLoggingException extends Exception {

	private static final long serialVersionUID = 1L;

	public CannotCreateImageLoggingException(String message) {
		super(message);
	}
}
