/*
 * Prepares an Android app so plain Maven and Java can build and test it: it unpacks library code,
 * extracts library resources, links resources with aapt and compiles a native library. main runs
 * the steps in a fixed order. AAR jars and resources are extracted only when the AAR lists differ
 * from the stamp file. aapt then links the app's res and each extracted res dir into R.java and
 * resources.ap_. That R.java is made non-final before the thin library R classes that extend it
 * are generated. extractRes needs the attribute set from frameworkAttrs to decide which android:
 * names the aapt in use accepts.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (generate-sources) as {@code java build/AndroidPrep.java <basedir> <target> <framework-res.apk>}.
 * <ul>
 * <li>Unpacks each AAR's classes.jar and libs/*.jar into target/classes (androidx.test AARs into target/test-classes),
 * since Maven puts no AAR on a class path.</li>
 * <li>Copies each AAR's res/ under target/aar-res and rewrites what Debian's aapt (v1, API 29) can't read.</li>
 * <li>Runs aapt once: the app's R (non-final ids) into target/generated-sources/r, the resources and assets into
 * target/resources.ap_; then a thin R for each library package, whose nested classes extend the app's.</li>
 * <li>Builds the SQLCipher native stand-in (stubs/native) into target/native for the tests' java.library.path.</li>
 * <li>Writes com/android/tools/test_config.properties for Robolectric.</li>
 * </ul>
 */
public class AndroidPrep {
    /**
     * Set from the first two arguments at the start of main; only main reads them.
     */
    static Path base, target;
    /**
     * The R.java path read after aapt is built from this value, so it has to agree with the
     * package aapt writes R for; it is also the one package skipped when writing thin R classes.
     */
    static String appPackage = "com.bravavia.zanzan";

