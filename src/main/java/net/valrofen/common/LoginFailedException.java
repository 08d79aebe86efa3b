package net.valrofen.common;

import net.britenix.floods.FloodsException;

/**
 * Thrown by the login error callback. Being a FloodsException, it leaves the decoder and the
 * network reader, which then drops the connection.
 */
public class LoginFailedException extends FloodsException {
	private static final long serialVersionUID = 1L;

	public LoginFailedException() {
		super("Login failed", null);
	}
}
