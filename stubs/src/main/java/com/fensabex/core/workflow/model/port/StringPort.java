/* Stand-in for on:Core's StringPort. */
package com.fensabex.core.workflow.model.port;

import com.fensabex.core.workflow.model.Variable;

public class StringPort extends Variable<String> {

	public String getStringValue() {
		return get();
	}

	public void setStringValue(String _value) {
		set(_value);
	}
}
