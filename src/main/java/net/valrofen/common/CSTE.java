/*
 * Holds the shared constants for the game: sentinel strings and values, distances, timings, size
 * limits and the byte codes exchanged for slots, clans, games, connections, animations and skills.
 * Because interface fields are implicitly public, static and final, any implementing type reads
 * them unqualified, and ActorInfo and Character refer to them as CSTE.NAME. The interface extends
 * TYPES, so those constants are reachable through CSTE as well. Several codes in different groups
 * share a number, so a value is only meaningful together with the group it is read against.
 */
package net.valrofen.common;

import net.ce.common.TYPES;

public interface CSTE extends TYPES {

	String DEFAULT = "<DEFAULT>";
	String ALL = "<ALL>";
	String CLAN_DECLINE = "N";
	String CLAN_ACCEPT = "Y";
	/**
	 * CLAN_EMPTY is exactly CLAN_CHAR_OPEN followed by CLAN_CHAR_CLOSE, with nothing between them.
	 */
	String CLAN_EMPTY = "<>";
	String CLAN_CHAR_CLOSE = ">";
	String CLAN_CHAR_OPEN = "<";

	String SASKROLL = "Saskroll";
	/**
	 * A single instance created once when the interface is initialised; Character fills every
	 * empty entry of its equipments array with this same object, so any change to its fields would
	 * show in every character's empty slots.
	 */
	Equipment UNEQUIPED = new Equipment((short) -1);

	int AOE_RADIUS = 16;
	int AOE_RADIUS_BIG = 25;
	int AOE_MAX_TARGET = 5;
	long SOCIAL_MSG_TIME = 8000;
	int VOICE_MSG_TIME = 4000;
	float MAX_TARGET_DIST = 52.5F;
	/**
	 * These three are the indices into Character.equipments and Character.equipmentLocations,
	 * which both have exactly three entries (0 to 2).
	 */
	short BOOT = 2;
	short WEAPON = 0;
	short ARMOR = 1;
	short FOURTEEN = 14;
	byte ZERO = 0;
	byte ONE = 1;
	byte TWO = 2;
	byte THREE = 3;
	byte FOUR = 4;
	byte FIVE = 5;
	byte SIX = 6;
	byte SEVEN = 7;
	byte EIGHT = 8;
	byte NINE = 9;
	byte TEN = 10;
	byte ELEVEN = 11;
	byte TWELVE = 12;
	byte TWENTY = 20;
	byte FOURTY = 40;
	byte NINETY_NINE = 99;
	/**
	 * All the byte constants stay within the byte range of -128 to 127, so none of them needs a
	 * cast.
	 */
	byte HUNDRED = 100;
	byte LESS_ONE = -1;
	byte LESS_TWO = -2;
	short SUMMON_MODEL_ID = -1;

	float SELECT_DIST = 50.0F;
	float MAX_ATTACK_DIST = 8.5F;

	long SHIELD_TIME = 5000;
	short SKILL_MAX_DIST_DEFAULT = 35;
	byte TEXT_MAX_LEN = 50;

	/**
	 * Challenge progress values: Character treats any entry below COMPLETED as unfinished, and
	 * nextChallenge writes COMPLETED to close one.
	 */
	byte INPROGRESS = 0;
	byte COMPLETED = 100;

	byte WON = 1;
	byte LOST = 2;

	int INV_ID = 1;
	int SLOT_ID = 0;

	// .. spawn point
	byte NOWHERE = -1;

	// .. slot types
	byte SLOT_TYPE_SKILL = 0;
	/**
	 * Together with SLOT_TYPE_SKILL above, these are the InventoryItem.itemType values; since
	 * Character resets cleared slots to type 0, a type of SLOT_TYPE_SKILL is also what
	 * atLeastOneFreeSlot looks for.
	 */
	byte SLOT_TYPE_ITEM = 1;
	byte SLOT_TYPE_ACTION = 2;
	byte SLOT_TYPE_EQUIPMENT = 3;
	byte SLOT_TYPE_SPECIAL = 4;

	byte CLAN_INVIT = 0;
	byte CLAN_KICK = 1;
	byte CLAN_LEAD = 2;
	byte CLAN_RESPONSE = 3;

	byte SPAWN = 2;

	// .. clan social msg
	byte CLAN_SOCIAL_GOODBYE = 0;
	byte CLAN_SOCIAL_NOTIF = 1;
	byte CLAN_SOCIAL_NORMAL = 2;

	long PARTY_REQUEST_TO = 15000;
	long REST_TIME_MS = 3000;
	int PARTY_SIZE = 3;
	/**
	 * PARTY_SIZE and MAX_PARTY_SIZE hold the same limit of 3, one typed as int and one as byte.
	 */
	byte MAX_PARTY_SIZE = 3;
	byte CONTACT_LIST_SIZE = 5;

	byte JOIN_ACK_FULL = 0;
	byte JOIN_ACK_HETEROGEN_INSTANCE = 1;
	byte JOIN_ACK_LOCK = 2;

	// .. game types
	byte GAME_TYPE_TRADE_ZONE = 0;
	byte GAME_TYPE_PVE = 1;
	byte GAME_TYPE_DUNGEON = 2;
	byte GAME_TYPE_BATTLE = 3;

	// .. announces
	byte ANNOUCE_FAIL = 0;
	byte ANNOUCE_DROP = 1;
	byte ANNOUCE_UNLOCK = 2;
	byte ANNOUCE_WINNER = 3;

