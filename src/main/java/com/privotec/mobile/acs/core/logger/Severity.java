/*
 * Maps five log severities onto Android's Log class. Each constant checks whether its tag is
 * loggable at a matching Android level and writes the message and throwable through the matching
 * Log call. print does no level check of its own, so output is filtered only where a caller tests
 * isEnabled first.
 */
package com.privotec.mobile.acs.core.logger;

import android.util.Log;

public enum Severity {
	ERROR {
		@Override
		public boolean isEnabled(String tag) {
			return Log.isLoggable(tag, Log.ERROR);
		}
		@Override
		public void print(String tag, String message, Throwable t) {
			Log.e(tag, message, t);
		}
	},
	WARNING {
		@Override
		public boolean isEnabled(String tag) {
			return Log.isLoggable(tag, Log.WARN);
		}
		@Override
		public void print(String tag, String message, Throwable t) {
			Log.w(tag, message, t);
		}
	},
	INFO {
		@Override
		public boolean isEnabled(String tag) {
			return Log.isLoggable(tag, Log.INFO);
		}
		@Override
		public void print(String tag, String message, Throwable t) {
			Log.i(tag, message, t);
		}
	},
	/**
	 * TRACE has no Android level of its own, so it uses VERBOSE, the lowest. Android's default
	 * loggable threshold is INFO, so TRACE and DEBUG report disabled unless the tag's level is
	 * lowered.
	 */
	TRACE {
		@Override
		public boolean isEnabled(String tag) {
			return Log.isLoggable(tag, Log.VERBOSE);
		}
		@Override
		public void print(String tag, String message, Throwable t) {
			Log.v(tag, message, t);
		}
	},
	DEBUG {
		@Override
		public boolean isEnabled(String tag) {
			return Log.isLoggable(tag, Log.DEBUG);
		}
		@Override
		public void print(String tag, String message, Throwable t) {
			Log.d(tag, message, t);
		}
	},
	; //end of Severity
	
	/**
	 * Both methods are abstract, so every constant, including any new one, must supply its own
	 * body for each.
	 */
	public abstract boolean isEnabled(String tag);
	public abstract void print(String tag, String message, Throwable t);
}
