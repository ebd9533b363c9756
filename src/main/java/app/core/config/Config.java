/*
 * Holds a label and a StringMap of info. setLabel returns the object so calls can be chained.
 */
package app.core.config;

import app.core.model4.StringMap;

public class Config
{
	private String label;

	public String getLabel()
	{
		return this.label;
	}

	public Config setLabel(String label)
	{
		this.label = label;
		return this;
	}
	
    protected StringMap info;
    

    public StringMap getInfo() {return this.info;}
    public void setInfo(StringMap info) {this.info = info;}
    				
}
