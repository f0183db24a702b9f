/*
 * Vertical alignment choices: None, Top, Middle and Bottom.
 */
package app.model;

public enum VerticalAlignment { None, Top, Middle, Bottom}
