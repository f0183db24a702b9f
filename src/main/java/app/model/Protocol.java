/*
 * Two transport protocol choices: TcpIp and Https.
 */
package app.model;

public enum Protocol { TcpIp, Https }
