package io.aether.net.fastMeta.nio;

import java.nio.channels.SelectionKey;

/**
 * Interface for handling events on a Non-blocking I/O channel.
 * This callback is invoked by the {@link NioReactor} when an {@link SelectionKey}
 * associated with this handler becomes ready for an operation.
 */
interface NioEventHandler {
	/**
	 * Handles a selection key that has become ready for I/O operations.
	 * This method is called by the reactor thread.
	 *
	 * @param key The SelectionKey that is ready. The handler should check the
	 *            channel's state (readable/writable) and perform the necessary I/O.
	 * @throws Exception if the handler fails. The reactor then asks the handler
	 *                   to close its connection.
	 */
	void handleEvent(SelectionKey key) throws Exception;

	/**
	 * Initiates the close process for the associated connection.
	 * The handler is responsible for cleaning up resources, closing the underlying
	 * channel, and notifying the parent service (e.g., NioTcpFastMetaServer).
	 *
	 * @param cause The exception that caused the close, or null if closing cleanly.
	 */
	void closeConnection(Exception cause);
}
