/*
 * Fluent builder that configures one DynamicVariable created in its constructor: each with or
 * without call sets a property on that same instance and returns the builder, and build returns
 * the instance itself. Nothing is copied, so calls made after build still change the variable
 * already handed out.
 */
package app.core.variables;

import app.core.state.StateDefinition;

import java.util.List;

public class DynamicVariableBuilder {
	private DynamicVariable variable;

	public DynamicVariableBuilder() {
		this.variable = new DynamicVariable();
	}

	public DynamicVariableBuilder withId(String id) {
		this.variable.setId(id);
		return this;
	}

	public DynamicVariableBuilder withLabel(String label) {
		this.variable.setLabel(label);
		return this;
	}

	public DynamicVariableBuilder withToken(String token) {
		this.variable.setToken(token);
		return this;
	}

	public DynamicVariableBuilder withPosition(int position) {
		this.variable.setPosition(position);
		return this;
	}

	public DynamicVariableBuilder withOptions(List<Object> options) {
		this.variable.setOptions(options);
		return this;
	}

	public DynamicVariableBuilder withValueType(Class<?> valueType) {
		this.variable.setValueType(valueType);
		return this;
	}

	public DynamicVariableBuilder withoutLevel1() {
		this.variable.setShowAtLevel1(false);
		return this;
	}

	public DynamicVariableBuilder withoutLevel2() {
		this.variable.setShowAtLevel2(false);
		return this;
	}

	public DynamicVariableBuilder withoutLevel3() {
		this.variable.setShowAtLevel3(false);
		return this;
	}

	public DynamicVariableBuilder withFormatter(Formatter formatter) {
		this.variable.setFormatter(formatter);
		return this;

	}

	public DynamicVariable build() {
		return this.variable;
	}

	/**
	 * Fills id, label, token and a ValueLookup formatter from the record, as
	 * DynamicVariable.fromRecord does, but leaves level 3 visibility unchanged.
	 */
	public DynamicVariableBuilder withState(StateDefinition record) {
		this.variable.setId(record.id);
		this.variable.setLabel(record.name);
		this.variable.setToken(record.code);
		this.variable.setFormatter(new ValueLookup(record.code, record.id));

		return this;
	}

	/**
	 * Takes the lookup that resolves the variable's value.
	 */
	public DynamicVariableBuilder fromRecord(ValueLookup lookup) {
		// Only the formatter is set; id, label and token keep their current values.
		return withFormatter(lookup);
	}

}
