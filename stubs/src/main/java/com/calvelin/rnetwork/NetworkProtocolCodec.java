/*
 * Stand-in: small working replacement of the signed frame codec of the maker's com.calvelin.rnetwork library,
 * which cannot be had here. The wire format is this project's own: both ends use this class.
 */
package com.calvelin.rnetwork;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes envelopes to frames signed with HMAC-SHA256 under a shared secret and decodes them again.
 */
public final class NetworkProtocolCodec {

    /** Largest frame accepted, below the plugin-message limit. */
    public static final int MAX_FRAME_BYTES = 32 * 1024;
    private static final int MAGIC = 0x524E4554;
    private static final int MAC_BYTES = 32;
    private static final long MAX_AGE_MILLIS = 60_000L;
    private static final long MAX_SKEW_MILLIS = 5_000L;

    private final byte[] secret;

    /** An empty secret is accepted; such a codec can neither encode nor decode. */
    public NetworkProtocolCodec(final String sharedSecret) {
        this.secret = sharedSecret.getBytes(StandardCharsets.UTF_8);
    }

    public byte[] encode(final NetworkEventEnvelope envelope) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeInt(envelope.protocolVersion());
            writeUuid(out, envelope.eventId());
            out.writeUTF(envelope.networkId());
            out.writeUTF(envelope.moduleId());
            out.writeUTF(envelope.eventType());
            writeUuid(out, envelope.actorUuid());
            out.writeShort(envelope.recipientUuids().size());
            for (final UUID recipient : envelope.recipientUuids()) {
                writeUuid(out, recipient);
            }
            out.writeUTF(envelope.sourceServerId());
            out.writeLong(envelope.expiresAtEpochMilli());
            out.writeLong(envelope.createdAtEpochMilli());
            out.writeShort(envelope.payload().size());
            for (final Map.Entry<String, String> entry : envelope.payload().entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue());
            }
            out.write(mac(bytes.toByteArray(), bytes.size()));
        } catch (final IOException exception) {
            throw new UncheckedIOException(exception);
        }
        if (bytes.size() > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("Frame exceeds " + MAX_FRAME_BYTES + " bytes");
        }
        return bytes.toByteArray();
    }

    /**
     * @throws SecurityException when the signature does not match
     * @throws IllegalArgumentException when the frame is malformed, of another network, too old or too far ahead
     */
    public NetworkEventEnvelope decode(final byte[] frame, final String expectedNetworkId, final long nowEpochMilli) {
        if (frame == null || frame.length <= MAC_BYTES || frame.length > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("Frame size is invalid");
        }
        final int bodyLength = frame.length - MAC_BYTES;
        if (!MessageDigest.isEqual(mac(frame, bodyLength), Arrays.copyOfRange(frame, bodyLength, frame.length))) {
            throw new SecurityException("Frame signature is invalid");
        }
        final NetworkEventEnvelope envelope;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame, 0, bodyLength))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("Frame is not a network event");
            }
            final int protocolVersion = in.readInt();
            final UUID eventId = readUuid(in);
            final String networkId = in.readUTF();
            final String moduleId = in.readUTF();
            final String eventType = in.readUTF();
            final UUID actor = readUuid(in);
            final int recipientCount = in.readUnsignedShort();
            final List<UUID> recipients = new ArrayList<>(recipientCount);
            for (int index = 0; index < recipientCount; index++) {
                recipients.add(readUuid(in));
            }
            final String sourceServerId = in.readUTF();
            final long expiresAt = in.readLong();
            final long createdAt = in.readLong();
            final int payloadSize = in.readUnsignedShort();
            final Map<String, String> payload = new HashMap<>();
            for (int index = 0; index < payloadSize; index++) {
                payload.put(in.readUTF(), in.readUTF());
            }
            if (in.available() > 0) {
                throw new IllegalArgumentException("Frame has trailing bytes");
            }
            envelope = new NetworkEventEnvelope(eventId, protocolVersion, networkId, moduleId, eventType, actor,
                    recipients, sourceServerId, expiresAt, payload, createdAt);
        } catch (final IOException exception) {
            throw new IllegalArgumentException("Frame is truncated", exception);
        }
        if (envelope.protocolVersion() != NetworkEventEnvelope.PROTOCOL_VERSION) {
            throw new IllegalArgumentException("Unsupported protocol version " + envelope.protocolVersion());
        }
        if (!envelope.networkId().equals(expectedNetworkId)) {
            throw new IllegalArgumentException("Frame belongs to another network");
        }
        if (envelope.createdAtEpochMilli() > nowEpochMilli + MAX_SKEW_MILLIS) {
            throw new IllegalArgumentException("Frame is too far ahead");
        }
        if (nowEpochMilli - envelope.createdAtEpochMilli() > MAX_AGE_MILLIS
                || envelope.expiresAtEpochMilli() > 0L && nowEpochMilli > envelope.expiresAtEpochMilli()) {
            throw new IllegalArgumentException("Frame is too old");
        }
        return envelope;
    }

    private byte[] mac(final byte[] data, final int length) {
        if (this.secret.length == 0) {
            throw new SecurityException("No shared secret is configured");
        }
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(this.secret, "HmacSHA256"));
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (final GeneralSecurityException exception) {
            throw new IllegalStateException("HmacSHA256 is unavailable", exception);
        }
    }

    private static void writeUuid(final DataOutputStream out, final UUID uuid) throws IOException {
        out.writeLong(uuid.getMostSignificantBits());
        out.writeLong(uuid.getLeastSignificantBits());
    }

    private static UUID readUuid(final DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }
}
