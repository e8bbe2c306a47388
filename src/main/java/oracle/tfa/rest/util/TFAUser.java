/*
 * Pairs a user's name with a role. Properties.getTFAUser builds it from the role part of a user
 * entry, and no password is kept.
 */
package oracle.tfa.rest.util;

public class TFAUser {
	private String userName;
	private String role;

	public TFAUser(String userName, String role) {
		this.userName = userName;
		this.role = role;
	}

	public String getUserName() {
		return userName;
	}

	public String getRole() {
		return role;
	}

	@Override
	public String toString() {
		return "TFAUser [userName=" + userName + ", role=" + role + "]";
	}
}
