/*
 * Counts the bytes of one data source transfer and, when it ends, posts the total to the listener
 * on the handler's thread.
 */
package eu.symevia.cb2g.client.media;

import android.os.Handler;

import com.google.android.exoplayer.upstream.TransferListener;

/**
 * Counts the bytes a data source transfers and tells the listener (on the handler's thread) when
 * a transfer ends.
 */
public class TrafficControl implements TransferListener {

    public interface Listener {
        void onTransferEnd(long bytesTransferred);
    }

    private final Handler mEventHandler;
    private final Listener mListener;
    private long mBytesTransferred;

    public TrafficControl(Handler eventHandler, Listener listener) {
        mEventHandler = eventHandler;
        mListener = listener;
    }

    @Override
    public void onTransferStart() {
        // Each transfer starts counting from zero.
        mBytesTransferred = 0;
    }

    @Override
    public void onBytesTransferred(int bytesTransferred) {
        mBytesTransferred += bytesTransferred;
    }

    @Override
    public void onTransferEnd() {
        // The total is copied into a final local so the posted task reports this transfer's count
        // even if a new transfer resets the field first.
        final long bytes = mBytesTransferred;
        // With no listener or no handler the total is dropped.
        if (mListener != null && mEventHandler != null) {
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onTransferEnd(bytes);
                }
            });
        }
    }
}
