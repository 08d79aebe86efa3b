/*
 * Describes one piece of equipment by its stats and keeps a static registry of all equipment,
 * indexed by id and filled from a configuration stream. loadAllFromCfgFile must run before the
 * static lookups: each lookup dereferences the stored entry, so it assumes that id was loaded. The
 * three describe methods build their text in one shared StringBuilder, clearing it first each
 * time.
 */
package net.valrofen.common;

import java.io.IOException;
import java.io.InputStream;

import net.britenix.floods.FlooDSable;
import net.britenix.floods.Ignore;
import net.britenix.util.FileLineReader;
import net.britenix.util.struct.DynamicArray;

public class Equipment extends GameActor implements FlooDSable {
	public byte clazz;
	public short id;
    /**
     * Shared by every instance and by all three describe methods, which each empty it before
     * appending.
     */
    @Ignore public static final StringBuilder infoTextBuilder = new StringBuilder();

    /**
     * Registry indexed directly by equipment id, with an initial capacity of 12. The createArray
     * override supplies the concrete Equipment[], because Java cannot create a generic array.
     */
    @Ignore public static final DynamicArray<Equipment> allEquipments = new DynamicArray<Equipment>(12) {
    	protected Equipment[] createArray(int size) {
    		return new Equipment[size];
    	}
    };

    public Equipment(){
        // Model 0 is what isWeapon reports as a weapon.
        this.model = 0;
    }

    public Equipment(short id){
        this.id = id;
    }

    public Equipment(byte clazz, float health, float mental, float speed, byte lvl, short model, short skin) {
        super(health, mental, speed);
        this.lvl = lvl;
        this.clazz = clazz;
        this.model = model;
        this.skin = skin;
    }

    /**
     * Each non-blank line that does not start with # holds space-separated fields: id, clazz,
     * health, mental, speed, one ignored field, level, model, skin. For example "5 1 100 20 3 0 2
     * 0 7" stores a weapon (model 0) at index 5. A short line or a bad number throws, and that
     * exception is wrapped into an IOException whose message includes the exception text.
     */
    public static void loadAllFromCfgFile(InputStream is) throws IOException {
        try {
			new FileLineReader() {
				public void doOnReadLine(String line) throws Exception {
					String s = line.trim();
					if(s.length() > 0 && !s.startsWith("#")){
					    String[] values = s.split(" ");
					    short id = Short.parseShort(values[0]);
					    byte clazz = Byte.parseByte(values[1]);
					    short health = Short.parseShort(values[2]);
					    short mental = Short.parseShort(values[3]);
					    short speed = Short.parseShort(values[4]);
					    // Index 5 is skipped.
					    byte level = Byte.parseByte(values[6]);
					    short model = Short.parseShort(values[7]);
					    short skin = Short.parseShort(values[8]);
					    
					    Equipment equipment = new Equipment(clazz, health, mental, speed, level, model, skin);
					    // The stat constructor takes no id, so it is set afterwards and also used
					    // as the registry slot.
					    equipment.id = id;
					    allEquipments.set(id, equipment);
					}
				}
			}.parse(is);
		} catch (Exception e) {
			throw new IOException("Unable to load equipment stats file" + e);
		}
	}
	
	public static boolean isWeapon(short id){ 
		return allEquipments.get(id).model == 0; 
	}
	
	public static short getModel(short id){ 
		return allEquipments.get(id).model; 
	}
	
	public static Equipment getEquipment(short id){ 
		return allEquipments.get(id); 
	}

	public static short getSkin(short id) {
		return allEquipments.get(id).skin;
	}

	public static short getClazz(short contentId) {
		return (short)allEquipments.get(contentId).clazz;
	}

	public static boolean isEquippable(short contentId, short clazz) {
		Equipment e = allEquipments.get(contentId);
		// Class 2 matches every requested class.
		return e.clazz == clazz || e.clazz == 2;
	}

	public boolean isNone() {
		// An id of -1 marks the empty slot.
		return id == -1;
	}

	public boolean isNotNone() {
		return id != -1;
	}
	
    /**
     * Stats are truncated to short. For example, label "Sword", lvl 3, health 12.7, mental 4,
     * speed 1, model 0 and meta 5 give "Sword Lv3 12-4-1 +5%". The percentage bonus is appended
     * only for model 0 or 1.
     */
    public String getFullDesc(String label, short meta){
        infoTextBuilder.delete(0, infoTextBuilder.length());
        infoTextBuilder.append(label)
            .append(" Lv").append(lvl)
            .append(" ").append((short)health).append("-").append((short)mental)
            .append("-").append((short)speed);
        if(model == 0 || model == 1)
        	infoTextBuilder.append(" +").append(meta).append("%");
        return infoTextBuilder.toString();
    }

    public String getShortDesc(String label){
        infoTextBuilder.delete(0, infoTextBuilder.length());
        infoTextBuilder.append(label)
            .append(" Lv").append(lvl)
            .append("");
        return infoTextBuilder.toString();
    }
	
    /**
     * Same stat and bonus text as getFullDesc, without the label and level.
     */
    public String getExtendedInfo(short meta){
        infoTextBuilder.delete(0, infoTextBuilder.length());
        infoTextBuilder.append((short)health).append("-").append((short)mental)
            .append("-").append((short)speed);
        if(model == 0 || model == 1)
        	infoTextBuilder.append(" +").append(meta).append("%");
        return infoTextBuilder.toString();
    }
}
