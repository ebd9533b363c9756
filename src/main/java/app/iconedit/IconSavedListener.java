package app.iconedit;

import app.image.adjustment.ImageAdjustment;

import java.util.ArrayList;

/**
 * Told when the icon editor has saved the edited icon: the new file's path and the layers used.
 */
public interface IconSavedListener {
    void onSaved(String path, ArrayList<ImageAdjustment> layers);
}
