/*
 * Connects the command framework's message interface to R18n. validateLocalization requires the
 * en_US translation resource on the given class loader, and send passes the key and placeholders
 * on to R18nCommandMessageSupport.
 */
package com.calvelin.core.command;

import com.calvelin.commands.v2.CommandMessages;
import com.calvelin.commands.v2.CommandTranslationContract;

import de.selrelin.jextranslate.R18nCommandMessageSupport;

import java.util.Map;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * R18n bridge for the command framework's translation resources.
 */
public final class R18nCommandMessages implements CommandMessages {

    @Override
    public void validateLocalization(@NotNull final ClassLoader classLoader) {
        CommandTranslationContract.requireResource(classLoader, "translations/en_US.yml");
    }

    @Override
    public void send(
        @NotNull final CommandSender sender,
        @NotNull final String key,
        @NotNull final Map<String, String> placeholders
    ) {
        // Placeholders are forwarded unchanged. This class keeps no state, so each call is
        // independent.
        R18nCommandMessageSupport.send(sender, key, placeholders, false);
    }
}
