package com.lantetix.network;

/**
 * Reads the config reply (<code>, and <points> if present) as ItemParser reads the others.
 */
public final class ConfigParser extends ItemParser {
}
