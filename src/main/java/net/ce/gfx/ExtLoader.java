package net.ce.gfx;

import com.badlogic.gdx.files.FileHandle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ce.CE;
import net.ce.tool.FSQLoader;

/**
 * Reads a map's .ext part: the map orientation and the extensions that map meshes name by their
 * map ext id (digit 4 of selectable; 0 means none).
 * <p>
 * Format, text: the first line is the orientation correction (0 to 6). Each further line is
 * "&lt;ext id&gt; &lt;kind&gt; &lt;args&gt;" separated by spaces; blank lines and lines starting with # are
 * skipped. Names are home assets without extension; positions are offsets from the mesh.
 * <ul>
 * <li>emitter|fire|bone &lt;fx&gt; &lt;players&gt; &lt;delay&gt; &lt;antropy&gt;: an Fx3D emitter (&lt;fx&gt;.fx;
 * a bone fx also reads its model from &lt;fx&gt;.fsq);</li>
 * <li>anim &lt;name&gt;: a boned animation &lt;name&gt;.fsq; sanim &lt;name&gt;: &lt;name&gt;.sanim, .obj and .666;</li>
 * <li>light &lt;type&gt; &lt;dx&gt; &lt;dy&gt; &lt;dz&gt;: an ambiance light (types as ExtRegister.registerAmbiance);</li>
 * <li>sound &lt;name&gt; &lt;radius&gt;: the mesh's 3D sound; dyna &lt;id&gt; &lt;name&gt;: a dyna sound;</li>
 * <li>yoffset &lt;y&gt;: added to the y of the emitters' players from then on.</li>
 * </ul>
 * Lines run in file order for each mesh with that ext id.
 */
public class ExtLoader {

	/** Receives the extensions of one mesh; setObj is called before any register call. */
	public interface ExtRegister {
		void registerEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy);

		void registerFireEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy);

		void registerBoneEmitter(Fx3D fx, byte numOfPlayer, float delay, float antropy);

		void registerAnim(Anim3D anim, boolean useBone);

		Obj3D getObj();

		void setObj(Obj3D obj);

		void registerAmbiance(byte lightType, float x, float y, float z);

		void registerSound(Obj3D src, String name, float r);

		void setYoffset(float yOffset);

		void registerDynaSound(String name, byte id);
	}

	/** The lines of the last loaded map, split into fields, by ext id. */
	private static final HashMap<Integer, List<String[]>> exts = new HashMap<>();

	/** Loads the map's extensions in place of the previous map's and returns its orientation. */
	public static int load(FileHandle extFile) {
		exts.clear();
		String[] lines = extFile.readString().split("\n");
		int orientation = Integer.parseInt(lines[0].trim());
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0 && !line.startsWith("#")) {
				String[] f = line.split(" +");
				Integer id = Integer.valueOf(f[0]);
				if (!exts.containsKey(id))
					exts.put(id, new ArrayList<String[]>());
				exts.get(id).add(f);
			}
		}
		return orientation;
	}

	/** Registers the extensions of mapExtId for obj, if any; a missing asset throws. */
	public static void registerIfNeeded(Obj3D obj, ExtRegister registrar, int mapExtId) throws IOException {
		List<String[]> ext = exts.get(mapExtId);
		if (mapExtId == 0 || ext == null)
			return;
		for (String[] f : ext) {
			switch (f[1]) {
			case "emitter":
				registrar.registerEmitter(new Fx3D(asset(f[2] + ".fx"), Fx3D.ANIM), Byte.parseByte(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5]));
				break;
			case "fire":
				registrar.registerFireEmitter(new Fx3D(asset(f[2] + ".fx"), Fx3D.ANIM), Byte.parseByte(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5]));
				break;
			case "bone":
				registrar.registerBoneEmitter(new Fx3D(asset(f[2] + ".fx"), Fx3D.BANIM), Byte.parseByte(f[3]), Float.parseFloat(f[4]), Float.parseFloat(f[5]));
				break;
			case "anim":
				registrar.registerAnim(FSQLoader.load(asset(f[2] + ".fsq").file().getAbsolutePath()), true);
				break;
			case "sanim":
				registrar.registerAnim(SAnim3D.loader.loadAnim(f[2], CE.getAssetTexture(f[2]), asset(f[2] + ".sanim").read(), asset(f[2] + ".obj").read(), true, false), false);
				break;
			case "light":
				registrar.registerAmbiance(Byte.parseByte(f[2]), obj.x + Float.parseFloat(f[3]), obj.y + Float.parseFloat(f[4]), obj.z + Float.parseFloat(f[5]));
				break;
			case "sound":
				registrar.registerSound(registrar.getObj(), f[2], Float.parseFloat(f[3]));
				break;
			case "dyna":
				registrar.registerDynaSound(f[3], Byte.parseByte(f[2]));
				break;
			case "yoffset":
				registrar.setYoffset(Float.parseFloat(f[2]));
				break;
			default:
				throw new IOException("Unknown map extension " + f[1]);
			}
		}
	}

	private static FileHandle asset(String name) throws FileNotFoundException {
		FileHandle fh = CE.getAssetFileHandle(name);
		if (!fh.exists())
			throw new FileNotFoundException(fh.path());
		return fh;
	}
}
