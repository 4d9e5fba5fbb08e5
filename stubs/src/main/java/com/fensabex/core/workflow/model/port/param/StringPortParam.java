/* Stand-in for on:Core's StringPortParam: marks a unit's StringPort field. */
package com.fensabex.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StringPortParam {
	boolean isInput() default false;

	boolean isOutput() default false;

	String name();

	String uid();

	String value() default "";
}
