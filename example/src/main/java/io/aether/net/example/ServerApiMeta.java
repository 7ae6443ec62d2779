/*
 * Server-side counterpart of ClientApiMeta. makeLocal reads commands 1 (add) and 2 (sum) from a
 * client batch and calls the connection's ServerApi. makeRemote returns a ClientApiRemote that
 * writes command 1 (sumResult) back. The request id read with each add is held until the local
 * result is ready and is then sent back with it, which is how the client's FutureRec finds its
 * answer.
 */
package io.aether.net.example;

import static io.aether.net.fastMeta.FastMeta.META_ARRAY_INT;
import static io.aether.net.fastMeta.FastMeta.META_COMMAND;
import static io.aether.net.fastMeta.FastMeta.META_INT;
import static io.aether.net.fastMeta.FastMeta.META_REQUEST_ID;

import io.aether.net.fastMeta.FastFutureContext;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.dataio.DataIn;
import io.aether.utils.dataio.DataInOut;
import io.aether.utils.futures.AFuture;

/**
 * The server's side of the example API, written by hand as a generator would write it: it reads
 * {@link ServerApi} commands and writes {@link ClientApi} commands.
 */
public class ServerApiMeta implements FastMetaApi<ServerApi, ClientApiRemote> {
  public static final ServerApiMeta INSTANCE = new ServerApiMeta();

  @Override
  public void makeLocal(MetaContext ctx, DataIn in) {
    // The local API is looked up once per batch, and every command in the batch goes to that same
    // instance.
    ServerApi api = (ServerApi) ctx.getLocalApi();
    while (in.getSizeForRead() > 0) {
      int command = META_COMMAND.deserialize(ctx, in);
      switch (command) {
        case 1 -> {
          int requestId = META_REQUEST_ID.deserialize(ctx, in);
          int a = META_INT.deserialize(ctx, in);
          int b = META_INT.deserialize(ctx, in);
          // The answer is written when add's future completes, which may be after this batch has
          // been read. Flushing here keeps the answer from waiting for a later flush. For example,
          // an id sent with a=2 and b=3 goes back as that same id with the int 5.
          api.add(a, b).to(result -> {
            DataInOut out = new DataInOut();
            META_INT.serialize(ctx, result, out);
            ctx.sendResultToRemote(requestId, out.toArray());
            ctx.flush(AFuture.make());
          });
        }
        // The answer to sum is left to the ServerApi implementation, which calls back through the
        // client's own API.
        case 2 -> api.sum(META_ARRAY_INT.deserialize(ctx, in));
        default -> throw new IllegalStateException("Unknown command: " + command);
      }
    }
  }

  @Override
  public ClientApiRemote makeRemote(FastFutureContext ctx) {
    return new ClientApiRemote() {
      @Override
      public void sumResult(int sum) {
        DataInOut out = new DataInOut();
        META_COMMAND.serialize(ctx, 1, out);
        META_INT.serialize(ctx, sum, out);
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
    // These are only the commands that makeLocal reads on this side.
    return commandId == 1 || commandId == 2;
  }
}
