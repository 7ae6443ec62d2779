// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils.flow;

import java.util.function.ToLongFunction;
import java.util.stream.LongStream;
import java.util.stream.StreamSupport;

public final class Flow<T> {
    private final Iterable<T> source;

    private Flow(Iterable<T> source) {
        this.source = source;
    }

    public static <T> Flow<T> flow(Iterable<T> source) {
        return new Flow<>(source);
    }

    public LongStream mapToLong(ToLongFunction<? super T> mapper) {
        return StreamSupport.stream(source.spliterator(), false).mapToLong(mapper);
    }
}
