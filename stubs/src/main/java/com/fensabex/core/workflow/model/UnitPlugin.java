/*
 * Stand-in for on:Core's UnitPlugin, the base of every unit: it creates the unit's ports
 * from its ...PortParam fields, tells the unit when an input is set, and keeps what the
 * host reads (started up, output fired).
 */
package com.fensabex.core.workflow.model;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

public abstract class UnitPlugin {

	private final Map<String, Variable<?>> inputs = new LinkedHashMap<>();

	private final Map<String, Variable<?>> outputs = new LinkedHashMap<>();

	private Consumer<Variable<?>> inputValueChangeListener;

	private volatile boolean startedUp;

	private volatile boolean outputTriggered;

	@SuppressWarnings("unchecked")
	protected UnitPlugin() {
		try {
			for (Field field : getClass().getFields()) {
				for (Annotation param : field.getAnnotations()) {
					Class<? extends Annotation> type = param.annotationType();
					if (!type.getSimpleName().endsWith("PortParam")) {
						continue;
					}
					Variable<Object> port = (Variable<Object>) field.getType().getDeclaredConstructor().newInstance();
					port.uid = (String) type.getMethod("uid").invoke(param);
					port.name = (String) type.getMethod("name").invoke(param);
					for (Method value : type.getMethods()) {
						if (value.getName().equals("value")) {
							port.value = value.invoke(param);
						}
					}
					if ((Boolean) type.getMethod("isInput").invoke(param)) {
						port.unit = this;
						inputs.put(port.uid, port);
					} else {
						outputs.put(port.uid, port);
					}
					field.set(this, port);
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		setupPorts();
	}

	protected void setupPorts() {
	}

	public abstract UnitCategory[] getCategories();

	public abstract void execute(Workflow _workflow);

	public boolean startUp(Workflow _workflow, long _delay) {
		startedUp = true;
		return true;
	}

	public boolean shutDown(Workflow _workflow) {
		startedUp = false;
		return true;
	}

	public boolean isStartedUp() {
		return startedUp;
	}

	protected void setInputValueChangeListener(Consumer<Variable<?>> _listener) {
		inputValueChangeListener = _listener;
	}

	void inputValueChanged(Variable<?> _port) {
		if (inputValueChangeListener != null) {
			inputValueChangeListener.accept(_port);
		}
	}

	protected void setDefaultOutputTrigger() {
		outputTriggered = true;
	}

	/** Whether the unit fired its output since the last call. */
	public boolean takeOutputTrigger() {
		boolean fired = outputTriggered;
		outputTriggered = false;
		return fired;
	}

	public Variable<?> getInput(String _uid) {
		return inputs.get(_uid);
	}

	public Collection<Variable<?>> getOutputs() {
		return outputs.values();
	}

	public String getName() {
		return getClass().getAnnotation(UnitPluginImpl.class).name();
	}

	public void error(String _message) {
		print("ERROR", _message);
	}

	public void warn(String _message) {
		print("WARN", _message);
	}

	public void info(String _message) {
		print("INFO", _message);
	}

	public void fatal(String _message) {
		print("FATAL", _message);
	}

	private void print(String _level, String _message) {
		System.out.println(_level + " [" + getName() + "] " + _message);
	}
}
