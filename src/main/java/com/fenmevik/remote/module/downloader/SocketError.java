/*
 * Result codes of a download, sent as Message.what. OK (0) is the only success code, and NONE (-1)
 * is what onRecv starts from and keeps when data comes up short with no recorded error.
 */
package com.fenmevik.remote.module.downloader;

/**
 @class SocketError
 @note 소켓에러 
 */
public enum SocketError {
	OK(0, "ok"),
	TIMEOUT(1, "socket Timeout"),//InterruptedIOException
	CONNECTIONFAIL(2, "connection fail"), // Exception
	FILENOTFOUND(3, "file not found"), // IOException
	NONE(-1, null);
	
	String message = null;
	int	error_code = 0;
	
	SocketError (int code, String message) {
		this.message = message;
		this.error_code = code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getErrorCode() {
		return error_code;
	}
	
};
