/*
 * Handles every request under /tfactl/ by passing it to TFARequestController.processCommand. When
 * Properties.TFAAuthRequired is set, the request must first pass TFARestAuthentication. Requests
 * that fail get a JSON message with a login link instead, and processCommand is not called.
 */
package oracle.tfa.rest.api;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.tfa.rest.controller.TFARequestController;
import oracle.tfa.rest.enums.ValidateType;
import oracle.tfa.rest.util.Properties;
import oracle.tfa.rest.util.Security;
import oracle.tfa.rest.util.TFALogger;

@WebServlet("/tfactl/*")
public class TFAGenericServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Starts true only when authentication is off, so the check below lets the command through
		// without any login.
		boolean success = !Properties.TFAAuthRequired;
		if (Properties.TFAAuthRequired) {
			TFARestAuthentication auth = new TFARestAuthentication(request);
			success = auth.validateTFAUser();
			if (!success) {
				// No status is set, so the error JSON goes out with the container's default
				// status.
				printLoginError(request, response);
				return;
			}
		}

		if (success) {
			TFARequestController.processCommand(request, response);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	private void printLoginError(HttpServletRequest request, HttpServletResponse response) {
		PrintWriter out = null;
		try {
			response.setContentType("application/json");
			out = response.getWriter();
			String link = request.getRequestURL().toString();
			link = link.split("/tfactl")[0];
			link = link + "/login";
			link = Security.validate(link, ValidateType.HEADER);

			out.println("{");
			out.println("  \"Message\" : \"Please Login to use TFA REST Services\",");
			out.println("  \"Link\" : \"" + link + "\"");
			out.println("}");
			out.println();
			out.close();
		} catch (Exception ex) {
			TFALogger.logger.error(ex.getMessage(), ex);
		}
	}
}
