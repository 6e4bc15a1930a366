/*
 * Tests the JSON endpoint of the running module with raw request strings of the form
 * {"header":{...},"data":{...}}. The header names an application, a service and an operation, and
 * here these are routed to LoginService.login. /json/login opens the session, and any other path
 * checked here, such as /json/any, answers "Session Expired" without the login cookie and runs the
 * call when the cookie is sent. Other tests check the result codes for unreadable or misnamed
 * requests, and that the request and response bodies are stored in REQUEST_TRACE under the
 * answer's uuid.
 */
package bxm.web.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bxm.container.ApplicationContainer;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonEndpointTest extends WebAppTestSupport {

	/**
	 * Kept without braces so that callers can append more header fields, as the langCd test does.
	 */
	private static final String LOGIN_HEADER = "\"application\":\"webadmin\",\"service\":\"LoginService\",\"operation\":\"login\"";

	private static String request(String header, String data) {
		// A null data leaves the "data" member out entirely, which the endpoint answers with
		// "insufficient header or request data".
		return "{\"header\":{" + header + "}" + (data == null ? "" : ",\"data\":" + data) + "}";
	}

	private static String login(String userId) {
		// login("") sends an empty userId, which LoginService rejects with its own message.
		return request(LOGIN_HEADER, "{\"userId\":\"" + userId + "\",\"domainId\":\"D01\"}");
	}

	private static Reply post(String path, String body, String cookie) throws Exception {
		return call("POST", path, "application/json", body.getBytes(StandardCharsets.UTF_8), cookie);
	}

	private static JsonNode json(Reply reply) throws Exception {
		// The body is parsed whatever the status, since error answers are JSON with a header as
		// well.
		return new ObjectMapper().readTree(reply.body);
	}

	private static void assertLoggedIn(JsonNode answer) {
		assertEquals("RETURN_OK", answer.at("/header/result").asText());
		assertEquals("127.0.0.1", answer.at("/header/remoteAddr").asText());
		// 32 is a UUID's 36 characters minus its four hyphens, which the generateGUID stub
		// removes.
		assertEquals(32, answer.at("/header/uuid").asText().length());
		// The returned LoginInfo appears under its simple class name as the key.
		assertEquals("admin", answer.at("/LoginInfo/userId").asText());
		assertEquals("D01", answer.at("/LoginInfo/domainId").asText());
	}

	private static void assertError(String result, String message, Reply reply) throws Exception {
		JsonNode header = json(reply).get("header");
		assertEquals(result, header.get("result").asText());
		assertTrue(header.get("message").asText(), header.get("message").asText().contains(message));
	}

	@Test
	public void loginAnswersTheUserAndSetsTheSessionCookie() throws Exception {
		Reply reply = post("/json/login", login("admin"), null);
		assertLoggedIn(json(reply));
		assertTrue(reply.connection.getHeaderField("Set-Cookie").startsWith("JSESSIONID="));
	}

	@Test
	public void callBehindTheSessionCheckRunsWithTheLoginCookie() throws Exception {
		// Splitting on ";" keeps only the name=value pair, the form that a Cookie request header
		// takes.
		String cookie = post("/json/login", login("admin"), null).connection.getHeaderField("Set-Cookie")
				.split(";")[0];
		JsonNode answer = json(post("/json/any", request(LOGIN_HEADER + ",\"langCd\":\"ko\"",
				"{\"userId\":\"admin\",\"domainId\":\"D01\"}"), cookie));
		assertLoggedIn(answer);
		// The request's langCd "ko" is expected back as the header's locale.
		assertEquals("ko", answer.at("/header/locale").asText());
	}

	@Test
	public void callWithoutSessionAnswersSessionExpired() throws Exception {
		JsonNode answer = json(post("/json/any", login("admin"), null));
		assertEquals("RETURN_SERVICE_ERROR", answer.at("/header/result").asText());
		// Without a session the service does not run; the answer carries a ResponseCode under that
		// key instead of LoginInfo.
		assertEquals(104, answer.at("/ResponseCode/code").asInt());
		assertEquals("Session Expired", answer.at("/ResponseCode/desc").asText());
	}

	@Test
	public void badRequestsAnswerAnErrorHeader() throws Exception {
		// Unreadable requests and exceptions from the service give RETURN_SERVICE_ERROR, while an
		// unknown application, service or operation gives RETURN_PLATFORM_ERROR with the unknown
		// name in the message.
		assertError("RETURN_SERVICE_ERROR", "insufficient header or request data",
				post("/json/login", request(LOGIN_HEADER, null), null));
		// "Unrecognized token" is the text of Jackson's parse error, passed through as the
		// message.
		assertError("RETURN_SERVICE_ERROR", "Unrecognized token 'hello'", post("/json/login", "hello", null));
		assertError("RETURN_SERVICE_ERROR", "Login needs a user id and a domain id",
				post("/json/login", login(""), null));
		assertError("RETURN_PLATFORM_ERROR", "nope", post("/json/login",
				request("\"application\":\"nope\",\"service\":\"S\",\"operation\":\"o\"", "{}"), null));
		assertError("RETURN_PLATFORM_ERROR", "NoService", post("/json/login",
				request("\"application\":\"webadmin\",\"service\":\"NoService\",\"operation\":\"login\"", "{}"), null));
		assertError("RETURN_PLATFORM_ERROR", "noOperation", post("/json/login",
				request("\"application\":\"webadmin\",\"service\":\"LoginService\",\"operation\":\"noOperation\"", "{}"),
				null));
	}

	@Test
	public void requestAndResponseImagesAreTraced() throws Exception {
		String body = login("admin");
		Reply reply = post("/json/login", body, null);
		String uuid = json(reply).at("/header/uuid").asText();
		// Found through the servlet context attribute that ApplicationContainer sets when the
		// context starts.
		ApplicationContainer container = (ApplicationContainer) webApp.getServletContext()
				.getAttribute("framework-instance");
		try (Connection connection = container.getDataSoruce().getConnection();
				PreparedStatement statement = connection
						.prepareStatement("SELECT KIND, IMAGE FROM REQUEST_TRACE WHERE UUID = ? ORDER BY KIND")) {
			statement.setString(1, uuid);
			ResultSet rows = statement.executeQuery();
			assertTrue(rows.next());
			assertEquals("REQUEST", rows.getString(1));
			// The stored request image must equal the sent bytes exactly, and the response image
			// must equal the answer's text.
			assertEquals(body, new String(rows.getBytes(2), StandardCharsets.UTF_8));
			assertTrue(rows.next());
			assertEquals("RESPONSE", rows.getString(1));
			assertEquals(reply.text(), new String(rows.getBytes(2), StandardCharsets.UTF_8));
		}
	}
}
