/*
 * Per-connection context that sends encoded bytes to the remote side, registers pending request
 * futures under int ids and hosts trace-logging hooks around local and remote calls.
 * Implementations supply sendToRemote, regFuture, getFuture, remoteDataToArray, isEmpty and size,
 * and the defaults build replies and byte arrays on top of them. A reply is written as command
 * byte 0, then a four-byte request id, then an optional payload, and is handed to sendToRemote.
 * STUB is a do-nothing instance for places that need a context argument but never use it.
 */
package io.aether.net.fastMeta;

import io.aether.logger.Log;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.dataio.DataOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.AFutureBase;

/**
 * Maintain futures and connectionState of local remote side of connection
 */
public interface FastFutureContext {
  /**
   * regFuture returns 0 and sent data is dropped, but flush and getFuture throw
   * UnsupportedOperationException, so STUB cannot act as a live connection.
   */
  FastFutureContext STUB = new FastFutureContext() {

    @Override
    public void sendToRemote(byte[] data) {
      // Ignore
    }

    @Override
    public int size() {
      return 0;
    }

    @Override
    public boolean isEmpty() {
      return true;
    }

    @Override
    public int regFuture(FutureRec worker) {
      return 0;
    }

    @Override
    public void flush(AFuture sendFuture) {
      throw new UnsupportedOperationException();
    }

    @Override
    public FutureRec getFuture(int requestId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void remoteDataToArray(DataOut out) {
      // Nothing to do
    }
  };

  default void sendResultToRemote(int requestId) {
    final DataInOut message = new DataInOut();
    // STUB is enough here because META_COMMAND and META_REQUEST_ID never read the context.
    FastMeta.META_COMMAND.serialize(STUB, 0, message); // out command
    FastMeta.META_REQUEST_ID.serialize(STUB, requestId, message);// remoteRequestId
    sendToRemote(message.toArray());
  }

  default void sendResultToRemote(int requestId, byte[] data) {
    final DataInOut message = new DataInOut();
    FastMeta.META_COMMAND.serialize(STUB, 0, message); // out command
    FastMeta.META_REQUEST_ID.serialize(STUB, requestId, message);// remoteRequestId
    // The payload is appended raw after the id, with no length prefix.
    message.write(data);
    sendToRemote(message.toArray());
  }

  /**
   * Write data to output stream that is accepted by remote side connectionState.
   */
  void sendToRemote(byte[] data);

  int regFuture(FutureRec worker);

  default void regLocalFuture() {
    ; // ignore
  }

  FutureRec getFuture(int requestId);

  default void flush(AFuture sendFuture) {
    ; // ignore
  }

  default void invokeLocalMethodBefore(String methodName, String[] argsNames, Object[] argsValues) {
    final int len = argsNames.length;
    // Builds key/value pairs for Log.trace: argsNames {"a","b"} give [methodName, name, arg_a, va,
    // arg_b, vb], six slots, and argsValues must be at least as long as argsNames.
    final Object[] logData = new Object[2 + 2 * len];

    logData[0] = "methodName";
    logData[1] = methodName;
    for (int i = 0; i < len; i++) {
      logData[2 + 2 * i] = "arg_" + argsNames[i];
      logData[2 + 2 * i + 1] = argsValues[i];
    }
    Log.trace("cmd local before: $methodName", logData);
  }

  default void invokeLocalMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
    final int len = argsNames.length;
    // Two extra slots hold the result, so two arguments give eight entries.
    final Object[] logData = new Object[4 + 2 * len];

    logData[0] = "methodName";
    logData[1] = methodName;
    logData[2] = "result";
    logData[3] = result;
    for (int i = 0; i < len; i++) {
      logData[4 + 2 * i] = "arg_" + argsNames[i];
      logData[4 + 2 * i + 1] = argsValues[i];
    }
    Log.trace("cmd local after : $methodName", logData);
  }

  default void invokeRemoteMethodAfter(String methodName, AFutureBase result, String[] argsNames, Object[] argsValues) {
    final int len = argsNames.length;
    final Object[] logData = new Object[4 + 2 * len];

    logData[0] = "methodName";
    logData[1] = methodName;
    logData[2] = "result";
    logData[3] = result;
    for (int i = 0; i < len; i++) {
      logData[4 + 2 * i] = "arg_" + argsNames[i];
      logData[4 + 2 * i + 1] = argsValues[i];
    }
    Log.trace("cmd remote      : $methodName", logData);
  }

  /**
   * Bridges to the abstract overload through a fresh DataInOut and returns the bytes it collected.
   */
  default byte[] remoteDataToArray() {
    final DataInOut out = new DataInOut();
    remoteDataToArray(out);
    return out.toArray();
  }

  void remoteDataToArray(DataOut out);

  default AFuture close() {
    return AFuture.completed();
  }

  boolean isEmpty();

  int size();
}
