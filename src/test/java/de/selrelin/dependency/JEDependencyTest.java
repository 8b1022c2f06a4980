/*
 * Tests provisioning of one locked dependency from an HTTPS Maven-style repository that runs on
 * the loopback address for the whole class. startRepository makes a self-signed key with keytool,
 * installs one SSL context that both serves and trusts it, and builds a small library jar with ASM
 * into artifact. Each test puts those bytes into SERVED, which the server looks up by request
 * path. The load helper writes a descriptor and a lock beside the compiled test classes and calls
 * JEDependency.load. The tests then check verification, relocation, reuse of the cached download,
 * and rejection of mismatched or malformed input.
 */
package de.selrelin.dependency;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import de.selrelin.dependency.exception.DependencyException;
import de.selrelin.dependency.integrity.DependencyDeclarationSet;
import de.selrelin.dependency.integrity.DependencyIntegrityException;
import de.selrelin.dependency.integrity.DependencyLockManifest;
import de.selrelin.dependency.repository.RepositoryPolicy;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/** Provisions locked artifacts from an HTTPS repository on this machine, as RCoreVelocity does. */
class JEDependencyTest {

    /**
     * Coordinates in group:artifact:version form; the lock entries and the descriptors name the
     * artifact this way.
     */
    private static final String GAV = "org.example:demo:1.0";
    /**
     * Maven layout of GAV under the /repo/ base: group dots become slashes, then artifact, version
     * and artifact-version.jar, so a request for GAV resolves to this key in SERVED.
     */
    private static final String JAR_PATH = "/repo/org/example/demo/1.0/demo-1.0.jar";
    /**
     * Concurrent because the server's handler thread reads it while test methods put and clear
     * entries.
     */
    private static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
    private static HttpsServer server;
    private static String repository;
    private static byte[] artifact;

    /**
     * Static, so it lives for the whole class and holds the keystore that the running server keeps
     * using.
     */
    @TempDir
    static Path keys;

