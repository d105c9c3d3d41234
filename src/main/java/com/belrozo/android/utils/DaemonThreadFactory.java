/*
 * Creates daemon threads at normal priority for an executor. The public constructor names them
 * daemon-pool-N-thread-M, where N counts factories built in the process and M counts threads from
 * this factory; for example, the second thread of the first factory is daemon-pool-1-thread-2.
 */
package com.belrozo.android.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class DaemonThreadFactory implements ThreadFactory {

	private static final AtomicInteger poolNumber = new AtomicInteger(1);

	private final ThreadGroup group;

	private final AtomicInteger threadNumber = new AtomicInteger(1);

	private final String namePrefix;

	public DaemonThreadFactory() {
		SecurityManager s = System.getSecurityManager();
		// Uses the security manager's thread group when one is installed, and otherwise the
		// creating thread's group.
		this.group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
		this.namePrefix = "daemon-pool-" + poolNumber.getAndIncrement() + "-thread-";
	}

	private DaemonThreadFactory(String name) {
		SecurityManager s = System.getSecurityManager();
		this.group = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
		this.namePrefix = name + "-daemon-pool-" + poolNumber.getAndIncrement() + "-thread-";
	}

	@Override
	public final Thread newThread(Runnable r) {
		// A stack size of 0 lets the platform choose. The new thread inherits priority and daemon
		// status from its creator, which is why both are reset below.
		Thread t = new Thread(this.group, r, this.namePrefix + this.threadNumber.getAndIncrement(), 0L);
		if (t.getPriority() != Thread.NORM_PRIORITY) {
			t.setPriority(Thread.NORM_PRIORITY);
		}
		if (!t.isDaemon()) {
			t.setDaemon(true);
		}
		return t;
	}
}
