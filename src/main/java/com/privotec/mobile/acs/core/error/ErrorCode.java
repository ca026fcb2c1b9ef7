/*
 * Each enum constant carries a @Message annotation that gives it a code, a printf-style template
 * and a severity. A single LogManager built from this class does the printing and formatting for
 * every constant, and code lookup goes through ErrorUtils.
 */
package com.privotec.mobile.acs.core.error;

import com.privotec.mobile.acs.core.logger.LogManager;
import com.privotec.mobile.acs.core.logger.Message;
import com.privotec.mobile.acs.core.logger.Messages;
import com.privotec.mobile.acs.core.logger.Severity;

@Messages(scope = "PrivoTec::Mobile::Core")
public enum ErrorCode implements ErrorMessage {
	@Message (code = "00000", message = "Success.", severity = Severity.INFO)
	Success,
	/**
	 * No severity is given here, so the annotation default, ERROR, applies; the same holds for
	 * CriticalError.
	 */
	@Message (code = "00001", message = "Internal Error. %s.")
	InternalError,
	@Message (code = "00002", message = "Critical Error. %s.")
	CriticalError,
	@Message (code = "00010", message = "%s", severity = Severity.INFO)
	Info,
	@Message (code = "00011", message = "%s", severity = Severity.INFO)
	Trace,
	@Message (code = "00012", message = "%s", severity = Severity.DEBUG)
	Debug,
	@Message (code = "000101", message = "%s", severity = Severity.ERROR)
	AmazonClientException,
	; //end of ErrorCode
	
	/**
	 * Created once when the enum class initializes and shared by all constants.
	 */
	private static final LogManager MANAGER = new LogManager(ErrorCode.class);
	
	public void print(Object... args) {
		MANAGER.print(this, null, args);
	}

	public String format(Object... args) {
		return MANAGER.format(this, args);
	}

	public String getCode() {
		return ErrorUtils.getCode(this);
	}
}
