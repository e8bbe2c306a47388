/*
 * Names the kinds of value Security.validate checks; HEADER is the only kind.
 */
package oracle.tfa.rest.enums;

public enum ValidateType {
	HEADER
}
