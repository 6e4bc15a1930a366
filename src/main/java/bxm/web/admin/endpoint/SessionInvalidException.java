/*
 * Checked exception for an expired or invalid session; the JSON endpoint answers it with code 104,
 * "Session Expired".
 */
package bxm.web.admin.endpoint;

public class SessionInvalidException extends Exception {

	private static final long serialVersionUID = 2375333922802069500L;

    public SessionInvalidException() {}

    public SessionInvalidException(String message) {
		super(message);
	}
}
