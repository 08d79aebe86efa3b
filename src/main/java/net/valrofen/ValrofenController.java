package net.valrofen;

import net.valrofen.util.Conf;

/**
 * The twelve control key codes, read from the ctrl.* entries of the configuration (their .ouya
 * variants on OUYA).
 */
public abstract class ValrofenController {

	protected int upKey, downKey, leftKey, rightKey, attack, cast, chat, selection, nextItem, previousItem, previousBar, nextBar;

	public ValrofenController() {
		init();
	}

	/**
	 * Reads the key codes again, e.g. after a new mapping was saved.
	 */
	public void init() {
		upKey = Conf.getCharCode(Conf.CTRL_UP);
		downKey = Conf.getCharCode(Conf.CTRL_DOWN);
		leftKey = Conf.getCharCode(Conf.CTRL_LEFT);
		rightKey = Conf.getCharCode(Conf.CTRL_RIGHT);
		attack = Conf.getCharCode(Conf.CTRL_ATTACK);
		cast = Conf.getCharCode(Conf.CTRL_RECAST);
		chat = Conf.getCharCode(Conf.CTRL_CHAT);
		selection = Conf.getCharCode(Conf.CTRL_AUTO_SEL);
		nextItem = Conf.getCharCode(Conf.CTRL_NEXT_ITEM);
		previousItem = Conf.getCharCode(Conf.CTRL_PREV_ITEM);
		previousBar = Conf.getCharCode(Conf.CTRL_PREV_BAR);
		nextBar = Conf.getCharCode(Conf.CTRL_NEXT_BAR);
	}
}
