/*
 * Names the single way the players play tracks, which is streaming them.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * How a player plays its tracks; the PLAYER_TYPE extra 0 is STREAM.
 */
public enum PlayerType {
	STREAM
}
