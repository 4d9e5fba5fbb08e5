/* Stand-in for on:Core's Structure: an ordered key/value tree whose values are text, Structures or lists. */
package com.fensabex.core.workflow.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Structure extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	public void addMember(String _key, Object _value) {
		put(_key, _value);
	}

	public Object getMemberWithKey(String _key) {
		return get(_key);
	}

	/** Copies another Structure, copying every nested Structure and list too. */
	public void copyFromDeep(Structure _other) {
		for (Map.Entry<String, Object> entry : _other.entrySet()) {
			put(entry.getKey(), copyDeep(entry.getValue()));
		}
	}

	private static Object copyDeep(Object _value) {
		if (_value instanceof Structure) {
			Structure copy = new Structure();
			copy.copyFromDeep((Structure) _value);
			return copy;
		}
		if (_value instanceof Collection) {
			List<Object> copy = new ArrayList<>();
			for (Object item : (Collection<?>) _value) {
				copy.add(copyDeep(item));
			}
			return copy;
		}
		return _value;
	}
}
