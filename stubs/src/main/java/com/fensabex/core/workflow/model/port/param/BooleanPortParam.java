/* Stand-in for on:Core's BooleanPortParam: marks a unit's BooleanPort field. */
package com.fensabex.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface BooleanPortParam {
	boolean isInput() default false;

	boolean isOutput() default false;

	String name();

	String uid();
}
