package net.valrofen.common;

/**
 * The logged-in account: its credit balance and the password bytes typed at login.
 */
public class Account {
	public int credits;
	public byte[] password;
}
