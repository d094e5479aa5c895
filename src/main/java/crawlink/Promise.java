/*
 * Holds a single result for listeners: settle records a result or error and fires the listeners
 * queued so far, and then or error on a settled promise fires at once. Every listener runs through
 * a Handler on the main looper, so callbacks reach the main thread whichever thread settles.
 * Success listeners fire only when error is null, error listeners only when it is set.
 */
package crawlink;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Promise {
    public interface OnSuccessListener {
        void onSuccess(Object result);
    }

    public interface OnErrorListener {
        void onError(Object error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener> successListeners = new ArrayList<>();
    private final List<OnErrorListener> errorListeners = new ArrayList<>();
    private boolean settled = false;
    private Object result;
    private Throwable error;

    /**
     * Synchronized with then and error, so a listener is either queued before settle and fired by
     * it, or added after and fired directly; none is missed.
     */
    public synchronized void settle(Object result, Throwable error) {
        this.result = result;
        this.error = error;
        settled = true;
        successListeners.forEach(this::post);
        errorListeners.forEach(this::post);
    }

    public synchronized Promise then(OnSuccessListener listener) {
        if (settled) post(listener);
        else successListeners.add(listener);
        return this;
    }

    public synchronized Promise error(OnErrorListener listener) {
        if (settled) post(listener);
        else errorListeners.add(listener);
        return this;
    }

    private void post(OnSuccessListener listener) {
        // A success with a null result still calls the listener, passing null.
        if (error == null) handler.post(() -> listener.onSuccess(result));
    }

    private void post(OnErrorListener listener) {
        if (error != null) handler.post(() -> listener.onError(error));
    }
}
