/*
 * Serves the login endpoint for both GET and POST by authenticating each request through
 * TFARestAuthentication. On failure it writes an HTML sign-in form that posts back to the same
 * URL. On success it writes a hand-built JSON summary of the session. Session attributes written
 * by TFARestAuthentication are read back and passed through Security.validate before output. Any
 * exception while writing is logged and not rethrown, so the client may get a partial or empty
 * body.
 */
package oracle.tfa.rest.api;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.tfa.rest.enums.ValidateType;
import oracle.tfa.rest.exceptions.TFAValidationException;
import oracle.tfa.rest.util.Properties;
import oracle.tfa.rest.util.Security;
import oracle.tfa.rest.util.TFALogger;

@WebServlet("/login")
public class LoginServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Returns null when the name is null or empty, or when Security.validate throws; the failure
	 * is logged. A session attribute that is not a String would throw ClassCastException here,
	 * outside the try.
	 */
	private String getAttributeFromSession(HttpSession session, String name) {
		String data = null;
		if (name != null && name.length() > 0) {
			String value = (String) session.getAttribute(name);
			try {
				data = Security.validate(value, ValidateType.HEADER);
			} catch (TFAValidationException e) {
				data = null;
				TFALogger.logger.error(e.getMessage(), e);
			}
		}
		return data;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Checks an existing session first, then a Basic Authorization header, then the user and
		// password form fields; a successful credential check leaves a fresh session on the
		// request.
		boolean succ = new TFARestAuthentication(request).validateTFAUser();
		if (!succ) {
			printLoginForm(request, response);
		} else {
			printSessionDetails(request, response);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The login form posts here, so submitted credentials go through the same check as a GET.
		doGet(request, response);
	}

	private void printSessionDetails(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		try {
			response.setContentType("application/json");
			out = response.getWriter();
			// After a successful validateTFAUser a session exists, either the still-valid old one
			// or the one just created, so this call returns it.
			HttpSession session = request.getSession();
			out.println("{");
			out.println("  \"sessionID\" : \"" + session.getId() + "\",");
			out.println("  \"creationTime\" : \"" + new Date(session.getCreationTime()) + "\",");
			// A null result is concatenated as the text null, giving "userName" : "null" rather
			// than a JSON null.
			out.println("  \"userName\" : \"" + getAttributeFromSession(session, "TFA_USER") + "\",");
			out.println("  \"userRole\" : \"" + getAttributeFromSession(session, "USER_ROLE") + "\",");
			// In seconds; sessions created at login get 900.
			out.println("  \"SessionTimeout\" : \"" + session.getMaxInactiveInterval() + "\",");
			out.println("  \"clientIPAddress\" : \"" + Properties.getClientIPAddress(request) + "\"");
			out.println("}");
			out.close();
		} catch (Exception ex) {
			TFALogger.logger.error(ex.getMessage(), ex);
		}
	}

	private void printLoginForm(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		try {
			response.setContentType("text/html");
			out = response.getWriter();
			// The error text appears only when both fields were sent, meaning a submitted form
			// failed; a first visit with no parameters gets just the form.
			if (request.getParameter("user") != null && request.getParameter("password") != null) {
				out.println("<center><b><br><br>Failed to Login ! Invalid User Name or Password<br><br>");
				out.println("Please use valid credentials to use TFA REST Services");
				out.println("<br><br></b></center>");
			}
			String link = request.getRequestURL().toString();
			// If validation throws, the catch below logs it and no form is written, though any
			// failure message above already was.
			link = Security.validate(link, ValidateType.HEADER);
			out.println("<form action=\"" + link + "\" method=\"post\">");
			out.println("<br><hr><br><center><table border=0>");
			out.println("<tr><td>Name</td><td><input type=\"text\" name=\"user\"/></td></tr>");
			out.println("<tr><td>Password</td><td><input type=\"password\" name=\"password\"/></td></tr>");
			out.println("<tr><td colspan=2 align=\"center\"><br><input type=\"submit\" value=\"Sign In\"/></td></tr>");
			out.println("</table></center><br><hr></form>");
			out.close();
		} catch (Exception ex) {
			TFALogger.logger.error(ex.getMessage(), ex);
		}
	}
}
