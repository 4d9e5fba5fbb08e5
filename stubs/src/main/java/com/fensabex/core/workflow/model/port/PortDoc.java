/* Stand-in for on:Core's PortDoc: documentation of a unit or port. */
package com.fensabex.core.workflow.model.port;

public @interface PortDoc {
	String doc();
}
