package app.plugin.model;

/**
 * A plug-in changed the range of a number data field of its actions ("updateActionData"). An
 * empty instance id applies to every instance of the action.
 */
public class PluginSpec {

    private String pluginId;
    private String instanceId;
    private String dataId;
    private double minValue;
    private double maxValue;

    public PluginSpec(String pluginId, String instanceId, String dataId, double minValue, double maxValue) {
        this.pluginId = pluginId;
        this.instanceId = instanceId;
        this.dataId = dataId;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getDataId() {
        return dataId;
    }

    public double getMinValue() {
        return minValue;
    }

    public double getMaxValue() {
        return maxValue;
    }
}
