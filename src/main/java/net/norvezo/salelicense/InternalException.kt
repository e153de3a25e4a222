/*
 * Exception that carries only a message string, with no other fields.
 */
package net.norvezo.salelicense

public class InternalException(message: String) : kotlin.Exception(message) {}
