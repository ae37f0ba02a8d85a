package com.evronor.lautaru;

/** How the radio player plays its stations. */
public enum PlayerType { STREAM }
