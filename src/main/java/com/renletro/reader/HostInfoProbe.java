/*
 * Runs the service's network check for one server with a second argument of 0, treating any
 * negative delay as failure. The countdown advances in finally, so a probe that throws still
 * counts as done.
 */
package com.renletro.reader;

/**
 * 检测一个服务的线程：测得的延迟记为该服务的 priority，失败时记为 Integer.MAX_VALUE；
 * execute 收到 1（可用）或 0（失败），之后计数
 */
public abstract class HostInfoProbe extends Thread {
	protected final ReaderServerInfo checkedhost;
	private final ProbeCountdown countdown;

	public HostInfoProbe(ReaderServerInfo checkedhost, ProbeCountdown countdown) {
		this.checkedhost = checkedhost;
		this.countdown = countdown;
	}

	public abstract void execute(int response);

	public void run() {
		try {
			int lapse = countdown.service().checkServerNetWork(checkedhost, 0);
			checkedhost.priority(lapse < 0 ? Integer.MAX_VALUE : lapse);
			execute(lapse < 0 ? 0 : 1);
		} finally {
			countdown.countDown();
		}
	}
}
