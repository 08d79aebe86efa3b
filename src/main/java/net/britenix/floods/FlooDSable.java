package net.britenix.floods;

/**
 * Marks an object that Floods can carry: a public no-arg constructor and public fields.
 */
public interface FlooDSable {
}
