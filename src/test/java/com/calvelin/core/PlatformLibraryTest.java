/*
 * Calls the platform library the way a dependent plugin would. It covers PlatformApi messaging and
 * item and head helpers on three server types, the ServiceRegistry and ServiceProviderTracker,
 * ItemStackSerializer formats and rejections, reward JSON parsing, the reward and requirement view
 * helpers, and the selection value types. The tests that use players, services or item data start
 * a server with the core jar; the parser, view-helper and selection tests build their objects
 * directly. Two static helpers are shared: plain flattens a component to text, and named builds a
 * stack of three with a gold name and plain lore.
 */
package com.calvelin.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvelin.rplatform.lifecycle.LifecycleCoordinator;
import com.calvelin.rplatform.requirement.AbstractRequirement;
import com.calvelin.rplatform.requirement.Comparator;
import com.calvelin.rplatform.requirement.impl.ChoiceRequirement;
import com.calvelin.rplatform.requirement.impl.CompositeRequirement;
import com.calvelin.rplatform.requirement.impl.CurrencyRequirement;
import com.calvelin.rplatform.requirement.impl.ExperienceLevelRequirement;
import com.calvelin.rplatform.requirement.impl.PlaytimeRequirement;
import com.calvelin.rplatform.requirement.impl.PluginRequirement;
import com.calvelin.rplatform.reward.AbstractReward;
import com.calvelin.rplatform.reward.RewardRegistry;
import com.calvelin.rplatform.reward.json.RewardParser;
import com.calvelin.rplatform.scheduler.PlatformScheduler;
import com.calvelin.rplatform.selection.SelectionKind;
import com.calvelin.rplatform.selection.SelectionNode;
import com.calvelin.rplatform.selection.SelectionPath;
import com.calvelin.rplatform.selection.SelectionPlan;
import com.calvelin.rplatform.selection.SelectionSpec;
import com.calvelin.rplatform.serializer.ItemStackSerializer;
import com.calvelin.rplatform.server.PlatformApi;
import com.calvelin.rplatform.server.ServerType;
import com.calvelin.rplatform.service.ServiceProviderTracker;
import com.calvelin.rplatform.service.ServiceRegistry;
import com.calvelin.rplatform.view.RequirementViewHelper;
import com.calvelin.rplatform.view.RewardViewHelper;
import com.destroystokyo.paper.profile.ProfileProperty;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.standin.StandInPlayer;
import org.bukkit.standin.StandInServer;
import org.bukkit.util.io.BukkitObjectOutputStream;
import org.junit.jupiter.api.Test;

/** The platform library as another plugin calls it, on the stand-in server. */
class PlatformLibraryTest extends PluginTest {

