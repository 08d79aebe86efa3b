/*
 * Each test makes its own engine and key pair. encode takes the public key and returns a checksum,
 * and decode reads the engine's out field with the private key. The second test shows that a
 * checksum off by one makes decode throw CryptoException.
 */
package net.britenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.nio.charset.Charset;

import org.junit.Test;

/**
 * The login's password encryption: RSA keys, additive checksum.
 */
public class CryptoEngineTest {

	/**
	 * latin1 fixes the bytes, whatever the platform's default charset.
	 */
	private static final byte[] PASSWORD = "secret12".getBytes(Charset.forName("latin1"));

	@Test
	public void decodeGivesBackWhatThePublicKeyEncoded() throws CryptoException {
		CryptoEngine crypto = new CryptoEngine();
		crypto.generateRSA();
		int chksum = crypto.encode(PASSWORD, crypto.getPublicKey());
		// out is both the input here and what the assertion reads, so decode replaces it with the
		// plain bytes.
		crypto.decode(crypto.out, chksum, crypto.getPrivateKey());
		assertArrayEquals(PASSWORD, crypto.out);
	}

	@Test
	public void decodeThrowsOnAWrongChecksum() {
		CryptoEngine crypto = new CryptoEngine();
		crypto.generateRSA();
		int chksum = crypto.encode(PASSWORD, crypto.getPublicKey());
		try {
			crypto.decode(crypto.out, chksum + 1, crypto.getPrivateKey());
			fail("no CryptoException");
		} catch (CryptoException e) {
			// expected
		}
	}
}
