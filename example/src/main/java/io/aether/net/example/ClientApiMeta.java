/*
 * Translates between bytes and calls on the client side of the example protocol. makeLocal reads a
 * batch of commands sent by the server: command 0 completes a waiting request by its id, and
 * command 1 calls the local ClientApi. makeRemote returns a ServerApiRemote that writes command 1
 * (add, with a request id) and command 2 (sum, with no id) through the shared FastFutureContext.
 * The FutureRec that add registers links the two halves: its id goes out with the request and
 * comes back with the answer.
 */
package io.aether.net.example;

import static io.aether.net.fastMeta.FastMeta.META_ARRAY_INT;
import static io.aether.net.fastMeta.FastMeta.META_COMMAND;
import static io.aether.net.fastMeta.FastMeta.META_INT;
import static io.aether.net.fastMeta.FastMeta.META_REQUEST_ID;
import static io.aether.net.fastMeta.FastMeta.META_STRING;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FutureRec;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;

/**
 * The client's side of the example API, written by hand as a generator would write it: it reads
 * results and {@link ClientApi} commands and writes {@link ServerApi} commands.
 */
public class ClientApiMeta implements FastMetaApi<ClientApi, ServerApiRemote> {
  public static final ClientApiMeta INSTANCE = new ClientApiMeta();

  @Override
  public void makeLocal(MetaContext ctx, DataIn in) {
    // Several commands can share one input and the loop runs until every byte is consumed, so each
    // branch must read exactly its own arguments.
    while (in.getSizeForRead() > 0) {
      int command = META_COMMAND.deserialize(ctx, in);
      switch (command) {
        case 0 -> {
          // Answers written by the server's sendResultToRemote arrive as command 0 followed by the
          // request id. The bytes after it belong to the FutureRec, which must read exactly its
          // result so that the next command starts in the right place.
          int requestId = META_REQUEST_ID.deserialize(ctx, in);
          FutureRec request = ctx.getFuture(requestId);
          // An id that no request waits for, such as 77 in the tests, stops the whole batch with
          // an exception. Commands earlier in the batch have already run.
          if (request == null) throw new IllegalStateException("No request waits for id " + requestId);
          request.onDone(in);
        }
        case 1 -> ((ClientApi) ctx.getLocalApi()).sumResult(META_INT.deserialize(ctx, in));
        // An unknown id ends the batch, since the length of its arguments cannot be known.
        default -> throw new IllegalStateException("Unknown command: " + command);
      }
    }
  }

  @Override
  public ServerApiRemote makeRemote(FastFutureContext ctx) {
    return new ServerApiRemote() {
      @Override
      public ARFuture<Integer> add(int a, int b) {
        ARFuture<Integer> result = ARFuture.make();
        // The record is registered before any bytes are written, so its id can go into the request
        // and the record is in place before an answer can be read back.
        int requestId = ctx.regFuture(new FutureRec() {
          @Override
          public void onDone(DataIn in) {
            // The result of add is one int, and this read must match what the server writes back
            // for command 1.
            result.tryDone(META_INT.deserialize(ctx, in));
          }

          @Override
          public void onError(DataIn in) {
            // An error answer carries a message string, which becomes the future's failure.
            result.tryError(new IllegalStateException(META_STRING.deserialize(ctx, in)));
          }
        });
        DataInOut out = new DataInOut();
        // An add request is laid out as command 1, the request id, then a and b; ServerApiMeta
        // reads them back in this order.
        META_COMMAND.serialize(ctx, 1, out);
        META_REQUEST_ID.serialize(ctx, requestId, out);
        META_INT.serialize(ctx, a, out);
        META_INT.serialize(ctx, b, out);
        ctx.sendToRemote(out.toArray());
        return result;
      }

      @Override
      public void sum(int[] numbers) {
        DataInOut out = new DataInOut();
        // sum carries no request id because it gets no result; the server answers with its own
        // command 1, which reaches ClientApi.sumResult.
        META_COMMAND.serialize(ctx, 2, out);
        META_ARRAY_INT.serialize(ctx, numbers, out);
        ctx.sendToRemote(out.toArray());
      }

      @Override
      public void flush(AFuture sendFuture) {
        ctx.flush(sendFuture);
      }

      @Override
      public FastFutureContext getFastMetaContext() {
        return ctx;
      }
    };
  }

  @Override
  public boolean isValidCommand(int commandId) {
    // These are only the commands that makeLocal reads on this side: 0 for results and 1 for
    // sumResult.
    return commandId == 0 || commandId == 1;
  }
}