    /**
     * Expects three arguments: base dir, target dir and the framework resource APK; fewer throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = Paths.get(args[1]);
        Path frameworkRes = Paths.get(args[2]);
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // A missing or blank list file gives an empty list; both lists come back sorted, so the
        // stamp key does not depend on list order.
        List<Path> mainAars = readClasspath(target.resolve("aar-main.txt"));
        List<Path> testAars = readClasspath(target.resolve("aar-test.txt"));
        Path stamp = target.resolve("aar-stamp.txt");
        String key = mainAars + "|" + testAars;
        // When the key matches the stamp, the classes and aar-res from the previous run are reused
        // as they are and nothing is extracted again.
        boolean unpack = !Files.exists(stamp) || !Files.readString(stamp).equals(key);

        Path aarRes = target.resolve("aar-res");
        List<String> libPackages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Only extractRes uses the set, so the aapt dump is skipped when nothing is unpacked.
        Set<String> frameworkAttrs = unpack ? frameworkAttrs(frameworkRes) : Set.of();
        // Clearing aar-res first keeps resources of AARs no longer listed out of the aapt run.
        if (unpack) deleteTree(aarRes);
        for (Path aar : mainAars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = manifestPackage(zip);
                // Packages are collected on every run, even when unpacking is skipped, because the
                // thin R classes are rebuilt each time.
                if (pkg != null) libPackages.add(pkg);
                if (unpack) {
                    unpackJars(zip, classes);
                    extractRes(zip, dir, frameworkAttrs);
                }
            }
            // Checked outside the unpack branch so res dirs extracted by an earlier run still
            // reach aapt.
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
        }
        if (unpack) {
            // Test AARs contribute only their jars; their resources are not extracted or linked.
            for (Path aar : testAars) {
                try (ZipFile zip = new ZipFile(aar.toFile())) { unpackJars(zip, testClasses); }
            }
            // The stamp is written only after every extraction succeeds, so a run that fails
            // midway unpacks again next time.
            Files.writeString(stamp, key);
        }

        Path rDir = target.resolve("generated-sources/r");
        // Cleared each run so R classes for library packages that have gone away do not survive.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        // --non-constant-id keeps the id fields non-final; --auto-add-overlay lets later -S dirs
        // add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes.toString(),
                "-J", rDir.toString(), "-F", apk.toString()));
        Path appRes = base.resolve("src/main/res");
        // The app's res is passed first, ahead of the libraries, so with aapt's left-to-right
        // precedence its resources win over same-named library ones.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log; a non-zero exit stops the build before
        // R.java is read.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path appR = rDir.resolve(appPackage.replace('.', '/')).resolve("R.java");
        // Making the nested classes non-final is required, because each thin R below declares
        // subclasses of them.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        // Collects the nested type names (such as attr, id, string) in the order they appear in
        // the app's R.
        Matcher m = Pattern.compile("public static class (\\w+) \\{").matcher(r);
        List<String> types = new ArrayList<>();
        while (m.find()) types.add(m.group(1));
        // TreeSet removes duplicate packages and fixes the output order.
        for (String pkg : new TreeSet<>(libPackages)) {
            if (pkg.equals(appPackage)) continue;
            StringBuilder sb = new StringBuilder("package " + pkg + ";\n\n/** Thin R: the library's resources are linked into the app's R. */\npublic final class R {\n");
            // For type string this writes "public static final class string extends
            // <appPackage>.R.string {}", so pkg.R.string.x resolves to the inherited static field
            // of the app's R.
            for (String t : types) sb.append("    public static final class ").append(t).append(" extends ").append(appPackage).append(".R.").append(t).append(" {}\n");
            sb.append("}\n");
            Path f = rDir.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.toString());
        }

        Path nativeDir = target.resolve("native");
        Files.createDirectories(nativeDir);
        // Needs gcc on the PATH; the .so goes to target/native.
        Process cc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", nativeDir.resolve("libsqlcipher.so").toString(),
                base.resolve("stubs/native/sqlcipher.c").toString()).inheritIO().start();
        if (cc.waitFor() != 0) throw new IllegalStateException("gcc failed");

        // The properties point Robolectric at the source manifest, the resources.ap_ from aapt and
        // the app package.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPackage + "\n");
    }

    static List<Path> readClasspath(Path f) throws IOException {
        if (!Files.exists(f)) return List.of();
        String s = Files.readString(f).trim();
        if (s.isEmpty()) return List.of();
        // Entries are split on the platform path separator (':' or ';').
        return Arrays.stream(s.split(File.pathSeparator)).map(Paths::get).sorted().collect(Collectors.toList());
    }

    /**
     * Scans the AAR's manifest as text and returns the first package="..." value, or null if there
     * is no manifest or no match.
     */
    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry e = zip.getEntry("AndroidManifest.xml");
        if (e == null) return null;
        String s = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(s);
        return m.find() ? m.group(1) : null;
    }

    static void unpackJars(ZipFile zip, Path out) throws IOException {
        for (ZipEntry e : Collections.list(zip.entries())) {
            String n = e.getName();
            if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                // The nested jar is read as a stream straight from the AAR, so no temporary jar
                // file is written.
                try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) {
                    for (ZipEntry c; (c = in.getNextEntry()) != null; ) {
                        String cn = c.getName();
                        if (c.isDirectory() || (cn.startsWith("META-INF/") && !cn.endsWith(".kotlin_module")) || cn.endsWith("module-info.class")) continue;
                        Path f = out.resolve(cn);
                        Files.createDirectories(f.getParent());
                        Files.copy(in, f, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Finds an API-level qualifier in a resource folder name, e.g. "values-v31" gives 31.
     */
    static final Pattern VERSION_DIR = Pattern.compile("-v(\\d+)");

    /**
     * Works in two passes. The first writes non-XML files and gathers every macro definition from
     * all XML files. The second rewrites and writes the XML. A macro can therefore be used in a
     * file that comes before the file that defines it.
     */
    static void extractRes(ZipFile zip, Path dir, Set<String> frameworkAttrs) throws IOException {
        Map<String, String> macros = new HashMap<>();
        Map<Path, String> texts = new LinkedHashMap<>();
        for (ZipEntry e : Collections.list(zip.entries())) {
            String n = e.getName();
            if (!n.startsWith("res/") || e.isDirectory()) continue;
            String[] parts = n.split("/");
            if (parts.length != 3) continue;
            Matcher v = VERSION_DIR.matcher(parts[1]);
            // Folders qualified for API 30 and above are dropped: "layout-v21" is kept,
            // "values-v31" is not.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) continue;
            Path f = dir.resolve(n);
            Files.createDirectories(f.getParent());
            byte[] data = zip.getInputStream(e).readAllBytes();
            if (n.endsWith(".xml")) {
                String s = new String(data, StandardCharsets.UTF_8);
                Matcher mm = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(s);
                while (mm.find()) macros.put(mm.group(1), mm.group(2).trim());
                texts.put(f, s);
            } else {
                Files.write(f, data);
            }
        }
        for (Map.Entry<Path, String> t : texts.entrySet()) {
            String s = t.getValue();
            String folder = t.getKey().getParent().getFileName().toString();
            if (folder.startsWith("values")) {
                // In values files, macro definitions are removed and <id> tags become <item
                // type="id">. A percent dimen such as <dimen name="x">50%</dimen> becomes <item
                // type="dimen" format="fraction" name="x">50%</item>. format is removed from
                // android: attr declarations, whichever order name and format appear in.
                s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
                s = s.replaceAll("<id ", "<item type=\"id\" ").replaceAll("</id>", "</item>");
                s = s.replaceAll("<dimen name=\"([^\"]+)\">(-?[0-9.]+%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                s = s.replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", "<attr $1");
                Matcher am = Pattern.compile("<attr name=\"android:(\\w+)\"").matcher(s);
                StringBuilder sb = new StringBuilder();
                // An android:foo declaration stays if the framework defines foo; otherwise it
                // becomes a local attr "android_foo" with a broad format list.
                while (am.find()) {
                    String a = am.group(1);
                    am.appendReplacement(sb, frameworkAttrs.contains(a) ? am.group(0) : "<attr name=\"android_" + a + "\" format=\"reference|color|dimension|float|integer|string|boolean\"");
                }
                am.appendTail(sb);
                s = sb.toString();
            }
            // Turns @id/ references into @+id/ so aapt creates an id that no values file declares.
            if (folder.startsWith("layout")) s = s.replaceAll("\"@id/", "\"@+id/");
            Matcher um = Pattern.compile("@macro/([\\w.]+)").matcher(s);
            StringBuilder sb = new StringBuilder();
            while (um.find()) um.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(um.group(1), um.group(0))));
            um.appendTail(sb);
            s = sb.toString();
            // In every XML file, any android:name="..." attribute that the framework does not
            // define is removed together with the whitespace before it.
            Matcher unknown = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(s);
            sb = new StringBuilder();
            while (unknown.find()) unknown.appendReplacement(sb, frameworkAttrs.contains(unknown.group(1)) ? Matcher.quoteReplacement(unknown.group(0)) : "");
            unknown.appendTail(sb);
            s = sb.toString();
            Files.writeString(t.getKey(), s);
        }
    }

    /**
     * Returns the names of all attributes the framework APK defines, read from the "spec resource
     * ... android:attr/<name>" lines of aapt's resource dump. The exit status is not checked; if
     * no lines match, the set holds only "xmlns".
     */
    static Set<String> frameworkAttrs(Path frameworkRes) throws Exception {
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes.toString()).redirectErrorStream(true).start();
        Set<String> attrs = new HashSet<>();
        // One matcher is reset for each line instead of being created per line.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)").matcher("");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = in.readLine()) != null; ) if (m.reset(line).find()) attrs.add(m.group(1));
        }
        p.waitFor();
        // xmlns declarations and tools attributes are not framework attributes but must stay
        attrs.add("xmlns");
        return attrs;
    }

    static void deleteTree(Path d) throws IOException {
        if (!Files.exists(d)) return;
        try (Stream<Path> s = Files.walk(d)) {
            // Reverse path order puts children before their parents, so each directory is empty
            // when it is deleted; a missing directory is a no-op.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
