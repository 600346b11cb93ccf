package app.cancel;

import android.os.Build;
import android.os.CancellationSignal;

import androidx.core.os.OperationCanceledException;

/**
 * Once cancelled, an instance stays cancelled, and listener and signal are notified at most once.
 */
public final class CancellationHelper {

    private boolean inProgress;
    private boolean isCancelled;
    private OnCancelListener listener;
    private Object signal;

    // Blocks until a running cancel() has finished notifying its listener and signal.
    private void waitForCompletion() {
        // Callers must hold this monitor. wait() releases it, and interrupts are ignored so
        // waiting continues.
        while (this.inProgress) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    public void cancel() {
        OnCancelListener onCancelListener;
        Object cancellationSignal;
        synchronized (this) {
            // A repeated cancel() returns here without notifying anything again.
            if (this.isCancelled) {
                return;
            }
            this.isCancelled = true;
            this.inProgress = true;
            onCancelListener = this.listener;
            cancellationSignal = this.signal;
        }
        // The listener and signal copied above are invoked outside the lock.
        try {
            if (onCancelListener != null) {
                onCancelListener.onCancel();
            }
            if (cancellationSignal != null && Build.VERSION.SDK_INT >= 16) {
                ((CancellationSignal) cancellationSignal).cancel();
            }
        } finally {
            // This runs even if the listener throws, so threads waiting in setOnCancelListener
            // always wake.
            synchronized (this) {
                this.inProgress = false;
                notifyAll();
            }
        }
    }

    public Object getCancellationSignal() {
        if (Build.VERSION.SDK_INT < 16) {
            return null;
        }
        synchronized (this) {
            if (this.signal == null) {
                this.signal = new CancellationSignal();
                // A signal created after cancel() starts out already cancelled.
                if (this.isCancelled) {
                    ((CancellationSignal) this.signal).cancel();
                }
            }
            return this.signal;
        }
    }

    public boolean isCanceled() {
        boolean cancelled;
        synchronized (this) {
            cancelled = this.isCancelled;
        }
        return cancelled;
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        synchronized (this) {
            // Waits for a running cancel(), so the listener is never replaced mid-notification.
            waitForCompletion();
            if (this.listener == onCancelListener) {
                return;
            }
            this.listener = onCancelListener;
            if (!this.isCancelled || onCancelListener == null) {
                return;
            }
        }
        // If already cancelled, the new listener fires at once, outside the lock.
        onCancelListener.onCancel();
    }

    public void throwIfCanceled() {
        if (isCanceled()) {
            throw new OperationCanceledException();
        }
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
