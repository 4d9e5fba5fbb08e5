/* Stand-in for on:Core's ImagePortParam: marks a unit's ImagePort field. */
package com.fensabex.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ImagePortParam {
	boolean isInput() default false;

	boolean isOutput() default false;

	String name();

	String uid();
}
