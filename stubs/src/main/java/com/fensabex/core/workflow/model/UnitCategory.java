/* Stand-in for on:Core's UnitCategory: the categories the units name. */
package com.fensabex.core.workflow.model;

public enum UnitCategory {
	JUST_SUITE
}
