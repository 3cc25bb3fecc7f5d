package com.lanvalor.sdk;

/**
 * A ymexception indicates a problem occurred during the use of the SDK. If a
 * ymexception is thrown from a call to an SDK method, the operation being
 * attempted did not successfully complete.
 */
public class YMException extends RuntimeException {

	/**
	 * Thrown when a YMView is created before YMSdk has set its shared instance.
	 */
	public YMException(String message) {
		super(message);
	}

	public YMException(Throwable cause) {
		super(cause);
	}
}
