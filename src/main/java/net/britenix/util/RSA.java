/*
 * Raw RSA on BigInteger: generate builds n, e and d from two random primes, and setup loads n plus
 * one exponent from a key array. encode and decode apply modPow with e or d. A key array holds two
 * length-prefixed two's-complement integers, n and then the exponent. The exponents, cursor and
 * write index are per-instance state shared across calls.
 */
package net.britenix.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Arrays;

public class RSA {

	static final byte[] EMPTY = new byte[0];

	private SecureRandom r = new SecureRandom();
	private BigInteger n;
	private BigInteger d;
	private BigInteger e;

	private Cursor cur = new Cursor(0);

	private int bitlen = 256;
	
	public void generate(int bits) {

		bitlen = bits;
		// Each prime has bitlen/2 bits with primality certainty 100, so n has about bitlen bits.
		BigInteger p = new BigInteger(bitlen / 2, 100, r);
		BigInteger q = new BigInteger(bitlen / 2, 100, r);
		n = p.multiply(q);

		BigInteger m = (p.subtract(BigInteger.ONE)).multiply(q.subtract(BigInteger.ONE));
		e = new BigInteger("3");
		// Steps e through odd values from 3 until it is coprime with m, e.g. 5 when 3 divides m.
		while (m.gcd(e).intValue() > 1)
			e = e.add(new BigInteger("2"));

		d = e.modInverse(m);
	}

	/**
	 * The layout is [len][n][len][exponent], and n is always replaced; pri selects whether the
	 * exponent becomes d or e. Length bytes are signed, so each part must be at most 127 bytes.
	 */
	public void setup(byte[] key, boolean pri) {

		cur.idx = 0;
		byte len = ByteUtil.getByteFromByteArray(key, cur);
		BigInteger bi1 = new BigInteger(Arrays.copyOfRange(key, 1, len+1));
		
		int start = len + 1;
		
		cur.idx = start;
		len = ByteUtil.getByteFromByteArray(key, cur);
		BigInteger bi2 = new BigInteger(Arrays.copyOfRange(key, start+1, start+1+len));
		
		n = bi1;
		if (pri) {
			d = bi2;
		} else {
			e = bi2;
		}

	}

	public byte[] encode(byte[] data) {
		if (data.length == 0)
			return EMPTY;
		// Signum 1 reads data as unsigned, so a leading 0x80 byte stays positive; leading zero
		// bytes of data do not survive decryption.
		BigInteger m = new BigInteger(1, data);
		if (m.compareTo(n) >= 0)
			throw new IllegalArgumentException("message too long for key");
		BigInteger bi = m.modPow(e, n);
		byte[] bs= bi.toByteArray();
		return bs;
	}

	public byte[] decode(byte[] data) {
		if (data.length == 0)
			return EMPTY;
		// Parses as two's complement, which matches the toByteArray output of encode.
		BigInteger bi = new BigInteger(data).modPow(d, n);
		byte[] bs = bi.toByteArray();
		// Drops the sign byte that toByteArray adds when the top bit is set, e.g. plaintext {0xC8}
		// comes back as {0x00, 0xC8} and is trimmed to {0xC8}.
		if (bs.length > 1 && bs[0] == 0 && bs[1] < 0)
			bs = Arrays.copyOfRange(bs, 1, bs.length);
		return bs;
	}

	/**
	 * Write position shared with addKeyPart; each key getter resets it to 0 first.
	 */
	private short idx;
	
	public byte[] getPrivateKey() {
		byte[] common = n.toByteArray();
		byte[] prikey = d.toByteArray();
		// [size.................][size........]
		byte[] key = new byte[common.length + 2 + prikey.length];
		idx = 0;
		addKeyPart(common, key);
		addKeyPart(prikey, key);
		return key;
	}
	
	public byte[] getPublicKey() {
		byte[] common = n.toByteArray();
		byte[] pubkey = e.toByteArray();
		// [size.................][size........]
		byte[] key = new byte[common.length + 2 + pubkey.length];
		idx = 0;
		addKeyPart(common, key);
		addKeyPart(pubkey, key);
		return key;
	}

	private void addKeyPart(byte part[], byte[] key) {
		// The length is stored as one byte, so each part must be shorter than 128 bytes.
		ByteUtil.addByte2ByteArray((byte) part.length, key, idx++);
		for (int i = 0; i < part.length; i++) {
			ByteUtil.addByte2ByteArray(part[i], key, idx++);
		}
	}

	
	/**
	 * Generates keys, encrypts "TEST" with the public key, decrypts it with the private key and
	 * prints the result.
	 */
	public static void main(String[] args) {
		
		CryptoEngine crypto = new CryptoEngine();
		crypto.generateRSA();
		
		byte[] priKey = crypto.getPrivateKey();
		byte[] puKey = crypto.getPublicKey();
		String p = "TEST";
		int s = crypto.encode(p.getBytes(Charset.forName("latin1")), puKey);
		byte[] encoded = crypto.out;
		try {
			crypto.decode(encoded, s, priKey);
		} catch (CryptoException e) {
			e.printStackTrace();
		}
		System.out.println(new String(crypto.out,Charset.forName("latin1")));
		
	}
	
	public static void printKey(byte[] key){
		System.out.println("SIZE : "+key.length);
		for (byte b : key) {
			System.out.print(b+" ");
		}
		System.out.println("");
	}
	
}
