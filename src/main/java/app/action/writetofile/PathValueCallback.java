/*
 * Forwards each text value reported by the tag editor into WriteToFileAction's stored text value.
 */
package app.action.writetofile;

import app.core.ui.TextListener;

class PathValueCallback implements TextListener {

    final WriteToFileAction owner;

    PathValueCallback(WriteToFileAction owner) {
        this.owner = owner;
    }

    @Override
    public void onValue(String text) {
        this.owner.setTextValue(text);
    }
}
