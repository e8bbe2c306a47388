/*
 * Signs a client out of the REST service. GET and POST both call logout on a TFARestAuthentication
 * built from the request, then answer a fixed JSON message.
 */
package oracle.tfa.rest.api;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.tfa.rest.util.TFALogger;

@WebServlet("/logout")
public class LogoutServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Logout runs before anything is written, so it has already happened even when writing the
		// reply fails.
		new TFARestAuthentication(request).logout();
		PrintWriter out = null;
		try {
			response.setContentType("application/json");
			out = response.getWriter();
			out.println("{");
			out.println("  \"Message\" : \"You are signed out of TFA REST Services\"");
			out.println("}");
			out.close();
		} catch (Exception ex) {
			// A failure while writing is logged, not thrown, so the client may get an empty or
			// partial body.
			TFALogger.logger.error(ex.getMessage(), ex);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST requests sign out the same way as GET requests.
		doGet(request, response);
	}
}
