package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CgiRequestTask extends AsyncTask<String, String , Boolean> {
	private final String LOG_TAG = "CGI_REQTask";

	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	/**
	 * Callback receiving whether a non-empty reply was read and the reply text; repJson is null
	 * when the request failed before any body arrived.
	 */
	public interface ResultListener {
		void onReqComplete(boolean result, String repJson);
	}

	private ResultListener listener = null;
	private CgiRequestParams params;
	/**
	 * Reply text filled in by runRequest on the worker thread and read later by deliverResult;
	 * stays null if no body was read.
	 */
	private String response;

	/**
	 * The listener is captured once here, so changing params.listener after construction does not
	 * affect this task.
	 */
	public CgiRequestTask(CgiRequestParams params) {
		this.params = params;
		this.listener = params.listener;
	}

	// Sends the request to the local port and reads back the JSON reply
	protected Boolean runRequest(String... request) {
		// Arguments by requestType: 1001 needs account and pair key, 1004 account and password,
		// 1005 P2P server id, user and password; 1000, 1002 and 1003 take none. Returns true only
		// when a non-empty reply body was read.
		byte[] req = null;
		Socket socket = null;
		DataInputStream in = null;
		OutputStream out = null;
		Boolean success = false;

		ZenvivioP2PManager.olog(LOG_TAG, "Connect to " + params.port);

		try {
			int i;
			String server = "127.0.0.1";
			socket = new Socket(server, params.port);
			// Each read blocks for at most 10 seconds; a stall throws, is caught below and yields
			// false.
			socket.setSoTimeout(10000);

			ZenvivioP2PManager.olog(LOG_TAG, "Connected: preparing data " + params.requestType);

			out = socket.getOutputStream();
			in = new DataInputStream(socket.getInputStream());

			// recvBuf allocated for header length in first and then for json data
			byte[] recvBuf = new byte[2048];

			// Build request
			if (params.requestType == 1000) {
				DeviceInfoRequest deviceInfoRequest = new DeviceInfoRequest();
				req = deviceInfoRequest.toBytes();
			} else if (params.requestType == 1001) {
				PairRequest pairRequest = new PairRequest(request[0], request[1]);
				req = pairRequest.toBytes();
			} else if (params.requestType == 1002) {
				CgiQueryRequest cgiQueryRequest = new CgiQueryRequest();
				req = cgiQueryRequest.toBytes();
			} else if (params.requestType == 1003) {
				// File content is sent in chunks below
			} else if (params.requestType == 1004) {
				RtspInfoRequest rtspInfoRequest = new RtspInfoRequest(request[0], request[1]);
				req = rtspInfoRequest.toBytes();
			} else	if (params.requestType == 1005) {
				AuthRequest authRequest = new AuthRequest(request[0], request[1], request[2]);
				req = authRequest.toBytes();
			} else {
				// Unknown request types send nothing; the finally block still closes the socket.
				return success;
			}

			// req stays null for file uploads (1003), whose frames are built while sending.
			if (req != null) {
				ZenvivioP2PManager.olog(LOG_TAG, "send: " + " \n" + HexDump.dump(LOG_TAG, req));
			}

			// Send request
			if (params.requestType == 1003) {
				File file = new File(params.filePath);

				InputStream is = new FileInputStream(file);
				// Each read becomes a command-2 frame; for example a 2000-byte file goes out as
				// 960, 960 and 80 byte payloads, i.e. frames of 968, 968 and 88 bytes.
				byte[] fileBuf = new byte[960];
				while (true){
					int len = is.read(fileBuf);
					if (len == -1) {
						break;
					}
					// len is passed rather than fileBuf.length so a short last read does not
					// resend stale bytes left from the previous chunk.
					PacketChunk packetChunk = new PacketChunk(fileBuf, len);
					byte[] chunk = packetChunk.toBytes();
					out.write(chunk, 0, chunk.length);
				}
			} else {
				out.write(req, 0, req.length);
			}

			out.flush();

			// A single read may return the header with part, all or none of the body, up to 2048
			// bytes.
			int rlen = in.read(recvBuf);
			if (rlen < 8) {
				Log.v(LOG_TAG, "Invalid response length " + rlen);
				return success;
			}

			// Read back header
			ByteBuffer byteBuffer = ByteBuffer.wrap(recvBuf);
			// The reply header uses the same little-endian layout as the requests: reply command,
			// then body length.
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

			int replyCmd = byteBuffer.getInt();
			int datalen = byteBuffer.getInt();

			ZenvivioP2PManager.olog(LOG_TAG, "recv: " + rlen + "/" + datalen);

			// Body bytes received together with the header
			int remaining;
			if (rlen > 8) {
				byte data [];
				data = new byte[rlen - 8];
				// Copies the bytes after the 8-byte header; the string is then cut at the first
				// NUL so the peer's terminator and anything after it are dropped.
				byteBuffer.get(data);
				response = new String(data);
				String[] arr = response.split("\0");
				response = arr[0];
				// Example: rlen 100 with datalen 200 leaves 92 body bytes here and 108 remaining.
				remaining = datalen - data.length;
			} else {
				remaining = datalen;
			}

			// wait for rest of data
			if (remaining > 0) {
				ZenvivioP2PManager.olog(LOG_TAG, "reminding:  " + remaining + ": " + datalen + "\n" + response);

				// Reads until the peer closes the stream, not until exactly datalen bytes arrive;
				// a 10-second stall instead throws and makes the result false.
				while ((i = in.read(recvBuf)) > 0) {
					response += new String(recvBuf, 0, i);
				}
			}

			ZenvivioP2PManager.olog(LOG_TAG, "Rep: " + " " + replyCmd + ": " + datalen + "\n" + response);

			// Ignore unsuccessful command
			if (response.length() <= 0) {
				Log.v(LOG_TAG, "Invalid json length");
				return success;
			}

			success = true;
			return success;
		} catch (Exception e) {
			Log.i(LOG_TAG, "Exception: " + e.toString());
		} finally {
			if (socket != null) {
				try {
					Log.i(LOG_TAG, "closing the socket");
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return success;
	}

	/**
	 * Reached from onPostExecute on the UI thread; the listener receives response even when bool
	 * is false.
	 */
	protected void deliverResult(Boolean bool) {
		if (listener != null) {
			listener.onReqComplete(bool, response);
		}
		super.onPostExecute(bool);
	}

	protected void deliverCancel(Boolean bool) {
		super.onCancelled(bool);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... strings) {
		// Background (Worker) Thread
		return  runRequest(strings);
	}

	/**
	 * AsyncTask's default onCancelled(Boolean), reached through deliverCancel, calls this method,
	 * so that cancellation path also clears the listener.
	 */
	@Override
	protected void onCancelled() {
		// Drop the listener so no result is delivered
		listener = null;
		super.onCancelled();
	}

	@Override
	protected void onCancelled(Boolean aBoolean) {
		deliverCancel(aBoolean);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}

	/**
	 * Frames a DEVICE_RTSPINFO_QUERY_REQ JSON carrying the account and password; the request
	 * classes below share this layout and differ only in the JSON text.
	 */
	class RtspInfoRequest {
		private ByteBuffer byteBuffer;

		public RtspInfoRequest(String account, String password) {
			String str = String.format("{\"ACCOUNT\":\"%s\",\n" + "\"PWD\":\"%s\",\"CMD_ID\":\"DEVICE_RTSPINFO_QUERY_REQ\"}", account, password);

			ZenvivioP2PManager.olog(LOG_TAG, "zenvivio_DeviceRTSPInfoReq_req " + str);

			// Each char becomes one ISO-8859-1 byte, so len counts the JSON bytes plus the
			// trailing zero left in the zero-filled tmp.
			int len = str.length() + 1; // terminate character + 1
			byte tmp[] = new byte[len];
			byte data[] = new byte[len + 8];
			byte[] bytes = null;

			try {
				bytes = str.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			System.arraycopy(bytes, 0, tmp, 0, bytes.length);

			byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			// Every JSON request uses command id 1; file chunks use 2.
			byteBuffer.putInt(1); // cmdId = 1
			byteBuffer.putInt(len); // length
			byteBuffer.put(tmp, 0, len); // data
		}

		// convert to bytes
		public byte[] toBytes() {
			((Buffer) byteBuffer).rewind();
			// rewind resets the position left at the end by the constructor, so remaining is the
			// whole len + 8 frame and toBytes can be called more than once.
			byte data[] = new byte[byteBuffer.remaining()];
			ZenvivioP2PManager.olog(LOG_TAG, "getData " + data.length);
			byteBuffer.get(data);
			return data;
		}
	}


	/**
	 * Frames a DEVICE_PAIR_REQ JSON carrying the account and pair key, built the same way as
	 * RtspInfoRequest.
	 */
	class PairRequest {
		private ByteBuffer byteBuffer;

		public PairRequest(String account, String pairKey) {
			String str = String.format("{\"CMD_ID\":\"DEVICE_PAIR_REQ\", \"ACCOUNT\" : \"%1$s\"," +
					"\"PAIR_KEY\" : \"%2$s\"}",account, pairKey );

			ZenvivioP2PManager.olog(LOG_TAG, "zenvivio_device_pair_req " + str);

			int len = str.length() + 1; // terminate character + 1
			byte tmp[] = new byte[len];
			byte data[] = new byte[len + 8];
			byte[] bytes = null;

			try {
				bytes = str.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			System.arraycopy(bytes, 0, tmp, 0, bytes.length);

			byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(1); // cmdId = 1
			byteBuffer.putInt(len); // length
			byteBuffer.put(tmp, 0, len); // data
		}

		// convert to bytes
		public byte[] toBytes() {
			((Buffer) byteBuffer).rewind();
			byte data[] = new byte[byteBuffer.remaining()];
			ZenvivioP2PManager.olog(LOG_TAG, "getData " + data.length);
			byteBuffer.get(data);
			return data;
		}
	}

	/**
	 * Frames a P2P_USER_PASSWORD_REQ JSON with the P2P server id, user name and password.
	 */
	class AuthRequest{
		private ByteBuffer byteBuffer;

		public AuthRequest(String p2pServerId, String user, String password) {
			String str = String.format("{\"CMD_ID\":\"P2P_USER_PASSWORD_REQ\",\"P2PSERVERID\":\"%s\",\"NAME\":\"%s\",\"PASSWORD\":\"%s\"}", p2pServerId, user, password);

			ZenvivioP2PManager.olog(LOG_TAG, "p2pAuth_req " + str);

			int len = str.length() + 1; // terminate character + 1
			byte tmp[] = new byte[len];
			byte data[] = new byte[len + 8];
			byte[] bytes = null;

			try {
				bytes = str.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			System.arraycopy(bytes, 0, tmp, 0, bytes.length);

			byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(1); // cmdId = 1
			byteBuffer.putInt(len); // length
			byteBuffer.put(tmp, 0, len); // data
		}

		// convert to bytes
		public byte[] toBytes() {
			((Buffer) byteBuffer).rewind();
			byte data[] = new byte[byteBuffer.remaining()];
			ZenvivioP2PManager.olog(LOG_TAG, "getData " + data.length);
			byteBuffer.get(data);
			return data;
		}
	}

	/**
	 * Frames a fixed DEVICE_INFO_REQ JSON that takes no arguments.
	 */
	class DeviceInfoRequest {
		private ByteBuffer byteBuffer;

		public DeviceInfoRequest() {
			String str = String.format("{\"CMD_ID\":\"DEVICE_INFO_REQ\"}");

			// Example: the JSON here is 28 chars, so len is 29 and the frame is 37 bytes.
			int len = str.length() + 1; // terminate character + 1
			byte tmp[] = new byte[len];
			byte data[] = new byte[len + 8];
			byte[] bytes = null;

			try {
				bytes = str.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			System.arraycopy(bytes, 0, tmp, 0, bytes.length);

			byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(1); // cmdId = 1
			byteBuffer.putInt(len); // length
			byteBuffer.put(tmp, 0, len); // data
		}

		// convert to bytes
		public byte[] toBytes() {
			((Buffer) byteBuffer).rewind();
			byte data[] = new byte[byteBuffer.remaining()];
			ZenvivioP2PManager.olog(LOG_TAG, "getData " + data.length);
			byteBuffer.get(data);
			return data;
		}
	}

	/**
	 * Frames a fixed DEVICE_CGIQUERY_REQ JSON that takes no arguments.
	 */
	class CgiQueryRequest {
		private ByteBuffer byteBuffer;

		public CgiQueryRequest() {
			String str = String.format("{\"CMD_ID\":\"DEVICE_CGIQUERY_REQ\"}");

			int len = str.length() + 1; // terminate character + 1
			byte tmp[] = new byte[len];
			byte data[] = new byte[len + 8];
			byte[] bytes = null;

			try {
				bytes = str.getBytes("ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			System.arraycopy(bytes, 0, tmp, 0, bytes.length);

			byteBuffer = ByteBuffer.wrap(data);
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			byteBuffer.putInt(1); // cmdId = 1
			byteBuffer.putInt(len); // length
			byteBuffer.put(tmp, 0, len); // data
		}

		// convert to bytes
		public byte[] toBytes() {
			((Buffer) byteBuffer).rewind();
			byte data[] = new byte[byteBuffer.remaining()];
			ZenvivioP2PManager.olog(LOG_TAG, "getData " + data.length);
			byteBuffer.get(data);
			return data;
		}
	}

}
