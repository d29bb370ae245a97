/*
 * Declares five blend modes as constants with no behaviour attached.
 */
package dev.zenrerex.core.project;

public enum BlendMode { NORMAL, ADD, SCREEN, MULTIPLY, OVERLAY }
