/*
 * Builds the 3D objects for players, mobs, UI items and loot from asset files. It also keeps an
 * eleven-entry table of level 1 to 11 creature actors built once when the class loads.
 * getCharacter copies a fresh lightweight instance from the character models for each call. getMob
 * loads each non-(-1) model once into mobCache and returns that shared object for every later call
 * with the same model, only re-applying position, rotation and type. Players and mobs map the 2D
 * location y onto the 3D z axis and stand at height 0.
 */
package net.valrofen.util;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.loader.ObjLoader;
import com.badlogic.gdx.math.Vector3;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import net.ce.CE;
import net.ce.GUI;
import net.ce.gfx.Anim3D;
import net.ce.gfx.Obj3D;
import net.ce.gfx.SAnim3D;
import net.ce.tool.FSQLoader;
import net.valrofen.CharacterHall;
import net.valrofen.common.ActorInfo;
import net.valrofen.common.BasicActorInfo;
import net.valrofen.common.InitMobTypeInfo;

public class GameHelper {
  /**
   * Index i holds a level i + 1 creature, so index 0 is level 1 and index 10 is level 11.
   */
  public final static ClientActor[] creatureActors = initCreatures();
  /**
   * Keyed by model number; one Anim3D per model is shared by all mobs of that model.
   */
  final public static HashMap<Integer, Anim3D> mobCache = new HashMap<Integer, Anim3D>();

  public static Anim3D getCharacter(ActorInfo info) {
    Anim3D anim;
    // A skin index past the model's skin list falls back to skin 0, with the shadow's texture used
    // as the main texture.
    if (info.skin < CharacterHall.charactersModels[info.model].length) {
      anim = CharacterHall.charactersModels[info.model][info.skin].getNewLightWeightInstance();
    } else {
      anim = CharacterHall.charactersModels[info.model][0].getNewLightWeightInstance();
      anim.texture = anim.shadow.texture;
    }
    if (info.model % 2 == 1) {
      anim.fix = .05f;
    }
    anim.x = info.location.x;
    anim.y = 0;
    // The 2D ground location maps to x and z; y is the vertical axis and is always 0 here.
    anim.z = info.location.y;
    anim.rotation = info.location.rotation;
    anim.type = Obj3D.TYPE.PLAYER;
    return anim;
  }

  private static ClientActor[] initCreatures() {
    int limit = 11;
    ClientActor[] ret = new ClientActor[limit];
    // One stat object is refilled for each level, so health and speed are copied out before the
    // next call overwrites them.
    BasicActorInfo stat = new BasicActorInfo();
    for (int i = 0; i < limit; i++) {
      InitMobTypeInfo info = new InitMobTypeInfo();
      info.user = "Saskroll";
      info.lvl = (byte) (i + 1);
      InitMobTypeInfo.getStatForTransientCreature(stat, info.lvl);
      info.health = stat.health;
      info.indicedMesh = true;
      info.speed = stat.speed;
      info.model = -1;
      ret[i] = new ClientMob(info);
      ret[i].maxHP = info.health;
    }
    return ret;


  }

