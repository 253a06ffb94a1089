package com.sonyericsson.newsreader;

/**
 * When true, properties.xml is read from the emulator path.
 */
public final class EmulationConfig {

	/**
	 * Overwritten in the NR_NewsReader constructor from the EMULATE attribute.
	 */
	public static boolean emulate = true;
}
