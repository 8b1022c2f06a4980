/*
 * Stand-in: part of the small working replacement of the maker's com.calvelin.rnetwork library.
 */
package com.calvelin.rnetwork;

/** Outcome of publishing a network event. */
public record PublishResult(int localDeliveries, int forwardedRecipients, int failedDeliveries, String reason,
                            boolean accepted) {

    /** An accepted publication. */
    public PublishResult(final int localDeliveries, final int forwardedRecipients, final int failedDeliveries,
                         final String reason) {
        this(localDeliveries, forwardedRecipients, failedDeliveries, reason, true);
    }

    public static PublishResult unavailable(final String reason) {
        return new PublishResult(0, 0, 0, reason, false);
    }
}
