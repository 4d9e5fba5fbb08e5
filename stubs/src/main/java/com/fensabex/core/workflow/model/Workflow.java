/* Stand-in for on:Core's Workflow: the units only hand it on. */
package com.fensabex.core.workflow.model;

public class Workflow {
}
