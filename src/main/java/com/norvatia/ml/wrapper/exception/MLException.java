/*
 * Checked exception that pairs a message and cause with a StatusCode; the constructor without a
 * code uses INTERNAL_SERVER_ERROR.
 */
package com.norvatia.ml.wrapper.exception;

public class MLException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final StatusCode statusCode;

	public MLException(String message, Throwable cause)
	{
		this(StatusCode.INTERNAL_SERVER_ERROR, message, cause);
	}

	public MLException(StatusCode statusCode, String message, Throwable cause)
	{
		super(message, cause);
		this.statusCode = statusCode;
	}

	public MLException(StatusCode statusCode, String message, String detail, Throwable cause)
	{
		// The detail follows the message after one space, so a null detail appears as the text
		// "null".
		this(statusCode, message + " " + detail, cause);
	}

	public StatusCode getStatusCode()
	{
		return statusCode;
	}
}
