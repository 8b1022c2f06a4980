/*
 * Builds an unmodifiable, insertion-ordered map that flattens one player's canonical display
 * preferences into older per-module toggles, plus warnings where that projection loses detail.
 * project picks a single sidebar provider from the scoreboard channel and derives the module flags
 * from it and from the bossbar channel mode. It then rewrites the mana display mode when a bossbar
 * cannot show it and drops any flag whose backing provider is absent. Bossbar providers are
 * emitted separately under dotted keys, with territory and nexus folded into one entry.
 */
package com.calvelin.core.service.display;

import com.calvelin.core.api.display.DisplayChannel;
import com.calvelin.core.api.display.DisplayPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Projects canonical preferences onto legacy toggles. */
public final class DisplayLegacyExport {
    private static final String TERRITORY = "rdt:territory";
    private static final String NEXUS = "rdt:nexus";
    private DisplayLegacyExport() { }

    /** @return legacy fields, lossiness warnings and migration metadata for an export. */
    public static Map<String, Object> project(UUID playerUuid, DisplayPreferences preferences) {
        // LinkedHashMap keeps insertion order, so keys come out as playerUuid, revision,
        // legacyFields, warnings, migratedSources, then RCore.bossBarPreferences; fields and
        // warnings are stored before being filled, so later additions still appear in the export.
        Map<String, Object> export = new LinkedHashMap<>();
        Map<String, Object> fields = new LinkedHashMap<>();
        List<String> warnings = new ArrayList<>();
        export.put("playerUuid", playerUuid.toString());
        export.put("revision", preferences.revision());
        export.put("legacyFields", fields);
        export.put("warnings", warnings);
        export.put("migratedSources", preferences.migrations());

        // OFF leaves the provider as the empty string, which matches none of the flags below;
        // PINNED takes the pinned id as is, and enabled() is checked afterwards.
        DisplayPreferences.Channel sidebar = preferences.channel(DisplayChannel.SCOREBOARD);
        String sidebarProvider = "";
        if (sidebar.mode() != DisplayPreferences.Mode.OFF) {
            if (sidebar.mode() == DisplayPreferences.Mode.PINNED) sidebarProvider = sidebar.pinned();
            else {
                // Any other mode picks the enabled scoreboard provider with the lowest order, with
                // ties broken by key; if none qualifies the result is empty but the warning is
                // still added.
                sidebarProvider = preferences.providers().entrySet().stream()
                    .filter(e -> e.getValue().enabled() && e.getValue().channel() == DisplayChannel.SCOREBOARD)
                    .sorted(Comparator.<Map.Entry<String, DisplayPreferences.Provider>>comparingInt(
                        e -> e.getValue().order()).thenComparing(Map.Entry::getKey))
                    .map(Map.Entry::getKey).findFirst().orElse("");
                warnings.add("Automatic/cycling sidebar selection is projected to one provider: " + sidebarProvider);
            }
        }
        // Each sidebar flag is true only when the chosen provider matches and exists and is
        // enabled, so a pinned but disabled provider yields false.
        fields.put("RDQ.questSidebarEnabled", sidebarProvider.equals("rdq:quest") && enabled(preferences, sidebarProvider));
        fields.put("RDR.sidebarScoreboardEnabled", sidebarProvider.equals("rdr:storage") && enabled(preferences, sidebarProvider));
        // substring(4) strips the four-character "rds:" prefix, turning "rds:stock" into "stock";
        // otherwise the value is null.
        fields.put("RDS.shopSidebarScoreboardType",
            Set.of("rds:ledger", "rds:stock").contains(sidebarProvider)
                && enabled(preferences, sidebarProvider) ? sidebarProvider.substring(4) : null);

        boolean bossbar = preferences.channel(DisplayChannel.BOSSBAR).mode() != DisplayPreferences.Mode.OFF;
        fields.put("RDS.shopBarEnabled", bossbar && enabled(preferences, "rds:shop"));
        fields.put("RDT.bossBarEnabled", bossbar
            && (enabled(preferences, TERRITORY) || enabled(preferences, NEXUS)));

        // The mana mode defaults to ACTION_BAR, and the field is written only when an rda:mana
        // provider exists.
        DisplayPreferences.Provider mana = preferences.providers().get("rda:mana");
        if (mana != null) {
            String mode = mana.options().getOrDefault("display-mode", "ACTION_BAR");
            // When the bossbar channel is off or mana is disabled, ALWAYS_VISIBLE becomes
            // ACTION_BAR and BOSS_BAR becomes MENUS_ONLY; other modes pass through.
            if (!bossbar || !mana.enabled()) mode = switch (mode) {
                case "ALWAYS_VISIBLE" -> "ACTION_BAR";
                case "BOSS_BAR" -> "MENUS_ONLY";
                default -> mode;
            };
            fields.put("RDA.manaDisplayMode", mode);
        }
        // Flags are computed first so their key order is fixed, then removed when none of their
        // backing providers exist at all.
        if (!preferences.providers().containsKey("rdq:quest")) fields.remove("RDQ.questSidebarEnabled");
        if (!preferences.providers().containsKey("rdr:storage")) fields.remove("RDR.sidebarScoreboardEnabled");
        if (!preferences.providers().containsKey("rds:ledger")
            && !preferences.providers().containsKey("rds:stock")) fields.remove("RDS.shopSidebarScoreboardType");
        if (!preferences.providers().containsKey("rds:shop")) fields.remove("RDS.shopBarEnabled");
        if (!preferences.providers().containsKey(TERRITORY) && !preferences.providers().containsKey(NEXUS))
            fields.remove("RDT.bossBarEnabled");
        Map<String, Object> bossbars = new LinkedHashMap<>();
        for (Map.Entry<String, DisplayPreferences.Provider> entry
            : preferences.providers().entrySet()) {
            // Every bossbar-channel provider is listed whether or not it is enabled; nexus is
            // skipped when territory exists, otherwise renamed to territory so both land under
            // "rdt.town".
            if (entry.getValue().channel() != DisplayChannel.BOSSBAR) continue;
            String type = entry.getKey();
            if (type.equals(NEXUS) && preferences.providers().containsKey(TERRITORY)) continue;
            if (type.equals(NEXUS)) type = TERRITORY;
            // Other ids swap ':' for '.', so "rds:shop" becomes "rds.shop"; a renamed nexus entry
            // carries nexus's own options.
            bossbars.put(type.equals(TERRITORY) ? "rdt.town" : type.replace(':', '.'), Map.of(
                "enabled", bossbar && (type.equals(TERRITORY)
                    ? enabled(preferences, TERRITORY) || enabled(preferences, NEXUS)
                    : entry.getValue().enabled()),
                "options", entry.getValue().options()));
        }
        export.put("RCore.bossBarPreferences", bossbars);

        warnings.add("Legacy renderers do not support events, world exceptions, caps, fixed slots, or appearance policies. Review this export before applying it to an older release.");
        // Fires when exactly one of the two is enabled, a missing provider counting as disabled.
        if (enabled(preferences, TERRITORY) != enabled(preferences, NEXUS))
            warnings.add("Legacy RDT uses one toggle for both territory and nexus.");
        // Only the outer map is wrapped; the nested fields and warnings collections are not.
        return Collections.unmodifiableMap(export);
    }

    /**
     * A provider absent from the map counts as disabled.
     */
    private static boolean enabled(DisplayPreferences preferences, String provider) {
        DisplayPreferences.Provider value = preferences.providers().get(provider);
        return value != null && value.enabled();
    }
}
