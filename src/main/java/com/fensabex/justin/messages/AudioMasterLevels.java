/*
 * Plain data holder with no behaviour; its public list stays null until a caller assigns it.
 */
package com.fensabex.justin.messages;

import java.util.ArrayList;

public class AudioMasterLevels {

	public ArrayList<Double> dbValues;
	
}
