/*
 * Worker body of a c task: marks it started, lowers priority, runs c and posts the result.
 */
package com.welvaren.xutils.d;

import android.os.Process;

class d extends h {

	final c a;

	d(c owner) {
		super();
		this.a = owner;
	}

	@Override
	public Object call() {
		a.g.set(true);
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		return a.d(a.c(b));
	}

}
