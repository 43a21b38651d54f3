package com.velvifen.common.model;

/**
 * A photo's pick flag.
 */
public enum PickFlag {
	PICK, NEUTRAL, REJECT
}
