package com.calvelin.rplatform.requirement;

/**
 * How a player's value is compared with a requirement's.
 */
public enum Comparator {
    LT,
    LE,
    EQ,
    NE,
    GE,
    GT
}
