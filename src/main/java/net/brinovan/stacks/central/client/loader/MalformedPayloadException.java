/*
 * Checked IOException subtype with no-argument, message and message-plus-cause constructors, so
 * any IOException handler also catches it.
 */
package net.brinovan.stacks.central.client.loader;

import java.io.IOException;

public class MalformedPayloadException extends IOException {

	private static final long serialVersionUID = 1L;

	public MalformedPayloadException() {
		
	}

	public MalformedPayloadException(String message) {
		super(message);
	}

	public MalformedPayloadException(String message, Throwable cause) {
		super(message, cause);
	}
	
}
