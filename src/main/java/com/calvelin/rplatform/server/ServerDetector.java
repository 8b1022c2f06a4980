package com.calvelin.rplatform.server;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the server type from the host classes that are present. Folia is checked first, because
 * it also carries the Paper classes and refuses the Bukkit scheduler.
 */
public final class ServerDetector {

    private static volatile ServerType detected;

    private ServerDetector() {
    }

    public static @NotNull ServerType detect() {
        ServerType type = detected;
        if (type == null) {
            if (present("io.papermc.paper.threadedregions.RegionizedServer")) {
                type = new ServerType.Folia();
            } else if (present("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler")
                    || present("com.destroystokyo.paper.PaperConfig")) {
                type = new ServerType.Paper();
            } else {
                type = new ServerType.Spigot();
            }
            detected = type;
        }
        return type;
    }

    private static boolean present(final @NotNull String className) {
        try {
            Class.forName(className, false, ServerDetector.class.getClassLoader());
            return true;
        } catch (final ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }
}
