// Stand-in for the maker's logger (not available): only what this project calls.
package io.aether.logger;

import io.aether.utils.interfaces.ABiConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Prints each message to stderr with its key/value pairs and those of the open contexts, and
 * fills in $name placeholders from them. Messages below the level set by the system property
 * log.level (TRACE, DEBUG, INFO, WARN, ERROR; INFO by default) are skipped.
 */
public final class Log {
    public enum Level { TRACE, DEBUG, INFO, WARN, ERROR }

    public interface LogAutoClose extends java.lang.AutoCloseable {
        @Override
        void close();
    }

    static final ThreadLocal<Deque<LNode>> CONTEXT = ThreadLocal.withInitial(ArrayDeque::new);
    private static final Level LEVEL = Level.valueOf(System.getProperty("log.level", "INFO").toUpperCase());
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$([A-Za-z0-9_]+)");

    private Log() {
    }

    public static void trace(String message, Object... data) {
        log(Level.TRACE, message, null, data);
    }

    public static void debug(String message, Object... data) {
        log(Level.DEBUG, message, null, data);
    }

    public static void info(String message, Object... data) {
        log(Level.INFO, message, null, data);
    }

    public static void warn(String message, Object... data) {
        log(Level.WARN, message, null, data);
    }

    public static void warn(String message, Throwable error, Object... data) {
        log(Level.WARN, message, error, data);
    }

    public static void error(String message, Object... data) {
        log(Level.ERROR, message, null, data);
    }

    public static void error(String message, Throwable error, Object... data) {
        log(Level.ERROR, message, error, data);
    }

    public static LNode of(Object... keyValues) {
        return LNode.of(keyValues);
    }

    /**
     * All pairs of the contexts open on this thread, as one node.
     */
    public static LNode createContext() {
        List<Object> all = new ArrayList<>();
        for (Iterator<LNode> it = CONTEXT.get().descendingIterator(); it.hasNext(); ) {
            all.addAll(it.next().pairs);
        }
        return new LNode(all);
    }

    public static LogAutoClose context(LNode node) {
        return node.context();
    }

    /**
     * Runs the task later within the contexts open now.
     */
    public static Runnable wrap(Runnable task) {
        LNode captured = createContext();
        return () -> {
            try (LogAutoClose ignored = captured.context()) {
                task.run();
            }
        };
    }

    public static <A, B> ABiConsumer<A, B> wrap(ABiConsumer<A, B> task) {
        LNode captured = createContext();
        return (a, b) -> {
            try (LogAutoClose ignored = captured.context()) {
                task.accept(a, b);
            }
        };
    }

    static void log(Level level, String message, Throwable error, Object... data) {
        if (level.compareTo(LEVEL) < 0) return;
        Map<String, Object> pairs = new LinkedHashMap<>();
        for (Iterator<LNode> it = CONTEXT.get().descendingIterator(); it.hasNext(); ) {
            addPairs(pairs, it.next().pairs.toArray());
        }
        addPairs(pairs, data);
        Matcher m = PLACEHOLDER.matcher(message);
        StringBuilder text = new StringBuilder();
        while (m.find()) {
            Object v = pairs.getOrDefault(m.group(1), m.group());
            m.appendReplacement(text, Matcher.quoteReplacement(String.valueOf(v)));
        }
        m.appendTail(text);
        StringBuilder line = new StringBuilder().append('[').append(level).append("] ")
                .append(Thread.currentThread().getName()).append(": ").append(text);
        if (!pairs.isEmpty()) line.append(' ').append(pairs);
        synchronized (System.err) {
            System.err.println(line);
            if (error != null) error.printStackTrace(System.err);
        }
    }

    private static void addPairs(Map<String, Object> pairs, Object[] data) {
        for (int i = 0; i < data.length; i++) {
            Object item = data[i];
            if (item instanceof LNode node) {
                addPairs(pairs, node.pairs.toArray());
            } else if (item instanceof Throwable t) {
                pairs.put("error", t);
            } else if (i + 1 < data.length) {
                pairs.put(String.valueOf(item), data[++i]);
            } else {
                pairs.put("arg", item);
            }
        }
    }
}
