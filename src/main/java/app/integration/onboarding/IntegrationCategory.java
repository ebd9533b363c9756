package app.integration.onboarding;

import java.util.ArrayList;

/**
 * A group of integration pages with its guide link. The integration id defaults to -1 until a
 * value is set with setIntegrationId.
 */
public class IntegrationCategory {

	private String guideUrl = "";
	private String description = "";
	private int integrationId = -1;
	private ArrayList<IntegrationPage> integrations = new ArrayList<IntegrationPage>();
	
	public String getGuideUrl() {
		return guideUrl;
	}
	
	public void setGuideUrl(String guideUrl) {
		this.guideUrl = guideUrl;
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

	public void setIntegrationId(int integrationId) {
		this.integrationId = integrationId;
	}
	
	public int getIntegrationId() {
		return integrationId;
	}
}
