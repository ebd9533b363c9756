/*
 * Holds one selectable language: name, code, locale tag and two coverage percentages, where -1
 * means no figure.
 */
package app.onboarding;

public class LanguageOption {
	private String name = "";
	private String code = "";
	private String localeTag = "";
	private double humanPercent = -1d;
	private double aiPercent = -1d;

	public LanguageOption(String code, String name, String localeTag, double humanPercent, double aiPercent) {
		this.code = code;
		this.name = name;
		this.localeTag = localeTag;
		this.aiPercent = aiPercent;
		this.humanPercent = humanPercent;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public double getAiPercent() {
		return aiPercent;
	}

	/**
	 * A negative value shows as "0.0%"; otherwise it is truncated, e.g. 87.6 gives "87%".
	 */
	public String getHumanPercentText() {
		if (this.humanPercent < 0) {
			return "0.0%";
		}
		return (int) this.humanPercent + "%";
	}

	/**
	 * Computed from humanPercent: 87.6 gives (int) 12.4, "12%", and a negative humanPercent gives
	 * "100.0%".
	 */
	public String getAiPercentText() {
		if (this.humanPercent < 0) {
			return "100.0%";
		}
		return (int) (100d - this.humanPercent) + "%";
	}

}
