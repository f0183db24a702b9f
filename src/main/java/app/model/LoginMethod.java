/*
 * Login choices: user and password, OpenId, or both together.
 */
package app.model;

public enum LoginMethod { UserPassword, OpenId, Both }
