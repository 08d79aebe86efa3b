package net.ce.tool;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;

import java.io.File;

import net.ce.gfx.Anim3D;
import net.ce.gfx.BAnim3D;
import net.ce.gfx.CAnim3D;
import net.britenix.util.FileLineReader;

public class FSQLoader {
	private static final String NONE = "<none>";
	/**
	 * Set from the first descriptor loaded and never changed afterwards, so descriptors in other
	 * directories still resolve their files against that first directory.
	 */
	private static String home;

	/**
	 * Loads with textures and a shadow blob value of 1.
	 */
	public static Anim3D load(String fsqFilePath) {
		return load(fsqFilePath, false, 1f);
	}

	public static Anim3D load(String fsqFilePath, boolean noTexture, float shadowBlob) {
		BAnim3D anim = null;
		try {
			// A descriptor with fewer than three lines throws an index error, which the catch
			// turns into a null result.
			String[] lines = FileLineReader.readContent(fsqFilePath).split("\n");
			if (home == null) {
				home = new File(fsqFilePath).getParent() + File.separator;
			}
			String bobFile = lines[0];
			String animFile = lines[1];
			String texFile = lines[2];
			boolean flip = false;
			boolean indiced = false;
			boolean repeat = false;
			boolean trans = false;
			// Directives are matched as substrings, so their order and separators don't matter,
			// and a longer word containing one, such as noflip, also enables it.
			if (lines.length > 3) { // Directives on line 4
				String directives = lines[3];
				if (directives.indexOf("flip") != -1) {
					flip = true;
				}
				else {
					flip = false;
				}
				if (directives.indexOf("indiced") != -1) {
					indiced = true;
				}
				else {
					indiced = false;
				}
				if (directives.indexOf("repeat") != -1) {
					repeat = true;
				}
				else {
					repeat = false;
				}
				if (directives.indexOf("transparent") != -1) {
					trans = true;
				}
				else {
					trans = false;
				}
			}
			anim = new BAnim3D(new File(home + bobFile), new File(home + animFile), flip, indiced, shadowBlob);
			// Set to true whatever the directives say; the repeat directive only changes the
			// texture wrap mode.
			anim.repeat = true;
			anim.transparent = trans;
			// noTexture skips loading even when a texture is named.
			if (!noTexture && !texFile.equals(NONE)) {
				anim.texture = new Texture(new FileHandle(new File(home + texFile)));
				if (repeat) {
					anim.texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return anim;
	}

	/**
	 * Builds a model over the parent's animation; the second line is never read, and only flip,
	 * indiced and repeat apply.
	 */
	public static Anim3D loadAddon(String fsqFilePath, BAnim3D parent) {
		BAnim3D anim = null;
		try {
			String[] lines = FileLineReader.readContent(fsqFilePath).split("\n");
			if (home == null) {
				home = new File(fsqFilePath).getParent() + File.separator;
			}
			boolean flip = false;
			boolean indiced = false;
			String bobFile = lines[0];
			String texFile = lines[2];
			boolean repeat = false;
			if (lines.length > 3) { // Directives on line 4
				String directives = lines[3];
				if (directives.indexOf("flip") != -1) {
					flip = true;
				}
				else {
					flip = false;
				}
				if (directives.indexOf("indiced") != -1) {
					indiced = true;
				}
				else {
					indiced = false;
				}
				if (directives.indexOf("repeat") != -1) {
					repeat = true;
				}
				else {
					repeat = false;
				}
			}
			anim = new BAnim3D(new File(home + bobFile), parent, flip, indiced);
			if (!texFile.equals(NONE)) {
				anim.texture = new Texture(new FileHandle(new File(home + texFile)));
				if (repeat) {
					anim.texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return anim;
	}

	/**
	 * Takes frames from the caller instead of an animation file; the repeat and transparent
	 * directives are not read here.
	 */
	public static Anim3D loadModel(String fsqFilePath, float[][][][] frames) {
		BAnim3D anim = null;
		try {
			String[] lines = FileLineReader.readContent(fsqFilePath).split("\n");
			if (home == null) {
				home = new File(fsqFilePath).getParent() + File.separator;
			}
			boolean flip = false;
			boolean indiced = false;
			String bobFile = lines[0];
			String texFile = lines[2];
			if (lines.length > 3) { // Directives on line 4
				String directives = lines[3];
				if (directives.indexOf("flip") != -1) {
					flip = true;
				}
				else {
					flip = false;
				}
				if (directives.indexOf("indiced") != -1) {
					indiced = true;
				}
				else {
					indiced = false;
				}
			}
			// Several geometry names separated by spaces produce a CAnim3D built from all of them;
			// a line with two names gives a two-element array.
			if (bobFile.indexOf(" ") != -1) { // multiple bob files
				String[] allBobs = bobFile.split(" ");
				anim = new CAnim3D(home, allBobs, frames, flip, indiced);
			}
			else {
				anim = new BAnim3D(new File(home + bobFile), frames, flip, indiced);
			}
			if (!texFile.equals(NONE)) {
				anim.texture = new Texture(new FileHandle(new File(home + texFile)));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return anim;
	}
}
