/*
 * Runtime-retained field annotation that attaches a code, a message template, an optional id and
 * scope, a severity (ERROR unless set) and a code-suppression flag to a constant.
 */
package com.privotec.mobile.acs.core.logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Message {
	String code();
	String message();
	String id() default "";
	String scope() default "";
	Severity severity() default Severity.ERROR;
	boolean suppressMessageCode() default false;
}
