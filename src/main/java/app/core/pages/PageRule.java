package app.core.pages;

import app.frames.Messages;

/**
 * Model to contain a Page Navigation Rule.
 */
public class PageRule
{
	private String name, target;
	private boolean active = false;
	private boolean selectable = true;
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
		// Once a name matches one of these reserved labels, selectable stays false for the life of
		// the object, even if setName is later called with an ordinary name. A null name throws
		// here.
		if (name.equalsIgnoreCase("(Previous Page)") || //<< TODO: This needs to be a named const
			name.equalsIgnoreCase("*") || //<< TODO: This needs to be a named const
			name.equalsIgnoreCase(Messages.getMessage("General.label_any_page")) ||
			name.equalsIgnoreCase(Messages.getMessage("General.label_page_set_as_default")))
			selectable = false;
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public String getTarget()
	{
		return target;
	}
	
	public void setTarget(String target)
	{
		this.target = target;
	}
	
	public boolean isSelectable()
	{
		return selectable;
	}
}
