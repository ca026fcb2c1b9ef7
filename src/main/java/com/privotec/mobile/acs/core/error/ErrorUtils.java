/*
 * Reads the @Message annotation of an enum constant by reflection, and the code it declares.
 */
package com.privotec.mobile.acs.core.error;

import com.privotec.mobile.acs.core.logger.Message;

public class ErrorUtils {

	// The @Message annotation on the enum constant
	public static Message getMessage(Enum<?> code) {
		try {
			// getDeclaringClass gives the enum type even for constants with their own bodies.
			return code.getDeclaringClass().getField(code.name()).getAnnotation(Message.class);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getCode(Enum<?> code) {
		return getMessage(code).code();
	}
}
