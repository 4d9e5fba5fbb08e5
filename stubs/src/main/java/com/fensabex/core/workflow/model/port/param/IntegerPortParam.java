/* Stand-in for on:Core's IntegerPortParam: marks a unit's IntegerPort field. */
package com.fensabex.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface IntegerPortParam {
	boolean isInput() default false;

	boolean isOutput() default false;

	String name();

	String uid();
}
