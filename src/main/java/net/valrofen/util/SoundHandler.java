/*
 * Loads and holds the game's sound effects as named fields, per-class attack sounds, and a table
 * of slots filled at runtime.
 */
package net.valrofen.util;

import net.ce.CESoundHandler;
import net.britenix.util.struct.DynamicArray;
import net.valrofen.CharacterHall;

public class SoundHandler extends CESoundHandler
{
	public CESound haunted;
	public CESound[] fxSounds;
	
	/**
	 * Slots indexed by a byte code and filled by loadDyna; createArray supplies the typed CESound
	 * array that the generic container cannot build itself, starting with 15 entries.
	 */
	private final DynamicArray<CESound> dynas = new DynamicArray<CESound>(15)
	{
		@Override
		protected CESound[] createArray(int initSize) {
			return new CESound[initSize];
		}
	};
	
	/**
	 * One entry per class; the constructor fills index i-1 from file number i.
	 */
	public CESound[] attacks = new CESound[CharacterHall.CLAZZ_NUM];
	public CESound[] attacksAlt = new CESound[CharacterHall.CLAZZ_NUM];
	
	/**
	 * Field initializers like this one run before the constructor body, so these sounds load
	 * before the attack sounds.
	 */
	public CESound potz = load("potion");
	public CESound statue = load("statue");
	public CESound pond = load("pond");
	
	public CESound rain = load("rain");
	public CESound howl = load("howl");
	
	public CESound furor = load("furor");
	public CESound energy = load("energy");
	
	public CESound cage = load("lock");
	public CESound dashF = load("dash");
	public CESound dashM = load("dash2");
	
	public CESound online = load("online");
	public CESound cash = load("cash");
	public CESound sleep = load("sleep");
	public CESound enhance = load("enhance");
	public CESound divine = load("divine");
	
	public CESound up;
	public CESound pick;
	
	public CESound radioactive = load("radioactive");
	public CESound tick = load("tick");
	public CESound click = load("click");
	public CESound button = load("button");
	public CESound earthquake = load("earthquake");
	
	
	/**
	 * Files are named attack_1, attack_2 and so on, while the alternates are attack_alt1,
	 * attack_alt2, with no underscore before the number.
	 */
	public SoundHandler()
	{
		for(byte i = 1; i <= CharacterHall.CLAZZ_NUM; ++i)
			attacks[i-1] = load("attack_"+i);
		
		for(byte i = 1; i <= CharacterHall.CLAZZ_NUM; ++i)
			attacksAlt[i-1] = load("attack_alt"+i);
		
		up = load("up");
		pick = load("pop");
	}
	
	/**
	 * Returns whatever loadDyna stored at ext.
	 */
	public CESound dyna(byte ext)
	{
		return dynas.get(ext);
	}
	
	public void loadDyna(byte ext, String name)
	{
		CESound s = load(name);
		dynas.set(ext, s);
	}
}
