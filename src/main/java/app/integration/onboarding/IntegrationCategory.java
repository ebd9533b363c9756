package app.integration.onboarding;

import java.util.ArrayList;

/**
 * A named group of integration pages. The order field defaults to -1 until a value is set with
 * setOrder.
 */
public class IntegrationCategory {

	private String name = "";
	private String description = "";
	private int order = -1;
	private ArrayList<IntegrationPage> integrations = new ArrayList<IntegrationPage>();
	
	public String getGuideUrl() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Returns the list object this category holds, not a copy, so changes made by the caller
	 * change the category.
	 */
	public ArrayList<IntegrationPage> getPages() {
		return integrations;
	}
	
	public void addIntegration(IntegrationPage integration) {
		this.integrations.add(integration);
	}

	public void setOrder(int order) {
		this.order = order;
	}
	
	public int getIntegrationId() {
		return order;
	}
}
