// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.futures;

public class AFuture extends AFutureBase {
    public static AFuture make() {
        return new AFuture();
    }

    public static AFuture completed() {
        AFuture f = new AFuture();
        f.done();
        return f;
    }

    public boolean tryDone() {
        return complete(null, null);
    }

    public void done() {
        if (!tryDone()) throw new IllegalStateException("Future already completed");
    }

    /**
     * Runs the task once this future completes without an error.
     */
    public AFuture to(Runnable task) {
        listen(() -> {
            if (error() == null) task.run();
        });
        return this;
    }
}
