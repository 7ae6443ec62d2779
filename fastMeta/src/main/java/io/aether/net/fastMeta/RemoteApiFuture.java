/*
 * Collects work to be run against a remote API object when a send takes place. One-shot tasks wait
 * in a concurrent FIFO queue, and repeating tasks sit in a set. executeAll builds a fresh remote
 * object from meta for the given context. It drains the queue, then runs every permanent task, all
 * under the log context captured in the constructor.
 */
package io.aether.net.fastMeta;

import io.aether.logger.LNode;
import io.aether.logger.Log;
import io.aether.utils.ConcurrentHashSet;
import io.aether.utils.futures.AFuture;
import io.aether.utils.futures.ARFuture;
import io.aether.utils.interfaces.ABiConsumer;
import io.aether.utils.interfaces.ABiFunction;
import io.aether.utils.interfaces.AConsumer;
import io.aether.utils.interfaces.AFunction;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteApiFuture<T extends RemoteApi> {
	final Queue<ABiConsumer<T, AFuture>> queue      =new ConcurrentLinkedQueue<>();
	final Set<ABiConsumer<T, AFuture>>   permanent  =new ConcurrentHashSet<>();
	final AtomicBoolean flushProcess =new AtomicBoolean();
	final FastMetaApi<?, T> meta;
	final LNode logContext;

	public RemoteApiFuture(FastMetaApi<?, T> meta) {
		this.meta=meta;
		logContext=Log.createContext();
	}
	
	public void run(AConsumer<T> t) {
		run(Log.wrap((T a,AFuture f)->{t.accept(a);}));
	}
	public void run(ABiConsumer<T, AFuture> t) {
		queue.add(Log.wrap(t));
	}
	@SuppressWarnings({"unchecked", "rawtypes"})
	public <R> ARFuture<R>runRes(AFunction<T,ARFuture<R>> t) {
		return runRes((T a, AFuture f) -> t.apply(a));
	}
	
	@SuppressWarnings("unchecked")
	public <R>ARFuture<R>runRes(ABiFunction<T,AFuture,ARFuture<R>> t) {
		ARFuture<R>res=ARFuture.make();
		// res is returned at once but only settles through the task's own future, once executeAll
		// reaches this task.
		run((a,f)->t.apply(a,f).to(res));
		return res;
	}
	
	public void executeAll(FastFutureContext ctx,AFuture sendFuture) {
		try(Log.LogAutoClose ln = Log.context(logContext)){
			T api = meta.makeRemote(ctx);
			while(true) {
				// Polls until null, so tasks added while draining are run in this same pass.
				ABiConsumer<T,AFuture>e = queue.poll();
				if(e==null)break;
				e.accept(api,sendFuture);
			}
			// Permanent tasks are never removed and run on every executeAll, after the queued
			// ones.
			for(ABiConsumer<T, AFuture>t:permanent) {
				t.accept(api,sendFuture);
			}
		}
	}
	
	public void addPermanent(AConsumer<T> task) {
		permanent.add((a,f)->task.accept(a));
	}
	public void addPermanent(ABiConsumer<T, AFuture> task) {
		permanent.add(task);
	}
	
	public boolean isEmpty() {
		// Any permanent task keeps this false even when the queue is empty, and size counts them
		// too.
		return queue.isEmpty() && permanent.isEmpty();
	}
	
	public int size() {
		return queue.size()+permanent.size();
	}
}
