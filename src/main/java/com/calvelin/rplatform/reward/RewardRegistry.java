package com.calvelin.rplatform.reward;

import com.calvelin.rplatform.reward.impl.ChoiceReward;
import com.calvelin.rplatform.reward.impl.CommandReward;
import com.calvelin.rplatform.reward.impl.CompositeReward;
import com.calvelin.rplatform.reward.impl.CurrencyReward;
import com.calvelin.rplatform.reward.impl.ExperienceReward;
import com.calvelin.rplatform.reward.impl.ItemReward;
import com.calvelin.rplatform.reward.impl.PermissionReward;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of reward by id, the built-in ones registered from the start.
 */
public final class RewardRegistry {

    private final Map<String, RewardType> types = new LinkedHashMap<>();

    public RewardRegistry() {
        this.register(new RewardType("xp", ExperienceReward.class));
        this.register(new RewardType("currency", CurrencyReward.class));
        this.register(new RewardType("item", ItemReward.class));
        this.register(new RewardType("command", CommandReward.class));
        this.register(new RewardType("permission", PermissionReward.class));
        this.register(new RewardType("composite", CompositeReward.class));
        this.register(new RewardType("choice", ChoiceReward.class));
    }

    /**
     * Adds a kind of reward; a parser made afterwards knows it.
     *
     * @throws IllegalArgumentException when the id is taken
     */
    public void register(final @NotNull RewardType type) {
        if (this.types.putIfAbsent(type.id(), type) != null) {
            throw new IllegalArgumentException("Reward type already registered: " + type.id());
        }
    }

    public @NotNull Map<String, RewardType> types() {
        return Collections.unmodifiableMap(this.types);
    }

    /**
     * One kind of reward.
     *
     * @param id its JSON type id
     * @param implementationClass the class it is read into
     */
    public record RewardType(@NotNull String id, @NotNull Class<? extends AbstractReward> implementationClass) {

        public RewardType {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(implementationClass, "implementationClass");
        }
    }
}
