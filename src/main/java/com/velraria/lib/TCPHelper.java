/*
 * Keeps one TCP session to a device. openTCPServer starts a reader thread that connects, sends a
 * signed 2101 login and then reads framed replies, posting them to a Handler. The Handler passes
 * 3101, 3102 and 3103 replies to the callback stored by the last login, heartbeat or data call.
 * The first login reply starts HeartbeatTimer, which shares idleSeconds and the reader's socket
 * with the send methods. closeTCPServer stops both threads and drops every callback, so sends need
 * a new openTCPServer afterwards.
 */
package com.velraria.lib;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velraria.lib.aes.DevicexxMessage;
import com.velraria.lib.aes.GetPassword;
import com.velraria.lib.bean.PushHead;
import com.google.gson.JsonObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class TCPHelper {
	private static final String TAG = "TCPHelper";
	private static TCPHelper tcpHelper = null;


	private String deviceId;


    private static final int DEV_TCP_PORT = 12518;
    private static String DEV_TCP_IP = "";
	private TCPHelper(){};

	public static synchronized TCPHelper getInstance() {
		if (tcpHelper == null) {
			tcpHelper = new TCPHelper();
		}	
		return tcpHelper;
	}


	private TCPSocketServer tcpReceiver;

	/**
	 * Each call writes on a new thread, so it returns before the bytes go out, and write errors
	 * are only printed, never thrown. The stream is fetched on the calling thread, so tcpReceiver
	 * must exist with a connected socket. An empty array throws IndexOutOfBoundsException.
	 */
	private void sendBytes(final byte[] bytes) throws IOException {
		if (bytes.length < 0) {
			throw new IllegalArgumentException("Negative length not allowed");
		}
		final int len = bytes.length;
		if (0 >= bytes.length) {
			throw new IndexOutOfBoundsException("Out of bounds: " + 0);
		}
		final OutputStream out = tcpReceiver.mSocket.getOutputStream();
		new Thread() {
			public void run() {
				DataOutputStream dos = new DataOutputStream(out);

				try {
					if (len > 0) {
						dos.write(bytes, 0, len);

					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			;
		}.start();
	}

	/**
	 * tcpReceiver is always null after closeTCPServer, so a new reader is built each time, and
	 * that reader sends the login itself once connected. The timer flag is set back to true
	 * because the close just cleared it, and a timer started later would otherwise not loop.
	 */
	public void openTCPServer(String deviceIp, String deviceId, String devicePassword, Callback<JsonObject> tcpLoginCallback) {
		closeTCPServer();
		this.isTimerRunning = true;
		this.idleSeconds = 0;
		if (tcpReceiver == null){
			tcpReceiver = new TCPSocketServer(deviceIp, deviceId, devicePassword);
		}
		tcpReceiver.start();
		this.tcpLoginCallback = tcpLoginCallback;

	}
	public void tcpSendLogin(Callback<JsonObject> tcpLoginCallback){
		try {
			long ts = System.currentTimeMillis()/1000;
			// deviceId is the one set when the reader was created, and the password comes from
			// GetPassword by that id. The signature hashes their concatenation with the time in
			// seconds, e.g. id "d1", password "p" and ts 1000 give the md5 of "d1p1000".
			String password = GetPassword.getMap().get(deviceId);
			String signature = EncryptionTool.md5String(deviceId+password+ts);


			JsonObject params = new JsonObject();
			params.addProperty("signature", signature);
			params.addProperty("ts", ts);
			final byte[] sendByte = DevicexxMessage.messageBuilder(deviceId, params, DevicexxMessage.VERSION_AES, 2101, 0, 0 ,0);
			sendBytes(sendByte);

			// Stored only when no IOException was thrown; otherwise the previous callback stays.
			this.tcpLoginCallback = tcpLoginCallback;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called by HeartbeatTimer, whose callback resets idleSeconds when the 3102 reply arrives.
	 */
	public void tcpSendHeart(Callback<JsonObject> tcpSendHeartCallback){
		try {
			long ts = System.currentTimeMillis()/1000;
			Log.i(TAG, "tcpSendHeart: "+ts);
			JsonObject params = new JsonObject();
			params.addProperty("ts", ts);
			final byte[] sendByte = DevicexxMessage.messageBuilder(deviceId, params, DevicexxMessage.VERSION_AES, 2102, 0, 0 ,0);
			sendBytes(sendByte);

			this.tcpSendHeartCallback = tcpSendHeartCallback;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void tcpSendData(JsonObject jsonObject, Callback<JsonObject> tcpSendDataCallback){
		try {
			final byte[] sendByte = DevicexxMessage.messageBuilder(deviceId, jsonObject, DevicexxMessage.VERSION_AES, 2103, 0, 0 ,0);
			sendBytes(sendByte);

			this.tcpSendDataCallback = tcpSendDataCallback;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The 28-byte VERSION_RAW head is prepended to body unchanged, and no deviceId is passed. The
	 * 3103 reply reaches tcpRawDataCallback without its head, and also reaches tcpSendDataCallback
	 * if that is set and the body parses.
	 */
	public void tcpSendData(byte[] body, Callback<byte[]> tcpRawDataCallback){
		try {
			byte[] head = DevicexxMessage.messageHeadBuilder(DevicexxMessage.VERSION_RAW, 2103, 0, 0 ,0, body.length);

			final byte[] sendByte = DevicexxMessage.byteMerger(head, body);

			//debug
			Log.i(TAG, "TCP Send raw data.");
			Log.i(TAG, "Data:" + new String(sendByte));
			StringBuilder tempSb = new StringBuilder();
			for (byte b : sendByte) {
				tempSb.append(String.format("%02x ", b));
			}
			Log.i(TAG, "Hex:" + tempSb.toString());

			sendBytes(sendByte);

			this.tcpRawDataCallback = tcpRawDataCallback;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Runs from user code, from the reader on a read error and from the heartbeat thread after 30
	 * idle seconds. Closing the socket ends the blocked read; clearing the callbacks makes replies
	 * still queued in the Handler go nowhere.
	 */
	public void closeTCPServer(){
		this.isTimerRunning = false;
		if (tcpReceiver != null){
		    tcpReceiver.closeServer();
		    tcpReceiver.interrupt();
		    tcpReceiver = null;
		}

		if (tcpLoginCallback != null) {
			tcpLoginCallback = null;
		}
		if (tcpSendHeartCallback != null) {
			tcpSendHeartCallback = null;
		}
		if (tcpSendDataCallback != null) {
			tcpSendDataCallback = null;
		}
		if (tcpRawDataCallback != null){
			tcpRawDataCallback = null;
		}
	}

	private boolean isTimerRunning=true;
	private int idleSeconds=0;
	private Thread timerThread = null;


	/*读取设备数据并交给handler处理*/
	private class TCPSocketServer extends Thread {
		private final int DATASIZE = 2048;
		private volatile Socket mSocket = null ;
		private volatile boolean stop = false;

		private String devicePassword;

		private DataInputStream in = null;
		private byte[] recvByte = new byte[DATASIZE];
		private int len ;
		/**
		 * Writes the IP into the static DEV_TCP_IP and the id into the outer deviceId, which every
		 * later send uses.
		 */
		public TCPSocketServer(String strIp,String deviceId,String devicePassword) {
		    DEV_TCP_IP = strIp;
			TCPHelper.this.deviceId = deviceId;
			this.devicePassword = devicePassword;
		}

		@Override
		public void run() {
			try {
				mSocket  = new Socket(DEV_TCP_IP, DEV_TCP_PORT);
				in = new DataInputStream(mSocket.getInputStream());
				Log.i("TCP", "---------------------------------" );
				Log.i("TCP", " TCP Server current start......" );
				Log.i("TCP", "---------------------------------" );

			} catch (IOException e) {
				e.printStackTrace();
				if (!stop) {
					closeTCPServer();
				}
				return;
			}

			// Skipped once closeTCPServer has nulled tcpReceiver during the connect.
			if (tcpReceiver != null) {
				long ts = System.currentTimeMillis()/1000;
				String signature = EncryptionTool.md5String(deviceId+devicePassword+ts);

				JsonObject params = new JsonObject();
				params.addProperty("signature", signature);
				params.addProperty("ts", ts);
				final byte[] sendByte = DevicexxMessage.messageBuilder(deviceId, params, DevicexxMessage.VERSION_AES, 2101, 0, 0, 0);
				try {
					sendBytes(sendByte);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}


			while (!stop){
				if (!mSocket.isInputShutdown()){
					try {

						recvByte = new byte[DATASIZE];
						// Reads at most 28 bytes; -1 means the device closed the stream, and that
						// ends the session.
						len = in.read(recvByte, 0, 28);
						Log.i("TCP", "len"+len );

						if(len<0){
							closeTCPServer();

						}else{
							// the rest of the 28-byte head, then bodylen (bytes 8~11) bytes of body
							in.readFully(recvByte, len, 28 - len);
							// The length is read big-endian, so bytes 8 to 11 holding 100 grow the
							// array to 128 bytes, and readFully waits for exactly 100 more. A
							// frame with an empty body is read fully but never dispatched.
							recvByte = Arrays.copyOf(recvByte, 28 + ByteBuffer.wrap(recvByte, 8, 4).getInt());
							in.readFully(recvByte, 28, recvByte.length - 28);

							if (recvByte.length > 28) {
								Message msg = new Message();
								PushHead head = DevicexxMessage.messageHeadParser(recvByte);
								if (null != head) {
									// Any other cmdid leaves what at 0, which the Handler ignores.
									if (3101 == head.cmdid) {
										msg.what = 3101;
									}
									if (3102 == head.cmdid) {
										msg.what = 3102;
									}
									if (3103 == head.cmdid) {
										msg.what = 3103;
									}
									msg.obj = recvByte;
									handler.sendMessage(msg);
								}
							}
						}

					} catch (IOException e) {
						e.printStackTrace();
						if (!stop) {
							closeTCPServer();
						}
					}
				}
		}

		}

		/**
		 * 关闭服务器中会话的 Socket 连接并终止线程
		 */
		public void closeServer(){
			try {
				stop = true;
				if (mSocket != null) {
					mSocket.close();
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private Callback<JsonObject> tcpLoginCallback;
	private Callback<JsonObject> tcpSendHeartCallback;
	private Callback<JsonObject> tcpSendDataCallback;
	private Callback<byte[]> tcpRawDataCallback = null;

	/**
	 * Created with no Looper argument, so messages run on the thread that built the singleton, and
	 * that thread must have a Looper. A body that fails to parse leaves jsonObject null.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			byte[] body = null;
			JsonObject jsonObject = null;

			byte[] msgObj = (byte[]) msg.obj;

			try {
				jsonObject = DevicexxMessage.messageParser(msgObj, deviceId).getBody();
				Log.i(TAG, "handleMessage: "+jsonObject);
			} catch (Exception e) {
			}

			if(3101 == msg.what && jsonObject != null){
				if (tcpLoginCallback!=null && jsonObject != null){
					tcpLoginCallback.onCompleted(null,jsonObject);
					// Only one heartbeat thread runs; later login replies reuse it while it is
					// alive.
					if (timerThread == null || !timerThread.isAlive()) {
						timerThread = new Thread(new HeartbeatTimer());
						timerThread.start();
					}
				}
			}

			if(3102 == msg.what && jsonObject != null){
				if (tcpSendHeartCallback!=null){
					tcpSendHeartCallback.onCompleted(null,jsonObject);
				}

			}

			if(3103 == msg.what){
				if (tcpSendDataCallback != null && jsonObject != null){
					tcpSendDataCallback.onCompleted(null,jsonObject);
				}
				if (tcpRawDataCallback != null){
					body = DevicexxMessage.subBytes(msgObj,28,msgObj.length-28);
					tcpRawDataCallback.onCompleted(null, body);
				}
			}
		}
	};


	/**
	 * True from openTCPServer until closeTCPServer, including while the socket is still
	 * connecting.
	 */
	public boolean isTCPConnected() {
		return tcpReceiver != null;
	}


	class HeartbeatTimer implements Runnable{
		@Override
		public void run() {
			// Each pass sleeps a second and counts it. From 16 to 30 idle seconds a heartbeat goes
			// out every second, and its reply resets the count, e.g. a reply at 17 starts the wait
			// over. With no reply by 31, the session is closed and the loop ends.
			while (isTimerRunning) {
				try {
					Thread.sleep(1000);             //线程暂停1秒
					idleSeconds = idleSeconds+1;

					if(idleSeconds >15){
						if(idleSeconds>30){
							Log.i("TCP", "断开TCP连接");
							isTimerRunning = false;
							closeTCPServer();
						}else {
							tcpSendHeart(new Callback<JsonObject>() {
								@Override
								public void onCompleted(Exception e, JsonObject result) {
									idleSeconds = 0;
									Log.i("TCP", "idleSeconds="+idleSeconds);
								}


							});
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("thread error...");
				}
			}

		}
	}

}
