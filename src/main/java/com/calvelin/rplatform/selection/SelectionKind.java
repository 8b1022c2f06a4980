package com.calvelin.rplatform.selection;

/**
 * Identifies the reason a selection node exists.
 */
public enum SelectionKind {
    /**
     * Names the reason for a node only; how many picks it needs is held by SelectionNode.
     */
    REQUIREMENT_OR,
    REQUIREMENT_MINIMUM,
    REQUIREMENT_CHOICE,
    REWARD_CHOICE
}
