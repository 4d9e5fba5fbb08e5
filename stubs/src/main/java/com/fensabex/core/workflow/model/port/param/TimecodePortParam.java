/* Stand-in for on:Core's TimecodePortParam: marks a unit's TimecodePort field. */
package com.fensabex.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TimecodePortParam {
	boolean isInput() default false;

	boolean isOutput() default false;

	String name();

	String uid();
}
