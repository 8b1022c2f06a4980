package com.calvelin.rplatform.reward.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.calvelin.rplatform.reward.AbstractReward;
import com.calvelin.rplatform.reward.RewardRegistry;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses JSON reward specifications into {@link AbstractReward} instances.
 *
 * <p>The parser auto-registers all reward types from the provided
 * {@link RewardRegistry} as Jackson subtypes, enabling
 * polymorphic deserialization.</p>
 *
 * @see AbstractReward
 * @see RewardRegistry
 */
public final class RewardParser {

    private final ObjectMapper objectMapper;

    /**
     * Creates a new reward parser with default configuration.
     *
     * @param registry the reward type registry
     */
    public RewardParser(
            @NotNull final RewardRegistry registry
    ) {
        this.objectMapper = new ObjectMapper();

        // Each registry entry becomes a Jackson NamedType keyed by type.id(), so the JSON type
        // name must equal that id. The map key is not used. Types added to the registry after
        // construction are not known to this mapper.
        registry.types().forEach((name, type) -> objectMapper.registerSubtypes(
                new NamedType(type.implementationClass(), type.id())
        ));
    }

    /**
     * Parses a JSON string into an {@link AbstractReward}.
     *
     * @param json the JSON string to parse
     * @return the parsed reward
     * @throws RuntimeException when the JSON cannot be parsed
     */
    public @NotNull AbstractReward parse(final @NotNull String json) {
        try {
            // Subtype resolution depends on the NamedTypes registered in the constructor. A type
            // id with no registered match fails here.
            return objectMapper.readValue(json, AbstractReward.class);
        } catch (final Exception e) {
            // Jackson's checked exceptions are rethrown unchecked, and the original is kept as the
            // cause.
            throw new RuntimeException("Failed to parse reward JSON", e);
        }
    }

    /**
     * Serializes an {@link AbstractReward} to JSON.
     *
     * @param reward the reward to serialize
     * @return the JSON string for the given reward
     * @throws RuntimeException when serialization fails
     */
    public @NotNull String serialize(final @NotNull AbstractReward reward) {
        try {
            return objectMapper.writeValueAsString(reward);
        } catch (final Exception e) {
            throw new RuntimeException("Failed to serialize reward", e);
        }
    }

    /**
     * Attempts to parse a JSON string, returning null on failure.
     *
     * @param json the JSON string to parse (may be null)
     * @return the parsed reward, or null if the input is blank or parsing failed
     */
    public @Nullable AbstractReward tryParse(final @Nullable String json) {
        // Null and whitespace-only input return null without ever reaching Jackson.
        if (json == null || json.isBlank()) {
            return null;
        }
        try {
            return parse(json);
        } catch (final Exception e) {
            // Any failure, including the RuntimeException thrown by parse, becomes null. The cause
            // is discarded.
            return null;
        }
    }

    /**
     * Returns the object mapper for advanced configuration.
     *
     * @return the Jackson {@link ObjectMapper}
     */
    public @NotNull ObjectMapper objectMapper() {
        // This is the same mapper instance used by parse and serialize. Changes made to it affect
        // every later call.
        return objectMapper;
    }

}
