// Stand-in for the maker's logger (not available): only what this project calls.
package io.aether.logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An immutable list of log key/value pairs. While its context() is open on a thread, every
 * message logged there carries these pairs.
 */
public final class LNode {
    final List<Object> pairs;

    LNode(List<Object> pairs) {
        this.pairs = pairs;
    }

    public static LNode of(Object... keyValues) {
        return new LNode(new ArrayList<>(Arrays.asList(keyValues)));
    }

    public LNode add(Object... keyValues) {
        List<Object> all = new ArrayList<>(pairs);
        all.addAll(Arrays.asList(keyValues));
        return new LNode(all);
    }

    public AutoCloseable context() {
        return new AutoCloseable(this);
    }

    public void info(String message, Object... data) {
        Object[] all = new Object[data.length + 1];
        all[0] = this;
        System.arraycopy(data, 0, all, 1, data.length);
        Log.log(Log.Level.INFO, message, null, all);
    }

    public void error(String message, Throwable error) {
        Log.log(Log.Level.ERROR, message, error, this);
    }

    @Override
    public String toString() {
        return pairs.toString();
    }

    public static final class AutoCloseable implements Log.LogAutoClose {
        private final LNode node;

        AutoCloseable(LNode node) {
            this.node = node;
            Log.CONTEXT.get().push(node);
        }

        public LNode node() {
            return node;
        }

        @Override
        public void close() {
            Log.CONTEXT.get().remove(node);
        }
    }
}
