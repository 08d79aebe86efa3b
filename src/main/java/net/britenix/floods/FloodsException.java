package net.britenix.floods;

/**
 * A message or object that cannot be written or read.
 */
public class FloodsException extends Exception {

	private static final long serialVersionUID = 1L;

	public FloodsException(String message) {
		super(message);
	}

	public FloodsException(String message, Throwable cause) {
		super(message, cause);
	}
}
