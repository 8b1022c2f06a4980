/*
 * Stand-in: plain stand-in of the Paper API (which cannot be had here), members this project calls only.
 */
package io.papermc.paper.scoreboard.numbers;

/** How a score number is shown. */
public interface NumberFormat {

    /** Shows no number. */
    static NumberFormat blank() {
        return Blank.INSTANCE;
    }

    /** The blank format. */
    enum Blank implements NumberFormat {
        INSTANCE
    }
}
