/*
 * Loops until stopRequested is seen under the lock. A due list refresh wins over a due check and
 * also resets the check time, so no check follows straight after it. The thread then sleeps until
 * the earlier of the two deadlines.
 */
package com.renletro.reader;

/**
 * 后台更新线程：每 updateListSpan 重新获取服务列表，每 checkServiceSpan 检测一次列表，
 * 结果保存到本地；其间在 lock 上等待，quit、fastServerUicom 和网络变化时被唤醒
 */
public class ServerListUpdater extends Thread {
	private final ReaderManagerService service;

	public ServerListUpdater(ReaderManagerService service) {
		this.service = service;
		setDaemon(true);
	}

	public void run() {
		while (true) {
			synchronized (service.lock) {
				if (service.stopRequested)
					return;
			}
			long now = System.currentTimeMillis();
			if (now - service.lastUpdateTime >= service.updateListSpan) {
				service.getService();
				service.lastUpdateTime = service.lastCheckTime = System.currentTimeMillis();
				service.saveToCache();
			} else if (now - service.lastCheckTime >= service.checkServiceSpan) {
				service.checkNetwork(null);
				service.lastCheckTime = System.currentTimeMillis();
				service.saveToCache();
			}
			long next = Math.min(service.lastUpdateTime + service.updateListSpan,
					service.lastCheckTime + service.checkServiceSpan);
			synchronized (service.lock) {
				long wait = next - System.currentTimeMillis();
				// Tested under the lock so a stop set just before waiting is not slept through; an
				// interrupt ends the thread.
				if (!service.stopRequested && wait > 0) {
					try {
						service.lock.wait(wait);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}
}
