// Stand-in for the EpMedia library's OnEditorListener (package VideoHandle): the result of an
// EpEditor command.
package VideoHandle;

public interface OnEditorListener {

    void onSuccess();

    void onFailure();

    /** progress runs from 0 to 1. */
    void onProgress(float progress);
}
