/* Stand-in for on:Core's StructurePort. */
package com.fensabex.core.workflow.model.port;

import com.fensabex.core.workflow.model.Structure;
import com.fensabex.core.workflow.model.Variable;

public class StructurePort extends Variable<Structure> {
}
