package app.value.holder;

/**
 * Bus event: set the XSplit speaker (main volume) volume.
 *
 */
public class SpeakerVolumeEvent {
    private int volume = 100;

    /**
     * Constructs a SpeakerVolumeEvent with the specified volume.
     *
     * @param number the volume to store
     */
    public SpeakerVolumeEvent(int number) {
        // Any int is accepted, so a volume below zero is stored unchanged.
        this.volume = number;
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
