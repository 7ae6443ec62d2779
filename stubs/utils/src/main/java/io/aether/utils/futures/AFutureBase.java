// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.futures;

import java.util.ArrayList;
import java.util.List;

/**
 * Completes once, with a value or an error, and then runs each listener once, in the order added.
 * A listener added after completion runs at once.
 */
public abstract class AFutureBase {
    private boolean done;
    private Object value;
    private Throwable error;
    private List<Runnable> listeners = new ArrayList<>();

    protected boolean complete(Object value, Throwable error) {
        List<Runnable> toRun;
        synchronized (this) {
            if (done) return false;
            done = true;
            this.value = value;
            this.error = error;
            toRun = listeners;
            listeners = null;
        }
        toRun.forEach(Runnable::run);
        return true;
    }

    protected void listen(Runnable listener) {
        synchronized (this) {
            if (!done) {
                listeners.add(listener);
                return;
            }
        }
        listener.run();
    }

    protected synchronized void replace(Object value) {
        this.value = value;
        this.error = null;
    }

    protected synchronized Object value() {
        return value;
    }

    protected synchronized Throwable error() {
        return error;
    }

    public synchronized boolean isDone() {
        return done;
    }

    public boolean tryError(Throwable error) {
        return complete(null, error);
    }

    @Override
    public synchronized String toString() {
        return !done ? "future(pending)" : error != null ? "future(error " + error + ")" : "future(" + value + ")";
    }
}
