package com.calvelin.rplatform.lifecycle;

/**
 * States of a {@link LifecycleCoordinator}; only {@code RUNNING} admits regular work.
 */
public enum LifecycleState {
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED
}