    /**
     * Drops colour and style, so assertions compare text only.
     */
    static String plain(final Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    static ItemStack named(final Material material, final String name, final String... lore) {
        // An amount of 3 means the equality checks after round trips also cover the stack size.
        final ItemStack item = new ItemStack(material, 3);
        final ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.GOLD));
        // Each lore line becomes an unstyled text component; the type witness keeps the mapped
        // list typed as Component.
        meta.lore(List.of(lore).stream().<Component>map(Component::text).toList());
        item.setItemMeta(meta);
        return item;
    }

    @Test
    void platformApiOnPaperFoliaAndSpigot() throws Exception {
        final StandInServer server = this.start(this.plugins, null, JAR);
        final JavaPlugin plugin = (JavaPlugin) server.getPlugin("RCore");
        final StandInPlayer alice = server.join("alice");
        // Base64 of a small JSON object in the shape of a skin texture property, which both head
        // branches below check.
        final String texture = Base64.getEncoder().encodeToString(
                "{\"textures\":{\"SKIN\":{\"url\":\"https://textures.example/skin\"}}}".getBytes(StandardCharsets.UTF_8));
        // Every server type gets the same assertions for messages, titles, names, lore and player
        // heads; only textured heads differ.
        for (final ServerType type : List.of(new ServerType.Paper(), new ServerType.Folia(), new ServerType.Spigot())) {
            final PlatformApi api = PlatformApi.create(plugin, type);
            api.sendMessage(alice, Component.text("Hello " + type.name(), NamedTextColor.RED));
            api.sendActionBar(alice, Component.text("Bar"));
            api.sendTitle(alice, Component.text("Title"), Component.text("Sub"), 10, 40, 10);
            // The red colour is not part of the stored message, which holds plain text.
            assertEquals("Hello " + type.name(), alice.messages().getLast());
            // Only the last two shown entries are compared, because earlier passes of the loop
            // left their own entries.
            assertEquals(List.of("action bar: Bar", "title: Title / Sub"), alice.shown().subList(alice.shown().size() - 2, alice.shown().size()));
            assertEquals("alice", plain(api.playerDisplayName(alice)));

            final ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
            api.setItemDisplayName(sword, Component.text("Blade", NamedTextColor.AQUA));
            api.setItemLore(sword, List.of(Component.text("Sharp"), Component.text("Old")));
            assertEquals("Blade", plain(api.itemDisplayName(sword)));
            assertEquals(List.of("Sharp", "Old"), api.itemLore(sword).stream().map(PlatformLibraryTest::plain).toList());
            // An item that never had lore yields an empty list, not null.
            assertTrue(api.itemLore(new ItemStack(Material.STONE)).isEmpty());

            assertEquals(alice, ((SkullMeta) api.createPlayerHead(alice).getItemMeta()).getOwningPlayer());
            final SkullMeta textured = (SkullMeta) api.createTexturedHead(alice.getUniqueId(), texture).getItemMeta();
            // On Spigot the texture is stored in the owner profile, where the skin URL is read
            // from the Base64 value. On Paper and Folia the raw value is kept as a textures
            // property.
            if (type instanceof ServerType.Spigot) {
                assertEquals("https://textures.example/skin", textured.getOwnerProfile().getTextures().getSkin().toString());
            } else {
                assertEquals(Set.of(new ProfileProperty("textures", texture)), textured.getPlayerProfile().getProperties());
            }
        }
    }

    @Test
    void serviceRegistryBindsDiscoversAndTheTrackerFollowsRegistrations() throws Exception {
        final StandInServer server = this.start(this.plugins, null, JAR);
        final JavaPlugin plugin = (JavaPlugin) server.getPlugin("RCore");
        final PlatformScheduler scheduler = PlatformScheduler.of(plugin);
        final ServiceRegistry registry = new ServiceRegistry(plugin, LifecycleCoordinator.running("test", getClass().getClassLoader()), scheduler);
        // A bound value is returned by both get and require. require on an unbound type throws
        // IllegalStateException instead of returning null or an empty value.
        registry.bind(String.class, "bound");
        assertEquals(Optional.of("bound"), registry.get(String.class));
        assertEquals("bound", registry.require(String.class));
        assertThrows(IllegalStateException.class, () -> registry.require(Integer.class));

        final AtomicBoolean found = new AtomicBoolean();
        // Discovery retries up to five times with a delay of 100 between tries. The provider is
        // registered only after three ticks, so the early attempts find nothing and a later one
        // succeeds.
        final CompletableFuture<Optional<Runnable>> discovered = registry.discover(Runnable.class).maxAttempts(5).retryDelay(100L)
                .onSuccess(service -> found.set(true)).load();
        server.tick(3);
        final Runnable provider = () -> { };
        server.register(Runnable.class, provider, plugin, ServicePriority.Normal);
        await(server, discovered::isDone);
        assertEquals(Optional.of(provider), discovered.join());
        // A successful discovery also runs onSuccess and leaves the service visible through has.
        assertTrue(found.get() && registry.has(Runnable.class));

        final AtomicBoolean failed = new AtomicBoolean();
        // With two attempts and nothing ever registered for Thread, the future completes normally
        // with an empty Optional, and onFailure runs.
        final CompletableFuture<Optional<Thread>> missing = registry.discover(Thread.class).maxAttempts(2).retryDelay(50L)
                .onFailure(() -> failed.set(true)).load();
        await(server, missing::isDone);
        assertEquals(Optional.empty(), missing.join());
        assertTrue(failed.get());

        // After start, the tracker follows registrations. It picks up the first provider, keeps
        // the Normal one when a Low-priority provider arrives, and clears once the registering
        // plugin is disabled.
        final ServiceProviderTracker<CharSequence> tracker = new ServiceProviderTracker<>(plugin, scheduler, CharSequence.class);
        tracker.start();
        assertEquals(Optional.empty(), tracker.current());
        server.register(CharSequence.class, "first", plugin, ServicePriority.Normal);
        assertEquals(Optional.of("first"), tracker.current());
        server.register(CharSequence.class, "lower", plugin, ServicePriority.Low);
        assertEquals(Optional.of("first"), tracker.current());
        server.disablePlugin(plugin);
        assertEquals(Optional.empty(), tracker.current());
    }

    @Test
    void itemSerializerRoundTripsReadsLegacyDataAndQuarantinesCorruptData() throws Exception {
        this.start(this.plugins, null, JAR);
        final ItemStack sword = named(Material.DIAMOND_SWORD, "Blade", "Sharp");
        // Both the byte form and the Base64 form round-trip to an equal stack, with name, lore and
        // amount included.
        assertEquals(sword, ItemStackSerializer.deserialize(ItemStackSerializer.serialize(sword)));
        assertEquals(sword, ItemStackSerializer.fromBase64(ItemStackSerializer.toBase64(sword)));

        // The null slot comes back as an air stack rather than null, since getType is called on
        // every element. The stone keeps its full data.
        final ItemStack[] slots = {sword, null, new ItemStack(Material.AIR), named(Material.STONE, "Rock")};
        final ItemStack[] read = ItemStackSerializer.arrayFromBase64(ItemStackSerializer.arrayToBase64(slots));
        assertArrayEquals(new Material[] {Material.DIAMOND_SWORD, Material.AIR, Material.AIR, Material.STONE},
                java.util.Arrays.stream(read).map(ItemStack::getType).toArray());
        assertEquals(slots[3], read[3]);
        final Map<String, ItemStack> map = Map.of("weapon", sword, "block", slots[3]);
        assertEquals(map, ItemStackSerializer.mapFromBase64(ItemStackSerializer.mapToBase64(map)));

        // A stack written with BukkitObjectOutputStream is recognised as LEGACY_JAVA and flagged
        // for migration. canonicalBase64 gives a form that fromBase64 reads back to the same
        // stack.
        final ByteArrayOutputStream legacy = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(legacy)) {
            out.writeObject(sword);
        }
        final ItemStackSerializer.DecodedItem decoded = ItemStackSerializer.deserializeDetailed(legacy.toByteArray());
        assertEquals(sword, decoded.item());
        assertEquals(ItemStackSerializer.SourceFormat.LEGACY_JAVA, decoded.sourceFormat());
        assertTrue(decoded.requiresMigration());
        assertEquals(sword, ItemStackSerializer.fromBase64(decoded.canonicalBase64()));

        // Changing one bit in the last byte is reported as CHECKSUM_MISMATCH. The thrown exception
        // carries a quarantine record that holds the reason.
        final byte[] corrupt = ItemStackSerializer.serialize(sword);
        corrupt[corrupt.length - 1] ^= 1;
        assertEquals(ItemStackSerializer.RejectionReason.CHECKSUM_MISMATCH, assertThrows(ItemStackSerializer.ItemDataException.class,
                () -> ItemStackSerializer.deserialize(corrupt)).quarantine().reason());
        // Text that is not valid Base64 is rejected with INVALID_BASE64.
        assertEquals(ItemStackSerializer.RejectionReason.INVALID_BASE64, assertThrows(ItemStackSerializer.ItemDataException.class,
                () -> ItemStackSerializer.fromBase64("not base64!")).quarantine().reason());
    }

    @Test
    void rewardJsonOfEveryBuiltInTypeRoundTrips() {
        final RewardParser parser = new RewardParser(new RewardRegistry());
        // Uses every built-in reward type once, with a one-selection choice nested inside a
        // sequential composite.
        final String json = "{\"type\":\"composite\",\"parallel\":false,\"children\":["
                + "{\"type\":\"xp\",\"amount\":100},"
                + "{\"type\":\"currency\",\"currency\":\"gems\",\"amount\":2.5},"
                + "{\"type\":\"item\",\"material\":\"DIAMOND_SWORD\",\"amount\":1},"
                + "{\"type\":\"command\",\"command\":\"say hi\"},"
                + "{\"type\":\"permission\",\"permission\":\"vip.kit\",\"descriptionKey\":\"reward.vip\"},"
                + "{\"type\":\"choice\",\"maxSelections\":1,\"children\":[{\"type\":\"xp\",\"amount\":5},{\"type\":\"xp\",\"amount\":7}]}]}";
        final AbstractReward reward = parser.parse(json);
        // The comparison is on JSON trees, so key order does not matter. Parsing, serialising and
        // parsing again gives the same tree as the first parse.
        assertEquals(parser.objectMapper().valueToTree(parser.parse(json)), parser.objectMapper().valueToTree(parser.parse(parser.serialize(reward))));
        // The serialised text has the same length as the input, so the serializer writes compact
        // JSON of that size.
        assertEquals(json.length(), parser.serialize(reward).length());
        // 100 xp, 2.5 currency and an item amount of 1 add up, plus the larger child of the
        // one-selection choice: 7, not 5 plus 7. This gives 110.5, with command and permission
        // adding nothing.
        assertEquals(100 + 2.5 + 1 + 7, reward.estimatedValue());
        // An unknown type makes parse throw. tryParse returns null for truncated or blank input
        // instead of throwing.
        assertThrows(RuntimeException.class, () -> parser.parse("{\"type\":\"unknown\"}"));
        assertNull(parser.tryParse("{\"type\":\"xp\",\"amount\":"));
        assertNull(parser.tryParse(" "));
    }

    @Test
    void viewHelpersDescribeNestedRewardsAndRequirements() {
        final AbstractReward reward = new RewardParser(new RewardRegistry()).parse("{\"type\":\"composite\",\"parallel\":true,"
                + "\"children\":[{\"type\":\"xp\",\"amount\":100},{\"type\":\"choice\",\"maxSelections\":1,\"children\":["
                + "{\"type\":\"item\",\"material\":\"DIAMOND_SWORD\",\"amount\":2},{\"type\":\"currency\",\"currency\":\"coins\",\"amount\":50}]}]}");
        // A composite maps to a chest entry with no placeholders.
        assertEquals(new RewardViewHelper.ViewEntry(Material.CHEST, "composite", Map.of()), RewardViewHelper.toViewEntry(reward));
        // flatten lists only the leaves in depth order: the xp, then the choice's item and
        // currency.
        assertEquals(List.of("xp", "item", "currency"), RewardViewHelper.flatten(reward).stream().map(AbstractReward::typeId).toList());
        // Each tree entry records its relation to its parent. Both children of the parallel
        // composite, including the choice node itself, are BUNDLE PARALLEL, and the choice's two
        // children are CHOICE 1.
        assertEquals(List.of("ROOT", "BUNDLE PARALLEL", "BUNDLE PARALLEL", "CHOICE 1", "CHOICE 1"),
                RewardViewHelper.tree(reward).stream().map(RewardViewHelper.TreeEntry::relation).toList());
        // Material names are written in lower case with spaces, and amounts as a number followed
        // by ×.
        assertTrue(RewardViewHelper.describe(reward).contains("2× diamond sword"));
        // Index 1 of the flattened list is the item reward; its placeholders carry the amount and
        // the readable material name.
        assertEquals(new RewardViewHelper.ViewEntry(Material.DIAMOND_SWORD, "item", Map.of("amount", "2", "material", "diamond sword")),
                RewardViewHelper.toViewEntry(RewardViewHelper.flatten(reward).get(1)));

        // The currency requirement is built with null for the currency, and the placeholders below
        // show it described as coins.
        final AbstractRequirement requirement = new CompositeRequirement(CompositeRequirement.CompositeMode.MINIMUM, 2, List.of(
                new CurrencyRequirement(null, Comparator.GE, 100),
                new ExperienceLevelRequirement(10),
                new ChoiceRequirement(1, List.of(new PlaytimeRequirement(8_100L),
                        new PluginRequirement("quests", "completed", Map.of("count", 3))))));
        // The three direct children of the MINIMUM 2 composite are labelled MINIMUM 2, including
        // the choice node, and the choice's two children are labelled CHOICE 1.
        assertEquals(List.of("ROOT", "MINIMUM 2", "MINIMUM 2", "MINIMUM 2", "CHOICE 1", "CHOICE 1"),
                RequirementViewHelper.tree(requirement).stream().map(RequirementViewHelper.TreeEntry::relation).toList());
        // Four leaves: currency, level, playtime and the plugin requirement.
        assertEquals(4, RequirementViewHelper.flatten(requirement).size());
        final String described = RequirementViewHelper.describe(requirement);
        // 8,100 is shown as 2h 15m: 8100 / 3600 gives 2 hours, and the remaining 900 seconds are
        // 15 minutes.
        assertTrue(described.contains("coins ≥ 100") && described.contains("2h 15m playtime")
                && described.contains("quests completed: count ≥ 3"), described);
        assertEquals(Map.of("op", "≥", "amount", "100", "currency", "coins"),
                RequirementViewHelper.toViewEntry(RequirementViewHelper.flatten(requirement).getFirst()).placeholders());
        // summarize over the flattened leaves includes the level requirement written as level ≥
        // 10.
        assertTrue(RequirementViewHelper.summarize(RequirementViewHelper.flatten(requirement)).contains("level ≥ 10"));
    }

    @Test
    void selectionTypesAcceptValidChoicesAndRefuseInvalidOnes() {
        // child(2).child(0) builds a path printed with a slash between indices, 2/0.
        final SelectionPath path = SelectionPath.root().child(2).child(0);
        assertEquals("2/0", path.toString());
        // With options {0, 1, 2} and {1} selected, the node is resolved and has a choice.
        // Selecting 2 when the options are only {0, 1} leaves it unresolved.
        final SelectionNode node = new SelectionNode(path, SelectionKind.REWARD_CHOICE, 1, 3, Set.of(0, 1, 2), Set.of(1));
        assertTrue(node.resolved() && node.hasChoice());
        assertFalse(new SelectionNode(path, SelectionKind.REWARD_CHOICE, 1, 3, Set.of(0, 1), Set.of(2)).resolved());
        // A REQUIREMENT_OR node with nothing selected makes the whole spec require a selection.
        assertTrue(new SelectionSpec(List.of(new SelectionNode(path, SelectionKind.REQUIREMENT_OR, 1, 2, Set.of(0, 1), Set.of())))
                .requiresSelection());
        final SelectionPlan plan = new SelectionPlan(Map.of(path, Set.of(1)));
        assertEquals(Set.of(1), plan.selectedAt(path));
        // A plan contains only the paths it was given, so the root is absent.
        assertFalse(plan.contains(SelectionPath.root()));

        // Negative indices are refused by both the path and the plan. A node built with 3 and then
        // 2 as its two counts is refused as well.
        assertThrows(IllegalArgumentException.class, () -> SelectionPath.root().child(-1));
        assertThrows(IllegalArgumentException.class, () -> new SelectionNode(path, SelectionKind.REQUIREMENT_CHOICE, 3, 2, Set.of(), Set.of()));
        assertThrows(IllegalArgumentException.class, () -> new SelectionPlan(Map.of(path, Set.of(-1))));
    }
}
