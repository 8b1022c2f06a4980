/*
 * Stand-in: small working replacement of the inventory menu library the code uses in its relocated package
 * (which cannot be had here): views registered in a frame, opened per player, rendered into a Bukkit inventory,
 * clicks cancelled and routed to the slot handlers.
 */
package com.calvelin.remapped.me.devnatan.inventoryframework.context;

import com.calvelin.remapped.me.devnatan.inventoryframework.View;
import java.util.UUID;
import org.bukkit.entity.Player;

/** One opened menu of one player; every context of that opening shares its id. */
public interface Context {

    UUID getId();

    Player getPlayer();

    View getRoot();

    Object getInitialData();

    /** False once the menu was closed or another replaced it. */
    boolean isActive();

    /** Opens another registered view for this player, replacing this one. */
    void openForPlayer(Class<? extends View> view, Object initialData);

    void closeForPlayer();

    /** Returns to the context this one was opened from, active again; closes when there is none. */
    void back();

    /** Clears the slots and renders the view again. */
    void update();
}