	// .. connection codes
	byte CODE_INVALID_ACCOUNT = 0;
	/**
	 * Connection codes are not in numeric order; the values used here are 0, 1, 2, 3, 5, 8, 9, 10
	 * and -1 for unknown.
	 */
	byte CODE_UNKNOWN_ACCOUNT = 1;
	byte CODE_BANNED_ACCOUNT = 3;
	byte CODE_INVALID_PASSWD = 2;
	byte CODE_MAX_NUM_OF_PEER_EXCEEDED = 5;
	byte CODE_BUSY = 8;
	byte CODE_OK = 9;
	byte CODE_QUARANTINE = 10;
	byte CODE_UNKNOWN = -1;

	// .. account status
	byte STATUS_BAN = 0;
	byte STATUS_NEUTRAL = 1;
	byte STATUS_VIP = 2;

	short PUBLIC_SALE = -1;
	char SPACE_CHAR = ' ';
	char PASSWORD_CHAR = '*';
	/**
	 * Zero-length arrays, so the single shared instance has no elements to change.
	 */
	byte[] EMPTY_BYTE = new byte[0];

	/**
	 * The explicit static final changes nothing, as interface fields have these modifiers anyway.
	 */
	static final int[] EMPTY_INT = new int[0];
	static final short[] EMPTY_SHORT = new short[0];

	// .. player in map
	byte PLAYER_LEAVE = 0;
	byte PLAYER_GHOST = 1;

	// .. sale type
	byte IN = 0;
	byte OUT = 1;

	// .. potz delay
	long POTZ_DELAY = 1000;
	long RADIUM_DELAY = 1000;

	// .. default costs
	int CARD_PRICE = 10;

	/**
	 * Sentinel for toX meaning no pending move; ActorInfo sets it in every constructor.
	 */
	float NO_MOVE = -999;

	// .. avatar teams
	byte TEAM_BLUE = 0;
	byte TEAM_RED = 1;

	// .. clan acknowledgements
	byte CLAN_ACK_ACCEPT = -7;
	/**
	 * Every clan acknowledgement is negative, from -1 to -9, each value used once.
	 */
	byte CLAN_ACK_CANNOT_KICK_MASTER = -4;
	byte CLAN_ACK_DECLINE = -5;
	byte CLAN_ACK_KICK = -8;
	byte CLAN_ACK_PLAYER_ALREADY_IN_GUILD = -2;
	byte CLAN_ACK_PLAYER_ALREADY_LEAD = -3;
	byte CLAN_ACK_PLAYER_NOT_IN_GUILD = -1;
	byte CLAN_ACK_PLAYER_NOT_FOUND = -6;
	byte CLAN_ACK_PROMOTION = -9;

	byte ARENA_SCORE = 15;

	int MAX_NUM_OF_SKILL_IN_GAME = 30;

	byte SP_LVL_GAP = 5;

	// .. animation ids
	byte ANIM_IDLE = 0;
	byte ANIM_WALK = 1;
	byte ANIM_DEATH = 2;
	byte ANIM_HIT = 3;
	byte ANIM_SPELL = 4;
	byte ANIM_RUN = 5;
	byte ANIM_ATTACK = 6;
	byte ANIM_DASH = 7;
	byte ANIM_INVOKE = 8;
	byte ANIM_SPECIAL_ATTACK = 7;
	byte ANIM_SPECIAL_SPELL = 9;

	/**
	 * The first two entries equal MAX_ATTACK_DIST (8.5) and the third equals
	 * SKILL_MAX_DIST_DEFAULT (35).
	 */
	float[] ATTACK_DIST = new float[] { 8.5F, 8.5F, 35 };
	int MAX_ITEM_PER_SLOT = 99;

	/**
	 * 3600 * 1000 is evaluated in int as 3,600,000, which fits, and is then widened to long.
	 */
	long ONE_HOUR_IN_MS = 3600 * 1000;

	short BUFF_BASE = 30;
	short BUFF_BASE_WEAK = 8;
	short BUFF_BASE_INTER = 20;
	short BUFF_HARD = 100;

	short STAT_BASE = 50;
	float STAMINA_COST_HIGH = 0.25F;
	float STAMINA_COST_LOW = 0.2F;
	float ICY = .95F;
	float ICY2 = .8F;
	byte SPEED_MOVE_RATIO = 3;
	byte BONUS_HP = 20;

	float JAIL_ATTACK_WEAK_K = 5;

	byte LIGHT_FIRE = 0;
	byte LIGHT_CLEAN = 1;
	byte LIGHT_FIRE_MULTI = 2;
	byte LIGHT_FIRE_MULTI_ZONE = 3;
	byte LIGHT_FALLOW = 4;
	byte LIGHT_HARD_FIRE = 5;
	byte LIGHT_MULTI_TORCH = 6;

	byte CRAFT_STACK = 5;

	byte SKILL_MAX_LVL = 10;

	byte MALE = 1;
	byte FEMALE = 0;
	byte SKILL_TARGET_MONO = 0;
	byte SKILL_TARGET_MULTI = 1;
	byte SKILL_TYPE_ATTACK = 0;
	byte SKILL_TYPE_HEALTH = 1;
	byte SKILL_TYPE_SPECIAL = 2;
	byte SKILL_TYPE_ITEM = 3;
	byte UNKNOWN = -1;

	static float[][] NO_DROP = {};

	/**
	 * One shared Sale built with -1, created once when the interface is initialised.
	 */
	static Sale CLOSE_SALE = new Sale((byte) -1);
	byte MAX_SALE_SIZE = 2;
}
