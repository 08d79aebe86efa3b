/*
 * Holds static per-skill tables loaded line by line from a configuration stream, plus
 * level-scaling helpers. There are three line kinds. A line starting with @ sets the grid size. A
 * line starting with $ is a named comma list that replaces a whole targeting or cooldown table.
 * Any other non-comment line is a skill row, stored at the next index in file order.
 */
package net.valrofen.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicInteger;

import net.britenix.util.FileLineReader;

public class SkillCfg {
	/**
	 * Index of the last skill row read, not a count: after three rows it is 2.
	 */
	public static byte numOfSkills;
	/**
	 * These four tables hold 30 entries. A 31st skill row overflows them, and the failure surfaces
	 * as the wrapped IOException.
	 */
	public static short[] buffDurations = new short[30];
	public static DistRule[] distCheckers = new DistRule[30];
	public static byte[] gridX = new byte[30];
	public static byte[] gridY = new byte[30];
	/**
	 * Null until a $cooldown line is read.
	 */
	public static float[] skillCoolDown;
	public static float[] skillCoolDownAlt;
	/**
	 * Assigned the same array object as skillCoolDown, not a copy.
	 */
	public static float[] curCoolDown;
	public static byte[] noSelfTargetAllowed;
	public static byte[] noMobTargetAllowed;
	public static boolean[] noPartyTargetAllowed;
	public static byte[] onlySelfTarget;
	public static byte[] selfTargetIfNone;
	public static byte gridW;
	public static byte gridH;


	/**
	 * petID 1 selects the table whose cooldowns are 10% shorter.
	 */
	public static float[] getAlteredCoolDown(byte petID) {
		return petID == 1 ? skillCoolDownAlt : skillCoolDown;
	}

	/**
	 * Load system-wide skills configuration
	 * 
	 * @param is
	 *            an input stream representing the configuration file
	 */
	public static void loadAllFromCfgFile(InputStream is) throws IOException {
		// AtomicInteger gives the anonymous reader a counter it can mutate from inside the
		// effectively-final capture.
		final AtomicInteger cpt = new AtomicInteger(0);
		try {
			new FileLineReader() {
				public void doOnReadLine(String line) throws Exception {
					String s = line.trim();
					if (s.startsWith("@")) {
						// Reads single characters at positions 1 and 3, so "@5x4" gives a width of
						// 5 and a height of 4; each dimension must be one digit.
						gridW = Byte.parseByte(s.substring(1, 2));
						gridH = Byte.parseByte(s.substring(3, 4));

					} else if (s.startsWith("$")) {
						// Prefixes are tried in turn and the first match wins. None of these
						// prefixes is a prefix of another, and a $ line matching none is ignored.
						byte[] o = parseDataByte("$onlySelf", s);
						if (o != null)
							onlySelfTarget = o;
						else {
							o = parseDataByte("$selfIfNone", s);
							if (o != null)
								selfTargetIfNone = o;
							else {
								o = parseDataByte("$noSelf", s);
								if (o != null)
									noSelfTargetAllowed = o;
								else {
									o = parseDataByte("$noMob", s);
									if (o != null)
										noMobTargetAllowed = o;
									else {
										boolean[] b = parseDataBool("$noParty", s);
										if (b != null)
											noPartyTargetAllowed = b;
										else {
											float[] f = parseDataFloat("$cooldown", s);
											if (f != null) {
												skillCoolDown = f;
												// Each alternate cooldown is 90% of the base, e.g.
												// 2.0 becomes 1.8.
												skillCoolDownAlt = new float[skillCoolDown.length];
												for (int i = 0; i < skillCoolDown.length; i++) {
													skillCoolDownAlt[i] = skillCoolDown[i] * 0.9f;
												}
												curCoolDown = skillCoolDown;
											}
										}
									}
								}
							}
						}
					} else if (s.length() > 0 && !s.startsWith("#")) {
						// Row order in the file defines the skill index.
						int i = cpt.getAndIncrement();
						String[] values = s.split(" ");
						byte checkerIdx = Byte.parseByte(values[0]);
						short duration = Short.parseShort(values[1]);
						gridX[i] = Byte.parseByte(values[2]);
						gridY[i] = Byte.parseByte(values[3]);

						numOfSkills = (byte) i;
						buffDurations[i] = duration;
						// Checker 1 selects LVL_PROP; any other value selects DEFAULT.
						switch (checkerIdx) {
						case (byte) 1:
							distCheckers[i] = DistRule.LVL_PROP;
							break;
						default:
							distCheckers[i] = DistRule.DEFAULT;
							break;
						}
					}
				}

				private float[] parseDataFloat(String string, String line) {
					float[] ret = null;
					if (line.startsWith(string)) {
						// Skips the name plus one separator character, so "$cooldown 1.5,2,3"
						// yields [1.5, 2.0, 3.0].
						String[] s = line.substring(string.length() + 1, line.length()).split(",");
						ret = new float[s.length];
						for (int i = 0; i < s.length; i++) {
							ret[i] = Float.parseFloat(s[i]);
						}
					}
					return ret;
				}

				private boolean[] parseDataBool(String string, String line) {
					boolean[] ret = null;
					if (line.startsWith(string)) {
						String[] s = line.substring(string.length() + 1, line.length()).split(",");
						ret = new boolean[s.length];
						for (int i = 0; i < s.length; i++) {
							// Any token other than "true" (case-insensitive) becomes false rather
							// than throwing.
							ret[i] = Boolean.parseBoolean(s[i]);
						}
					}
					return ret;
				}

				private byte[] parseDataByte(String string, String line) {
					byte[] ret = null;
					if (line.startsWith(string)) {
						String[] s = line.substring(string.length() + 1, line.length()).split(",");
						ret = new byte[s.length];
						for (int i = 0; i < s.length; i++) {
							ret[i] = Byte.parseByte(s[i]);
						}
					}
					return ret;
				}
			}.parse(is);
		} catch (Exception e) {
			throw new IOException("Unable to load skill from cfg file" + e);
		}
	}

	/**
	 * Scales base by 0.90 plus 0.05 per level, clamps the result to the range 1 to 10000, then
	 * truncates. For example, base 100 gives 90 at level 0 and 100 at level 2.
	 */
	public static final short getLeveledValue(float base, float lvl) {
		return (short) Math.max(1, Math.min((0.90f + 0.05f * lvl) * base, 10000));
	}

	/**
	 * Inverse of getLeveledValue, ignoring its clamp and truncation: base 100 with value 100 gives
	 * about level 2.
	 */
	public static final float getLvlFromLeveledValue(float base, float lvlValue) {
		return (lvlValue / base - 0.90f) / 0.05f;
	}
}
