/*
 * Plain mutable description of one reader server; probes update it in place through priority.
 */
package com.renletro.reader;

/**
 * 一个读卡服务：port 为业务端口，mport 为检测用的管理端口；
 * priority 为检测到的延迟（毫秒），0 表示未检测，Integer.MAX_VALUE 表示服务出错
 */
public class ReaderServerInfo {
	private String name;
	private String host;
	private int port;
	private int mport;
	private int priority;

	public String name() { return name; }
	public ReaderServerInfo name(String name) { this.name = name; return this; }

	public String host() { return host; }
	public ReaderServerInfo host(String host) { this.host = host; return this; }

	public int port() { return port; }
	public ReaderServerInfo port(int port) { this.port = port; return this; }

	public int mport() { return mport; }
	public ReaderServerInfo mport(int mport) { this.mport = mport; return this; }

	public int priority() { return priority; }
	public ReaderServerInfo priority(int priority) { this.priority = priority; return this; }

	public String toString() {
		// A null name is dropped with its space; e.g. name s1, host h, port 9000, mport 9001,
		// priority 12 gives "s1 h:9000(9001) priority=12".
		return (null == name ? "" : name + " ") + host + ":" + port + "(" + mport + ") priority=" + priority;
	}
}
