/*
 * Shared by all probe threads of one round and guarded by its own monitor. For example, start 1
 * and count 4 finish after three countDown calls.
 */
package com.renletro.reader;

/**
 * 计数检测线程：从 start 数到 count 时检测完毕，每次计数唤醒等待者
 */
public class ProbeCountdown {
	private final ReaderManagerService service;
	private int done;
	private final int count;

	public ProbeCountdown(ReaderManagerService service, int start, int count) {
		this.service = service;
		this.done = start;
		this.count = count;
	}

	public ReaderManagerService service() {
		return service;
	}

	public synchronized void countDown() {
		done++;
		notifyAll();
	}

	public synchronized boolean isFinished() {
		return done >= count;
	}
}
