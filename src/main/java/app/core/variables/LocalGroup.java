package app.core.variables;

/**
 * A Group whose variables are added with addVariable.
 */
public class LocalGroup extends Group {

	public LocalGroup(String groupName) {
		super(groupName);
	}

	public void addVariable(DynamicVariable variable) {
		addItem(variable);
	}
}
