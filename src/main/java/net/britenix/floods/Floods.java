package net.britenix.floods;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Writes FlooDSable objects into a ByteBuffer and reads them back.
 * <p>
 * An object is a presence byte (0 for null, 1 otherwise) followed by its fields: the public,
 * non-static, non-transient fields without {@link Ignore}, superclass fields first and each
 * class's own fields in name order (reflection gives declaration order on some VMs only).
 * Primitives go as ByteBuffer puts them (big-endian; a boolean is one byte 0 or 1). A String is a
 * presence byte, the int length of its UTF-8 bytes and the bytes. An array is a presence byte, its
 * int length and its elements. Any other field value (a nested FlooDSable, or e.g. a Location) is
 * an object of the field's declared type, which needs a public no-arg constructor. Object graphs
 * must be trees: a cycle that no Ignore cuts never ends.
 * </p>
 */
public class Floods {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final Comparator<Field> BY_NAME = new Comparator<Field>() {
		@Override
		public int compare(Field f1, Field f2) {
			return f1.getName().compareTo(f2.getName());
		}
	};

	/**
	 * Writes o (null allowed) with the fields of its runtime class; read it back with that class.
	 */
	public static void write(FlooDSable o, ByteBuffer b) throws FloodsException {
		try {
			writeValue(o, o == null ? FlooDSable.class : o.getClass(), b);
		} catch (RuntimeException | ReflectiveOperationException e) {
			throw new FloodsException("Unable to write " + (o == null ? null : o.getClass().getName()), e);
		}
	}

	/**
	 * Reads an object of class c written by write, or null.
	 */
	public static <T extends FlooDSable> T read(Class<T> c, ByteBuffer b) throws FloodsException {
		try {
			return c.cast(readValue(c, b));
		} catch (RuntimeException | ReflectiveOperationException e) {
			throw new FloodsException("Unable to read " + c.getName(), e);
		}
	}

	private static void writeValue(Object v, Class<?> type, ByteBuffer b) throws FloodsException, ReflectiveOperationException {
		if (type.isPrimitive()) {
			if (type == boolean.class) b.put((byte) ((Boolean) v ? 1 : 0));
			else if (type == byte.class) b.put((Byte) v);
			else if (type == short.class) b.putShort((Short) v);
			else if (type == char.class) b.putChar((Character) v);
			else if (type == int.class) b.putInt((Integer) v);
			else if (type == long.class) b.putLong((Long) v);
			else if (type == float.class) b.putFloat((Float) v);
			else b.putDouble((Double) v);
			return;
		}
		if (v == null) {
			b.put((byte) 0);
			return;
		}
		b.put((byte) 1);
		if (type == String.class) {
			byte[] s = ((String) v).getBytes(UTF8);
			b.putInt(s.length);
			b.put(s);
		} else if (type.isArray()) {
			int n = Array.getLength(v);
			b.putInt(n);
			for (int i = 0; i < n; i++)
				writeValue(Array.get(v, i), type.getComponentType(), b);
		} else {
			constructor(type);
			for (Field f : fields(type))
				writeValue(f.get(v), f.getType(), b);
		}
	}

	private static Object readValue(Class<?> type, ByteBuffer b) throws FloodsException, ReflectiveOperationException {
		if (type.isPrimitive()) {
			if (type == boolean.class) return b.get() != 0;
			if (type == byte.class) return b.get();
			if (type == short.class) return b.getShort();
			if (type == char.class) return b.getChar();
			if (type == int.class) return b.getInt();
			if (type == long.class) return b.getLong();
			if (type == float.class) return b.getFloat();
			return b.getDouble();
		}
		if (b.get() == 0)
			return null;
		if (type == String.class) {
			byte[] s = new byte[length(b)];
			b.get(s);
			return new String(s, UTF8);
		}
		if (type.isArray()) {
			int n = length(b);
			Object a = Array.newInstance(type.getComponentType(), n);
			for (int i = 0; i < n; i++)
				Array.set(a, i, readValue(type.getComponentType(), b));
			return a;
		}
		Object o = constructor(type).newInstance();
		for (Field f : fields(type))
			f.set(o, readValue(f.getType(), b));
		return o;
	}

	/**
	 * A length read from b; every element takes at least one byte, so a larger one is corrupt.
	 */
	private static int length(ByteBuffer b) throws FloodsException {
		int n = b.getInt();
		if (n < 0 || n > b.remaining())
			throw new FloodsException("Invalid length " + n);
		return n;
	}

	private static Constructor<?> constructor(Class<?> type) throws FloodsException, NoSuchMethodException {
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers()))
			throw new FloodsException("Cannot carry " + type.getName());
		Constructor<?> c = type.getConstructor();
		c.setAccessible(true);
		return c;
	}

	private static List<Field> fields(Class<?> c) {
		List<Field> ret = c.getSuperclass() == null ? new ArrayList<Field>() : fields(c.getSuperclass());
		Field[] own = c.getDeclaredFields();
		Arrays.sort(own, BY_NAME);
		for (Field f : own) {
			int m = f.getModifiers();
			if (Modifier.isPublic(m) && !Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isAnnotationPresent(Ignore.class)) {
				// also lets read set final fields
				f.setAccessible(true);
				ret.add(f);
			}
		}
		return ret;
	}
}
