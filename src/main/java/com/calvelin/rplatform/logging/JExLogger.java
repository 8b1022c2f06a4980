/*
 * Formats messages with {} placeholders and hands them to a java.util.logging Logger. The public
 * methods map debug, info, warn and error to FINE, INFO, WARNING and SEVERE. Each of them goes
 * through log, which builds the message only when that level is enabled.
 */
package com.calvelin.rplatform.logging;

import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Channelled logger with {@code {}} placeholders over a plugin's JUL logger; debug lines go to
 * FINE.
 */
public final class JExLogger {

    private final Logger delegate;

    public JExLogger(final @NotNull Logger delegate) {
        this.delegate = Objects.requireNonNull(delegate, "delegate");
    }

    public void debug(final @NotNull String pattern, final Object... arguments) {
        this.log(Level.FINE, pattern, arguments);
    }

    public void info(final @NotNull String pattern, final Object... arguments) {
        this.log(Level.INFO, pattern, arguments);
    }

    public void warn(final @NotNull String pattern, final Object... arguments) {
        this.log(Level.WARNING, pattern, arguments);
    }

    public void error(final @NotNull String pattern, final Object... arguments) {
        this.log(Level.SEVERE, pattern, arguments);
    }

    private void log(final Level level, final String pattern, final Object[] arguments) {
        // Checking the level first avoids building a string that would be thrown away, for example
        // every debug line while FINE is off.
        if (!this.delegate.isLoggable(level)) {
            return;
        }
        // Each {} takes the next argument; placeholders left over stay as written.
        final StringBuilder message = new StringBuilder(pattern.length() + 32);
        int from = 0;
        int index = 0;
        int at;
        // The loop stops when either the arguments or the placeholders run out, and surplus
        // arguments are dropped. StringBuilder.append(Object) writes a null argument as "null".
        // For "a {} b {}" with the single argument 7, the loop runs once: it appends "a 7" and
        // moves from to 4. The rest, " b {}", is then copied as written, giving "a 7 b {}".
        while (index < arguments.length && (at = pattern.indexOf("{}", from)) >= 0) {
            message.append(pattern, from, at).append(arguments[index++]);
            from = at + 2;
        }
        this.delegate.log(level, message.append(pattern.substring(from)).toString());
    }
}
