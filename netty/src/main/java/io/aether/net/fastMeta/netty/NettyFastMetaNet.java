/*
 * Sets up and shares Netty transport resources for FastMeta clients and servers. When the class
 * loads, it picks the native transport (Epoll, then KQueue, then NIO) and installs a single
 * instance as the global FastMetaNet. Each client or server gets this instance and draws its
 * channel classes and event loop groups from it. The worker group is built on the first acquire or
 * getWorkerGroup call, and the boss group only on the first getBossGroup call. Each make call adds
 * one to a reference count, and takes it back if construction throws.
 */
package io.aether.net.fastMeta.netty;

import io.aether.logger.Log;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.FastMetaNet;
import io.aether.net.fastMeta.FastMetaServer;
import io.aether.net.fastMeta.MetaContext;
import io.aether.net.fastMeta.RemoteApi;
import io.aether.utils.interfaces.AFunction;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.kqueue.KQueue;
import io.netty.channel.kqueue.KQueueEventLoopGroup;
import io.netty.channel.kqueue.KQueueServerSocketChannel;
import io.netty.channel.kqueue.KQueueSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.URI;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class NettyFastMetaNet implements FastMetaNet, AutoCloseable {
  /**
   * Set once in the static block below, so the channel classes and the log output always name the
   * same transport.
   */
  private static final String TRANSPORT_NAME;
  private static final Class<? extends ServerChannel> SERVER_CHANNEL_CLASS;
  private static final Class<? extends Channel> CLIENT_CHANNEL_CLASS;

  static {
    if (Epoll.isAvailable()) {
      TRANSPORT_NAME = "Epoll";
      SERVER_CHANNEL_CLASS = EpollServerSocketChannel.class;
      CLIENT_CHANNEL_CLASS = EpollSocketChannel.class;
    } else if (KQueue.isAvailable()) {
      TRANSPORT_NAME = "KQueue";
      SERVER_CHANNEL_CLASS = KQueueServerSocketChannel.class;
      CLIENT_CHANNEL_CLASS = KQueueSocketChannel.class;
    } else {
      TRANSPORT_NAME = "NIO";
      SERVER_CHANNEL_CLASS = NioServerSocketChannel.class;
      CLIENT_CHANNEL_CLASS = NioSocketChannel.class;
    }

    // Registration happens during class initialization, so loading this class is what installs it
    // as FastMetaNet.INSTANCE.
    FastMetaNet.INSTANCE.set(new NettyFastMetaNet());
    Log.info("NettyFastMetaNet registered: $transport", "transport", TRANSPORT_NAME);
  }

  /**
   * Incremented by acquireSharedResources and decremented by releaseSharedResources or close;
   * nothing here floors it at zero.
   */
  private final AtomicInteger refCounter = new AtomicInteger(0);
  /**
   * Null until the first ensureWorkerInitialized call wins the compareAndSet; after that it holds
   * that one group.
   */
  private final AtomicReference<EventLoopGroup> workerGroupRef = new AtomicReference<>();
  private final AtomicReference<EventLoopGroup> bossGroupRef = new AtomicReference<>();

  /**
   * Checks availability again in the same order as the static block, so the group's type matches
   * SERVER_CHANNEL_CLASS and CLIENT_CHANNEL_CLASS. Threads are daemons, so they do not keep the
   * JVM alive.
   */
  private EventLoopGroup createWorkerGroup() {
    Log.info("Initializing Netty Worker EventLoopGroup (first use)...", "transport", TRANSPORT_NAME);

    ThreadFactory factory =
        new ThreadFactory() {
          private final AtomicInteger threadNumber = new AtomicInteger(1);

          @Override
          public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "fastmeta-netty-worker-" + threadNumber.getAndIncrement());
            t.setDaemon(true);
            return t;
          }
        };

    if (Epoll.isAvailable()) {
      return new EpollEventLoopGroup(0, factory); // 0 = calculated by Netty (usually CPU cores * 2)
    } else if (KQueue.isAvailable()) {
      return new KQueueEventLoopGroup(0, factory);
    } else {
      return new NioEventLoopGroup(0, factory);
    }
  }

  /**
   * Boss threads are also daemons, named fastmeta-netty-boss-1 onward; the group is fixed at one
   * thread.
   */
  private EventLoopGroup createBossGroup() {
    Log.info("Initializing Netty Boss EventLoopGroup (first server use)...", "transport", TRANSPORT_NAME);

    ThreadFactory factory =
        new ThreadFactory() {
          private final AtomicInteger threadNumber = new AtomicInteger(1);

          @Override
          public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "fastmeta-netty-boss-" + threadNumber.getAndIncrement());
            t.setDaemon(true);
            return t;
          }
        };

    if (Epoll.isAvailable()) {
      return new EpollEventLoopGroup(1, factory);
    } else if (KQueue.isAvailable()) {
      return new KQueueEventLoopGroup(1, factory);
    } else {
      return new NioEventLoopGroup(1, factory);
    }
  }

  /**
   * Lazy setup with no lock: two callers may each build a group. Only one compareAndSet from null
   * succeeds. The loser shuts its own group down and loops, and its next read returns the winner's
   * group. So at most one worker group is ever published.
   */
  private EventLoopGroup ensureWorkerInitialized() {
    while (true) {
      EventLoopGroup currentGroup = workerGroupRef.get();
      if (currentGroup != null) {
        return currentGroup;
      }

      EventLoopGroup newGroup = createWorkerGroup();

      if (workerGroupRef.compareAndSet(null, newGroup)) {
        Log.info("Netty WorkerGroup started using $transport transport", "transport", TRANSPORT_NAME);
        return newGroup;
      }

      shutdownGroup(newGroup);
    }
  }

  /**
   * Same compareAndSet race handling as ensureWorkerInitialized, applied to the single-thread boss
   * group.
   */
  private EventLoopGroup ensureBossInitialized() {
    while (true) {
      EventLoopGroup currentGroup = bossGroupRef.get();
      if (currentGroup != null) {
        return currentGroup;
      }

      EventLoopGroup newGroup = createBossGroup();

      if (bossGroupRef.compareAndSet(null, newGroup)) {
        Log.info("Netty BossGroup started using $transport transport", "transport", TRANSPORT_NAME);
        return newGroup;
      }

      shutdownGroup(newGroup);
    }
  }

  private void shutdownGroup(EventLoopGroup group) {
    if (group == null) return;
    // Quiet period 0 and timeout 5 seconds; this call starts shutdown and returns without waiting
    // for the threads to end.
    group.shutdownGracefully(0, 5, TimeUnit.SECONDS);
  }

  /**
   * The count goes up before the group is ensured, so the worker group exists by the time a client
   * or server constructor runs.
   */
  public void acquireSharedResources() {
    refCounter.incrementAndGet();
    ensureWorkerInitialized();
  }

  public void releaseSharedResources() {
    refCounter.decrementAndGet();
  }

  @Override
  public void close() {
    // Only lowers the count by one; the event loop groups are left running.
    releaseSharedResources();
  }

  public Class<? extends ServerChannel> getServerChannelClass() {
    return SERVER_CHANNEL_CLASS;
  }

  public Class<? extends Channel> getClientChannelClass() {
    return CLIENT_CHANNEL_CLASS;
  }

  public EventLoopGroup getWorkerGroup() {
    return ensureWorkerInitialized();
  }

  public EventLoopGroup getBossGroup() {
    return ensureBossInitialized();
  }

  @Override
  public <LT, RT extends RemoteApi> RT makeClient(
      URI uri, FastMetaApi<LT, ?> localApiMeta, FastMetaApi<?, RT> remoteApiMeta, LT localApi) {
    // Resources are acquired first so the client constructor can use the worker group. On any
    // exception the count is given back and the same exception is rethrown.
    acquireSharedResources();
    try {
      NettyFastMetaClient<LT, RT> client =
          new NettyFastMetaClient<>(this, uri, localApiMeta, remoteApiMeta, localApi);
      // The caller gets the remote proxy from the client's MetaContext, not the client object
      // itself.
      return client.getMetaContext().makeRemote(remoteApiMeta);
    } catch (Exception e) {
      releaseSharedResources();
      throw e;
    }
  }

  @Override
  public <LT> MetaContext makeClient(URI uri, FastMetaApi<LT, ?> localApiMeta, LT localApi) {
    throw new UnsupportedOperationException("Netty simple client not yet implemented");
  }

  @Override
  public <LT> FastMetaServer<LT> makeServer(
      URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory, Supplier<MetaContext> contextFactory) {
    // Acquire, then log, then construct; a constructor failure releases the count and rethrows.
    // The server is built with null as its fourth argument.
    acquireSharedResources();

    Log.info("Creating Netty FastMeta server", "uri", uri);
    try {
      return new NettyFastMetaServer<>(this, uri, localApiMeta, null, localApiFactory);
    } catch (Exception e) {
      releaseSharedResources();
      throw e;
    }
  }

  @Override
  public <LT> MetaContext makeClient(URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory) {
    return null;
  }

  @Override
  public <LT> FastMetaServer<LT> makeServer(
    URI uri, FastMetaApi<LT, ?> localApiMeta, AFunction<MetaContext, LT> localApiFactory) {
    // Same flow as the four-argument makeServer: count up, build the server, count down and
    // rethrow if construction throws.
    acquireSharedResources();

    Log.info("Creating Netty FastMeta server", "uri", uri);
    try {
      return new NettyFastMetaServer<>(this, uri, localApiMeta, null, localApiFactory);
    } catch (Exception e) {
      releaseSharedResources();
      throw e;
    }
  }
}
