/*
 * Future around a c task's worker that, when finished, hands the result, or null after
 * cancellation, to the task's c(Object), which posts only when the worker never started.
 */
package com.welvaren.xutils.d;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

class e extends FutureTask {

	final c a;

	e(c owner, Callable callable) {
		super(callable);
		this.a = owner;
	}

	@Override
	protected void done() {
		try {
			a.c(this.get());
		} catch (InterruptedException e) {
			com.welvaren.xutils.e.c.a(e);
		} catch (ExecutionException e) {
			// A failure inside the worker is rethrown as a RuntimeException wrapping its cause.
			throw new RuntimeException("An error occured while executing "
					 + "doInBackground()", e.getCause());
		} catch (CancellationException e) {
			// Cancellation posts null, but only if the worker had not started.
			a.c((Object) null);
		}
	}

}
