/*
 * Installs a skill helper that ties runes 13 and 6 to actor context flags, adds speed and magic
 * stat modifiers and effect callbacks that run at once, and then registers its modifiers. It then
 * loads three pet models into the shared context and extends the character tables. Each animation
 * row grows by copies of its first four entries, and extra pchar model files are loaded into two
 * model rows of 11 columns. The helper must be assigned before registerStatModifier runs, and each
 * model row must already hold a model at column 0, whose scale and speeds the new models copy.
 */
import java.io.File;

import net.ce.CE;
import net.ce.gfx.Anim3D;
import net.ce.tool.FSQLoader;
import net.britenix.CallBack;
import net.valrofen.CharacterHall;
import net.valrofen.Client;
import net.valrofen.GameSpot;
import net.valrofen.SkillHelper;
import net.valrofen.util.ClientActor;
import net.valrofen.util.HotClass;

public class HotClazz2 implements HotClass {

    @Override
    public void call() {
        Client.instance.skillHelper = new SkillHelper() {
            @Override
            public void registerStatModifier() {
                // Slot 7 sets speed to the character's base speed minus the score, and voiding
                // restores the base speed, so repeated adds never stack.
                Client.instance.stat.statModifiers[7] = new Client.Stat.StatModifier() {
                    @Override
                    public void voidStat() {
                        Client.instance.stat.stats.speed = Client.instance.character.speed;
                    }

                    @Override
                    public void addStat(short score) {
                        Client.instance.stat.stats.speed = Client.instance.character.speed - score;
                    }
                };

                Client.instance.stat.statModifiers[6] = new Client.Stat.StatModifier() {
                    @Override
                    public void voidStat() {
                        Client.instance.stat.stats.magic -= Client.instance.stat.buffScores1[6];
                    }

                    @Override
                    public void addStat(short score) {
                        // Adds half the score, rounded down by integer division (30 gives 15, 7
                        // gives 3), and keeps it in buffScores1[6] so voidStat subtracts the same
                        // amount.
                        short pts1 = (short) ((score * 50) / 100);
                        Client.instance.stat.buffScores1[6] = pts1;
                        Client.instance.stat.stats.magic += pts1;
                    }
                };
            }

            @Override
            public void cancelBuff(ClientActor actor, byte runeId) {
                // Rune 13 maps to context slot 0 and rune 6 to slot 1. addBuff sets the same
                // slots, and HotClazz3 reads the slot 1 flag to keep effect 7 running.
                if (runeId == 13) {
                    actor.ctxt[0].flag = false;
                } else if (runeId == 6) {
                    actor.ctxt[1].flag = false;
                }
            }

            @Override
            public void addBuff(ClientActor actor, byte runeId) {
                if (runeId == 13) {
                    actor.ctxt[0].flag = true;
                } else if (runeId == 6) {
                    actor.ctxt[1].flag = true;
                }
            }

            @Override
            public void unpin() {
                ClientActor actor = Client.instance.getPlayerInfo();
                // The player is unpinned only while it is neither caged nor a statue.
                if (actor.cage == null && !actor.statue) {
                    GameSpot.ioCtrller.unpin();
                }
            }

            @Override
            public void doSpecialSkill(ClientActor caster, ClientActor target, short pts, byte runeId, byte lvl) {
                // Rune 13 plays the sleep sound at the target and adds a timed buff with the
                // level; every other rune gets a plain buff with the points.
                if (runeId == 13) {
                    CharacterHall.soundHandler.sleep.playFromSource(target.anim);
                    target.addTimeBuff(runeId, pts, lvl);
                } else {
                    target.addBuff(runeId, pts);
                }
            }

            @Override
            public boolean doSpecialFX(GameSpot game, byte runeId, ClientActor caster, ClientActor target, CallBack effect) {
                // Returns true only for runes 13 and 6, which run the effect callback at once; for
                // other runes the callback is not run.
                boolean ok = true;

                if (runeId == 13) {
                    effect.doWhenEnded();
                } else if (runeId == 6) {
                    effect.doWhenEnded();
                } else {
                    ok = false;
                }

                return ok;
            }

            @Override
            public void removeAll(ClientActor actor) {
                // Clears every context flag of the actor, which also stops the slot 1 effect in
                // HotClazz3 from restarting.
                for (int i = 0; i < actor.ctxt.length; i++) {
                    actor.ctxt[i].flag = false;
                }
            }
        };

        Client.instance.skillHelper.registerStatModifier();

        // load pets 
        Anim3D pet1 = FSQLoader.load (CE.getAssetFileHandle ("mob32.fsq").file().getAbsolutePath());
        Anim3D pet2 = FSQLoader.load (CE.getAssetFileHandle ("mob34.fsq").file().getAbsolutePath());
        Anim3D pet3 = FSQLoader.load (CE.getAssetFileHandle ("mob36.fsq").file().getAbsolutePath());
        // The pets are stored under "PETS" in the order mob32, mob34, mob36.
        CharacterHall.context.put ("PETS", new Anim3D[] { pet1, pet2, pet3 });

        // load chars
        int idx = 1, cidx = 0, midx = 7;
        int[] dims = { 2, 11 };
        Anim3D[][] allChara = new Anim3D[][] { new Anim3D[dims[1]], new Anim3D[dims[1]] };
        // Each animation row grows by four and gets its first four entries appended, so a row of
        // length 7 becomes 11, with entries 7 to 10 copying entries 0 to 3.
        float[][][] newAFKS_c1 = new float[CharacterHall.afks[0].length + 4][][];
        float[][][] newAFKS_c2 = new float[CharacterHall.afks[1].length + 4][][];
        System.arraycopy (CharacterHall.afks[0], 0, newAFKS_c1, 0, CharacterHall.afks[0].length);
        System.arraycopy (CharacterHall.afks[1], 0, newAFKS_c2, 0, CharacterHall.afks[1].length);
        for (int i = 0; i < 4; i++) {
            newAFKS_c1[CharacterHall.afks[0].length + i] = CharacterHall.afks[0][i];
            newAFKS_c2[CharacterHall.afks[1].length + i] = CharacterHall.afks[1][i];
        }
        CharacterHall.afks[0] = newAFKS_c1;
        CharacterHall.afks[1] = newAFKS_c2;
        System.arraycopy (CharacterHall.charactersModels[0], 0, allChara[0], 0, CharacterHall.charactersModels[0].length);
        System.arraycopy (CharacterHall.charactersModels[1], 0, allChara[1], 0, CharacterHall.charactersModels[1].length);
        File pf = CE.getAssetFileHandle ("pchar" + idx +".fsq").file();
        while (pf.exists()) {
            // Files pchar1, pchar2 and on alternate between rows 0 and 1, starting at column 7 and
            // moving one column after each pair: pchar1 goes to [0][7], pchar2 to [1][7], pchar3
            // to [0][8] and pchar4 to [1][8]. Loading stops at the first missing file, and each
            // row has 11 columns.
            allChara[cidx][midx] = FSQLoader.loadModel (pf.getAbsolutePath(), CharacterHall.charactersSkulls[cidx]);
            // New models use the skull of their row and take the scale and speed table of model 0
            // in that row.
            allChara[cidx][midx].resize (allChara[cidx][0].scale);
            allChara[cidx][midx].speeds = allChara[cidx][0].speeds;
            midx += cidx;
            cidx = idx % 2;
            idx++;
            pf = CE.getAssetFileHandle ("pchar" + idx +".fsq").file();
        }
        // The table is replaced only at the end, so the old rows stay in use until every new model
        // is loaded.
        CharacterHall.charactersModels = allChara;
    }

}
