/*
 * Signals a checksum mismatch after decryption, carrying both the computed and expected sums.
 */
package net.britenix.util;

public class CryptoException extends Exception{

	private static final long serialVersionUID = 1L;

	public CryptoException(int reel, int expected) {
		super("Invalid checksum : reel="+reel+" expected="+expected);
    }

}
