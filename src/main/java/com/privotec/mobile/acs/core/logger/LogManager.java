/*
 * Each message gets a tag from its own scope, else the enum's @Messages scope, else the enum's
 * simple name. Printing goes through the message's severity, and format prefixes the code.
 */
package com.privotec.mobile.acs.core.logger;

import com.privotec.mobile.acs.core.error.ErrorUtils;

// Prints the coded messages of an enum annotated with @Messages / @Message
public class LogManager {

	private final String mScope;

	public LogManager(Class<? extends Enum<?>> messagesClass) {
		Messages messages = messagesClass.getAnnotation(Messages.class);
		mScope = (messages != null && !messages.scope().isEmpty()) ? messages.scope() : messagesClass.getSimpleName();
	}

	public void print(Enum<?> code, Throwable t, Object... args) {
		Message message = ErrorUtils.getMessage(code);
		String tag = message.scope().isEmpty() ? mScope : message.scope();
		// Nothing is formatted when the severity is disabled for this tag.
		if (message.severity().isEnabled(tag)) {
			message.severity().print(tag, format(code, args), t);
		}
	}

	public String format(Enum<?> code, Object... args) {
		Message message = ErrorUtils.getMessage(code);
		String text = String.format(message.message(), args);
		// Code "A1" with text "done" gives "[A1] done", unless suppressMessageCode is set.
		return message.suppressMessageCode() ? text : "[" + message.code() + "] " + text;
	}
}
