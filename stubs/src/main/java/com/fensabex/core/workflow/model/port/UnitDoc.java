/* Stand-in for on:Core's UnitDoc: documentation of a unit or port. */
package com.fensabex.core.workflow.model.port;

public @interface UnitDoc {
	String doc();
}
