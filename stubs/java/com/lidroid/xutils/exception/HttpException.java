// Stand-in for the xUtils HttpException class: a failed request with its status code.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int exceptionCode;

	public HttpException(int exceptionCode, String msg) {
		super(msg);
		this.exceptionCode = exceptionCode;
	}

	/** The HTTP status, or 0 when no answer was had. */
	public int getExceptionCode() {
		return exceptionCode;
	}
}
