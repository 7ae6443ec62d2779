// Stand-in for the maker's utility library (not available): only what this project calls.
package io.aether.utils;

import io.aether.logger.Log;
import io.aether.utils.futures.AFuture;
import io.aether.utils.interfaces.Destroyable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what an owner must destroy or close and destroys all of it, newest first, on destroy.
 */
public class Destroyer implements Destroyable {
    private final String name;
    private final List<Object> items = new ArrayList<>();

    public Destroyer(String name) {
        this.name = name;
    }

    public synchronized void add(Destroyable item) {
        items.add(item);
    }

    public synchronized void add(AutoCloseable item) {
        items.add(item);
    }

    public synchronized void remove(Object item) {
        items.remove(item);
    }

    @Override
    public AFuture destroy(boolean force) {
        List<Object> list;
        synchronized (this) {
            list = new ArrayList<>(items);
            items.clear();
        }
        for (int i = list.size() - 1; i >= 0; i--) {
            try {
                if (list.get(i) instanceof Destroyable d) d.destroy(force);
                else ((AutoCloseable) list.get(i)).close();
            } catch (Exception e) {
                Log.warn("Destroy failed", e, "destroyer", name);
            }
        }
        return AFuture.completed();
    }
}
