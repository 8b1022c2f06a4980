package de.selrelin.dependency.remapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Relocates packages inside a jar: entry paths, bytecode references, service files and string
 * constants that name classes, so a relocated library cannot reach the unrelocated copy of a
 * package that its host may carry.
 */
public final class PackageRemapper {

    private static final String SERVICES = "META-INF/services/";
    private static final Pattern VERSIONED = Pattern.compile("META-INF/versions/[0-9]+/");
    private static final Pattern SIGNATURE = Pattern.compile("META-INF/[^/]+\\.(SF|RSA|DSA|EC)");

    /**
     * Internal (slashed) prefix to relocated prefix.
     */
    private final Map<String, String> mappings = new LinkedHashMap<>();

    /**
     * Adds package relocations.
     *
     * @param relocations dotted package prefix to dotted replacement
     */
    public void addMappings(@NotNull final Map<String, String> relocations) {
        relocations.forEach((from, to) -> this.mappings.put(
                Objects.requireNonNull(from, "from cannot be null").replace('.', '/'),
                Objects.requireNonNull(to, "to cannot be null").replace('.', '/')));
    }

    /**
     * Writes a relocated copy of a jar. Signature files are dropped, since relocation breaks them.
     *
     * @param inputJar source jar
     * @param outputJar target, replaced when it exists
     * @throws IOException when either jar cannot be read or written
     */
    public void remap(@NotNull final Path inputJar, @NotNull final Path outputJar) throws IOException {
        final var remapper = new Remapper() {
            @Override
            public String map(final String internalName) {
                return PackageRemapper.this.mapName(internalName, '/');
            }

            @Override
            public Object mapValue(final Object value) {
                if (value instanceof String string) {
                    return PackageRemapper.this.mapName(PackageRemapper.this.mapName(string, '.'), '/');
                }
                return super.mapValue(value);
            }
        };
        final var written = new HashSet<String>();
        try (var input = new ZipFile(inputJar.toFile());
             var output = new ZipOutputStream(Files.newOutputStream(outputJar))) {
            final var entries = input.entries();
            while (entries.hasMoreElements()) {
                final var entry = entries.nextElement();
                final var name = entry.getName();
                if (entry.isDirectory() || SIGNATURE.matcher(name.toUpperCase(Locale.ROOT)).matches()) {
                    continue;
                }
                final byte[] bytes;
                try (var stream = input.getInputStream(entry)) {
                    bytes = stream.readAllBytes();
                }
                final String targetName;
                final byte[] targetBytes;
                if (name.endsWith(".class")) {
                    final var writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    targetName = this.mapPath(name);
                    targetBytes = writer.toByteArray();
                } else if (name.startsWith(SERVICES) && name.indexOf('/', SERVICES.length()) < 0) {
                    targetName = SERVICES + this.mapName(name.substring(SERVICES.length()), '.');
                    final var lines = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
                    for (var index = 0; index < lines.length; index++) {
                        lines[index] = this.mapName(lines[index], '.');
                    }
                    targetBytes = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
                } else {
                    targetName = this.mapPath(name);
                    targetBytes = bytes;
                }
                // A jar may list one name twice; the first copy wins, as in a class loader.
                if (written.add(targetName)) {
                    output.putNextEntry(new ZipEntry(targetName));
                    output.write(targetBytes);
                    output.closeEntry();
                }
            }
        }
    }

    @NotNull
    private String mapPath(@NotNull final String path) {
        final var versioned = VERSIONED.matcher(path);
        if (versioned.lookingAt()) {
            return versioned.group() + this.mapName(path.substring(versioned.end()), '/');
        }
        return this.mapName(path, '/');
    }

    /**
     * Relocates a name whose package starts with a mapped prefix on a whole-segment boundary.
     * Leading white space, as in a service file line, is kept.
     */
    @NotNull
    private String mapName(@NotNull final String name, final char separator) {
        final var start = name.length() - name.stripLeading().length();
        for (final var mapping : this.mappings.entrySet()) {
            final var from = mapping.getKey().replace('/', separator);
            if (name.startsWith(from, start) && (name.length() == start + from.length()
                    || name.charAt(start + from.length()) == separator)) {
                return name.substring(0, start) + mapping.getValue().replace('/', separator)
                        + name.substring(start + from.length());
            }
        }
        return name;
    }
}
