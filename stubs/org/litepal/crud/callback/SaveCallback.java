// Stand-in for LitePal's SaveCallback (not served by any registry here): a small working
// replacement, called on the main thread when an async save has finished.
package org.litepal.crud.callback;

public interface SaveCallback {
    void onFinish(boolean success);
}
