/*
 * Takes a snapshot of the caller's HTTP session for the log. The constructor reads the session id,
 * the TFA_USER and USER_ROLE attributes, the client address and the creation time, and toString
 * renders them on one line.
 */
package oracle.tfa.rest.model;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.tfa.rest.util.Properties;

/**
 * What a sign-in leaves in the session, for the log.
 */
public class UserSession {
	private String sessionID;
	private String userName;
	private String userRole;
	private String clientIPAddress;
	private Date creationTime;

	public UserSession(HttpServletRequest request) {
		// getSession creates a session when the request has none, and the user and role then read
		// as null.
		HttpSession session = request.getSession();
		this.sessionID = session.getId();
		this.userName = (String) session.getAttribute("TFA_USER");
		this.userRole = (String) session.getAttribute("USER_ROLE");
		this.clientIPAddress = Properties.getClientIPAddress(request);
		// getCreationTime is in milliseconds since the epoch, which Date takes directly.
		this.creationTime = new Date(session.getCreationTime());
	}

	@Override
	public String toString() {
		return "UserSession [sessionID=" + sessionID + ", userName=" + userName + ", userRole=" + userRole
				+ ", clientIPAddress=" + clientIPAddress + ", creationTime=" + creationTime + "]";
	}
}
