/* Stand-in for the framework that the web admin module runs in: a request message that can't be read. */
package bxm.request;

public class InvalidRequestMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidRequestMessageException(String message) {
		super(message);
	}

	public InvalidRequestMessageException(String message, Throwable cause) {
		super(message, cause);
	}
}
