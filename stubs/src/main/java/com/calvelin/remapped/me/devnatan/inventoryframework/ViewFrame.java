/*
 * Stand-in: small working replacement of the inventory menu library the code uses in its relocated package
 * (which cannot be had here): views registered in a frame, opened per player, rendered into a Bukkit inventory,
 * clicks cancelled and routed to the slot handlers.
 */
package com.calvelin.remapped.me.devnatan.inventoryframework;

import com.calvelin.remapped.me.devnatan.inventoryframework.component.BukkitItemComponentBuilder;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.CloseContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.OpenContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.RenderContext;
import com.calvelin.remapped.me.devnatan.inventoryframework.context.SlotClickContext;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/** The registered views of a plugin, and the menus open from them. */
public final class ViewFrame implements Listener {

    private final JavaPlugin plugin;
    private final Map<Class<? extends View>, View> views = new LinkedHashMap<>();
    private final Map<UUID, Session> open = new ConcurrentHashMap<>();

    private ViewFrame(final JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public static ViewFrame create(final JavaPlugin plugin) {
        return new ViewFrame(plugin);
    }

    public ViewFrame with(final View... views) {
        for (final View view : views) {
            this.views.put(view.getClass(), view);
        }
        return this;
    }

    /** Starts listening to inventory clicks and closes. */
    public ViewFrame register() {
        Bukkit.getPluginManager().registerEvents(this, this.plugin);
        return this;
    }

    /**
     * Opens a registered view for a player; the view open before becomes inactive.
     *
     * @return the new context's id
     */
    public String open(final Class<? extends View> type, final Player player, final Object initialData) {
        final View view = this.views.get(type);
        if (view == null) {
            throw new IllegalArgumentException("View not registered: " + type.getName());
        }
        final Session previous = this.open.get(player.getUniqueId());
        final Session session = new Session(view, player, initialData, previous);
        view.onOpen(session);
        session.inventory = Bukkit.createInventory(session, session.rows * 9, session.title);
        this.open.put(player.getUniqueId(), session);
        // The new view opens before the old one closes, so the player is never seen without a menu.
        if (previous != null) {
            previous.active = false;
            previous.view.onClose(previous);
        }
        session.render();
        player.openInventory(session.inventory);
        return session.id.toString();
    }

    @EventHandler
    public void onClick(final InventoryClickEvent event) {
        if (event.getInventory().getHolder() instanceof Session session && session.frame() == this) {
            event.setCancelled(true);
            session.clickedSlot = event.getRawSlot();
            session.view.onClick(session);
            final Slot slot = session.slots.get(event.getRawSlot());
            if (slot != null && slot.handler != null && session.active) {
                slot.handler.accept(session);
            }
        }
    }

    @EventHandler
    public void onClose(final InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof Session session && session.frame() == this && session.active) {
            session.active = false;
            this.open.remove(session.player.getUniqueId(), session);
            session.view.onClose(session);
        }
    }

    private static final class Slot implements BukkitItemComponentBuilder {

        private Supplier<ItemStack> item;
        private Consumer<? super SlotClickContext> handler;

        @Override
        public BukkitItemComponentBuilder withItem(final ItemStack value) {
            this.item = () -> value;
            return this;
        }

        @Override
        public BukkitItemComponentBuilder renderWith(final Supplier<ItemStack> value) {
            this.item = value;
            return this;
        }

        @Override
        public BukkitItemComponentBuilder onClick(final Consumer<? super SlotClickContext> value) {
            this.handler = value;
            return this;
        }
    }

    /** One opened menu: every context of it, sharing one id. */
    private final class Session implements OpenContext, RenderContext, SlotClickContext, CloseContext, InventoryHolder {

        private final UUID id = UUID.randomUUID();
        private final View view;
        private final Player player;
        private final Object initialData;
        private final Session previous;
        private final Map<Integer, Slot> slots = new HashMap<>();
        private Component title = Component.empty();
        private int rows = 6;
        private String[] layout = new String[0];
        private Inventory inventory;
        private int clickedSlot = -1;
        private volatile boolean active = true;

        Session(final View view, final Player player, final Object initialData, final Session previous) {
            this.view = view;
            this.player = player;
            this.initialData = initialData;
            this.previous = previous;
        }

        ViewFrame frame() {
            return ViewFrame.this;
        }

        void render() {
            this.slots.clear();
            this.view.onFirstRender(this);
            for (int index = 0; index < this.inventory.getSize(); index++) {
                final Slot slot = this.slots.get(index);
                this.inventory.setItem(index, slot == null || slot.item == null ? null : slot.item.get());
            }
        }

        @Override
        public UUID getId() {
            return this.id;
        }

        @Override
        public Player getPlayer() {
            return this.player;
        }

        @Override
        public View getRoot() {
            return this.view;
        }

        @Override
        public Object getInitialData() {
            return this.initialData;
        }

        @Override
        public boolean isActive() {
            return this.active;
        }

        @Override
        public void openForPlayer(final Class<? extends View> type, final Object data) {
            ViewFrame.this.open(type, this.player, data);
        }

        @Override
        public void closeForPlayer() {
            this.player.closeInventory();
        }

        @Override
        public void back() {
            if (this.previous == null) {
                this.closeForPlayer();
                return;
            }
            // The previous context itself comes back, active again and rendered anew.
            final Session returned = this.previous;
            returned.active = true;
            returned.view.onOpen(returned);
            ViewFrame.this.open.put(this.player.getUniqueId(), returned);
            this.active = false;
            this.view.onClose(this);
            returned.update();
        }

        @Override
        public void update() {
            this.render();
            this.player.openInventory(this.inventory);
        }

        @Override
        public void setTitle(final Component value) {
            this.title = value;
        }

        @Override
        public void setRows(final int value) {
            this.rows = value;
        }

        @Override
        public void setLayout(final String[] value) {
            this.layout = value.clone();
        }

        @Override
        public BukkitItemComponentBuilder slot(final int index, final ItemStack item) {
            return this.slot(index).withItem(item);
        }

        @Override
        public BukkitItemComponentBuilder slot(final int index) {
            final Slot slot = new Slot();
            this.slots.put(index, slot);
            return slot;
        }

        @Override
        public BukkitItemComponentBuilder layoutSlot(final char character, final ItemStack item) {
            final Slot slot = new Slot();
            slot.withItem(item);
            for (int row = 0; row < this.layout.length; row++) {
                for (int column = 0; column < this.layout[row].length(); column++) {
                    if (this.layout[row].charAt(column) == character) {
                        this.slots.put(row * 9 + column, slot);
                    }
                }
            }
            return slot;
        }

        /**
         * The argument is ignored, so passing false cannot let a click through in this stub; the
         * library's click context passes the value on to the Bukkit click event.
         */
        @Override
        public void setCancelled(final boolean cancelled) {
            // every click is cancelled already
        }

        @Override
        public int getClickedSlot() {
            return this.clickedSlot;
        }

        @Override
        public Inventory getInventory() {
            return this.inventory;
        }
    }
}
