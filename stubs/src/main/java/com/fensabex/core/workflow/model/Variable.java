/* Stand-in for on:Core's Variable: the value of a unit's port; setting an input port tells its unit. */
package com.fensabex.core.workflow.model;

public class Variable<T> {

	protected volatile T value;

	/** the unit whose input this is; null for an output. */
	UnitPlugin unit;

	public String uid;

	public String name;

	public T get() {
		return value;
	}

	public void set(T _value) {
		value = _value;
		if (unit != null) {
			unit.inputValueChanged(this);
		}
	}
}
