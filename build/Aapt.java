/*
 * Extracts the Android archives that the dependency copy put under target/aars and turns their
 * resources into generated R classes. For each scope directory it unpacks every archive: jars are
 * expanded into the matching class directory, and res/ files and the manifest go into a
 * per-archive folder, with XML passing through fix on the way. Each non-test archive that has a
 * res/ folder adds one -S argument and its manifest package to a single aapt command. Only after
 * aapt exits with 0 does main compile every .java file aapt wrote under target/r into
 * target/classes.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (exec-maven-plugin, generate-sources) as `java build/Aapt.java`.
 * Unpacks the AARs that maven-dependency-plugin copied to target/aars/SCOPE: their jars into
 * target/classes (target/test-classes for test scope), their res/ into target/aar/NAME; runs
 * Debian's aapt to make R for the app and for every library with resources, and the resource
 * package target/resources.ap_ that Robolectric reads; compiles the R classes into target/classes.
 */
public class Aapt {
    /**
     * The path is relative, so the step must run with the project root as its working directory;
     * every input and output below is resolved from it.
     */
    static final Path TARGET = Paths.get("target");

    public static void main(String[] args) throws Exception {
        // -m together with -J makes aapt write R sources under target/r, and -F writes the
        // packaged resources. --auto-add-overlay lets resources that exist only in the later -S
        // directories be added. The loop below appends one more -S per library.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", "target/r", "-F", "target/resources.ap_", "-S", "src/main/res"));
        // Manifest package names of each library that contributed a res/ folder; they are joined
        // with colons for --extra-packages.
        List<String> packages = new ArrayList<>();
        // If target/aars is missing, listFiles returns null and the loop throws a
        // NullPointerException, so the dependency copy must run before this step.
        for (File scope : TARGET.resolve("aars").toFile().listFiles()) {
            // Only a scope directory named exactly test maps to test-classes; any other name, such
            // as compile, maps to target/classes.
            Path classes = TARGET.resolve(scope.getName().equals("test") ? "test-classes" : "classes");
            for (File aar : scope.listFiles()) {
                // The folder name is the archive's file name with .aar removed, so foo-1.0.aar
                // unpacks into target/aar/foo-1.0.
                Path unpacked = TARGET.resolve("aar").resolve(aar.getName().replace(".aar", ""));
                try (ZipFile zip = new ZipFile(aar)) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        String name = entry.getName();
                        // Every entry ending in .jar is expanded straight into the scope's class
                        // directory. Classes from all archives therefore share one tree, and a
                        // later file with the same path replaces an earlier one.
                        if (name.endsWith(".jar")) {
                            unjar(zip.getInputStream(entry), classes);
                        } else if (!entry.isDirectory() && (name.startsWith("res/") || name.equals("AndroidManifest.xml"))) {
                            // Entry paths keep their res/ prefix, so the manifest lands at the
                            // folder root and resources under its res subfolder, which is what the
                            // checks after the loop look for.
                            Path to = unpacked.resolve(name);
                            Files.createDirectories(to.getParent());
                            // Each entry is read whole so that fix can rewrite XML as a string;
                            // other entries come back unchanged.
                            Files.write(to, fix(name, zip.getInputStream(entry).readAllBytes()));
                        }
                    }
                }
                // Test-scope archives only supply classes: their resources are unpacked but never
                // passed to aapt.
                if (!scope.getName().equals("test") && Files.isDirectory(unpacked.resolve("res"))) {
                    command.addAll(List.of("-S", unpacked.resolve("res").toString()));
                    // The first package attribute in the unpacked manifest gives the package for
                    // that library's R class.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(Files.readString(unpacked.resolve("AndroidManifest.xml")));
                    m.find();
                    packages.add(m.group(1));
                }
            }
        }
        // With no library resources, String.join yields an empty string, and that is what follows
        // --extra-packages.
        command.addAll(List.of("--extra-packages", String.join(":", packages)));
        // target/r is created here, before aapt runs, so the -J output directory exists.
        Files.createDirectories(TARGET.resolve("r"));
        // inheritIO sends aapt's output to the build log. A nonzero exit stops the build before
        // anything is compiled.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
        // The generated R classes are written to target/classes, next to the unpacked library
        // classes, with warnings suppressed.
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", "target/classes"));
        // The walk is recursive because the R sources sit in package subdirectories.
        // Try-with-resources closes the walk stream.
        try (Stream<Path> files = Files.walk(TARGET.resolve("r"))) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        // Null streams make the compiler use System.in, System.out and System.err. A nonzero
        // result means at least one R source failed to compile.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0) {
            throw new IllegalStateException("javac of R failed");
        }
    }

    /**
     * Reads a nested jar directly from the outer zip's entry stream and writes each file entry
     * under to, creating parent directories as needed.
     */
    static void unjar(InputStream in, Path to) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        // getNextEntry positions the stream at that entry's data, so Files.copy reads exactly one
        // entry before the loop advances.
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            // Skipping META-INF keeps each jar's manifest and signature files out of the shared
            // class directory.
            if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
            Path file = to.resolve(entry.getName());
            Files.createDirectories(file.getParent());
            Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Rewrites the three forms in the AARs' resources that aapt v1 can't read. */
    static byte[] fix(String name, byte[] data) {
        // Only XML is decoded; images and other binary resources are returned as the same array.
        if (!name.endsWith(".xml")) return data;
        String xml = new String(data, java.nio.charset.StandardCharsets.UTF_8);
        // In values files, <id name="x"/> becomes <item type="id" name="x"/>. Any format attribute
        // is removed from an attr that names an android: attribute, whether format comes before or
        // after name.
        if (name.startsWith("res/values")) {
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                    .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1");
        } else if (name.startsWith("res/layout")) {
            // In layouts, every "@id/ reference becomes the declaring "@+id/ form, so "@id/title"
            // turns into "@+id/title".
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        // Re-encoded with the same UTF-8 charset that was used to decode it.
        return xml.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
}
