package com.calvelin.core.api.display;

/** Independent RCore display surfaces. */
public enum DisplayChannel { SCOREBOARD, BOSSBAR }
