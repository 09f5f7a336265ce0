/*
 * Keeps one process-wide list of reader servers, ranked by measured delay, and picks one for
 * callers. At start the list comes from SharedPreferences, or else from the preferred servers in
 * ManagerInfo. It is replaced when getService authenticates against the management host and reads
 * a SERVICES array; checkNetwork probes each entry and re-sorts the list. fastServer and
 * fastServerUicom read the list head under the list's monitor and fall back to the preferred
 * server, and fastServerUicom notifies lock when the head looks slow or failed. The static context
 * holds the connectivity receiver, which also notifies lock when the network returns, and upload
 * sends a file to the management host.
 */
package com.renletro.reader;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renletro.protocol.transport.ProtocolException;
import com.renletro.protocol.transport.ProtocolSession;
import com.renletro.protocol.message.packet.ProtocolPacket;
import com.renletro.protocol.message.packet.ProtocolRequest;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 通过后台验证并获取服务列表<br>
 * 前台业务系统通过调用fastServer()获取一个可以使用的服务<br>
 * 后台返回的服务列表保存在SHAREDPREFERENCE_NAME中，启动时优先使用本地保存的列表（如没有则使用默认数据）<br>
 */
public class ReaderManagerService {

	public final static String SHAREDPREFERENCE_NAME = "READERMANAGER_SERVER_LIST";
	/**
	 * Ten minutes in milliseconds; the starting value of updateListSpan.
	 */
	public final static long MAX_UPDATE_LIST_SPAN = 10 * 60 * 1000;
	/**
	 * One minute in milliseconds; the starting value of checkServiceSpan.
	 */
	public final static long MAX_CHECK_SERVER_SPAN = 60 * 1000;


	private ReaderManagerService(Context context, ManagerInfo managerInfo){
		// The context is static, so a new instance replaces the context that every later call
		// uses.
		ReaderManagerService.context = context;
		this.managerInfo = managerInfo;
		// Orders servers by priority, which holds a delay in milliseconds, but only a gap larger
		// than 1000 counts. For example, 150 against 900 gives -750, so it returns 0 and the
		// stable Collections.sort keeps their order. 150 against Integer.MAX_VALUE gives -1, so a
		// failed server moves behind.
		serverComparator = new Comparator() {
			public int compare(Object o1, Object o2) {
				// Objects of any other type compare as equal.
				if(o1 instanceof ReaderServerInfo
						&& o2 instanceof ReaderServerInfo){
					ReaderServerInfo one = (ReaderServerInfo)o1;
					ReaderServerInfo two = (ReaderServerInfo)o2;
					int result = one.priority() - two.priority();
					if(result < 0){
						return Math.abs(result) > 1000? -1 : 0;
					}else if(result > 0){
						return Math.abs(result) > 1000? 1 : 0;
					}else{
						return 0;
					}
				}
				return 0;
			}
		};	
	}


	///////////////////////////////////////////////////////////////////////
	//	实例获取-初始化-获取
	///////////////////////////////////////////////////////////////////////
	public static ReaderManagerService getManager() {
		// Lazily builds the default instance with no context, so no receiver is registered and no
		// cache is read until iniManager supplies one.
		if(null == instance){
			setDefualt(null);
		}
		return instance;
	}

