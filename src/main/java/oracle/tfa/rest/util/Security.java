package oracle.tfa.rest.util;

import oracle.tfa.rest.enums.ValidateType;
import oracle.tfa.rest.exceptions.TFAValidationException;

public class Security {

	/**
	 * Returns the value unchanged, or null for null. A HEADER value may hold no control character
	 * and none of the characters that would break a header, the HTML form or the JSON written back.
	 */
	public static String validate(String value, ValidateType type) throws TFAValidationException {
		if (value != null && type == ValidateType.HEADER) {
			for (char c : value.toCharArray()) {
				if (Character.isISOControl(c) || "<>\"\\".indexOf(c) != -1) {
					throw new TFAValidationException("Invalid character in header value");
				}
			}
		}
		return value;
	}
}
