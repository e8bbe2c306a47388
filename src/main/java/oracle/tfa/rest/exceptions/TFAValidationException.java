/*
 * Checked exception that Security.validate throws when a value fails validation; it carries only a
 * message.
 */
package oracle.tfa.rest.exceptions;

public class TFAValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public TFAValidationException(String message) {
		super(message);
	}
}
