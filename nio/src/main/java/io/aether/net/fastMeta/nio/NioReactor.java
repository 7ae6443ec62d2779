package io.aether.net.fastMeta.nio;

import io.aether.logger.LNode;
import io.aether.logger.Log;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The single-threaded I/O Reactor (Scheduler).
 * Manages the Selector, processes I/O readiness events, and executes submitted tasks.
 */
class NioReactor implements Runnable {

    private final Selector selector;
    /**
     * Written from any thread through addTask, and polled only by the reactor thread.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final LNode logContext = Log.of("socket", "reactor nio");
    /**
     * Volatile so that stop() called from another thread is seen by the run loop.
     */
    private volatile boolean running = true;

    NioReactor() throws IOException {
        this.selector = Selector.open();
    }

    public void stop() {
        try(var l = logContext.context()) {
            Log.info("NioReactor stopping...");
        }
        this.running = false;
        // select() below has no timeout. Without the wakeup, the loop would not notice running ==
        // false until the next I/O event.
        this.selector.wakeup(); // Unblock select()
    }

    public void addTask(Runnable task) {
        this.tasks.add(task);
        // If no select() is in progress, wakeup makes the next select() return at once, so a task
        // queued just before select still runs without waiting for I/O.
        this.selector.wakeup(); // Wake up selector to run the task
    }

    /**
     * Safely registers a new channel with the reactor.
     * This method is thread-safe and can be called from any thread.
     * An internal task is added to the reactor which will be executed
     * in the reactor's own thread.
     *
     * @param channel The {@link SelectableChannel} (e.g., SocketChannel or ServerSocketChannel).
     * @param ops     The interest ops (e.g., SelectionKey.OP_READ, SelectionKey.OP_ACCEPT).
     * @param handler The {@link NioEventHandler} (e.g., NioTcpConnection or NioTcpFastMetaServer)
     *                that will be attached to the SelectionKey.
     */
    public void register(SelectableChannel channel, int ops, NioEventHandler handler) {
        // Add a task to the reactor thread to perform the channel configuration and registration.
        // This is thread-safe and avoids a race condition on calling selector.register().
        addTask(Log.wrap(() -> {
            try {
                // A channel closed before this task runs is never registered. Its handler is told
                // through closeConnection instead.
                if (!channel.isOpen()) {
                    Log.warn("Attempted to register an already closed channel", "handler", handler);
                    if (handler != null) {
                        handler.closeConnection(new ClosedChannelException());
                    }
                    return;
                }

                // Register the channel in non-blocking mode
                channel.configureBlocking(false);
                // Runs on the reactor thread, so registration never races with select(). Blocking
                // mode must be off first, or register throws IllegalBlockingModeException.
                channel.register(selector, ops, handler);
                Log.trace("Channel registered successfully", "ops", ops, "handler", handler);

            } catch (ClosedChannelException e) {
                Log.warn("Channel closed before registration completed", e, "handler", handler);
                if (handler != null) {
                    handler.closeConnection(e);
                }
            } catch (IOException e) {
                Log.error("Failed to register channel", e, "handler", handler);
                if (handler != null) {
                    handler.closeConnection(e);
                }
            } catch (Exception e) {
                // Catch any other unexpected exceptions
                Log.error("Unexpected error during channel registration", e);
                if (handler != null) {
                    handler.closeConnection(e);
                }
            }
        }));
    }

    @Override
    public void run() {
        try(var mainLoopContext = logContext.context()) {
            Log.info("NioReactor thread started.");

            while (running) {
                try {
                    // 1. Execute any pending tasks (e.g., "flush that connection")
                    runPendingTasks();

                    // 2. Wait for I/O events (blocking)
                    int selectedCount = selector.select();

                    // The reactor might have been awakened for a new task, not for I/O
                    if (!running) {
                        // Once stopped, already-selected keys are not dispatched. closeSelector in
                        // the finally block notifies their handlers.
                        break;
                    }
                    if (selectedCount == 0) {
                        continue;
                    }

                    // 3. Process all I/O events
                    Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                    while (keys.hasNext()) {
                        SelectionKey key = keys.next();
                        // The selector never removes keys from the selected set itself. Without
                        // this, the same key would be dispatched again on the next turn.
                        keys.remove();

                        // An earlier handler in the same batch may have cancelled this key.
                        if (!key.isValid()) {
                            continue;
                        }

                        // **SYNCHRONOUS DISPATCH**
                        // Execute the handler logic (e.g., reading from socket)
                        // directly within the reactor thread.
                        dispatch(key);
                    }

                } catch (IOException e) {
                    // If stopping, an exception is expected.
                    if (running) {
                        Log.error("NIO Reactor select() error", e);
                    }
                } catch (Exception e) {
                    // Catch-all for unexpected errors in the loop itself
                    Log.error("NIO Reactor loop unexpected error", e);
                }
            }

            Log.info("NioReactor loop finished.");
        } finally {
            closeSelector();
        }
    }

    private void runPendingTasks() {
        Runnable task;
        // Drains until empty, including tasks queued while draining. A task that throws is logged
        // and does not stop the rest.
        while ((task = tasks.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                Log.error("Error executing reactor task", e);
            }
        }
    }

    /**
     * Executes the event handler for the given key.
     * This code runs in the reactor thread.
     */
    private void dispatch(SelectionKey key) {
        Object attachment = key.attachment();
        if (!(attachment instanceof NioEventHandler handler)) {
            Log.warn("SelectionKey has no NioEventHandler attachment, cancelling", "key", key);
            // A key with no handler would be selected again and again, so it is cancelled.
            key.cancel();
            return;
        }

        try {
            // This is the "callback" that handles readable/writable logic
            handler.handleEvent(key);
        } catch (Exception e) {
            Log.error("NioEventHandler threw exception during handleEvent", e, "handler", handler);
            // Errors from closeConnection are contained so that one handler cannot end the reactor
            // loop.
            try {
                handler.closeConnection(e);
            } catch (Exception closeEx) {
                Log.warn("Failed to close connection after event error", closeEx);
            }
        }
    }

    private void closeSelector() {
        try {
            if (selector.isOpen()) {
                // Handler errors are ignored so that every key is still cancelled before the
                // selector is closed.
                for (SelectionKey key : selector.keys()) {
                    try {
                        Object attachment = key.attachment();
                        if (attachment instanceof NioEventHandler handler) {
                            handler.closeConnection(
                                    new IOException("Reactor shutting down")
                            );
                        }
                    } catch (Exception e) {
                        // Ignore errors during shutdown cleanup
                    }
                    key.cancel();
                }
                selector.close();
            }
            Log.info("NioReactor selector closed");
        } catch (IOException e) {
            Log.error("Error closing selector", e);
        }
    }
}
