/*
 * Wraps one RSA instance to encrypt and decrypt byte arrays, using keys in the length-prefixed
 * layout that getPublicKey and getPrivateKey produce. Results land in the public field out, so
 * callers read out right after encode or decode. encode returns a sum of the plaintext's signed
 * bytes, which the checked decode recomputes over the decrypted bytes. A static helper derives a
 * long from an eight-byte password.
 */
package net.britenix.util;

/**
 * RSA based crypto engine with a simple additive checksum.
 */
public class CryptoEngine {

	private RSA rsa = new RSA();

	/**
	 * Every encode or decode overwrites this, so one instance cannot serve concurrent calls.
	 */
	public byte[] out;

	public void generateRSA() {
		rsa.generate(256);
	}

	/**
	 * The sum is over signed bytes, e.g. {0x10, 0xF0} gives 16 + (-16) = 0. key must be a public
	 * key, n followed by e.
	 */
	public int encode(byte[] array, byte[] key) {
		int chksum = 0;
		for (int i = 0; i < array.length; i++)
			chksum += array[i];

		rsa.setup(key,false);
		out = rsa.encode(array);
		return chksum;
	}

	public void decode(byte[] array, int chksum, byte[] key) throws CryptoException {
		rsa.setup(key,true);
		out = rsa.decode(array);
		int sum = 0;
		for (int i = 0; i < out.length; i++)
			sum += out[i];

		if (sum != chksum)
			throw new CryptoException(sum, chksum);
	}

	/**
	 * Takes the first eight bytes as a big-endian long and returns c's upper 32 bits joined with
	 * d's lower 32 bits. It throws ArithmeticException if checkStr is 0, or if keyNum is a
	 * multiple of checkStr so that c is 0.
	 */
	public static long getPassNum(byte password[], long checkStr) {
		long keyNum = (((long) password[0] & 0xFF) << 56) | (((long) password[1] & 0xFF) << 48) | (((long) password[2] & 0xFF) << 40)
				| (((long) password[3] & 0xFF) << 32) | (((long) password[4] & 0xFF) << 24) | (((long) password[5] & 0xFF) << 16)
				| (((long) password[6] & 0xFF) << 8) | ((long) password[7] & 0xFF);
		long c = keyNum % checkStr;
		long d = keyNum % c;
		// high half from c, low half from d
		byte[] pn = new byte[] { (byte) ((c >> 56) & 0xFF), (byte) ((c >> 48) & 0xFF), (byte) ((c >> 40) & 0xFF), (byte) ((c >> 32) & 0xFF), (byte) ((d >> 24) & 0xFF),
				(byte) ((d >> 16) & 0xFF), (byte) ((d >> 8) & 0xFF), (byte) ((d >> 0) & 0xFF) };
		long e = (((long) pn[0] & 0xFF) << 56) | (((long) pn[1] & 0xFF) << 48) | (((long) pn[2] & 0xFF) << 40)
				| (((long) pn[3] & 0xFF) << 32) | (((long) pn[4] & 0xFF) << 24) | (((long) pn[5] & 0xFF) << 16)
				| (((long) pn[6] & 0xFF) << 8) | ((long) pn[7] & 0xFF);
		return e;
	}

	public static byte[] passNum2Bytes(long l) {
		byte[] ret = new byte[8];
		ByteUtil.addLong2ByteArray(l, ret, 0);
		return ret;
	}

	public static long passNum2Long(byte[] pn) {
		// Seven bytes are shifted down one byte position behind a leading zero, e.g. 01..07 gives
		// 0x0001020304050607; pn needs at least seven bytes.
		if (pn.length < 8)
			return ByteUtil.getLongFromByteArray(new byte[] { 0, pn[0], pn[1], pn[2], pn[3], pn[4], pn[5], pn[6] });
		return ByteUtil.getLongFromByteArray(pn);
	}

	public byte[] getPublicKey(){
		return rsa.getPublicKey();
	}
	
	public byte[] getPrivateKey(){
		return rsa.getPrivateKey();
	}
	
	/**
	 * Decrypts without any checksum comparison.
	 */
	public void decode(byte[] array, byte[] key){
		rsa.setup(key,true);
		out = rsa.decode(array);
	}
	
}
