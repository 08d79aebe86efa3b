/*
 * Resolves asset names to libGDX file handles, adding each type's file suffix. UI files are looked
 * up internally under "ui" and may have TV, PC or HD variants, checked in a fixed order. Other
 * assets are looked up as absolute paths under the home directory set by setHome, where plain
 * textures use the hidden texture suffix. The public getters differ only in the AssetType they
 * pass and in what they build from the handle.
 */
package net.ce;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.InputEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.ce.gfx.GTexture;
import net.ce.gfx.PTexture;
import net.britenix.util.FileUtil;

public class CE {

    private static final String DOT = ".";
    private static String home;
    public final static InputEvent FAKE_INPUT = new InputEvent();
    private static final StringBuilder builder = new StringBuilder();

    public static void setHome(final String dirName) {
        home = dirName;
    }

    public static String getHome() {
        return home;
    }

    /**
     * Joins home and fileName with the platform separator and adds no suffix.
     */
    public static FileHandle getAssetFileHandle(String fileName) {
        return Gdx.files.getFileHandle(getHome()+File.separator+fileName, Files.FileType.Absolute);
    }

    /**
     * For a TV UI, name.TV+suffix is tried first, then name.PC+suffix, then the HD lookup. Android
     * uses only the HD lookup. Other devices try PC and then the HD lookup. For example, an
     * external texture "sky" under a home directory resolves to home/sky.hd.666 when HD is on and
     * that file exists, and otherwise to home/sky.666.
     */
    private static FileHandle getBestAssetFile4Device(String name, Files.FileType fileStorage, AssetType assetType) {
        FileHandle fh;
        if (fileStorage == Files.FileType.Internal) {
            String s = "ui" + File.separator + name;
            if (GUI.isWR()) {
                //look for a tv specific texture
                fh = Gdx.files.getFileHandle(getAssetFileName(s, DEVICE.TV, assetType), fileStorage);
                if (!fh.exists()) {
                    //then look for a pc texture
                    if (!Gdx.files.getFileHandle(getAssetFileName(s, DEVICE.PC, assetType), fileStorage).exists()) {
                        fh = look4HD(s, fileStorage, assetType);
                    } else {
                        // The PC handle is built again here, because the handle checked in the
                        // condition was not kept.
                        fh = Gdx.files.getFileHandle(getAssetFileName(s, DEVICE.PC, assetType), fileStorage);
                    }
                }
            } else if (GUI.android) {
                fh = look4HD(s, fileStorage, assetType);
            } else {
                fh = Gdx.files.getFileHandle(getAssetFileName(s, DEVICE.PC, assetType), fileStorage);
                if (!fh.exists()) {
                    fh = look4HD(s, fileStorage, assetType);
                }
            }
        } else {
            //external
            fh = look4HD(getHome()+File.separator+name, fileStorage,
                    assetType== AssetType.TEXTURE? AssetType.HIDDEN_TEXTURE: assetType);
        }
        return fh;
    }

    /**
     * An HD variant is tried only for the two texture types and only when GUI.hd is set. The
     * fallback handle is returned without checking that the file exists.
     */
    private static FileHandle look4HD(String name, Files.FileType fileStorage, AssetType assetType) {
        FileHandle fh;
        if ((assetType == AssetType.TEXTURE || assetType== AssetType.HIDDEN_TEXTURE) && GUI.hd) {
            // AssetType.toString gives its suffix, so a texture named ui/logo becomes
            // ui/logo.hd.png.
            String hdName = name+".hd"+assetType;
            if (Gdx.files.getFileHandle(hdName, fileStorage).exists()) {
                fh = Gdx.files.getFileHandle(hdName, fileStorage);
            } else {
                fh = Gdx.files.getFileHandle(name+assetType, fileStorage);
            }
        } else {
            fh = Gdx.files.getFileHandle(name + assetType, fileStorage);
        }
        return fh;
    }

    private static String getAssetFileName(String name, DEVICE device, AssetType assetType) {
        // The one static builder is cleared before each use, so text from an earlier call never
        // carries over.
        builder.delete(0, builder.length());
        builder.append(name).append(DOT).append(device).append(assetType);
        return builder.toString();
    }

    static FileHandle getUIFileHandler(String name, AssetType assetType) {
        return getBestAssetFile4Device(name, Files.FileType.Internal, assetType);
    }

    public static Texture getAssetTexture(String name) {
        return new Texture(getBestAssetFile4Device(name, Files.FileType.Absolute,AssetType.TEXTURE));
    }

    public static GTexture getGAssetTexture(String name, boolean managed) {
        // When managed is true a GTexture is built, and otherwise a PTexture; both load from the
        // same resolved file.
        return managed?
                new GTexture(getBestAssetFile4Device(name, Files.FileType.Absolute,AssetType.TEXTURE))
                :new PTexture(getBestAssetFile4Device(name, Files.FileType.Absolute,AssetType.TEXTURE));
    }

    public static Texture getAssetTexture(String name, Pixmap.Format format, boolean mipmaps) {
        return new Texture(getBestAssetFile4Device(name, Files.FileType.Absolute,AssetType.TEXTURE),
                format, mipmaps);
    }

    public static FileHandle getAssetObjHandler(String name) {
        return getBestAssetFile4Device(name, Files.FileType.Absolute,AssetType.OBJ);
    }

    public static FileHandle getAssetBOBHandler(String name) {
        return getBestAssetFile4Device(name, Files.FileType.Absolute,AssetType.BOB);
    }

    public static FileHandle getAssetSAnimHandler(String name) {
        return getBestAssetFile4Device(name, Files.FileType.Absolute, AssetType.SANIM);
    }

    public static InputStream getInputStreamFromAssetSAnimZip(String name) throws IOException {
        // The resolved .sanim.zip file is opened and its stream is passed on to
        // FileUtil.getStream.
        InputStream is = getBestAssetFile4Device(name, Files.FileType.Absolute, AssetType.ZANIM).read();
        return FileUtil.getStream(is);
    }

    public static FileHandle getAssetAnimHandler(String name) {
        return getBestAssetFile4Device(name, Files.FileType.Absolute, AssetType.ANIM);
    }

    public static FileHandle getAsset3DAHandler(String name) {
        return getBestAssetFile4Device(name, Files.FileType.Absolute, AssetType._3DA);
    }

    public static FileHandle getAssetFSQHandler(String name) {
        return getBestAssetFile4Device(name, Files.FileType.Absolute, AssetType.FSQ);
    }

    /**
     * Each constant's suffix, including its leading dot, is returned by toString so that it can be
     * added directly to file names; ZANIM holds two extensions.
     */
    public enum AssetType {
        SOUND(".mp3"),
        HIDDEN_TEXTURE(".666"),
        TEXTURE(".png"),
        ANIM(".anim"),
        SANIM(".sanim"),
        OBJ(".obj"),
        BOB(".bob"),
        _3DA(".3da"),
        ZANIM(".sanim.zip"),
        FSQ(".fsq");

        private String suffix;
        AssetType(String ext) {
            this.suffix = ext;
        }

        @Override
        public String toString() {
            return suffix;
        }
    }
}
