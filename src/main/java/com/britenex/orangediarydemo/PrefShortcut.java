/*
 * Fills PrefListBase with the shortcut keys, the shortcut values and a default selection of
 * entries 0–7 before the base defaults run.
 */
package com.britenex.orangediarydemo;

import com.britenex.orangediarydemo.data.ListRefresher;
import com.britenex.share.mod.k.PrefListBase;

public class PrefShortcut extends PrefListBase {
	
	@Override
	public void applyDefaults() {
		entryKeys = ListRefresher.keys;
		entryValues = ListRefresher.values;
		
		defaultSelection = "0~1~2~3~4~5~6~7";
		
		super.applyDefaults();
	}
}
