/*
 * Runs device discovery and Wi-Fi setup over UDP. Each request opens a throwaway socket, sends a
 * 28-byte head plus a JSON body to the broadcast address or a given device, and stores the
 * callback for its reply type. Replies reach a separate listener thread bound to LOC_UDP_PORT,
 * which openUDPServer must have started; it packs known replies as "host##port##body" strings into
 * Messages. The Handler splits these, parses the body, adds deviceHost and devicePort, and hands
 * the result to the callback for 3001 to 3005. closeUDPServer stops the listener and drops every
 * callback.
 */
package com.velraria.lib;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velraria.lib.aes.DevicexxMessage;
import com.velraria.lib.bean.PushHead;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class UDPHelper {

	private final String TAG = "UDPHelper";

	private static UDPHelper udpHelper = null;

	//送内监听设备的端口
	private static final int LOC_UDP_PORT = 12517;

	private static final int DEV_UDP_PORT = 12476;

	//送內发现设备所用的广播地址
	private static final String UDP_BROADCAST_IP = CommConfig.UDP_BROADCAST_IP;

	private UDPHelper(){};

	public static synchronized UDPHelper getInstance() {
		if (udpHelper == null) {
			udpHelper = new UDPHelper();
		}
		return udpHelper;
	}


	private UDPSocketServer udpReceiver;

	/**
	 * stop and server are volatile because closeServer changes them from another thread.
	 */
	public class UDPSocketServer extends Thread {
		private volatile DatagramSocket server = null ;
		private volatile boolean stop = false;

		@Override
		public void run() {
			try {
				server  = new DatagramSocket(LOC_UDP_PORT);
				Log.e("[DeviceManager]", "---------------------------------" );
				Log.e("[DeviceManager]", "Server current start......" );
				Log.e("[DeviceManager]", "---------------------------------" );
			} catch (SocketException e) {
			    e.printStackTrace();
			    if (!stop) {
			        closeUDPServer();
			    }
			    return;
			}

			while (!stop){
				try {
					// A fresh 1024-byte buffer is used per packet; a longer datagram is cut to
					// 1024 bytes, and only the received length is copied out.
					DatagramPacket receivePacket = new DatagramPacket(new byte[1024], 1024);
					server.receive(receivePacket);

					byte[] recvByte = Arrays.copyOfRange(receivePacket.getData(), 0, receivePacket.getLength());

					// Packets of 28 bytes or fewer carry no body and are only logged as text and
					// hex.
					if (recvByte.length > 28) {
						PushHead r_head = DevicexxMessage.messageHeadParser(recvByte);

						if (null != r_head) {
							byte[] bodyData = DevicexxMessage.subBytes(recvByte, 28, recvByte.length - 28);
							String devHost = receivePacket.getAddress().getHostAddress();
							int devPort = receivePacket.getPort();

							String body = new String(bodyData);

							Log.i(TAG, "recvDate:" + body);

							Message msg = new Message();
							// An unknown cmdid leaves what at 0, and the packet is dropped below.
							if(3001 == r_head.cmdid){
								msg.what = 3001;
							}
							if(3002 == r_head.cmdid ){
								msg.what = 3002;
							}
							if(3003 == r_head.cmdid ){
								msg.what = 3003;
							}
							if(3004 == r_head.cmdid ){
								msg.what = 3004;
							}
							if(3005 == r_head.cmdid ){
								msg.what = 3005;
							}

							if (msg.what != 0) { //只处理已知命令的包
								// The body goes last so that the Handler's three-way split keeps
								// any "##" inside it, e.g. "h##9##{\"a\":1}" yields h, 9 and the
								// whole JSON.
								msg.obj = String.format("%s##%d##%s", devHost, devPort, body);
								if (handler != null) {
									handler.sendMessage(msg);
								}
							}
						}
						else {
							Log.e(TAG, "Head parse error!");
							Log.i(TAG, "Msg:" + new String(recvByte));
							StringBuilder tempSb = new StringBuilder();
							for (byte b : recvByte) {
								tempSb.append(String.format("%02x ", b));
							}
							Log.i(TAG, "Hex:" + tempSb.toString());
						}
					}
					else {
						Log.e(TAG, "Unknown message!");
						Log.i(TAG, "Msg:" + new String(recvByte));
						StringBuilder tempSb = new StringBuilder();
						for (byte b : recvByte) {
							tempSb.append(String.format("%02x ", b));
						}
						Log.i(TAG, "Hex:" + tempSb.toString());
					}
				} catch (IOException e) {
					// Receive errors are printed and the loop checks stop again; the error raised
					// when closeServer closes the socket therefore ends the loop.
					e.printStackTrace();
				}

			}


		}

		/**
		 * 关闭UDP端口
		 */
		public void closeServer(){
			try {
				// stop is set before closing, so the receive failure that follows ends the loop
				// instead of repeating.
				stop = true;
				if (server != null) {
					server.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	private Callback<JsonObject> discoverCallback = null;//发现设备命令回调

	/**
	 * 发现设备，局域网同网段内发现设备
	 * @param callback 发现设备回调
	 */
	public void discoverDevice(Callback<JsonObject> callback) {
		Log.e(TAG, "discoverDevice: ++++++++++++++++++++++++++++++++" );


		DatagramSocket client = null;

		try {
			// This socket is closed right after sending, so any 3004 reply is seen only by the
			// listener thread.
			client = new DatagramSocket();
			InetAddress inetAddr = InetAddress.getByName(UDP_BROADCAST_IP);

			byte[] body = "{}".getBytes();

			byte[] head = DevicexxMessage.messageHeadBuilder(DevicexxMessage.VERSION_JSON, 2004, 1, 0, 0, body.length);

			byte[] sendByte = DevicexxMessage.byteMerger(head, body);

			Log.e("TAG", "sendByte.length == "+sendByte.length);

			DatagramPacket sendPack = new DatagramPacket(sendByte, sendByte.length, inetAddr, DEV_UDP_PORT);
			client.send(sendPack);


			// Stored only after a successful send; on any exception the previous callback is kept.
			discoverCallback = callback;

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (client != null) {
				client.close();
			}
		}
	}

	/**
	 * Does nothing while a listener exists, so repeated calls do not bind the port twice.
	 */
	public void openUDPServer() {

		if (null == udpReceiver) {
			udpReceiver = new UDPSocketServer();
			udpReceiver.start();
		}
	}

	/**
	 * Also called by the listener when binding the port fails. Every callback is cleared, so
	 * requests must be sent again after reopening.
	 */
	public void closeUDPServer() {
		try {
			if (null != udpReceiver) {
				udpReceiver.closeServer();
				udpReceiver.interrupt();
				udpReceiver = null;
			}
		}
		catch (Exception e) {

		}

		if (apmodCallback != null) {
			apmodCallback = null;
		}
		if (smartCallback != null) {
			smartCallback = null;
		}
		if (networkCallback != null) {
			networkCallback = null;
		}
		if(discoverCallback != null){
			discoverCallback = null;
		}
		if (bindingCallback != null) {
			bindingCallback = null;
		}
	}


	private Callback<JsonObject> apmodCallback = null;

	/**
	 * AP链接，连接设备的接口
	 * @param ssid 连接网络
	 * @param password 密码
	 * @param callback 链接收到的回调
	 */
	public void APLink(String ssid, String password, Callback<JsonObject> callback) {
		// An empty ssid or password throws before any socket is opened.
		if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(password)) {
			throw new RuntimeException("[ssid or key is empty]");
		}

		DatagramSocket client = null;

		try {
			client = new DatagramSocket();
			InetAddress inetAddr = InetAddress.getByName(UDP_BROADCAST_IP);


			JsonObject params = new JsonObject();
			params.addProperty("ssid", ssid);
			params.addProperty("password", password);
			// The body is the JSON text, e.g. {"ssid":"home","password":"pw"}, and the head's
			// length field is set from its byte count.
			byte[] body = params.toString().getBytes();

			byte[] head = DevicexxMessage.messageHeadBuilder(DevicexxMessage.VERSION_JSON, 2001, 0, 0, 0, body.length);

			byte[] sendByte = DevicexxMessage.byteMerger(head, body);


			DatagramPacket sendPack = new DatagramPacket(sendByte, sendByte.length, inetAddr, DEV_UDP_PORT);
			client.send(sendPack);

			apmodCallback = callback;

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (client != null) {
				client.close();
			}
		}
	}

	/**
	 * Unicast to the given host and port; the body carries the Unix time in seconds, and the 3005
	 * reply goes to bindingCallback.
	 */
	public void bindDevice(String deviceHost, int devicePort, Callback<JsonObject> callback) {
		if (TextUtils.isEmpty(deviceHost)) {
			throw new RuntimeException("[IP is empty]");
		}
		DatagramSocket client = null;
		try {
			client = new DatagramSocket();
			InetAddress inetAddr = InetAddress.getByName(deviceHost);

			byte[] body = String.format("{\"ts\":%s}", System.currentTimeMillis()/1000).getBytes();

			byte[] head = DevicexxMessage.messageHeadBuilder(DevicexxMessage.VERSION_JSON, 2005, 0, 0, 0, body.length);

			byte[] sendByte = DevicexxMessage.byteMerger(head, body);

			Log.e("TAG", "sendByte.length == "+sendByte.length);

			DatagramPacket sendPack = new DatagramPacket(sendByte, sendByte.length, inetAddr, devicePort);
			client.send(sendPack);

			bindingCallback = callback;

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (client != null) {
				client.close();
			}
		}
	}
	private Callback<JsonObject> smartCallback = null;
	/**
	 * SmartLink订阅接口，该接口需要开启UDP服务才能收到回调
	 * @param callback 订阅回调
	 */
	public void receiveSmartLink(Callback<JsonObject> callback) {
		// Only registers the callback; 3002 packets are delivered only while the listener runs.
		smartCallback = callback;
	}

	private Callback<JsonObject> networkCallback = null;
	/**
	 * 连接成功通知接口
	 * @param callback
	 */
	public void networkSuccess(Callback<JsonObject> callback) {
		// Only registers the callback; 3003 packets likewise need the running listener.
		networkCallback = callback;
	}
	/**
	 * 绑定消息回调
	 */

	private Callback<JsonObject> bindingCallback = null;


	/**
	 * True from openUDPServer until closeUDPServer, even while the port is still being bound.
	 */
	public boolean isUDPConnect() {
		return null != udpReceiver;
	}

	/**
	 * Created with no Looper argument, so messages and callbacks run on the thread that built the
	 * singleton.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			String msgObj = (String) msg.obj;
			String[] arr = msgObj.split("##", 3);
			String deviceHost = arr[0];
			String devicePort = arr[1];
			String content = arr[2];
			// A body that is not valid JSON is logged and dropped without calling any callback.
			JsonObject jsonObject = DevicexxMessage.checkJson(content);
			if (jsonObject == null) {
				Log.e(TAG, "Body parse error!");
				return;
			}
			jsonObject.addProperty("deviceHost", deviceHost);
			// devicePort is added as a string, not a number.
			jsonObject.addProperty("devicePort", devicePort);
			if(msg.what == 3001){
				if (null != apmodCallback) {
					apmodCallback.onCompleted(null, jsonObject);
				}
			}else if(msg.what == 3002){
				if (null != smartCallback) {
					smartCallback.onCompleted(null, jsonObject);
				}
			}else if(msg.what == 3003){
				if (null != networkCallback) {
					networkCallback.onCompleted(null, jsonObject);
				}
			}else if(msg.what == 3004){

				if (discoverCallback != null) {
					discoverCallback.onCompleted(null, jsonObject);
				}

			} else if(msg.what == 3005){

				if (bindingCallback != null) {
					bindingCallback.onCompleted(null, jsonObject);
				}

			}
		}
	};

}
