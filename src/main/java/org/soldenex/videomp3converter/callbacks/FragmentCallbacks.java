/*
 * Groups the three listener interfaces through which the page fragments ask their host activity to
 * change pages.
 */
package org.soldenex.videomp3converter.callbacks;

public class FragmentCallbacks {
    public interface OnFirstFragmentListener {
        void onFirstCompleted();
    }

    public interface OnSecondFragmentListener {
        void onSecondCancel();

        void onSecondConfirm();
    }

    public interface OnThirdFragmentListener {
        void onThirdBack();
    }
}
