/* Stand-in for on:Core's BooleanPort. */
package com.fensabex.core.workflow.model.port;

import com.fensabex.core.workflow.model.Variable;

public class BooleanPort extends Variable<Boolean> {

	public BooleanPort() {
		value = false;
	}
}
