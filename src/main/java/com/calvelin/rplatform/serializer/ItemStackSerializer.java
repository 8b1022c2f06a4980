/*
 * Turns Bukkit items, item arrays and string-keyed item maps into a binary envelope, and turns
 * that envelope back into items. The envelope holds a four-byte magic, a version byte, a kind byte
 * and an int count, then one length-prefixed native item slot (or -1) per entry, and ends with a
 * SHA-256 digest of all bytes before it. Decoding checks the size cap, routes on the leading
 * bytes, verifies the digest and then parses each field strictly. Single items and arrays also
 * accept legacy Java object streams through a filtered Bukkit object stream, and single items also
 * accept raw serializeAsBytes output; each such result carries re-encoded canonical bytes so
 * callers can migrate. Every decode failure becomes an ItemDataException holding a Quarantine
 * record of reason, fingerprint and length.
 */
package com.calvelin.rplatform.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectStreamConstants;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerialization;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ItemStackSerializer - checksummed binary envelope persistence for Bukkit item data.
 *
 * <p>The versioned format stores each nullable slot as a native
 * {@link ItemStack#serializeAsBytes()} value and protects the complete envelope
 * with a SHA-256 checksum. Duplicate string-map keys, truncation, trailing data
 * and oversized payloads are rejected. Rejections are reported as a structured
 * quarantine record.</p>
 *
 * <p>Legacy Java object stream payloads remain readable. Their deserialization
 * rejects classes outside a fixed class set and the known server and test
 * implementation packages, and configuration-serialized wrappers must resolve
 * to a server-owned type. Legacy streams are bounded in depth, references,
 * array length and total size.</p>
 */
public final class ItemStackSerializer {

    /** Maximum persisted array/list item count. */
    public static final int MAX_ITEMS = 256;

    /** Maximum native byte payload per item slot. */
    public static final int MAX_ITEM_BYTES = 1 << 20;

    /** Maximum complete envelope size. */
    public static final int MAX_DATA_BYTES = 8 << 20;

    /** Maximum Base64 input accepted by the public Base64 helpers. */
    public static final int MAX_BASE64_CHARS = 4 * ((MAX_DATA_BYTES + 2) / 3);

    /** Maximum UTF-8 bytes in a string-map key. */
    public static final int MAX_KEY_BYTES = 4096;

    /**
     * hasMagic compares the first four input bytes against this to pick envelope decoding over
     * legacy decoding, and both envelope decoders read it again before the version byte.
     */
    private static final byte[] MAGIC = {'R', 'D', 'I', 'T'};
    private static final int CURRENT_VERSION = 1;
    /**
     * Magic (4) + version byte (1) + kind byte (1) + count int (4) = 10 bytes. With the 32-byte
     * checksum, the smallest possible envelope is 42 bytes, which is exactly the size of an empty
     * array envelope.
     */
    private static final int HEADER_BYTES = MAGIC.length + 1 + 1 + Integer.BYTES;
    /**
     * Length of a SHA-256 digest; the decoders treat the last 32 bytes of an envelope as this
     * digest and everything before them as the body.
     */
    private static final int CHECKSUM_BYTES = 32;
    /**
     * These three limits feed filterLegacyObject, which rejects a legacy stream once its nesting
     * depth, object reference count or any array length passes them.
     */
    private static final int MAX_LEGACY_DEPTH = 32;
    private static final long MAX_LEGACY_REFERENCES = 32_768L;
    private static final long MAX_LEGACY_ARRAY_LENGTH = 262_144L;
    /**
     * Only this many leading bytes or characters are hashed into a quarantine fingerprint, so
     * fingerprinting a large rejected payload costs a bounded amount of work.
     */
    private static final int FINGERPRINT_PREFIX_BYTES = 4096;
    private static final String DEPRECATION_WARNING = "deprecation";

    /**
     * The basic (non-URL, non-MIME) alphabet is used, so the decoder rejects line breaks and other
     * characters outside that alphabet as invalid Base64.
     */
    private static final Base64.Encoder B64_ENCODER = Base64.getEncoder();
    private static final Base64.Decoder B64_DECODER = Base64.getDecoder();
    private static final HexFormat HEX = HexFormat.of();
    /**
     * filterLegacyObject matches these exact binary class names after it strips array dimensions.
     * Classes not listed here pass only under the ItemStack, ItemMeta or org.bukkit enum prefix
     * rules, or because they are primitive.
     */
    private static final Set<String> ALLOWED_LEGACY_CLASSES = Set.of(
            "java.lang.Boolean", "java.lang.Byte", "java.lang.Character", "java.lang.Double",
            "java.lang.Enum", "java.lang.Float", "java.lang.Integer", "java.lang.Long",
            "java.lang.Number", "java.lang.Object", "java.lang.Short", "java.lang.String",
            "java.util.ArrayList", "java.util.Collections$EmptyList",
            "java.util.Collections$EmptyMap", "java.util.Collections$EmptySet",
            "java.util.Collections$SingletonList", "java.util.Collections$SingletonMap",
            "java.util.Collections$SingletonSet", "java.util.EnumSet$SerializationProxy",
            "java.util.HashMap", "java.util.HashSet", "java.util.LinkedHashMap",
            "java.util.LinkedHashSet", "java.util.Map$Entry", "java.util.RegularEnumSet",
            "java.util.JumboEnumSet", "java.util.TreeMap", "java.util.TreeSet",
            "java.util.UUID", "com.google.common.collect.ImmutableMap$SerializedForm",
            "com.google.common.collect.RegularImmutableMap",
            "org.bukkit.configuration.serialization.ConfigurationSerialization$SerializableAsMap",
            "org.bukkit.inventory.ItemFlag", "org.bukkit.inventory.ItemStack", "org.bukkit.util.io.Wrapper"
    );

    /**
     * Holds only static members and nested types, so no instances are created.
     */
    private ItemStackSerializer() {
    }

    /** Source representation of a successfully loaded item payload. */
    public enum SourceFormat {
        /** Checksummed native {@code rdit:v1} stream. */
        VERSIONED_V1,
        /** Legacy Java object stream. */
        LEGACY_JAVA,
        /** Direct native {@link ItemStack#serializeAsBytes()} bytes. */
        LEGACY_BUKKIT_BYTES,
        /** Empty legacy array value. */
        LEGACY_EMPTY
    }

    /**
     * Machine-readable reason for a quarantined payload.
     *
     * <p>Callers own quarantine storage; this serializer provides only safe
     * metadata so tampered bytes are never returned in exception messages.</p>
     */
    public enum RejectionReason {
        /** Payload exceeded a configured byte or character limit. */
        TOO_LARGE,
        /** Input was not valid standard Base64. */
        INVALID_BASE64,
        /** Envelope structure was truncated, invalid or ambiguous. */
        INVALID_ENVELOPE,
        /** Envelope version is unsupported. */
        UNSUPPORTED_VERSION,
        /** Envelope kind does not match the requested API. */
        TYPE_MISMATCH,
        /** Item or map count was invalid. */
        INVALID_COUNT,
        /** An item or key length was invalid or exceeded its size limit. */
        INVALID_ITEM_LENGTH,
        /** SHA-256 checksum did not match the envelope body. */
        CHECKSUM_MISMATCH,
        /** A legacy stream referenced a class outside its allow-list. */
        LEGACY_CLASS_REJECTED,
        /** Item bytes could not be materialized by Bukkit. */
        INVALID_ITEM_DATA,
        /** Envelope contained bytes after its declared end. */
        TRAILING_DATA
    }

    /**
     * Safe quarantine metadata for a rejected payload.
     *
     * @param reason primary rejection reason
     * @param fingerprint 32-hex-character SHA-256 fingerprint of a prefix and payload length
     * @param encodedLength encoded payload length in bytes or Base64 characters
     */
    public record Quarantine(
            @NotNull RejectionReason reason,
            @NotNull String fingerprint,
            int encodedLength
    ) implements Serializable {
        private static final long serialVersionUID = 1L;

        /** {@inheritDoc} */
        @Override
        public @NotNull RejectionReason reason() {
            return reason;
        }

        /** {@inheritDoc} */
        @Override
        public @NotNull String fingerprint() {
            return fingerprint;
        }
    }

    /** Runtime exception carrying safe {@link Quarantine} metadata. */
    public static final class ItemDataException extends IllegalStateException {
        private static final long serialVersionUID = 1L;

        /**
         * Built only by the two reject overloads, which pair a rejection reason with the payload's
         * fingerprint and length.
         */
        private final Quarantine quarantineInfo;

        /**
         * Private, so within this code only reject creates these exceptions; callers can read the
         * reason from quarantine() rather than parse the message.
         */
        private ItemDataException(
                @NotNull String message,
                @NotNull Quarantine quarantine,
                @Nullable Throwable cause
        ) {
            super(message, cause);
            this.quarantineInfo = quarantine;
        }

        /**
         * Returns safe payload metadata.
         *
         * @return quarantine record
         */
        public @NotNull Quarantine quarantine() {
            return quarantineInfo;
        }
    }

    /** Detailed single-item decode result. */
    public record DecodedItem(
            @NotNull ItemStack item,
            @NotNull SourceFormat sourceFormat,
            byte @NotNull [] canonicalData
    ) {
        /** Defensively copies the item and canonical bytes. */
        public DecodedItem {
            // item must be non-null here. deserializeDetailed swaps a null slot for a material-air
            // item before it builds the record.
            item = item.clone();
            canonicalData = canonicalData.clone();
        }

        /** {@inheritDoc} */
        @Override
        public @NotNull ItemStack item() {
            // Every call returns a new clone, so callers that change the returned item do not
            // change the copy held by the record.
            return item.clone();
        }

        /** {@inheritDoc} */
        @Override
        public byte @NotNull [] canonicalData() {
            return canonicalData.clone();
        }

        /** @return whether the source was not already {@code rdit:v1} */
        public boolean requiresMigration() {
            // True for all three legacy sources and for the empty-string case, which tells the
            // caller to store canonicalData in place of the original payload.
            return sourceFormat != SourceFormat.VERSIONED_V1;
        }

        /** @return canonical versioned Base64 representation */
        public @NotNull String canonicalBase64() {
            // For VERSIONED_V1 these are the input bytes unchanged; for the legacy sources they
            // are the bytes produced by re-serializing the decoded item.
            return B64_ENCODER.encodeToString(canonicalData);
        }

        /** {@inheritDoc} */
        @Override
        public @NotNull SourceFormat sourceFormat() {
            return sourceFormat;
        }
    }

    /** Detailed array decode result that preserves null slots and source format. */
    public record DecodedArray(
            ItemStack @NotNull [] items,
            @NotNull SourceFormat sourceFormat,
            byte @NotNull [] canonicalData
    ) {
        /** Defensively copies the item array and canonical bytes. */
        public DecodedArray {
            // cloneItems keeps null slots as null and clones each non-null item, so the record
            // never shares items with the decoder or the caller.
            items = cloneItems(items);
            canonicalData = canonicalData.clone();
        }

        /** {@inheritDoc} */
        @Override
        public ItemStack @NotNull [] items() {
            return cloneItems(items);
        }

        /** {@inheritDoc} */
        @Override
        public byte @NotNull [] canonicalData() {
            return canonicalData.clone();
        }

        /** @return whether the source was not already {@code rdit:v1} */
        public boolean requiresMigration() {
            return sourceFormat != SourceFormat.VERSIONED_V1;
        }

        /** @return canonical versioned Base64 representation */
        public @NotNull String canonicalBase64() {
            return B64_ENCODER.encodeToString(canonicalData);
        }

        /** {@inheritDoc} */
        @Override
        public @NotNull SourceFormat sourceFormat() {
            return sourceFormat;
        }
    }

    /** Decoded string-map item payload. */
    public record DecodedMap(
            @NotNull Map<String, ItemStack> items,
            byte @NotNull [] canonicalData
    ) {
        /** Defensively copies map values and canonical bytes. */
        public DecodedMap {
            // Copies into a LinkedHashMap, which keeps the source iteration order (sorted key
            // order for decoded envelopes) and keeps null values as null.
            items = cloneMap(items);
            canonicalData = canonicalData.clone();
        }

        /** {@inheritDoc} */
        @Override
        public @NotNull Map<String, ItemStack> items() {
            return cloneMap(items);
        }

        /** {@inheritDoc} */
        @Override
        public byte @NotNull [] canonicalData() {
            return canonicalData.clone();
        }

        /** @return canonical versioned Base64 representation */
        public @NotNull String canonicalBase64() {
            return B64_ENCODER.encodeToString(canonicalData);
        }
    }

    /**
     * Serializes one item to the native versioned binary format.
     *
     * @param itemStack item to serialize, or {@code null}
     * @return self-contained versioned envelope bytes
     */
    public static byte @NotNull [] serialize(@Nullable ItemStack itemStack) {
        // Null, material-air and non-positive amounts all become a null slot. For example,
        // serialize(new ItemStack(Material.AIR)) writes count 1 followed by a -1 slot length.
        ItemStack toSave = isEmpty(itemStack) ? null : itemStack;
        return encode(PayloadKind.ITEM, new ItemStack[] { toSave });
    }

    /**
     * Deserializes one versioned or legacy single-item payload.
     *
     * @param data serialized item bytes
     * @return restored item, or a material-air item for structural nulls
     */
    public static @NotNull ItemStack deserialize(byte @NotNull [] data) {
        return deserializeDetailed(data).item();
    }

    /**
     * Deserializes one item and reports the source representation.
     *
     * @param data serialized item bytes
     * @return detailed single-item decode result
     */
    public static @NotNull DecodedItem deserializeDetailed(byte @NotNull [] data) {
        // The 8 MiB cap is applied before any format detection, so no decoder below ever sees a
        // larger array.
        requireBoundedBytes(data);
        // Any input whose first four bytes match MAGIC is decoded strictly as an envelope, with no
        // fallback to the legacy paths.
        if (hasMagic(data)) {
            DecodedPayload payload = decodeEnvelope(data, PayloadKind.ITEM);
            // decodeEnvelope has already checked that an ITEM envelope has count 1, so index 0
            // always exists, though it may be null.
            ItemStack item = payload.items()[0];
            // A null slot is returned as material-air. The input bytes are kept as the canonical
            // data because they are already in the current format.
            return new DecodedItem(
                    item == null ? new ItemStack(Material.AIR) : item,
                    SourceFormat.VERSIONED_V1,
                    data
            );
        }
        // A Java serialization header is tried first as an object stream, and falls back to raw
        // native bytes only under the condition below.
        if (isJavaStream(data)) {
            try {
                ItemStack item = decodeLegacySingle(data);
                return new DecodedItem(item, SourceFormat.LEGACY_JAVA, serialize(item));
            } catch (ItemDataException exception) {
                // Only a generic decode failure allows the raw-bytes retry. Class rejections,
                // trailing data and other reasons are thrown at once.
                if (exception.quarantine().reason() != RejectionReason.INVALID_ITEM_DATA) {
                    throw exception;
                }
                try {
                    // Retries the same bytes, header included, as a raw serializeAsBytes payload,
                    // which decodeLegacyBukkitBytes limits to 1 MiB.
                    ItemStack item = decodeLegacyBukkitBytes(data);
                    return new DecodedItem(item, SourceFormat.LEGACY_BUKKIT_BYTES, serialize(item));
                } catch (ItemDataException rawFailure) {
                    // If both attempts fail, the object-stream failure is thrown with the
                    // raw-bytes failure attached as suppressed, so its quarantine reason stays
                    // INVALID_ITEM_DATA.
                    exception.addSuppressed(rawFailure);
                    throw exception;
                }
            }
        }

        // Input with neither header is assumed to be raw native item bytes. For example, an empty
        // array reaches here and is rejected with INVALID_ITEM_LENGTH.
        ItemStack item = decodeLegacyBukkitBytes(data);
        return new DecodedItem(item, SourceFormat.LEGACY_BUKKIT_BYTES, serialize(item));
    }

    /**
     * Serializes an item array to the native versioned binary format, storing empty items as null slots.
     *
     * @param items array to serialize, or {@code null}
     * @return self-contained versioned envelope bytes
     */
    public static byte @NotNull [] serializeArray(
            ItemStack @Nullable [] items
    ) {
        // A null array is written as an empty envelope (count 0), which is the 42-byte minimum.
        ItemStack[] source = items == null ? new ItemStack[0] : items;
        ItemStack[] normalized = new ItemStack[source.length];
        for (int index = 0; index < source.length; index++) {
            // Empty items stay null in the normalized copy, so they become -1 slots and decode
            // back as null or air rather than as stored air items.
            if (!isEmpty(source[index])) {
                normalized[index] = source[index];
            }
        }
        return encode(PayloadKind.ARRAY, normalized);
    }

    /**
     * Serializes a nullable item array without silently rewriting null slots.
     *
     * @param items array to serialize
     * @return self-contained versioned envelope bytes
     */
    public static byte @NotNull [] serializeNullableArray(
            ItemStack @Nullable [] items
    ) {
        // No normalization is done here: every non-null element, air included, goes through
        // serializeAsBytes and must yield 1 to MAX_ITEM_BYTES bytes, or encode throws.
        return encode(PayloadKind.ARRAY, items == null ? new ItemStack[0] : items);
    }

    /**
     * Deserializes an array and maps structural nulls to material-air for old callers.
     *
     * @param data serialized array bytes
     * @return restored array
     */
    public static ItemStack @NotNull [] deserializeArray(byte @NotNull [] data) {
        // The detailed result keeps nulls; this wrapper then fills each null slot with a new
        // material-air item for callers that cannot handle null entries.
        return withAirForNullSlots(deserializeArrayDetailed(data).items());
    }

    /**
     * Deserializes an array while preserving structural null slots.
     *
     * @param data serialized array bytes
     * @return detailed array decode result
     */
    public static @NotNull DecodedArray deserializeArrayDetailed(byte @NotNull [] data) {
        requireBoundedBytes(data);
        if (hasMagic(data)) {
            DecodedPayload payload = decodeEnvelope(data, PayloadKind.ARRAY);
            // Envelope input is its own canonical form, so the original bytes are stored without
            // re-encoding.
            return new DecodedArray(payload.items(), SourceFormat.VERSIONED_V1, data);
        }
        if (isJavaStream(data)) {
            ItemStack[] items = decodeLegacyArray(data);
            // Legacy arrays are re-encoded through the nullable path, so null slots survive as -1
            // slots and non-null items are not filtered.
            return new DecodedArray(items, SourceFormat.LEGACY_JAVA, serializeNullableArray(items));
        }
        // Unlike single items, arrays have no raw-bytes fallback; anything that is neither an
        // envelope nor an object stream is rejected.
        throw reject(
                RejectionReason.INVALID_ENVELOPE,
                data,
                "Item array data is neither a versioned envelope nor a legacy stream",
                null
        );
    }

    /**
     * Serializes an item to canonical Base64.
     *
     * @param itemStack item to serialize, or {@code null}
     * @return versioned envelope encoded as Base64
     */
    public static @NotNull String toBase64(
            @Nullable ItemStack itemStack
    ) {
        return B64_ENCODER.encodeToString(serialize(itemStack));
    }

    /**
     * Deserializes one item from Base64.
     *
     * @param base64 encoded item bytes
     * @return restored item
     */
    public static @NotNull ItemStack fromBase64(@NotNull String base64) {
        return fromBase64Detailed(base64).item();
    }

    /**
     * Deserializes one item from Base64 with source information.
     *
     * @param base64 encoded item bytes
     * @return detailed single-item decode result
     */
    public static @NotNull DecodedItem fromBase64Detailed(@NotNull String base64) {
        // decodeBase64 applies the character and byte limits; the bytes then follow the same
        // detection path as deserializeDetailed.
        return deserializeDetailed(decodeBase64(base64));
    }

    /**
     * Serializes an array to canonical Base64, storing empty items as null slots.
     *
     * @param items array to serialize, or {@code null}
     * @return versioned envelope encoded as Base64
     */
    public static @NotNull String arrayToBase64(
            ItemStack @Nullable [] items
    ) {
        return B64_ENCODER.encodeToString(serializeArray(items));
    }

    /**
     * Serializes a nullable array to canonical Base64.
     *
     * @param items nullable array to serialize
     * @return versioned envelope encoded as Base64
     */
    public static @NotNull String nullableArrayToBase64(
            ItemStack @Nullable [] items
    ) {
        return B64_ENCODER.encodeToString(serializeNullableArray(items));
    }

    /**
     * Deserializes a Base64 array and maps structural nulls to material-air.
     *
     * @param base64 encoded array bytes
     * @return restored array
     */
    public static ItemStack @NotNull [] arrayFromBase64(@NotNull String base64) {
        return withAirForNullSlots(arrayFromBase64Detailed(base64).items());
    }

    /**
     * Deserializes a Base64 array while preserving structural null slots.
     *
     * @param base64 encoded array bytes
     * @return detailed array decode result
     */
    public static @NotNull DecodedArray arrayFromBase64Detailed(@NotNull String base64) {
        // An empty string is accepted as an empty array tagged LEGACY_EMPTY, with the 42-byte
        // empty envelope as canonical data. fromBase64("") has no such case: it decodes to zero
        // bytes and fails with INVALID_ITEM_LENGTH.
        if (base64.isEmpty()) {
            ItemStack[] empty = new ItemStack[0];
            return new DecodedArray(empty, SourceFormat.LEGACY_EMPTY, serializeNullableArray(empty));
        }
        return deserializeArrayDetailed(decodeBase64(base64));
    }

    /**
     * Serializes a string-keyed item map to canonical Base64.
     *
     * @param items map to serialize
     * @return versioned envelope encoded as Base64
     */
    public static @NotNull String mapToBase64(
            @Nullable Map<String, ItemStack> items
    ) {
        // A null map is encoded as an empty STRING_MAP envelope, count 0.
        return B64_ENCODER.encodeToString(encodeMap(items == null ? Map.of() : items));
    }

    /**
     * Deserializes a string-keyed item map from canonical Base64.
     *
     * @param base64 encoded map bytes
     * @return restored map
     */
    public static @NotNull Map<String, ItemStack> mapFromBase64(@NotNull String base64) {
        return mapFromBase64Detailed(base64).items();
    }

    /**
     * Deserializes and validates a string-keyed item map from Base64.
     *
     * @param base64 encoded map bytes
     * @return detailed map decode result
     */
    public static @NotNull DecodedMap mapFromBase64Detailed(@NotNull String base64) {
        byte[] data = decodeBase64(base64);
        requireBoundedBytes(data);
        // Maps have no legacy format, so only input that starts with the envelope magic is parsed.
        if (!hasMagic(data)) {
            throw reject(
                    RejectionReason.INVALID_ENVELOPE,
                    data,
                    "Item map data is not a versioned envelope",
                    null
            );
        }
        // The input bytes become the canonical data without re-encoding.
        return new DecodedMap(decodeMapEnvelope(data), data);
    }

    /**
     * Returns whether an item should be treated as empty.
     *
     * @param itemStack item to inspect
     * @return {@code true} for {@code null}, material-air or a non-positive amount
     */
    public static boolean isEmpty(@Nullable ItemStack itemStack) {
        // A stack of stone with amount 0 counts as empty here, so serialize stores it as a null
        // slot and it decodes as material-air.
        return itemStack == null || itemStack.getType() == Material.AIR || itemStack.getAmount() <= 0;
    }

    /**
     * Creates a deep clone through the versioned binary format.
     *
     * @param itemStack item to clone
     * @return detached item clone, or {@code null} for {@code null} input
     */
    public static @Nullable ItemStack deepClone(
            @Nullable ItemStack itemStack
    ) {
        // The copy comes from a full encode and decode, so it shares no state with the input. An
        // empty item such as amount 0 comes back as material-air, not as the original stack.
        return itemStack == null ? null : deserialize(serialize(itemStack));
    }

    private static ItemStack @NotNull [] withAirForNullSlots(
            ItemStack @NotNull [] items
    ) {
        // The caller's array is left untouched; the air items go into a copy made by cloneItems.
        ItemStack[] normalized = cloneItems(items);
        for (int index = 0; index < normalized.length; index++) {
            if (normalized[index] == null) {
                normalized[index] = new ItemStack(Material.AIR);
            }
        }
        return normalized;
    }

    private static byte @NotNull [] encode(
            @NotNull PayloadKind kind,
            ItemStack @NotNull [] items
    ) {
        // Caller mistakes on the encode side throw IllegalArgumentException, not
        // ItemDataException; Quarantine records exist only for rejected input data.
        if (items.length > MAX_ITEMS) {
            throw new IllegalArgumentException("Item count exceeds " + MAX_ITEMS);
        }
        if (kind == PayloadKind.ITEM && items.length != 1) {
            throw new IllegalArgumentException("Single-item envelope must contain one item");
        }

        // Every item is serialized before anything is written, so the exact envelope size is known
        // and the size cap is enforced before output starts.
        byte[][] serializedItems = new byte[items.length][];
        // Starts at the fixed 42 bytes of header plus checksum.
        long size = HEADER_BYTES + CHECKSUM_BYTES;
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            if (item != null) {
                byte[] itemData;
                try {
                    // Any runtime failure from Bukkit is wrapped as IllegalStateException, which
                    // keeps the original as its cause.
                    itemData = item.serializeAsBytes();
                } catch (RuntimeException exception) {
                    throw new IllegalStateException("Failed to serialize ItemStack", exception);
                }
                // Zero-length output is refused because decodeEnvelope rejects slot lengths of 0
                // or less, other than the -1 null marker.
                if (itemData.length == 0 || itemData.length > MAX_ITEM_BYTES) {
                    throw new IllegalArgumentException(
                            "Serialized item size must be between 1 and " + MAX_ITEM_BYTES
                    );
                }
                serializedItems[index] = itemData;
                size += itemData.length;
            }
            // Each slot, null slots included, adds a 4-byte length. For example, one 100-byte item
            // gives 42 + 100 + 4 = 146 bytes in total.
            size += Integer.BYTES;
            // The check runs after each slot, so an oversized envelope is rejected before later
            // items are added. It also keeps size within int range for the cast below.
            if (size > MAX_DATA_BYTES) {
                throw new IllegalArgumentException(
                        "Serialized item envelope exceeds " + MAX_DATA_BYTES + " bytes"
                );
            }
        }

        try {
            // Presized to the computed total, so the buffer holds body and checksum without
            // growing.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) size);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.write(MAGIC);
                output.writeByte(CURRENT_VERSION);
                output.writeByte(kind.id());
                output.writeInt(items.length);
                for (byte[] itemData : serializedItems) {
                    if (itemData == null) {
                        // -1 is the only negative length the decoders accept, and it marks a
                        // structural null slot.
                        output.writeInt(-1);
                    } else {
                        output.writeInt(itemData.length);
                        output.write(itemData);
                    }
                }
                // Any buffered bytes are pushed into the ByteArrayOutputStream before its contents
                // are copied out as the checksummed body.
                output.flush();
                byte[] body = bytes.toByteArray();
                // The digest covers magic, version, kind, count and every slot, and is written
                // into the same buffer directly after them.
                output.write(sha256(body, 0, body.length));
            }
            // Read after the stream is closed, so the result is body followed by the 32-byte
            // digest.
            return bytes.toByteArray();
        } catch (IOException exception) {
            // ByteArrayOutputStream writes do not throw IOException, so this branch only satisfies
            // the checked exception declared by DataOutputStream.
            throw new IllegalStateException("Failed to create ItemStack envelope", exception);
        }
    }

    private static byte @NotNull [] encodeMap(
            @NotNull Map<String, ItemStack> items
    ) {
        // The limit is checked on the caller's map before copying, so a map with more than 256
        // entries fails without being sorted.
        if (items.size() > MAX_ITEMS) {
            throw new IllegalArgumentException("Item map exceeds " + MAX_ITEMS + " entries");
        }
        // Natural String ordering makes the output independent of the caller's iteration order.
        // Equal maps therefore always encode to identical bytes.
        TreeMap<String, ItemStack> sorted = new TreeMap<>();
        items.forEach((key, item) -> {
            // Checked explicitly because TreeMap would reject a null key with a less descriptive
            // exception.
            if (key == null) {
                throw new IllegalArgumentException("Item map keys cannot be null");
            }
            sorted.put(key, item);
        });
        byte[][] keys = new byte[sorted.size()][];
        byte[][] values = new byte[sorted.size()][];
        long size = HEADER_BYTES + CHECKSUM_BYTES;
        int index = 0;
        for (Map.Entry<String, ItemStack> entry : sorted.entrySet()) {
            // Keys are measured in UTF-8 bytes, not characters. An empty key fails here because
            // decodeMapEnvelope rejects key lengths of 0 or less.
            byte[] key = entry.getKey().getBytes(StandardCharsets.UTF_8);
            if (key.length == 0 || key.length > MAX_KEY_BYTES) {
                throw new IllegalArgumentException(
                        "Item map key size must be between 1 and " + MAX_KEY_BYTES
                );
            }
            keys[index] = key;
            ItemStack item = entry.getValue();
            // Null values and values that ItemStack's own isEmpty reports as empty are written as
            // -1, and they decode as material-air.
            if (item != null && !item.isEmpty()) {
                byte[] itemData;
                try {
                    itemData = item.serializeAsBytes();
                } catch (RuntimeException exception) {
                    throw new IllegalStateException("Failed to serialize ItemStack", exception);
                }
                if (itemData.length == 0 || itemData.length > MAX_ITEM_BYTES) {
                    throw new IllegalArgumentException(
                            "Serialized item size must be between 1 and " + MAX_ITEM_BYTES
                    );
                }
                values[index] = itemData;
                size += itemData.length;
            }
            // Each entry adds two 4-byte lengths plus its key bytes. For example, key "a" with a
            // 100-byte item adds 8 + 1 + 100 = 109 bytes, for a total of 42 + 109 = 151.
            size += (long) Integer.BYTES * 2 + key.length;
            if (size > MAX_DATA_BYTES) {
                throw new IllegalArgumentException(
                        "Serialized item map exceeds " + MAX_DATA_BYTES + " bytes"
                );
            }
            index++;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) size);
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.write(MAGIC);
                output.writeByte(CURRENT_VERSION);
                output.writeByte(PayloadKind.STRING_MAP.id());
                // keys and values are parallel arrays filled in sorted key order, so keys.length
                // equals this count.
                output.writeInt(sorted.size());
                for (int entryIndex = 0; entryIndex < keys.length; entryIndex++) {
                    output.writeInt(keys[entryIndex].length);
                    output.write(keys[entryIndex]);
                    if (values[entryIndex] == null) {
                        output.writeInt(-1);
                    } else {
                        output.writeInt(values[entryIndex].length);
                        output.write(values[entryIndex]);
                    }
                }
                output.flush();
                byte[] body = bytes.toByteArray();
                output.write(sha256(body, 0, body.length));
            }
            return bytes.toByteArray();
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to create ItemStack map envelope", exception);
        }
    }

    /**
     * Checks run in this order: minimum length, checksum, magic, version, kind, count, each entry,
     * and trailing bytes. The first failure decides the quarantine reason.
     */
    private static @NotNull Map<String, ItemStack> decodeMapEnvelope(
            byte @NotNull [] data
    ) {
        if (data.length < HEADER_BYTES + CHECKSUM_BYTES) {
            throw reject(
                    RejectionReason.INVALID_ENVELOPE,
                    data,
                    "Versioned item map envelope is truncated",
                    null
            );
        }
        // The last 32 bytes are the stored digest, and everything before them is the body that
        // digest must match.
        int bodyLength = data.length - CHECKSUM_BYTES;
        byte[] expectedChecksum = sha256(data, 0, bodyLength);
        byte[] actualChecksum = Arrays.copyOfRange(data, bodyLength, data.length);
        // The comparison takes the same time wherever the digests differ. Checksum errors are
        // found before any field is parsed.
        if (!MessageDigest.isEqual(expectedChecksum, actualChecksum)) {
            throw reject(
                    RejectionReason.CHECKSUM_MISMATCH,
                    data,
                    "Versioned item map checksum does not match",
                    null
            );
        }

        // The stream covers only the body, so available() counts the body bytes still unread and
        // never includes the digest.
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data, 0, bodyLength))) {
            byte[] magic = input.readNBytes(MAGIC.length);
            if (!Arrays.equals(MAGIC, magic)) {
                throw reject(
                        RejectionReason.INVALID_ENVELOPE,
                        data,
                        "Versioned item map has an invalid magic header",
                        null
                );
            }
            int version = input.readUnsignedByte();
            if (version != CURRENT_VERSION) {
                throw reject(
                        RejectionReason.UNSUPPORTED_VERSION,
                        data,
                        "Unsupported item map version " + version,
                        null
                );
            }
            // fromId returns null for unknown ids, and null is not STRING_MAP, so unknown kinds
            // here are reported as TYPE_MISMATCH rather than INVALID_ENVELOPE.
            PayloadKind kind = PayloadKind.fromId(input.readUnsignedByte());
            if (kind != PayloadKind.STRING_MAP) {
                throw reject(
                        RejectionReason.TYPE_MISMATCH,
                        data,
                        "Versioned item map has the wrong payload kind",
                        null
                );
            }
            int count = input.readInt();
            if (count < 0 || count > MAX_ITEMS) {
                throw reject(
                        RejectionReason.INVALID_COUNT,
                        data,
                        "Versioned item map contains an invalid entry count",
                        null
                );
            }
            // LinkedHashMap keeps wire order, which is sorted key order for envelopes written by
            // encodeMap.
            Map<String, ItemStack> decoded = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                int keyLength = input.readInt();
                // A declared length larger than the remaining body is rejected before readNBytes,
                // so a bad length never triggers a large allocation or a short read.
                if (keyLength <= 0 || keyLength > MAX_KEY_BYTES || keyLength > input.available()) {
                    throw reject(
                            RejectionReason.INVALID_ITEM_LENGTH,
                            data,
                            "Versioned item map contains an invalid key length",
                            null
                    );
                }
                byte[] keyData = input.readNBytes(keyLength);
                String key = new String(keyData, StandardCharsets.UTF_8);
                // new String replaces malformed UTF-8 with replacement characters, so re-encoding
                // only matches for valid UTF-8. Together with the duplicate check, each key maps
                // to exactly one byte sequence.
                if (!Arrays.equals(keyData, key.getBytes(StandardCharsets.UTF_8))
                        || decoded.containsKey(key)) {
                    throw reject(
                            RejectionReason.INVALID_ENVELOPE,
                            data,
                            "Versioned item map contains an invalid or duplicate key",
                            null
                    );
                }
                int itemLength = input.readInt();
                ItemStack item;
                // A null marker in a map becomes material-air, unlike arrays, where the slot stays
                // null.
                if (itemLength == -1) {
                    item = new ItemStack(Material.AIR);
                } else {
                    // Besides -1, zero and every other negative length are rejected, as is any
                    // length beyond the 1 MiB cap or the remaining body.
                    if (itemLength <= 0
                            || itemLength > MAX_ITEM_BYTES
                            || itemLength > input.available()) {
                        throw reject(
                                RejectionReason.INVALID_ITEM_LENGTH,
                                data,
                                "Versioned item map contains an invalid item length",
                                null
                        );
                    }
                    try {
                        item = ItemStack.deserializeBytes(input.readNBytes(itemLength));
                    } catch (RuntimeException exception) {
                        throw reject(
                                RejectionReason.INVALID_ITEM_DATA,
                                data,
                                "Versioned item map contains invalid item data",
                                exception
                        );
                    }
                }
                decoded.put(key, item);
            }
            // Once all declared entries are read, any body bytes still left mean the count and the
            // content disagree.
            if (input.available() != 0) {
                throw reject(
                        RejectionReason.TRAILING_DATA,
                        data,
                        "Versioned item map contains trailing data",
                        null
                );
            }
            return decoded;
        } catch (ItemDataException exception) {
            throw exception;
        } catch (IOException exception) {
            // Reached when readInt or readUnsignedByte runs past the body, for example when the
            // body ends halfway through an entry's length field.
            throw reject(
                    RejectionReason.INVALID_ENVELOPE,
                    data,
                    "Versioned item map could not be parsed",
                    exception
            );
        }
    }

    /**
     * Shared by the ITEM and ARRAY decoders. It applies the same check order as the map decoder
     * but keeps null slots as null.
     */
    private static @NotNull DecodedPayload decodeEnvelope(
            byte @NotNull [] data,
            @NotNull PayloadKind expectedKind
    ) {
        // Anything shorter than the 42-byte header plus checksum cannot hold a complete envelope.
        if (data.length < HEADER_BYTES + CHECKSUM_BYTES) {
            throw reject(
                    RejectionReason.INVALID_ENVELOPE,
                    data,
                    "Versioned item envelope is truncated",
                    null
            );
        }

        // The digest is verified before any field is parsed, so only bytes that match their stored
        // checksum reach the checks below.
        int bodyLength = data.length - CHECKSUM_BYTES;
        byte[] expectedChecksum = sha256(data, 0, bodyLength);
        byte[] actualChecksum = Arrays.copyOfRange(data, bodyLength, data.length);
        if (!MessageDigest.isEqual(expectedChecksum, actualChecksum)) {
            throw reject(
                    RejectionReason.CHECKSUM_MISMATCH,
                    data,
                    "Versioned item envelope checksum does not match",
                    null
            );
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data, 0, bodyLength))) {
            byte[] magic = input.readNBytes(MAGIC.length);
            if (!Arrays.equals(MAGIC, magic)) {
                throw reject(
                        RejectionReason.INVALID_ENVELOPE,
                        data,
                        "Versioned item envelope has an invalid magic header",
                        null
                );
            }

            int version = input.readUnsignedByte();
            if (version != CURRENT_VERSION) {
                throw reject(
                        RejectionReason.UNSUPPORTED_VERSION,
                        data,
                        "Unsupported item envelope version " + version,
                        null
                );
            }

            PayloadKind actualKind = PayloadKind.fromId(input.readUnsignedByte());
            // An unknown kind byte counts as a malformed envelope, while a known but different
            // kind counts as a type mismatch. For example, a map envelope passed to
            // deserializeArray gives TYPE_MISMATCH.
            if (actualKind == null) {
                throw reject(
                        RejectionReason.INVALID_ENVELOPE,
                        data,
                        "Versioned item envelope has an unknown payload kind",
                        null
                );
            }
            if (actualKind != expectedKind) {
                throw reject(
                        RejectionReason.TYPE_MISMATCH,
                        data,
                        "Versioned item envelope has the wrong payload kind",
                        null
                );
            }

            int count = input.readInt();
            // After validation, count is 0 to 256 and exactly 1 for ITEM, so the array allocation
            // below is bounded.
            validateCount(data, actualKind, count);
            ItemStack[] items = new ItemStack[count];
            for (int index = 0; index < count; index++) {
                int itemLength = input.readInt();
                // A -1 slot stays null in the array; callers decide whether to turn it into air.
                if (itemLength == -1) {
                    continue;
                }
                // Every other length must be positive, at most 1 MiB and no larger than the
                // remaining body before any bytes are read.
                if (itemLength <= 0 || itemLength > MAX_ITEM_BYTES || itemLength > input.available()) {
                    throw reject(
                            RejectionReason.INVALID_ITEM_LENGTH,
                            data,
                            "Versioned item envelope contains an invalid item length",
                            null
                    );
                }
                byte[] itemData = input.readNBytes(itemLength);
                try {
                    items[index] = ItemStack.deserializeBytes(itemData);
                } catch (RuntimeException exception) {
                    throw reject(
                            RejectionReason.INVALID_ITEM_DATA,
                            data,
                            "Versioned item envelope contains invalid item data",
                            exception
                    );
                }
            }

            // Rejects bodies that carry bytes after the last declared slot, even when the checksum
            // matches.
            if (input.available() != 0) {
                throw reject(
                        RejectionReason.TRAILING_DATA,
                        data,
                        "Versioned item envelope contains trailing data",
                        null
                );
            }
            return new DecodedPayload(items);
        } catch (ItemDataException exception) {
            throw exception;
        } catch (IOException exception) {
            throw reject(
                    RejectionReason.INVALID_ENVELOPE,
                    data,
                    "Versioned item envelope could not be parsed",
                    exception
            );
        }
    }

    private static void validateCount(
            byte @NotNull [] data,
            @NotNull PayloadKind kind,
            int count
    ) {
        // ITEM envelopes must contain exactly one slot, and ARRAY envelopes may contain 0 to 256.
        if (count < 0
                || count > MAX_ITEMS
                || (kind == PayloadKind.ITEM && count != 1)) {
            throw reject(
                    RejectionReason.INVALID_COUNT,
                    data,
                    "Versioned item envelope contains an invalid item count",
                    null
            );
        }
    }

    /**
     * Expects exactly one object in the stream, which must be an ItemStack, followed by the end of
     * the stream.
     */
    private static @NotNull ItemStack decodeLegacySingle(byte @NotNull [] data) {
        try (BukkitObjectInputStream input = legacyInput(data)) {
            Object value = input.readObject();
            if (!(value instanceof ItemStack item)) {
                throw reject(
                        RejectionReason.INVALID_ITEM_DATA,
                        data,
                        "Legacy item stream did not contain an ItemStack",
                        null
                );
            }
            requireLegacyEnd(input, data);
            return item;
        } catch (ItemDataException exception) {
            throw exception;
        } catch (InvalidClassException exception) {
            throw reject(
                    RejectionReason.LEGACY_CLASS_REJECTED,
                    data,
                    "Legacy item stream referenced a rejected class",
                    exception
            );
        } catch (IOException | ClassNotFoundException | RuntimeException exception) {
            // Every other failure is reported as INVALID_ITEM_DATA, which is the only reason that
            // lets deserializeDetailed retry the bytes as raw native data.
            throw reject(
                    RejectionReason.INVALID_ITEM_DATA,
                    data,
                    "Legacy item stream could not be decoded",
                    exception
            );
        }
    }

    private static ItemStack @NotNull [] decodeLegacyArray(byte @NotNull [] data) {
        try (BukkitObjectInputStream input = legacyInput(data)) {
            // The legacy array layout is a block-data int count followed by that many objects.
            int count = input.readInt();
            if (count < 0 || count > MAX_ITEMS) {
                throw reject(
                        RejectionReason.INVALID_COUNT,
                        data,
                        "Legacy item stream contains an invalid item count",
                        null
                );
            }
            ItemStack[] items = new ItemStack[count];
            for (int index = 0; index < count; index++) {
                Object value = input.readObject();
                // Null elements are kept as null slots and are not counted as errors.
                if (value == null) {
                    continue;
                }
                if (!(value instanceof ItemStack item)) {
                    throw reject(
                            RejectionReason.INVALID_ITEM_DATA,
                            data,
                            "Legacy array stream contained a non-item value",
                            null
                    );
                }
                items[index] = item;
            }
            requireLegacyEnd(input, data);
            return items;
        } catch (ItemDataException exception) {
            throw exception;
        } catch (InvalidClassException exception) {
            throw reject(
                    RejectionReason.LEGACY_CLASS_REJECTED,
                    data,
                    "Legacy array stream referenced a rejected class",
                    exception
            );
        } catch (IOException | ClassNotFoundException | RuntimeException exception) {
            throw reject(
                    RejectionReason.INVALID_ITEM_DATA,
                    data,
                    "Legacy array stream could not be decoded",
                    exception
            );
        }
    }

    private static @NotNull ItemStack decodeLegacyBukkitBytes(byte @NotNull [] data) {
        // Raw native bytes are limited to the per-item 1 MiB cap, which is tighter than the 8 MiB
        // input cap already applied. Empty input is rejected as well.
        if (data.length == 0 || data.length > MAX_ITEM_BYTES) {
            throw reject(
                    RejectionReason.INVALID_ITEM_LENGTH,
                    data,
                    "Legacy Bukkit item data has an invalid length",
                    null
            );
        }
        try {
            return ItemStack.deserializeBytes(data);
        } catch (RuntimeException exception) {
            throw reject(
                    RejectionReason.INVALID_ITEM_DATA,
                    data,
                    "Legacy Bukkit item data could not be decoded",
                    exception
            );
        }
    }

    private static @NotNull BukkitObjectInputStream legacyInput(byte @NotNull [] data)
            throws IOException {
        // The filter is installed before any object is read from the stream.
        BukkitObjectInputStream input = new FilteredBukkitObjectInputStream(new ByteArrayInputStream(data));
        input.setObjectInputFilter(ItemStackSerializer::filterLegacyObject);
        return input;
    }

    /**
     * Called by the stream as it reads classes, arrays and references. Size limits apply to every
     * call, and the class rules apply only when a class is reported.
     */
    private static @NotNull ObjectInputFilter.Status filterLegacyObject(
            @NotNull ObjectInputFilter.FilterInfo info
    ) {
        if (info.depth() > MAX_LEGACY_DEPTH
                || info.references() > MAX_LEGACY_REFERENCES
                || info.streamBytes() > MAX_DATA_BYTES
                || info.arrayLength() > MAX_LEGACY_ARRAY_LENGTH) {
            return ObjectInputFilter.Status.REJECTED;
        }

        Class<?> serialClass = info.serialClass();
        if (serialClass == null) {
            // With no class to judge, only the limit checks above apply, and the decision is left
            // to the stream.
            return ObjectInputFilter.Status.UNDECIDED;
        }
        Class<?> component = serialClass;
        // Array dimensions are stripped, so ItemStack[][] is judged as ItemStack and int[] as
        // primitive int.
        while (component.isArray()) {
            component = component.getComponentType();
        }
        // Allows a class if it is primitive, is on the exact-name list, is an ItemStack or
        // ItemMeta subtype under one of the three implementation prefixes, or is an enum under
        // org.bukkit. Everything else is rejected.
        if (component.isPrimitive()
                || ALLOWED_LEGACY_CLASSES.contains(component.getName())
                || (ItemStack.class.isAssignableFrom(component)
                && (component.getName().startsWith("org.bukkit.craftbukkit.")
                || component.getName().startsWith("be.seeseemelk.mockbukkit.")
                || component.getName().startsWith("org.mockbukkit.mockbukkit.")))
                || (ItemMeta.class.isAssignableFrom(component)
                && (component.getName().startsWith("org.bukkit.craftbukkit.")
                || component.getName().startsWith("be.seeseemelk.mockbukkit.")
                || component.getName().startsWith("org.mockbukkit.mockbukkit.")))
                || (component.isEnum() && component.getName().startsWith("org.bukkit."))) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        return ObjectInputFilter.Status.REJECTED;
    }

    /**
     * Unlike the class filter, this accepts any class under the listed prefixes, because it judges
     * the class an alias resolves to rather than the class named in the stream.
     */
    private static boolean isAllowedConfiguredLegacyType(@Nullable Class<?> type) {
        // A null type means the alias was missing, was not a string, or did not resolve to a
        // class, and all of these are rejected.
        if (type == null) {
            return false;
        }
        String name = type.getName();
        return name.startsWith("org.bukkit.")
                || name.startsWith("io.papermc.paper.")
                || name.startsWith("com.destroystokyo.paper.")
                || name.startsWith("be.seeseemelk.mockbukkit.")
                || name.startsWith("org.mockbukkit.mockbukkit.");
    }

    /**
     * Adds a check on configuration-serialized wrappers before BukkitObjectInputStream turns them
     * into objects.
     */
    private static final class FilteredBukkitObjectInputStream extends BukkitObjectInputStream {
        private FilteredBukkitObjectInputStream(
                @NotNull ByteArrayInputStream input
        ) throws IOException {
            super(input);
        }

        @Override
        protected @NotNull Object resolveObject(
                @NotNull Object value
        ) throws IOException {
            // Compares by name, so only this exact wrapper class is inspected; other resolved
            // objects go straight to the superclass.
            if (value.getClass().getName().equals("org.bukkit.util.io.Wrapper")) {
                Map<?, ?> map;
                try {
                    // The wrapper's contents are read through its private map field, which
                    // requires reflective access to be enabled.
                    Field field = value.getClass().getDeclaredField("map");
                    field.setAccessible(true);
                    map = (Map<?, ?>) field.get(value);
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    // Reflection failures are turned into InvalidClassException, so the decoders
                    // report them as LEGACY_CLASS_REJECTED rather than as generic decode errors.
                    InvalidClassException rejected = new InvalidClassException(
                            "Legacy Bukkit wrapper could not be validated"
                    );
                    rejected.initCause(exception);
                    throw rejected;
                }
                // The type alias is looked up in Bukkit's configuration-serialization registry; an
                // alias that is not a String resolves to nothing.
                Object rawAlias = map.get(ConfigurationSerialization.SERIALIZED_TYPE_KEY);
                Class<?> configuredType = rawAlias instanceof String alias
                        ? ConfigurationSerialization.getClassByAlias(alias)
                        : null;
                if (!isAllowedConfiguredLegacyType(configuredType)) {
                    throw new InvalidClassException("Legacy Bukkit wrapper alias is not server-owned");
                }
            }
            // Only wrappers whose alias passed the check reach the superclass, which turns them
            // into their configured object.
            return super.resolveObject(value);
        }
    }

    private static void requireLegacyEnd(
            @NotNull BukkitObjectInputStream input,
            byte @NotNull [] data
    ) throws IOException, ClassNotFoundException {
        // read() returns -1 at end of stream, but also where a further object starts, so one more
        // object read must meet the end as well. Even one further byte counts as trailing data.
        boolean trailing = input.read() != -1;
        if (!trailing) {
            try {
                // This extra read also runs through the filter, so a disallowed class after the
                // expected objects surfaces as LEGACY_CLASS_REJECTED rather than TRAILING_DATA.
                input.readObject();
                trailing = true;
            } catch (EOFException end) {
                // Nothing follows the expected objects.
            }
        }
        // Any byte or object found after the expected content makes the whole payload fail, even
        // if everything before it decoded cleanly.
        if (trailing) {
            throw reject(
                    RejectionReason.TRAILING_DATA,
                    data,
                    "Legacy item stream contains trailing data",
                    null
            );
        }
    }

    private static byte @NotNull [] decodeBase64(@NotNull String base64) {
        // The length is checked before decoding, so oversized strings are never decoded. The limit
        // equals the padded Base64 length of 8 MiB, 11,184,812 characters.
        if (base64.length() > MAX_BASE64_CHARS) {
            throw reject(
                    RejectionReason.TOO_LARGE,
                    base64,
                    "Base64 item data exceeds the configured limit",
                    null
            );
        }
        try {
            byte[] data = B64_DECODER.decode(base64);
            // An unpadded string at the character limit decodes to 11,184,812 / 4 × 3 = 8,388,609
            // bytes, one over the cap, so the decoded length is checked again here.
            requireBoundedBytes(data);
            return data;
        } catch (ItemDataException exception) {
            throw exception;
        } catch (IllegalArgumentException exception) {
            // Base64 failures are fingerprinted over the string itself, and their encodedLength is
            // a character count, not a byte count.
            throw reject(
                    RejectionReason.INVALID_BASE64,
                    base64,
                    "Item data is not valid Base64",
                    exception
            );
        }
    }

    private static void requireBoundedBytes(byte @NotNull [] data) {
        // Used both before format detection and after Base64 decoding, so every decode path faces
        // the same 8 MiB cap.
        if (data.length > MAX_DATA_BYTES) {
            throw reject(
                    RejectionReason.TOO_LARGE,
                    data,
                    "Item data exceeds the configured byte limit",
                    null
            );
        }
    }

    private static boolean hasMagic(byte @NotNull [] data) {
        // Input shorter than four bytes can never be an envelope and falls through to the legacy
        // checks.
        if (data.length < MAGIC.length) {
            return false;
        }
        for (int index = 0; index < MAGIC.length; index++) {
            if (data[index] != MAGIC[index]) {
                return false;
            }
        }
        return true;
    }

    private static boolean isJavaStream(byte @NotNull [] data) {
        // Matches the standard Java serialization header: the two STREAM_MAGIC bytes followed by
        // the two STREAM_VERSION bytes, high byte first.
        return data.length >= Short.BYTES * 2
                && data[0] == (byte) (ObjectStreamConstants.STREAM_MAGIC >>> Byte.SIZE)
                && data[1] == (byte) ObjectStreamConstants.STREAM_MAGIC
                && data[2] == (byte) (ObjectStreamConstants.STREAM_VERSION >>> Byte.SIZE)
                && data[3] == (byte) ObjectStreamConstants.STREAM_VERSION;
    }

    private static @NotNull ItemDataException reject(
            @NotNull RejectionReason reason,
            byte @NotNull [] data,
            @NotNull String message,
            @Nullable Throwable cause
    ) {
        // encodedLength here is the byte length of the rejected payload.
        return new ItemDataException(message, new Quarantine(reason, fingerprint(data), data.length), cause);
    }

    private static @NotNull ItemDataException reject(
            @NotNull RejectionReason reason,
            @NotNull String data,
            @NotNull String message,
            @Nullable Throwable cause
    ) {
        // The Base64 overload records the string length in characters and fingerprints the string
        // instead of decoded bytes.
        return new ItemDataException(message, new Quarantine(reason, fingerprint(data), data.length()), cause);
    }

    private static @NotNull String fingerprint(byte @NotNull [] data) {
        // Payloads that share their first 4096 bytes and their total length get the same
        // fingerprint; payloads that differ in either usually do not.
        int prefixLength = Math.min(data.length, FINGERPRINT_PREFIX_BYTES);
        MessageDigest digest = sha256Digest();
        digest.update(data, 0, prefixLength);
        // ByteBuffer writes big-endian by default, so the length enters the hash as four
        // fixed-order bytes.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(data.length).array());
        // Only the first 16 of the 32 digest bytes are kept, which gives the 32 hex characters
        // stated in the Quarantine record.
        return HEX.formatHex(digest.digest(), 0, 16);
    }

    private static @NotNull String fingerprint(@NotNull String data) {
        int prefixLength = Math.min(data.length(), FINGERPRINT_PREFIX_BYTES);
        // The prefix is cut at 4096 characters and then encoded as UTF-8, so for Base64 text it is
        // 4096 bytes.
        byte[] prefix = data.substring(0, prefixLength).getBytes(StandardCharsets.UTF_8);
        MessageDigest digest = sha256Digest();
        digest.update(prefix);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(data.length()).array());
        return HEX.formatHex(digest.digest(), 0, 16);
    }

    private static byte @NotNull [] sha256(byte @NotNull [] data, int offset, int length) {
        MessageDigest digest = sha256Digest();
        digest.update(data, offset, length);
        return digest.digest();
    }

    private static @NotNull MessageDigest sha256Digest() {
        try {
            // A new digest is created for each call, so concurrent callers never share digest
            // state.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            // SHA-256 is a required Java platform algorithm, so this exception marks a broken
            // runtime rather than bad input.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static ItemStack @NotNull [] cloneItems(
            ItemStack @NotNull [] items
    ) {
        // Shallow array copy first, then each non-null element is replaced by its own clone, so
        // nulls stay null.
        ItemStack[] copy = items.clone();
        for (int index = 0; index < copy.length; index++) {
            if (copy[index] != null) {
                copy[index] = copy[index].clone();
            }
        }
        return copy;
    }

    private static @NotNull Map<String, ItemStack> cloneMap(
            @NotNull Map<String, ItemStack> items
    ) {
        Map<String, ItemStack> copy = new LinkedHashMap<>();
        // Keys are immutable strings and are reused; only item values are cloned.
        items.forEach(
                (key, item) -> copy.put(key, item == null ? null : item.clone())
        );
        return copy;
    }

    /**
     * The wire ids are written as the kind byte of every envelope, so changing one makes existing
     * envelopes decode as the wrong kind or as an unknown kind.
     */
    private enum PayloadKind {
        ITEM(1),
        ARRAY(2),
        STRING_MAP(3);

        private final int wireId;

        PayloadKind(int wireId) {
            this.wireId = wireId;
        }

        private int id() {
            return wireId;
        }

        /**
         * Linear search over the three kinds. Unknown ids return null, and each decoder turns that
         * null into its own rejection reason.
         */
        private static @Nullable PayloadKind fromId(int id) {
            for (PayloadKind kind : values()) {
                if (kind.wireId == id) {
                    return kind;
                }
            }
            return null;
        }
    }

    /**
     * Internal carrier for decoded slots before they are wrapped in a public result; null entries
     * mark -1 slots.
     */
    private record DecodedPayload(ItemStack @NotNull [] items) {
    }
}
