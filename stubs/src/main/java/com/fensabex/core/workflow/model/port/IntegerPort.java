/* Stand-in for on:Core's IntegerPort. */
package com.fensabex.core.workflow.model.port;

import com.fensabex.core.workflow.model.Variable;

public class IntegerPort extends Variable<Integer> {

	public IntegerPort() {
		value = 0;
	}

	/** on:Core resets outputs between runs unless told not to; this stand-in never resets them. */
	public void setNoReset(boolean _noReset) {
	}
}
