// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.futures;

import io.aether.utils.interfaces.AConsumer;

public class ARFuture<T> extends AFutureBase {
    public static <T> ARFuture<T> make() {
        return new ARFuture<>();
    }

    public boolean tryDone(T value) {
        return complete(value, null);
    }

    /**
     * Completes with the value; on a completed future it replaces the value that later readers get.
     */
    public void set(T value) {
        if (!tryDone(value)) replace(value);
    }

    /**
     * Runs the consumer with the value once this future completes without an error.
     */
    @SuppressWarnings("unchecked")
    public ARFuture<T> to(AConsumer<T> consumer) {
        listen(() -> {
            if (error() == null) consumer.accept((T) value());
        });
        return this;
    }

    /**
     * Completes the other future the same way this one completes.
     */
    @SuppressWarnings("unchecked")
    public ARFuture<T> to(ARFuture<T> other) {
        listen(() -> {
            if (error() != null) other.tryError(error());
            else other.tryDone((T) value());
        });
        return this;
    }

    public ARFuture<T> onError(AConsumer<Throwable> consumer) {
        listen(() -> {
            if (error() != null) consumer.accept(error());
        });
        return this;
    }
}
