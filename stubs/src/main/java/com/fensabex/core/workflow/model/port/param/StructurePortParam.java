/* Stand-in for on:Core's StructurePortParam: marks a unit's StructurePort field. */
package com.fensabex.core.workflow.model.port.param;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface StructurePortParam {
	boolean isInput() default false;

	boolean isOutput() default false;

	String name();

	String uid();
}
