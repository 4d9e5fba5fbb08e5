/* Stand-in for on:Core's UnitPluginImpl: names a unit class. */
package com.fensabex.core.workflow.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UnitPluginImpl {
	String name();

	long uid();

	String version();

	String defaultInputTriggerName() default "";
}
