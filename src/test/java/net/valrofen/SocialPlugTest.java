package net.valrofen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import net.valrofen.util.CompressionUtils;

/**
 * The social wire format, from the bytes a server sends to the client's callbacks.
 */
public class SocialPlugTest {

	private static DataInputStream frame(byte id, Object... fields) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SocialPlug.write(new DataOutputStream(bytes), id, fields);
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void privateMessageReachesTheBanner() throws Exception {
		final String[] shown = new String[3];
		SocialNetEventCtrller ctrl = new SocialNetEventCtrller() {
			@Override
			void message(String from, byte channel, String text) {
				shown[0] = from;
				shown[1] = String.valueOf(channel);
				shown[2] = text;
			}
		};
		ctrl.received(SocialPlug.read(frame(SocialPlug.TEXT, "bob", (byte) 0, "hi there")));
		// Nothing is shown until the render thread processes the events.
		assertEquals(null, shown[0]);
		ctrl.events.process(0);
		assertArrayEquals(new String[] { "bob", "0", "hi there" }, shown);
	}

	@Test
	public void voiceClipSurvivesTheWire() throws Exception {
		short[] clip = new short[8000];
		for (int i = 0; i < clip.length; i++)
			clip[i] = (short) (Math.sin(i / 10.0) * 12000);
		Object[] m = SocialPlug.read(frame(SocialPlug.VOICE, "bob", CompressionUtils.compress(clip)));
		assertEquals("bob", m[1]);
		assertArrayEquals(clip, CompressionUtils.uncompress((byte[]) m[2]));
	}
}
