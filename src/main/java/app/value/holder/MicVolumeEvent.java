package app.value.holder;

/**
 * Bus event: set the XSplit microphone volume.
 *
 */
public class MicVolumeEvent {
    /**
     * The default of 100 is always replaced by the constructor argument, which is not range
     * checked.
     */
    private int volume = 100;

    /**
     * Constructs a MicVolumeEvent with the specified volume.
     *
     * @param volume the volume to store
     */
    public MicVolumeEvent(int volume) {
        this.volume = volume;
    }

    /**
     * Gets the volume.
     *
     * @return the volume
     */
    public int getVolume() {
        return volume;
    }
}
