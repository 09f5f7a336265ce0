/*
 * Holds the settings needed to reach and authenticate with the management server, plus the
 * preferred reader server. Values are stored as given, with no checks, and unset fields keep Java
 * defaults: null strings, port 0, authorise false and no preferred server. A configuration can
 * therefore be built in one chained expression, e.g. new
 * ManagerInfo().host(h).port(p).authorise(true), where each step returns the same object.
 */
package com.renletro.reader;

import java.util.ArrayList;
import java.util.List;

/**
 * 管控服务器的连接与认证配置；每个属性的设置方法返回本对象，无参方法读取该属性
 */
public class ManagerInfo {
	private String host;
	private int port;
	private String accessAccount;
	private String accessPassword;
	private String key;
	private boolean authorise;
	private String deviceSn;
	private String connectMethod;
	private String datas;
	private String driverVersion;
	private ReaderServerInfo preferServer;

	public String host() { return host; }
	public ManagerInfo host(String host) { this.host = host; return this; }

	public int port() { return port; }
	public ManagerInfo port(int port) { this.port = port; return this; }

	public String accessAccount() { return accessAccount; }
	public ManagerInfo accessAccount(String accessAccount) { this.accessAccount = accessAccount; return this; }

	public String accessPassword() { return accessPassword; }
	public ManagerInfo accessPassword(String accessPassword) { this.accessPassword = accessPassword; return this; }

	public String key() { return key; }
	public ManagerInfo key(String key) { this.key = key; return this; }

	public boolean authorise() { return authorise; }
	public ManagerInfo authorise(boolean authorise) { this.authorise = authorise; return this; }

	public String deviceSn() { return deviceSn; }
	public ManagerInfo deviceSn(String deviceSn) { this.deviceSn = deviceSn; return this; }

	public String connectMethod() { return connectMethod; }
	public ManagerInfo connectMethod(String connectMethod) { this.connectMethod = connectMethod; return this; }

	public String datas() { return datas; }
	public ManagerInfo datas(String datas) { this.datas = datas; return this; }

	public String driverVersion() { return driverVersion; }
	public ManagerInfo driverVersion(String driverVersion) { this.driverVersion = driverVersion; return this; }

	public ReaderServerInfo preferServer() { return preferServer; }
	public ManagerInfo preferServer(ReaderServerInfo preferServer) { this.preferServer = preferServer; return this; }

	/**
	 * 后台没有可用列表时使用的服务列表：只有首选服务
	 */
	public List<ReaderServerInfo> preferServers() {
		// A fresh list on each call, so callers may change it without touching this object; it is
		// empty, not null, when no preferred server is set.
		List<ReaderServerInfo> list = new ArrayList<ReaderServerInfo>();
		if (null != preferServer)
			list.add(preferServer);
		return list;
	}
}
