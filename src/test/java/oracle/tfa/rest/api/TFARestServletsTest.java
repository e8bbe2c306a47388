/*
 * Tests the servlets end to end by sending raw HTTP/1.1 text to an in-memory Jetty connector and
 * matching text in the raw responses. One server starts once for the whole class, and the tests
 * share it. Requests sign in as tfarest/changeme in three ways: through the form, through a Basic
 * header, or by carrying the JSESSIONID cookie. The tests cover sign-in, running tfactl only when
 * signed in, sign-out ending a session, header validation and user lookup.
 */
package oracle.tfa.rest.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import oracle.tfa.rest.enums.ValidateType;
import oracle.tfa.rest.exceptions.TFAValidationException;
import oracle.tfa.rest.util.Properties;
import oracle.tfa.rest.util.Security;

/**
 * Runs the servlets in Jetty at the paths of their @WebServlet annotations, as jetty:run does.
 */
public class TFARestServletsTest {
	/**
	 * Basic credentials are the base64 of user:password; the trailing CRLF lets get append the
	 * string straight into the header block.
	 */
	private static final String BASIC = "Authorization: Basic " + Base64.getEncoder().encodeToString("tfarest:changeme".getBytes()) + "\r\n";
	private static final String FORM = "user=tfarest&password=changeme";
	private static Server server = new Server();
	/**
	 * LocalConnector serves requests in memory with no network port; start adds it to the server
	 * before starting the server.
	 */
	private static LocalConnector connector = new LocalConnector(server);

	@BeforeClass
	public static void start() throws Exception {
		// SESSIONS turns on HttpSession support, which sign-in needs so that a JSESSIONID cookie
		// can carry it to later requests.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		for (Class<? extends HttpServlet> servlet : new Class[] { LoginServlet.class, TFAGenericServlet.class, LogoutServlet.class }) {
			// Each servlet is mapped at the first path in its @WebServlet value, for example
			// LogoutServlet at /logout.
			context.addServlet(servlet, servlet.getAnnotation(WebServlet.class).value()[0]);
		}
		server.addConnector(connector);
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String get(String path, String headers) throws Exception {
		// Connection: close ends the exchange after one response. Each header must end in CRLF,
		// and the extra CRLF closes the header block.
		return connector.getResponse("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n" + headers + "\r\n");
	}

	private static String post(String path, String form) throws Exception {
		// form.length() equals the byte count only because every form here is ASCII.
		return connector.getResponse("POST " + path + " HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n"
				+ "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n" + form);
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// When the pattern is absent, the test fails and shows the whole response; otherwise the
		// first capture group is returned.
		assertTrue(regex + " in " + text, m.find());
		return m.group(1);
	}

	private static String cookie(String response) {
		// Copies the session id from a response's Set-Cookie into a Cookie header for the next
		// requests.
		return "Cookie: JSESSIONID=" + find("JSESSIONID=([^;\\s]+)", response) + "\r\n";
	}

	@Test
	public void signInWithFormHeaderOrSession() throws Exception {
		String form = get("/login", "");
		assertTrue(form, form.contains("Sign In"));
		assertFalse(form, form.contains("Failed to Login"));

		String signedIn = post("/login", FORM);
		assertTrue(signedIn, signedIn.contains("\"userName\" : \"tfarest\""));
		assertTrue(signedIn, signedIn.contains("\"userRole\" : \"admin\""));
		assertTrue(signedIn, signedIn.contains("\"SessionTimeout\" : \"900\""));
		String cookie = cookie(signedIn);
		String again = get("/login", cookie);
		// A request carrying the cookie reports the same sessionID as the sign-in, so the session
		// is reused, not replaced.
		assertEquals(find("\"sessionID\" : \"(.+)\"", signedIn), find("\"sessionID\" : \"(.+)\"", again));

		// A Basic header alone signs in, with no cookie.
		assertTrue(get("/login", BASIC).contains("\"userName\" : \"tfarest\""));
		// A wrong password and empty fields both get the failure message along with the sign-in
		// form.
		for (String failed : new String[] { post("/login", "user=tfarest&password=wrong"), post("/login", "user=&password=") }) {
			assertTrue(failed, failed.contains("Failed to Login ! Invalid User Name or Password"));
			assertTrue(failed, failed.contains("Sign In"));
		}
	}

	@Test
	public void runTFActlCommandOnlyWhenSignedIn() throws Exception {
		String refused = get("/tfactl/print/status", "");
		assertTrue(refused, refused.contains("\"Message\" : \"Please Login to use TFA REST Services\""));
		assertTrue(refused, refused.contains("\"Link\" : \"http://localhost/login\""));
		// The reply must not contain the command's output, so tfactl was not run.
		assertFalse(refused, refused.contains("tfactl print status"));

		String ran = get("/tfactl/diagcollect/-since/1h", BASIC);
		assertTrue(ran, ran.contains("text/plain"));
		assertTrue(ran, ran.contains("tfactl diagcollect -since 1h"));

		// TFAAuthRequired is a shared static, so finally restores it and later tests still require
		// sign-in even if the assertion fails.
		Properties.TFAAuthRequired = false;
		try {
			assertTrue(get("/tfactl/print/status", "").contains("tfactl print status"));
		} finally {
			Properties.TFAAuthRequired = true;
		}
	}

	@Test
	public void signOutEndsTheSession() throws Exception {
		String cookie = cookie(post("/login", FORM));
		// The same cookie runs a command before logout and is refused after it.
		assertTrue(get("/tfactl/print/status", cookie).contains("tfactl print status"));
		assertTrue(get("/logout", cookie).contains("\"Message\" : \"You are signed out of TFA REST Services\""));
		assertTrue(get("/tfactl/print/status", cookie).contains("Please Login to use TFA REST Services"));
		// After logout the login page shows the plain form, with no failure message.
		String form = get("/login", cookie);
		assertTrue(form, form.contains("Sign In"));
		assertFalse(form, form.contains("Failed to Login"));
	}

	@Test
	public void validationAndPasswordRules() throws Exception {
		assertNull(Security.validate(null, ValidateType.HEADER));
		assertEquals("http://host:8080/login", Security.validate("http://host:8080/login", ValidateType.HEADER));
		// Each value holds a control character (CR, LF or tab) or one of < > " \, and validate
		// rejects every one of them.
		for (String bad : new String[] { "a\r\nSet-Cookie: x", "a\tb", "<script>", "a\"b", "a\\b" }) {
			try {
				Security.validate(bad, ValidateType.HEADER);
				// fail is reached only when validate did not throw.
				fail(bad);
			} catch (TFAValidationException expected) {
			}
		}
		assertTrue(Properties.validateTFARestUser("tfarest", "changeme"));
		assertFalse(Properties.validateTFARestUser("tfarest", "changeme2"));
		// An unknown user is rejected even with a valid password, and getTFAUser gives null for
		// it.
		assertFalse(Properties.validateTFARestUser("nobody", "changeme"));
		assertNull(Properties.getTFAUser("nobody"));
	}
}
