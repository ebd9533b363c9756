/*
 * Callback that ActionFlowRunner invokes when an action flow completes.
 */
package app.core.controls;

public interface ActionFlowListener {
    void onFinished();
}
