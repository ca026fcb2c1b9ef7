/*
 * Contract for a coded error message that can be formatted with arguments or printed.
 */
package com.privotec.mobile.acs.core.error;

public interface ErrorMessage {
	public void print(Object... args);
	public String format(Object... args);
	public String getCode();
}
