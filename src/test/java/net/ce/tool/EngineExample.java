package net.ce.tool;

import net.britenix.util.ByteUtil;
import net.ce.MsgBuffer;
import net.ce.gfx.GProgress;

/**
 * Example of the harness. It needs a window, so it is started by its main, not by the JUnit run;
 * the checks act only with assertions on (java -ea).
 */
public class EngineExample extends CETest {

	private GProgress bar;

	@UnitTest
	public Boolean msgIdFollowsLengthPrefix() {
		byte[] msg = new byte[4];
		MsgBuffer.replaceMsgId((short) 300, msg, (byte) 2);
		assertEquals((short) 300, ByteUtil.getShortFromByte(msg[2], msg[3]));
		return true;
	}

	/**
	 * Stays on screen while the bar fills a little each frame.
	 */
	@UnitTest
	public Boolean progressBarFills() {
		if (bar == null) {
			bar = new GProgress((int) ui.getWidth() / 2, (int) ui.getHeight() / 2);
			bar.setText("Loading");
			ui.addActor(bar);
		}
		bar.progress += 0.005f;
		return bar.progress >= 1;
	}

	public static void main(String[] args) throws Exception {
		test(EngineExample.class, 480, 320);
	}
}
