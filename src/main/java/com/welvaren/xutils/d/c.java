/*
 * Abstract one-shot background task. The constructor links a d, whose call runs the abstract c on
 * a worker thread, to an e future; a() starts it once through the given executor after the a()
 * hook. Results and progress go to the static b as messages with codes 1 and 2. The g flag, set
 * when the worker starts, decides whether the future's done path posts a result itself.
 */
package com.welvaren.xutils.d;

import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class c {

	private static final g b = new g();
	public static final Executor a = new i();
	/**
	 * Guards a(Executor, ...) so each instance can start only once.
	 */
	private volatile boolean executed = false;
	private final AtomicBoolean cancelled = new AtomicBoolean();
	/**
	 * Set by d.call as soon as the worker starts; read by c(Object) to avoid posting a result
	 * twice.
	 */
	final AtomicBoolean g = new AtomicBoolean();
	private final h c;
	private final FutureTask d;

	public c() {
		c = new d(this);
		d = new e(this, c);
	}

	// Posts the result only if the worker never started
	void c(Object result) {
		// Once the worker has started, its own d(...) call already posts the result, so this posts
		// only when the task was cancelled before running.
		if (!g.get()) {
			d(result);
		}
	}

	// Sends the result to the handler
	Object d(Object result) {
		// Message code 1 carries this task and the result; the same value is returned so d.call
		// can pass it on.
		b.obtainMessage(1,
				new f(this, result)).sendToTarget();
		return result;
	}

	final void e(Object result) {
		// A cancelled task gets b(result), which by default calls b(); otherwise a(result)
		// receives the result.
		if (c()) {
			b(result);
		} else {
			a(result);
		}
	}

	public final c a(Executor exec , b callback
			, Object... args) {
		// A second call throws IllegalStateException.
		if (executed) {
			throw new IllegalStateException(
					"Cannot execute task: the task is already executed.");
		} else {
			executed = true;
			a();
			// These args become the parameters d.call passes to the abstract c, so they are stored
			// before the executor gets the task.
			c.b = args;
			exec.execute(new n(callback,d));
			return this;
		}
	}

	// Runs on the worker thread
	protected abstract Object c(Object... params);

	protected void a() {

	}

	protected void a(Object result) {

	}

	public final boolean c() {
		return cancelled.get();
	}

	protected void b() {

	}

	protected void b(Object result) {
		b();
	}

	protected void b(Object... values) {

	}

	// Sends progress values to the handler unless cancelled
	protected final void d(Object... values) {
		// Message code 2; progress is dropped once the task is cancelled.
		if (!c()) {
			b.obtainMessage(2,
					new f(this, values)).sendToTarget();
		}
	}
}