    @BeforeAll
    static void startRepository() throws Exception {
        final var store = keys.resolve("repo.p12");
        final var keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        final var process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "repo", "-keyalg", "EC",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "changeit").inheritIO().start();
        // The keystore is loaded only after keytool has exited with status 0, so a failed key
        // generation stops the class here.
        assertEquals(0, process.waitFor());
        final var keyStore = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(store.toFile())) {
            keyStore.load(input, "changeit".toCharArray());
        }
        final var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        final var trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore becomes the trust store, so the self-signed certificate trusts itself
        // and no CA is involved.
        trustManagers.init(keyStore);
        // This context is also installed as the JVM-wide default two lines below, so it stays in
        // force for the rest of the run.
        final var context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // The downloader's client is built with the default context, so it trusts this test certificate.
        SSLContext.setDefault(context);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            final var body = SERVED.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body; 200 answers declare the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        repository = "https://127.0.0.1:" + server.getAddress().getPort() + "/repo/";
        // Built once and shared; every test serves and hashes these same bytes.
        artifact = demoJar();
    }

    @AfterAll
    static void stopRepository() {
        server.stop(0);
    }

    @Test
    void provisionsVerifiesAndRelocatesALockedSet(@TempDir final Path data) throws Exception {
        SERVED.put(JAR_PATH, artifact);
        final var manifest = load(data, "- \"" + GAV + "\"\n", lock(repository, GAV, sha256(artifact)));

        manifest.requireVerified();
        final var jar = manifest.paths().getFirst();
        // The name "test" passed in load shows up in the expected path
        // data/libraries/test/remapped.
        assertTrue(Files.isRegularFile(jar) && jar.startsWith(data.resolve("libraries/test/remapped")));
        // A null parent loader hides the test classpath, so Client can come only from the
        // provisioned jar; the JarFile is opened with verification on.
        try (var loader = new URLClassLoader(new java.net.URL[] {jar.toUri().toURL()}, null);
             var file = new JarFile(jar.toFile(), true)) {
            final var client = loader.loadClass("com.calvelin.core.libs.lettuce.demo.Client");
            // The string constant was the unrelocated netty class name, so this expects relocation
            // to rewrite string constants in bytecode and not only type references.
            assertEquals("com.calvelin.core.libs.netty.channel.epoll.Epoll", client.getMethod("name").invoke(null));
            // Both the service file's name and its content are expected under the relocated
            // prefix.
            final var service = file.getEntry("META-INF/services/com.calvelin.core.libs.lettuce.demo.Api");
            assertEquals("com.calvelin.core.libs.lettuce.demo.Client\n",
                    new String(file.getInputStream(service).readAllBytes(), StandardCharsets.UTF_8));
            // The signature file of the source jar is expected to be absent from the relocated
            // jar.
            assertEquals(null, file.getEntry("META-INF/DEMO.SF"));
        }

        // A verified cached download is reused: the repository is no longer asked.
        SERVED.clear();
        assertTrue(Files.isRegularFile(load(data, "- " + GAV + "\n", lock(repository, GAV, sha256(artifact)))
                .paths().getFirst()));
    }

    @Test
    void refusesWhatDoesNotMatchTheLock(@TempDir final Path data) throws Exception {
        SERVED.put(JAR_PATH, artifact);
        // Each case gets its own data folder so a download cached by one case cannot satisfy
        // another; the lock carries the hash of the single byte 1, which cannot match the jar.
        final var wrongDigest = assertThrows(DependencyException.class, () -> load(data.resolve("digest"),
                "- " + GAV + "\n", lock(repository, GAV, sha256(new byte[] {1}))));
        // The integrity failure is expected as the cause wrapped inside the DependencyException.
        assertInstanceOf(DependencyIntegrityException.class, wrongDigest.getCause());
        // A download that failed its hash is expected not to remain at the unrelocated cache path.
        assertTrue(Files.notExists(data.resolve("digest/libraries/test/demo-1.0.jar")));

        final var otherCoordinates = assertThrows(DependencyException.class, () -> load(data.resolve("gav"),
                "- org.example:demo:2.0\n", lock(repository, GAV, sha256(artifact))));
        assertTrue(otherCoordinates.getCause().getMessage().startsWith("Dependency lock mismatch"));

        // The lock names a plain http repository, and the strict policy is expected to reject it
        // at parse time, before anything is downloaded.
        final var http = lock("http://127.0.0.1/repo/", GAV, sha256(artifact));
        assertThrows(DependencyIntegrityException.class, () -> DependencyLockManifest.parse(
                new ByteArrayInputStream(http.getBytes(StandardCharsets.UTF_8)), RepositoryPolicy.strict()));
    }

    @Test
    void parsesLocksAndDeclarationsAndRejectsMalformedOnes() throws Exception {
        final var digest = sha256(artifact);
        final var valid = lock(repository, GAV, digest);
        final var manifest = DependencyLockManifest.parse(
                new ByteArrayInputStream(valid.getBytes(StandardCharsets.UTF_8)), RepositoryPolicy.strict());
        // Round-trip check: the text that lock() builds must already be the canonical form the
        // manifest writes back.
        assertEquals(valid, manifest.toCanonicalString());
        // The surrounding spaces are expected to be trimmed before the coordinates are matched
        // against the lock.
        final var coordinates = DependencyDeclarationSet.parse(List.of(" " + GAV + " "));
        assertEquals(digest, manifest.find(coordinates.getFirst()).digest());

        // The header claims two entries while one line follows, and the parser is expected to
        // refuse that count mismatch.
        final var miscounted = valid.replace("entries|1", "entries|2");
        assertThrows(DependencyIntegrityException.class, () -> DependencyLockManifest.parse(
                new ByteArrayInputStream(miscounted.getBytes(StandardCharsets.UTF_8)), RepositoryPolicy.strict()));
        // Two-part coordinates, with no version, are expected to be rejected.
        assertThrows(DependencyIntegrityException.class, () -> DependencyDeclarationSet.parse(List.of("org.example:demo")));
    }

    /** Writes the descriptor and the lock where the anchor class's code source holds its resources. */
    private static de.selrelin.dependency.integrity.RuntimeArtifactManifest load(
            final Path data, final String descriptor, final String lock) throws Exception {
        // The directory the test classes were loaded from; writing here makes the files visible as
        // /dependency/test/... resources of the anchor class. Path.of on this URI requires a
        // directory code source, not a jar.
        final var classes = Path.of(JEDependencyTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        final var folder = Files.createDirectories(classes.resolve("dependency/test"));
        Files.writeString(folder.resolve("dependencies.yml"), descriptor);
        Files.writeString(folder.resolve("dependencies.lock"), lock);
        // Arguments in order: data folder, anchor class, descriptor and lock resource paths, the
        // name used under libraries/, and the package relocations from original prefix to
        // relocated prefix.
        return JEDependency.load(new DependencyLoadRequest(data, JEDependencyTest.class,
                "/dependency/test/dependencies.yml", "/dependency/test/dependencies.lock", "test",
                Map.of("io.lettuce", "com.calvelin.core.libs.lettuce", "io.netty", "com.calvelin.core.libs.netty")));
    }

    private static String lock(final String repositoryUri, final String gav, final String digest) {
        // For GAV the result is three lines: the format header, the entry count, then
        // sha256|<repository>|org.example:demo:1.0|<hex digest>.
        return "jex-dependency-lock|1\nentries|1\nsha256|" + repositoryUri + "|" + gav + "|" + digest + "\n";
    }

    private static String sha256(final byte[] bytes) throws Exception {
        // HexFormat.of() writes lowercase hex, so the 32-byte SHA-256 becomes 64 characters.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** A library jar whose class names another relocated package in a string, as Lettuce's EpollProvider does. */
    private static byte[] demoJar() throws Exception {
        // With COMPUTE_MAXS, ASM computes stack and locals sizes itself, so the zeros passed to
        // visitMaxs are placeholders.
        final var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        writer.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, "io/lettuce/demo/Client", null, "java/lang/Object", null);
        final var method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "name", "()Ljava/lang/String;",
                null, null);
        method.visitCode();
        method.visitLdcInsn("io.netty.channel.epoll.Epoll");
        method.visitInsn(Opcodes.ARETURN);
        method.visitMaxs(0, 0);
        method.visitEnd();
        writer.visitEnd();
        final var padding = new byte[2048];
        new java.util.Random(7).nextBytes(padding);
        final var bytes = new ByteArrayOutputStream();
        try (var jar = new ZipOutputStream(bytes)) {
            // Map.of gives no fixed iteration order, so the entry order inside the jar can differ
            // between runs; nothing here depends on it.
            final Map<String, byte[]> entries = Map.of(
                    "io/lettuce/demo/Client.class", writer.toByteArray(),
                    "META-INF/services/io.lettuce.demo.Api", "io.lettuce.demo.Client\n".getBytes(StandardCharsets.UTF_8),
                    "META-INF/DEMO.SF", new byte[] {0},
                    "io/lettuce/demo/padding.bin", padding);
            for (final var entry : entries.entrySet()) {
                jar.putNextEntry(new ZipEntry(entry.getKey()));
                jar.write(entry.getValue());
                jar.closeEntry();
            }
        }
        // Read after the try block because closing the ZipOutputStream writes the central
        // directory; earlier bytes would not form a readable jar.
        return bytes.toByteArray();
    }
}
