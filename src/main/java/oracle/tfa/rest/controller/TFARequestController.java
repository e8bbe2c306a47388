/*
 * Turns a request path into a tfactl command line and streams the command's output back as plain
 * text. The executable comes from Properties.getTFActlPath, and each non-empty segment of the path
 * info follows as one argument. Standard error is merged into the stream that is read, so both
 * appear in the reply in the order they were written.
 */
package oracle.tfa.rest.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.tfa.rest.util.Properties;
import oracle.tfa.rest.util.TFALogger;

public class TFARequestController {

	/**
	 * Runs tfactl, without a shell, with the words of the path after /tfactl as its arguments, and
	 * answers its combined output as plain text.
	 */
	public static void processCommand(HttpServletRequest request, HttpServletResponse response) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add(Properties.getTFActlPath());
		// getPathInfo is null when nothing follows the servlet path, and tfactl then runs with no
		// arguments.
		String path = request.getPathInfo();
		if (path != null) {
			// For path info /diagcollect/-since/1h, split gives "", "diagcollect", "-since", "1h";
			// the empty first word is dropped, which yields tfactl diagcollect -since 1h.
			for (String word : path.split("/")) {
				if (word.length() > 0) {
					command.add(word);
				}
			}
		}
		TFALogger.logger.info("Running TFA command : " + command);
		// The process is never waited on; reading stops when its output stream ends.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = reader.readLine()) != null) {
				out.println(line);
			}
		}
		// If reading throws, the IOException propagates and this close is skipped.
		out.close();
	}
}
