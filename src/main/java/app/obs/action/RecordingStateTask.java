/*
 * Runs on the JavaFX thread and calls the ObsManager recording method that matches the owner's
 * current recordingState.
 */
package app.obs.action;

import app.obs2.ObsManager;

class RecordingStateTask implements Runnable {
    final ObsRecordingStateAction owner;

    RecordingStateTask(ObsRecordingStateAction owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A state outside 1 to 5 matches no case, so nothing is sent.
        switch (owner.recordingState) {
            case 1:
                ObsManager.getInstance().startRecording();
                break;

            case 2:
                ObsManager.getInstance().stopRecording();
                break;

            case 3:
                ObsManager.getInstance().toggleRecording();
                break;

            case 4:
                ObsManager.getInstance().pauseRecording();
                break;
            case 5:
                ObsManager.getInstance().resumeRecording();
                break;
        }
    }
}
