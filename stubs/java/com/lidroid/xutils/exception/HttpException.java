// Stand-in for xUtils' com.lidroid.xutils.exception.HttpException: a failed HttpUtils request.
package com.lidroid.xutils.exception;

/**
 * Unlike xUtils' HttpException, this one keeps no exception code; the HTTP status only appears
 * inside the message text.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
