/*
 * Decides for one request whether the caller is a known TFA user, filling userName and password as
 * it goes. validateTFAUser tries an existing session first, then a Basic Authorization header,
 * then the user and password form parameters. Credentials are checked with
 * Properties.validateTFARestUser, and the user record is fetched with Properties.getTFAUser. On
 * success the old session is replaced by a new one holding TFA_USER and USER_ROLE. Each servlet
 * call builds its own instance, so the fields hold state for one request only.
 */
package oracle.tfa.rest.api;

import java.util.Base64;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.tfa.rest.enums.ValidateType;
import oracle.tfa.rest.exceptions.TFAValidationException;
import oracle.tfa.rest.model.UserSession;
import oracle.tfa.rest.util.Properties;
import oracle.tfa.rest.util.Security;
import oracle.tfa.rest.util.TFALogger;
import oracle.tfa.rest.util.TFAUser;

class TFARestAuthentication {
	private String userName;
	private String password;
	private HttpServletRequest request;

	TFARestAuthentication(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * True only when a session exists, its TFA_USER names a user that Properties.getTFAUser still
	 * returns, and the idle time is within the limit. getSession(false) keeps anonymous requests
	 * from creating sessions.
	 */
	private boolean isUserInSession() {
		boolean success = false;
		HttpSession session = request.getSession(false);
		if (session != null) {
			try {
				if (session.getAttribute("TFA_USER") != null) {
					this.userName = (String) session.getAttribute("TFA_USER");
				}
			} catch (Exception ex) {
				TFALogger.logger.error(ex.getMessage(), ex);
			}
			if (this.userName != null && this.userName.length() > 0) {
				TFAUser user = Properties.getTFAUser(this.userName);
				if (user != null) {
					success = true;
				}
			}
			if (success) {
				// Example: last access 1000000 ms ago gives 1000 seconds, which is over the limit,
				// so the session is refused.
				long diff = new Date().getTime() - session.getLastAccessedTime();
				diff = TimeUnit.MILLISECONDS.toSeconds(diff);
				// 15 * 60 = 900 seconds, the same idle limit set on new sessions.
				if (diff > 15 * 60) {
					TFALogger.logger.warn("TFA Session is TIMED OUT : " + diff + " seconds");
					success = false;
				}
			}
		}
		TFALogger.logger.info("Status in isUserInSession : " + success);
		return success;
	}

	/**
	 * Fills userName and password from a Basic Authorization header; on any failure the fields
	 * keep their prior values, which are null when called from validateTFAUser.
	 */
	private void getServletHeaderData() {
		String header = request.getHeader("Authorization");
		try {
			header = Security.validate(header, ValidateType.HEADER);
		} catch (TFAValidationException e) {
			header = null;
			TFALogger.logger.error("Failed to validate header : " + header);
		}
		TFALogger.logger.info("Authentication Data in Servlet Header : " + (header != null && header.length() > 0 ? "present" : "absent"));
		if (header != null && header.length() > 0 && header.startsWith("Basic ")) {
			try {
				// Authorization: Basic
				// bG9naW5kYXRhOmJsYWJsYWJsYQ==
				header = header.replaceFirst("Basic ", "");
				// Malformed Base64 throws IllegalArgumentException, which is caught and logged
				// below.
				byte[] arr = Base64.getDecoder().decode(header);
				header = new String(arr, "UTF-8");
				// Splits at the first colon, so the password may hold colons. Example: bob:a:b
				// gives user bob and password a:b. Empty parts leave the matching field unset.
				int loc = header.indexOf(":");
				if (loc != -1) {
					String user = header.substring(0, loc);
					String pass = header.substring(loc + 1);
					TFALogger.logger.info("Login User ID in Servlet Header : " + user);
					if (user != null && user.length() > 0) {
						this.userName = user.trim();
					}
					if (pass != null && pass.length() > 0) {
						this.password = pass.trim();
					}
				}
			} catch (Exception ex) {
				TFALogger.logger.error(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * The password is read only when a user name is known, either from the form or left over from
	 * the header; a form user overrides a header user.
	 */
	private void getServletFormData() {
		String data = request.getParameter("user");
		TFALogger.logger.info("Login User ID in Servlet Form : " + data);
		if (data != null && data.length() > 0) {
			this.userName = data.trim();
		}
		if (this.userName != null) {
			data = request.getParameter("password");
			if (data != null && data.length() > 0) {
				this.password = data.trim();
			}
		}
	}

	boolean validateTFAUser() {
		boolean success = isUserInSession();
		if (!success) {
			// Cleared because isUserInSession may have set userName from a session that then
			// failed the user lookup or the timeout.
			this.userName = null;
			this.password = null;
			getServletHeaderData();
			// The form is consulted only when the header did not supply both values.
			if (this.userName == null || this.password == null) {
				getServletFormData();
			}
			if (this.userName != null && this.password != null) {
				boolean isUserOK = Properties.validateTFARestUser(this.userName, this.password);
				if (isUserOK) {
					TFAUser user = Properties.getTFAUser(this.userName);
					TFALogger.logger.info(user);
					if (user != null) {
						success = true;

						// Dropping the old session and creating a new one gives the signed-in user
						// a new session ID, with no attributes carried over.
						HttpSession previous = request.getSession(false);
						if (previous != null) {
							previous.invalidate();
						}
						HttpSession session = request.getSession(true);
						session.setAttribute("TFA_USER", user.getUserName());
						session.setAttribute("USER_ROLE", user.getRole());
						session.setMaxInactiveInterval(15 * 60);
					}
				}
				TFALogger.logger.info("Login Status : " + success);
				if (success) {
					// Built here only so the login details are logged.
					UserSession userSession = new UserSession(request);
					TFALogger.logger.info(userSession);
				}
			}
		}
		return success;
	}

	/**
	 * getSession() creates a session if none exists, so this works even without a prior login
	 * before invalidating.
	 */
	void logout() {
		HttpSession session = request.getSession();
		session.removeAttribute("TFA_USER");
		session.removeAttribute("USER_ROLE");
		session.invalidate();
	}
}
