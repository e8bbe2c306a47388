/*
 * Holds the single shared Log4j logger that the service's classes write through.
 */
package oracle.tfa.rest.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TFALogger {
	public static final Logger logger = LogManager.getLogger(TFALogger.class);
}
