/* Stand-in for on:Core's TimecodePort: holds the timecode as text. */
package com.fensabex.core.workflow.model.port;

public class TimecodePort extends StringPort {
}