	public static ReaderManagerService iniManager(Context context){
		if(null == instance){
			setDefualt(context);
		}else{
			// On a second call the receiver moves to the new context: it is unregistered from the
			// old one first, then registered again.
			if(null != ReaderManagerService.context)
				try
				{
					ReaderManagerService.context.unregisterReceiver(instance.connectivityReceiver);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			ReaderManagerService.context = context;
			instance.registerReceiver();
		}
		return instance;
	}

	private static void setDefualt(Context context) {
		instance = new ReaderManagerService(context, new ManagerInfo());
		// Default management endpoint, with authorise switched on.
		instance.getManagerInfo().host("203.0.113.12").port(6100).authorise(true);
		ReaderServerInfo serviceInfo = new ReaderServerInfo().name("东方节点").host("203.0.113.11").port(6000);
		// The default preferred server is returned by fastServer whenever the list has nothing
		// usable.
		instance.getManagerInfo().preferServer(serviceInfo);
		// registerReceiver does nothing while context is null, which is the case when called from
		// getManager.
		instance.registerReceiver();
		StatusReporter.init("");
	}

	public ManagerInfo getManagerInfo() {
		return managerInfo;
	}

	/**
	 * Only changes host and port; the preferred server and credentials stay as they were.
	 */
	public ReaderManagerService intManagerHost(String host, int port){
		managerInfo.host(host).port(port);
		return this;
	}

	public ReaderManagerService intManagerAccess(String name, String password){
		managerInfo.accessAccount(name).accessPassword(password);
		return this;
	}

	public ReaderManagerService setManagerInfo(ManagerInfo managerInfo){
		this.managerInfo = managerInfo;
		return this;
	}

	/**
	 * stopRequested starts true, so the first start launches one ServerListUpdater. Later calls
	 * only reload the list until quit sets the flag again.
	 */
	public synchronized void start() {
		initReaderServers();
		if(stopRequested){
			stopRequested = false;
			new ServerListUpdater(this).start();
		}
	}

	private void initReaderServers(){
		// A cached list wins over the preferred servers even when it is stale; an empty cached
		// string counts as no cache.
		List servers = loadFromCache();//首先从本地加载服务器列表
		if(null == servers || servers.size() == 0){
			servers = managerInfo.preferServers();
		}

		// The list is replaced in place rather than reassigned, because other code locks on and
		// hands out this same object.
		synchronized(serverList){
			serverList.clear();
			serverList.addAll(servers);
		}
	}

	public void quit(){
		try
		{
			// The flag is set before the receiver is removed and lock is notified, so a thread
			// woken by the notify sees the stop request.
			stopRequested = true;
			if(null != context)
				context.unregisterReceiver(connectivityReceiver);
			synchronized(lock){
				lock.notify();
			}	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	///////////////////////////////////////////////////////////////////////
	//	定义一个和服务器相比较的比较器，按延迟大小排列
	///////////////////////////////////////////////////////////////////////
	private Comparator serverComparator;

	///////////////////////////////////////////////////////////////////////
	//	服务器检测能力
	///////////////////////////////////////////////////////////////////////
	public int checkServerNetWork(ReaderServerInfo server, int number){
		// Measures the average round-trip time to a server's manage port, mport, not its service
		// port. Each round opens a new socket with a 5 second connect timeout and a 10 second read
		// timeout, then times one write and one read. For example, three rounds of 40, 50 and 60
		// ms give 150 / 3 = 50. Any failure, even in the last round, returns -1 for the whole
		// check.
		ProtocolSession session = null;
		Socket socket = null;
		try
		{
			// Zero or a negative count means the default of three rounds.
			if (number <= 0)
				number = 3;
			int lapse = 0;
			ProtocolRequest request = new ProtocolRequest()
			.put("SEND_TIME", new Date().getTime())
			.put("TXT", "ABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZABCDEFGHIJKLMNOPQRSTUVWXYZ");
			request.setType((byte)0x06);
			long start;
			for (int i = 0; i < number; i++)
			{
				socket = null;
				session = null;
				try
				{
					socket = new Socket();
					socket.setTcpNoDelay(true);
					socket.setReceiveBufferSize(512);
					socket.setSendBufferSize(512);
					socket.setSoTimeout(10 * 1000);
					socket.setTrafficClass(0x12);
					socket.connect(new InetSocketAddress(server.host(),server.mport()), 5000);
					session = ProtocolSession.open(socket, null, null);
					// The timer starts after connect and session setup, so only the request and
					// reply are measured.
					start = System.currentTimeMillis();
					session.write(request);
					session.read();
					lapse += System.currentTimeMillis() - start;
					// A 200 ms pause between rounds, but none after the last one.
					if (i < number - 1)
						Thread.sleep(200);
				}
				finally
				{
					// Closing the session covers the socket; the socket is closed alone only when
					// the session was never opened.
					if (session != null)
						session.close(false);
					else if (socket != null)
						socket.close();
				}
			}
			// Integer division, so the fractions of a millisecond are dropped.
			return lapse / number;
		}
		catch (Exception e)
		{
			LogUtil.error(TAG, "", e);
			return -1;
		}
	}

	/**
	 * True only if the active network exists, is available and is connected; a null context gives
	 * false.
	 */
	final boolean isNetWorkEnable(Context context){
		if(null == context){
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		boolean isValid = false;
		if (info != null && info.isAvailable())
			isValid = info.isConnected();
		return isValid;
	}

	/**
	 * A flag set and read by callers; nothing else in this class reads it.
	 */
	protected boolean busy;
	public boolean IsBusy(){
		return busy;
	}

	public void setIsBusy(boolean busy){
		this.busy = busy;
	}
	
	///////////////////////////////////////////////////////////////////////
	//	检测服务结果列表中的网络情况
	///////////////////////////////////////////////////////////////////////
	public synchronized void checkNetwork(final List servers){
		{
			// A null argument means the live serverList is probed and sorted in place.
			List sl = null == servers? serverList: servers;
			if(null == sl ||  sl.size() == 0){
				return;
			}
			long start = System.currentTimeMillis();
			ReaderServerInfo[] aInfo;
			// Probes run over an array snapshot, so the list can change while they run.
			synchronized(sl){
				aInfo = (ReaderServerInfo[])sl.
				toArray(new ReaderServerInfo[sl.size()]);
			}
			// Each HostInfoProbe reports through serverError and the shared countdown. This thread
			// then waits on the countdown's monitor until isFinished is true.
			ProbeCountdown countdown = new ProbeCountdown(this,
					0,aInfo.length);

			if(null != aInfo){
				for(ReaderServerInfo info: aInfo){
					new HostInfoProbe(info, countdown) {
						public void execute(final int response) {
							serverError(checkedhost, response);
						}
					}.start();
				}
			}
			try
			{
				synchronized(countdown)
				{
					while(!countdown.isFinished())
					{
						countdown.wait();
					}
				}
			}
			catch (Exception e)
			{
				LogUtil.error(TAG, "", e);
			}
			// A final sort after all probes, because serverError only re-sorts serverList, not a
			// list passed in.
			synchronized(sl)
			{
				Collections.sort(sl, serverComparator);
			}
			if(null != aInfo){
				for(ReaderServerInfo info: aInfo){
					LogUtil.debug(TAG, "检测结果：" + info.host() + ":" + info.port() + "\t" + info.priority());
					StatusReporter.report("检测结果：" + info.host() + ":" + info.port() + "\t" + info.priority());
				}
			}
			LogUtil.debug(TAG, "检测完毕,共" + sl.size() + "个服务器,耗时：" + (System.currentTimeMillis() - start) + "毫秒");
		}	
	}

	
	///////////////////////////////////////////////////////////////////////
	//	检测建议服务器列表中的网络情况
	///////////////////////////////////////////////////////////////////////
	public synchronized void checkPreferServerNetwork() 
	{
		new Thread(){
			public void run(){
				// Gives this worker thread a Looper before the check runs.
				Looper.prepare();
				if(null != managerInfo && null != managerInfo.preferServer()){
					ReaderServerInfo server = managerInfo.preferServer();
					// One round only; a failure is stored as Integer.MAX_VALUE. The result is only
					// written into priority here, because serverError leaves the preferred server
					// unchanged.
					int response = checkServerNetWork(server, 1);
					server.priority(response < 0 ? Integer.MAX_VALUE : response);
					serverError(server, response);
				}
			}
		}.start();
	}

	///////////////////////////////////////////////////////////////////////
	//	查找最快的非超时的服务
	///////////////////////////////////////////////////////////////////////
	public ReaderServerInfo fastServerUicom() {
		// Prefers the configured server by its priority. 0 means not yet checked, so a check
		// starts and it is returned at once. 1 to 200 returns it. Above 200 a check starts and the
		// list is consulted. Integer.MAX_VALUE goes to the list without a new check. For example,
		// preferred 350 and list head 120 gives the list head.
		ReaderServerInfo info = null;
		if(null != managerInfo){
			info = managerInfo.preferServer();
			if(null != info){
				if(info.priority() == 0){
					checkPreferServerNetwork();//启动检测服务
					return info;
				}else if(info.priority() != Integer.MAX_VALUE
						&& info.priority() <= 200){//检测服务通畅，返回首选服务
					return info;
				}else if(info.priority() != Integer.MAX_VALUE
						&& info.priority() > 200){//延迟过大，启动检测服务
					checkPreferServerNetwork();//启动检测服务
				}
			}
		}
		synchronized(serverList){
			if(null != serverList && serverList.size() > 0){
				info = (ReaderServerInfo)serverList.get(0);
				// A failed list head resets both timers to 0 and notifies lock, then drops through
				// to the preferred server.
				if(info.priority() == Integer.MAX_VALUE){//服务出错误，立即更新
					LogUtil.debug(TAG, "从服务器列表中获取,服务器连接超时");
					StatusReporter.report("从服务器列表中获取,服务器连接超时");
					lastCheckTime = 0;
					lastUpdateTime = 0;
					synchronized(lock){
						lock.notify();
					}
					info = null;
				}else{
					// A slow but working head is still returned; only lastUpdateTime is reset
					// before notifying lock.
					if(info.priority() > 200){//延迟过大，立即更新列表
						lastUpdateTime = 0;
						synchronized(lock){
							lock.notify();
						}
					}
					LogUtil.debug(TAG, "从服务器列表中获取");
					StatusReporter.report("从服务器列表中获取");
				}
			}else{
				info = null;
			}
		}
		// && binds tighter than ||, so this falls back when no server was chosen, or when the
		// chosen server has no host.
		if(null == info && null != managerInfo.preferServer()
				|| null != info && (null == info.host() || "".equals(info.host()))){
			LogUtil.debug(TAG, "从默认配置中获取");
			StatusReporter.report("从默认配置中获取");
			info = managerInfo.preferServer();
		}
		if(null != info){
			LogUtil.debug(TAG, info.host() + ":" + info.port() + "-" + info.priority());
			StatusReporter.report(info.host() + ":" + info.port() + "-" + info.priority());
		}
		return info;
	}

	///////////////////////////////////////////////////////////////////////
	//	查找最快的非超时的服务
	///////////////////////////////////////////////////////////////////////
	public ReaderServerInfo fastServer() {
		// Uses the list head unless the list is empty or the head failed. A slow head is still
		// returned, because no delay limit is checked here.
		ReaderServerInfo info = null;
		synchronized(serverList){
			info = serverList.size() > 0? (ReaderServerInfo)serverList.get(0): null;
			if(null == info || info.priority() == Integer.MAX_VALUE){//没有可用的后台服务时，使用默认服务
				LogUtil.debug(TAG, "由于没有可用的后台服务，或者后台服务延迟超过200毫秒，使用默认的服务" + managerInfo.preferServer());
				info = managerInfo.preferServer();
			}else
				LogUtil.debug(TAG, "使用服务 " + info);
		}
		return info;
	}

	///////////////////////////////////////////////////////////////////////
	//	获取后台服务结果列表
	///////////////////////////////////////////////////////////////////////
	public synchronized int getService(){
		return getService(true);
	}


	///////////////////////////////////////////////////////////////////////
	//	后台通信能力
	///////////////////////////////////////////////////////////////////////
	final ProtocolPacket send(final ProtocolPacket request, final String host, final int port) throws UnknownHostException, IOException, ProtocolException 
	{
		Socket socket = new Socket();
		ProtocolSession session = null;
		try
		{
			socket.connect(new InetSocketAddress(host, port), 5000);
			session = ProtocolSession.open(socket, null, null);
			session.write(request);
			ProtocolPacket response = session.read();
			// A reply of type -2 becomes a ProtocolException, which getService reports as an
			// authentication failure (-2).
			if (-2 == response.getType()) {
				throw new ProtocolException();
			}
			return response;
		}
		finally
		{
			// session.close(true) here, where the probe uses close(false); the plain socket is
			// closed only if the session never opened.
			if (session != null)
				session.close(true);
			else
				socket.close();
		}
	}

	///////////////////////////////////////////////////////////////////////
	//	获取后台服务结果列表
	///////////////////////////////////////////////////////////////////////
	public synchronized int getService(boolean check) {
		// Returns 0 on success. -1 means no ManagerInfo, a reply of the wrong kind, or a
		// connection error. -2 means a non-zero result code or a ProtocolException. -3 means the
		// server sent an empty list, and then the list is reset to the preferred servers.
		if(null == managerInfo)
			return -1;
		List servers = new ArrayList();
		try
		{
			ProtocolRequest request = new ProtocolRequest();
			String sn = managerInfo.deviceSn();
			// An empty or missing serial is replaced by a fixed placeholder, so the request always
			// carries DEVICE_SN.
			if (null == sn || "".equals(managerInfo.deviceSn())) {
				sn = "FFFFFFFFFF";
			}
			request.put("ACCESS_ACCOUNT", managerInfo.accessAccount())
			.put("ACCESS_PASSWORD", managerInfo.accessPassword())
			.put("DEVICE_SN", sn)
			.put("DEVICE_CONNECT_METHOD", managerInfo.connectMethod())
			.put("BUSINESS_DATA", managerInfo.datas())
			.put("TERMINAL", Build.MANUFACTURER + " " + Build.MODEL).put(
					"TERMINAL_VERSION",
					Build.VERSION.RELEASE == null ? ""
							: Build.VERSION.RELEASE).put(
									"DRIVER_VERSION", managerInfo.driverVersion());
			request.setType((byte) 2);
			LogUtil.debug(TAG, "正在连接后台服务器 " + managerInfo.host() + ":" + managerInfo.port());
			StatusReporter.report("正在连接后台服务器 " + managerInfo.host() + ":" + managerInfo.port());
			ProtocolPacket response = send(request, managerInfo.host(), managerInfo.port());
			if (response instanceof ProtocolRequest) {
				ProtocolRequest reply = (ProtocolRequest) response;
				if(reply.getResultCode().intValue() != 0){
					LogUtil.debug(TAG, "认证失败 ");
					return -2;
				}
				JSONArray services = (JSONArray)reply.get("SERVICES");
				// New entries carry no measured priority until checkNetwork probes them.
				for (int i = 0; i < services.size(); i++) {
					JSONObject service = services.getJSONObject(i);
					servers.add(new ReaderServerInfo()
					.host(service.getString("IP"))
					.port(service.getInteger("PORT").intValue())
					.mport(service.getInteger("MANAGE_PORT").intValue()));			
				}
				// Probing happens before the swap, so fastServer keeps reading the old list until
				// the new one is ranked.
				if (check) {
					checkNetwork(servers);
				}
				// The list is replaced under its own monitor, so readers never see it half filled.
				synchronized(serverList) {
					serverList.clear();
					serverList.addAll(servers.size() == 0? managerInfo.preferServers(): servers);
				}
				LogUtil.debug(TAG, "获取列表成功 :" + serverList.size());
				StatusReporter.report("获取列表成功 :" + serverList.size());
				if (servers.size() == 0)
					return -3;
				return 0;
			}
			LogUtil.debug(TAG, "返回数据格式不正确 ");
			return -1;
		}
		catch(ProtocolException e){
			LogUtil.debug(TAG, "认证失败 ");
			StatusReporter.report("认证失败");
			LogUtil.error(TAG, "", e);
			return -2;
		}
		catch (Exception e)
		{
			LogUtil.debug(TAG, "连接管控系统失败");
			StatusReporter.report("连接管控系统失败");
			LogUtil.error(TAG, "", e);
		}
		return -1;
	}


	/**
	 * 单例
	 */
	private static ReaderManagerService instance = null;

	static String TAG = "ReaderManager";
	static Context context;
	boolean stopRequested = true;
	private List serverList = new ArrayList();
	ManagerInfo managerInfo;
	Object lock = new Object();

	/**
	 * Both spans can only be raised or lowered to 5000 ms or more; smaller values are ignored and
	 * the old span stays.
	 */
	long updateListSpan = MAX_UPDATE_LIST_SPAN;
	long checkServiceSpan = MAX_CHECK_SERVER_SPAN;

	/**
	 * fastServerUicom sets these to 0 before notifying lock.
	 */
	long lastCheckTime = 0;
	long lastUpdateTime = 0;

	public ReaderManagerService setUpdateListSpan(long updateListSpan) {
		if(updateListSpan >= 5 * 1000)
			this.updateListSpan = updateListSpan;
		return this;
	}

	public ReaderManagerService setCheckServiceSpan(long checkServiceSpan) {
		if(checkServiceSpan >= 5 * 1000)
			this.checkServiceSpan = checkServiceSpan;
		return this;
	}

	/**
	 * 上传文件到管控服务器
	 * @param file 要上传的文件
	 * @return  -1 没有管控配置  -2 连接服务器失败 -3 通信异常 -4 服务端拒绝接收文件传输 -5 服务端文件接收失败 0 传输成功
	 */
	@SuppressLint("SimpleDateFormat")
	public int upload(File file){
		if(null == managerInfo){
			return -1;
		}
		// Three pattern letters for the year still print the full year in SimpleDateFormat.
		SimpleDateFormat format = new SimpleDateFormat("yyy-MM-dd");
		Socket socket = null;
		DataInputStream dis = null;
		DataOutputStream dos = null;
		FileInputStream fis = null;
		String id = null; 
		// With no context, or if reading the device id throws, the terminal id is an empty string.
		if(null != context){
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			try{
				id = tm.getDeviceId();
			}catch(Exception e){
				e.printStackTrace();
				id = "";
			}
		}else
			id = "";
		try
		{
			ProtocolRequest request = new ProtocolRequest();
			request
			.put("ACCESS_ACCOUNT", managerInfo.accessAccount())
			.put("ACCESS_PASSWORD", managerInfo.accessPassword())
			.put("FILE_NAME", file.getName())
			.put("FILE_SIZE", file.length())
			.put("FILE_DATE", format.format(new Date()))
			.put("TERMINAL_ID", null == id? "": id)
			.put("TERMINAL_TYPE", "Android");
			// Type 0x32 with flag 0 marks this request as a file upload; the raw file bytes follow
			// on the same stream.
			request.setType((byte)0x32).setFlag((byte)0);
			try{
				// This socket has no connect timeout; any failure to open it returns -2.
				socket = new Socket(managerInfo.host(), managerInfo.port());
			}catch(Exception e){
				e.printStackTrace();
				return -2;
			}
			try{
				dos = new DataOutputStream(socket.getOutputStream());
				dis = new DataInputStream(socket.getInputStream());
				ProtocolSession session = ProtocolSession.wrap(dis, dos);
				session.write(request);
				// The first reply's status 0 means the server will accept the file; anything else
				// returns -4 before any bytes are sent.
				if(session.read().getStatus() == 0){
					StatusReporter.report("认证成功，服务端准备接受文件传输");
				}else{
					StatusReporter.report("认证失败，服务端不允许进行文件传输");		
					return -4;
				}
				fis = new FileInputStream(file);
				int len = -1;
				byte[] data = new byte[1024];
				// The file is copied in 1024-byte chunks straight onto the stream, with no framing
				// of its own; FILE_SIZE tells the server how many bytes to expect.
				while((len = fis.read(data)) != -1){
					dos.write(data, 0, len);
				}
				dos.flush();
				// A second reply reports whether the server received the whole file: 0 returns 0,
				// anything else returns -5.
				if(session.read().getStatus() == 0){
					StatusReporter.report("服务端文件接收成功");
					return 0;
				}else{
					StatusReporter.report("服务端文件接收失败");	
					return -5;
				}
			}catch(Exception e){
				e.printStackTrace();
				return -3;
			}finally{
				// The streams are closed before the socket, and the file input is closed
				// separately, so a failed close does not skip the file.
				if(null != socket){
					try{
						if(null != dos)
							dos.close();
						if(null != dis)
							dis.close();
						socket.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				if(null != fis){
					try{
						fis.close();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return -3;
		}
	}

	public void clearLocalService(){
		if(null != context){
			SharedPreferences settings = context.getSharedPreferences(SHAREDPREFERENCE_NAME, 0);
			SharedPreferences.Editor editor = settings.edit();
			// An empty string is what loadFromCache treats as no cache, so the next start falls
			// back to the preferred servers.
			editor.putString("SERVER", "");
			editor.commit();
		}
	}

	final void saveToCache(){
		if(null != context){
			synchronized(serverList){
				// An empty list is never written, so a failed update cannot wipe a good cached
				// list.
				if(serverList.size() != 0){
					SharedPreferences settings = context.getSharedPreferences(SHAREDPREFERENCE_NAME, 0);
					JSONArray li = new JSONArray();
					for(ReaderServerInfo info: (List<ReaderServerInfo>)serverList){
						JSONObject ri = new JSONObject();
						ri.put("host", info.host());
						ri.put("port", info.port());
						ri.put("mport", info.mport());
						ri.put("priority", info.priority());
						li.add(ri);
					}
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("SERVER", li.toJSONString());
					editor.commit();
				}
			}
		}
	}

	private List loadFromCache(){
		List result = null;
		if(null != context){
			SharedPreferences settings = context.getSharedPreferences(SHAREDPREFERENCE_NAME, 0);
			String server = settings.getString("SERVER", "");
			if(!"".equals(server)){
				// Each entry holds host, port, mport and priority, the shape written by
				// saveToCache.
				JSONArray servers = JSON.parseArray(server);
				List list = new ArrayList();
				for (int i = 0; i < servers.size(); i++) {
					JSONObject service = servers.getJSONObject(i);
					Integer priority = service.getInteger("priority");
					list.add(new ReaderServerInfo()
					.host(service.getString("host"))
					.port(service.getIntValue("port"))
					.mport(service.getIntValue("mport"))
					.priority(priority == null? 0: priority.intValue()));			
				}
				result = list;
				LogUtil.debug(TAG, "成功加载本地数据");
				StatusReporter.report("成功加载本地数据");
			}
		}
		return result;
	}
	
	public void serverError(ReaderServerInfo server, int response) {
		// The preferred server is never changed or sorted here. A response of 0 is taken as
		// failure and stored as Integer.MAX_VALUE; the list is re-sorted either way.
		if (null != server && !server.equals(managerInfo.preferServer())) {
			synchronized (serverList) {
				if (response == 0) {
					server.priority(Integer.MAX_VALUE);
				}
				Collections.sort(serverList, serverComparator);
			}
		}
	}

	/**
	 * Returns the live list, not a copy; callers should lock on it as this class does.
	 */
	public List servers(){
		return serverList;
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Only a change that leaves the device connected wakes threads waiting on lock; losing
			// the network is ignored.
			if(isNetWorkEnable(context)){
				LogUtil.debug(TAG, "网络环境正常");
				StatusReporter.report("网络环境正常");
				synchronized(lock){
					lock.notify();
				}
			}
		}
	};

	private void registerReceiver(){
		if(null != context)
			try
		{
				// Listens for connectivity changes; a failure to register is printed and the
				// service keeps running without the receiver.
				IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				context.registerReceiver(connectivityReceiver, filter);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}		
}
