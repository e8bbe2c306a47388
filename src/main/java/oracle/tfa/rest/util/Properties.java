package oracle.tfa.rest.util;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Settings of the service, read once from tfarest.properties on the classpath. Each user is a line
 * user.<name>=<password>,<role>.
 */
public class Properties {
	public static boolean TFAAuthRequired = true;

	private static final java.util.Properties settings = new java.util.Properties();

	static {
		try (InputStream in = Properties.class.getResourceAsStream("/tfarest.properties")) {
			settings.load(in);
		} catch (Exception ex) {
			TFALogger.logger.error("Failed to read tfarest.properties : " + ex.getMessage(), ex);
		}
	}

	/**
	 * Gives the password and role of a user, or null when there is no such user.
	 */
	private static String[] getUserEntry(String name) {
		String entry = settings.getProperty("user." + name);
		int loc = entry == null ? -1 : entry.lastIndexOf(",");
		if (loc == -1) {
			return null;
		}
		return new String[] { entry.substring(0, loc), entry.substring(loc + 1).trim() };
	}

	public static TFAUser getTFAUser(String name) {
		String[] entry = getUserEntry(name);
		return entry == null ? null : new TFAUser(name, entry[1]);
	}

	public static boolean validateTFARestUser(String name, String password) {
		String[] entry = getUserEntry(name);
		return entry != null && entry[0].equals(password);
	}

	public static String getClientIPAddress(HttpServletRequest request) {
		return request.getRemoteAddr();
	}

	/**
	 * Gives the tfactl executable that commands run, the tfactl setting.
	 */
	public static String getTFActlPath() {
		return settings.getProperty("tfactl");
	}
}
