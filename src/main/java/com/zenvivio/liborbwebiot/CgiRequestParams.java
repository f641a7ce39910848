package com.zenvivio.liborbwebiot;

/**
 * Settings for one CgiRequestTask; the listener is copied when the task is constructed, so set it
 * before that.
 */
public class CgiRequestParams {
	public CgiRequestParams() {
	}

	// Request listener
	public CgiRequestTask.ResultListener listener = null;

	// local port to connect to
	public int port;

	//requestType: 1000 DEVICE_INFO_REQ, 1001 DEVICE_PAIR_REQ, 1002 DEVICE_CGIQUERY_REQ, 1003 file upload, 1004 DEVICE_RTSPINFO_QUERY_REQ, 1005 P2P_USER_PASSWORD_REQ
	public int requestType;

	// For request type 1003, the file to send
	public String filePath;
}
