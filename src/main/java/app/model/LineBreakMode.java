/*
 * Four line break modes: None, Cap, LF and WordWrap.
 */
package app.model;

public enum LineBreakMode { None, Cap, LF, WordWrap }
