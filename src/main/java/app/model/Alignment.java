/*
 * Horizontal alignment choices: None, Left, Center and Right.
 */
package app.model;

public enum Alignment { None, Left, Center, Right }
