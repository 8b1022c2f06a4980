package com.calvelin.rplatform.server;

/**
 * The kind of server the platform runs on. Its {@link #name()} is the spelling reported to other
 * services.
 */
public sealed interface ServerType {

    String name();

    /** Folia: regionized threading, only the region schedulers work. */
    record Folia() implements ServerType {
        @Override
        public String name() {
            return "Folia";
        }
    }

    /** Paper: native Adventure and the Paper scheduler API. */
    record Paper() implements ServerType {
        @Override
        public String name() {
            return "Paper";
        }
    }

    /** Spigot or plain Bukkit. */
    record Spigot() implements ServerType {
        @Override
        public String name() {
            return "Spigot";
        }
    }
}
