package com.evronor.lautaru;

public enum PlayerType { STREAM }
