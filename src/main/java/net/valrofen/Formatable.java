package net.valrofen;

/**
 * A text field that reshapes what is typed: a character is kept only if format leaves the text
 * unchanged.
 */
public interface Formatable {

	public String format(String str);
}