  public static Anim3D getMob(ActorInfo info) throws IOException {
    Anim3D anim;
    // Model -1 produces no object: the method returns null after marking the info as indiced.
    if (info.model == -1) {
      info.indicedMesh = true;
      anim = null;
    } else {
      // Everything inside the null check runs only on the first request for a model, so the resize
      // and texture choices below are fixed by whichever info loads the model first.
      anim = mobCache.get(info.model);
      if (anim == null) {
        if (info.model < 0) {
          // TODO simplify/cleaning
          Texture t = null;
          boolean doNotUseTex = true;
          boolean forceAnim = false;
          boolean sticky = false;
          // A negative skin switches to the FSQ file's own texture and is stored back as positive,
          // so this changes the caller's info.
          if (info.skin < 0) {
            doNotUseTex = false;
            info.skin = (short) -info.skin;
          } else if (info.user.length() > 0) {
            // "Sticky" is rewritten to "Platform" in the caller's info and later sets
            // fixIdlingPlayerPosition.
            if (info.user.equals("Sticky")) {
              sticky = true;
              info.user = "Platform";
            }
            if (info.user.equals("Platform")) {

              // Platform skin 64 takes the external mob64 texture; any other Platform skin keeps
              // the FSQ texture. Both force animation.
              if (info.skin == 64) {
                doNotUseTex = true;
                t = CE.getAssetTexture("mob" + info.skin);
              } else {
                doNotUseTex = false;
              }
              forceAnim = true;
            } else if (info.user.equals("useFSQtx")) {
              forceAnim = true;
              doNotUseTex = false;
            } else {
              t = CE.getAssetTexture("mob" + info.skin);
            }
          }
          // The file name uses the absolute model value, so model -7 reads mob7.fsq; shadowBlob is
          // divided by 10 before loading.
          anim = FSQLoader.load(CE.getAssetFileHandle("mob" + Math.abs(info.model) + ".fsq").file().getAbsolutePath(), doNotUseTex, (info.shadowBlob / 10f));


          if (info.user.equals("Plant")) {
            anim.alpha = 1;
            forceAnim = true;
          }
          anim.forceAnim = forceAnim;
          anim.indiced = true;
          mobCache.put((int) info.model, anim);
          if (info.user.equals("Death")) {
            anim.transparent = true;
            anim.resize(1.75f);
          } else if (info.user.equals("General")) {
            anim.resize(2.1f);
          } else if (info.user.equals("Barrels")) {
            anim.resize(2.3f);
          } else {
            anim.resize(1.85f);
          }
          anim.fix = info.fix;
          // When doNotUseTex is still true the external texture t replaces the loaded one, even if
          // t stayed null because the user is empty.
          if (doNotUseTex) {
            anim.texture = t;
          }
          if (sticky) {
            anim.fixIdlingPlayerPosition = true;
          }
        } else {
          // Positive models load from an animation file and an obj file, using the mob<skin>
          // texture only when a user name is present.
          Texture t = null;
          if (info.user.length() > 0) {
            t = CE.getAssetTexture("mob" + info.skin);
          }
          anim = SAnim3D.loader.loadAnim("mob" + info.model, t, CE.getAssetSAnimHandler("mob" + info.model).read(), CE.getAssetObjHandler("mob" + info.model).read(), true, info.indicedMesh);
          mobCache.put((int) info.model, anim);
          anim.resize(1.25f);
        }
      }
      // This only ever sets the flag, so a shared cached object stays indiced once any caller asks
      // for it.
      if (info.indicedMesh) {
        anim.indiced = true;
      }
      // These fields are written onto the shared cached object, so the last caller's location wins
      // for that model.
      anim.x = info.location.x;
      anim.y = 0;
      anim.z = info.location.y;
      anim.rotation = info.location.rotation;
      anim.type = Obj3D.TYPE.MOB;
    }
    return anim;
  }

  public static Vector3 getPosition(Anim3D anim) {
    return new Vector3(anim.x, anim.y, anim.z);
  }

  public static Obj3D loadUIObj(String name) throws FileNotFoundException {
    // The .3da file lists the obj file name on its first line and the texture name on its second,
    // both relative to the ui folder.
    FileHandle _3daFile = Gdx.files.getFileHandle("ui" + File.separator + name + ".3da", Files.FileType.Internal);

    String[] content = _3daFile.readString().split("\n");
    FileHandle texture = Gdx.files.getFileHandle("ui" + File.separator + content[1], _3daFile.type());
    FileHandle obj = Gdx.files.getFileHandle("ui" + File.separator + content[0], _3daFile.type());

    // Example: "icon.png" becomes "icon.hd.png", which is used only on a non-low-density screen
    // and only if that file exists.
    String hdPath = content[1].replace(".png", ".hd.png");
    if (!GUI.isLowDensity() && Gdx.files.getFileHandle("ui" + File.separator + hdPath, _3daFile.type()).exists()) {
      texture = Gdx.files.getFileHandle("ui" + File.separator + hdPath, _3daFile.type());
    }

    ObjLoader objLoader = new ObjLoader();
    // Only the first mesh of the loaded model is kept.
    Mesh mesh = objLoader.loadModel(obj, false).meshes.first();

    Obj3D obj3d = new Obj3D(mesh, new Texture(texture));
    return obj3d;
  }

  public static byte convertObjType2ActorType(Obj3D.TYPE type) {
    // MOB maps to 2; every other type maps to 0.
    return type == Obj3D.TYPE.MOB ? (byte) 2 : 0;
  }

  public static Anim3D loadLootAnim(String name) throws IOException {
    // Loot animations load without a texture and without indexed meshes.
    return SAnim3D.loader.loadAnim(name, null, CE.getAssetAnimHandler(name).read(), CE.getAssetObjHandler(name).read(), true, false);
  }
}
