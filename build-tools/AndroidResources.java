/*
 * A single build step: main reads key=value arguments into the shared arg map, fingerprints its
 * inputs, and then runs the steps in a fixed order, because each step uses what the earlier ones
 * left on disk or in static state. extractClasses passes every class file it unzips to
 * collectRFieldRefs, which fills the static R_REFS set; step 4 later checks that set against the
 * generated R sources. Library resources from all AARs are copied, and their macros collected,
 * before fixResources and extractInline rewrite any of them, so a macro defined in one AAR can be
 * expanded in another. aapt's merged R.txt in the work folder is the only source of ids for every
 * library R class, and the stamp file is written only after all steps succeed.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by the pom (exec-maven-plugin, phase generate-sources) with
 * `java build-tools/AndroidResources.java key=value ...` (Java 17 source launcher, no deps).
 *
 * 1. Puts the classes of every AAR on the class path: classes.jar (and libs/*.jar) of compile-scope
 *    AARs are unzipped into target/classes, of test-only AARs into target/test-classes
 *    (META-INF/*.kotlin_module renamed per AAR so Kotlin keeps every module's top-level functions;
 *    META-INF/services files concatenated).
 * 2. Copies each AAR's res/ into target/android/aar-res/NN-name/, made acceptable to Debian's aapt
 *    v1 (platform 29): drops -vNN folders with NN > 29, expands aapt2 <macro>s, extracts inline
 *    <aapt:attr> resources into files of their own, and rewrites uses of android attributes that
 *    API 29 doesn't know (android:lStar ...): XML attributes and style items are dropped, a
 *    declare-styleable entry android:X becomes a local attr android_X so the styleable index field
 *    (e.g. ColorStateListItem_android_lStar) the library's bytecode reads still exists.
 * 3. Runs aapt package: app res first, then the AARs in pom order (first wins), --auto-add-overlay,
 *    -I framework-res.apk, writes R.java for the app package, R.txt and the resource APK.
 * 4. Writes R.java for each library package (the package of every AAR whose R.txt isn't empty),
 *    holding only that library's symbols, with the ids of the merged table.
 * 5. Writes com/android/tools/test_config.properties for Robolectric.
 * 6. Compiling against android-all (the real framework) exposes members that the SDK's android.jar
 *    hides (@hide): an app method of the same name would not compile. Copies of the framework classes
 *    without the members named by sdkHidden= go into target/classes, ahead of android-all on the
 *    compilers' class path (at test time Robolectric loads the framework from android-all itself).
 * Skips steps 1-5 when nothing they read has changed (stamp file).
 * 0. Before that, always: copies the files that build-list.txt names (paths from the project root; a
 *    folder stands for every .kt/.java under it) into one staging source root, the only one that
 *    kotlinc and javac read, so that both compile exactly the listed files.
 */
public class AndroidResources {
    /**
     * Filled once by main, splitting each argument at its first '=', so a value may itself contain
     * '='. Both main and ensureTools (autoInstall) read it, and its sorted contents are part of
     * the fingerprint, so any changed argument forces a full rebuild.
     */
    static Map<String, String> arg = new HashMap<>();
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String AAPT_NS = "http://schemas.android.com/aapt";
    /**
     * Used both to skip res folders whose -vNN qualifier is above it and to label the compat attrs
     * written in step 2.
     */
    static final int MAX_FRAMEWORK_API = 29; // Debian's android-framework-res is Android 10

    public static void main(String[] a) throws Exception {
        for (String s : a) {
            int i = s.indexOf('=');
            arg.put(s.substring(0, i), s.substring(i + 1));
        }
        long t0 = System.currentTimeMillis();
        // Staging runs before the up-to-date check, whenever list= is given, so the staged sources
        // follow the current build list even when steps 1-5 are skipped.
        if (arg.containsKey("list")) stageBuildList(Paths.get(arg.get("list")), Paths.get(arg.get("stage")));
        Path aapt = Paths.get(arg.get("aapt"));
        Path framework = Paths.get(arg.get("framework"));
        // Fails, or installs the tools, before anything is deleted or written.
        ensureTools(aapt, framework);

        List<Path> mainAars = paths(arg.getOrDefault("aars", ""));
        Set<Path> mainSet = new HashSet<>(mainAars);
        // An AAR named in both aars= and testAars= counts as compile scope only, so its classes
        // are unzipped once, into classes.
        List<Path> testAars = paths(arg.getOrDefault("testAars", "")).stream()
                .filter(p -> !mainSet.contains(p)).collect(Collectors.toList());
        Path manifest = Paths.get(arg.get("manifest"));
        Path appRes = Paths.get(arg.get("res"));
        Path work = Paths.get(arg.get("work"));
        Path classes = Paths.get(arg.get("classes"));
        Path testClasses = Paths.get(arg.get("testClasses"));
        Path gen = Paths.get(arg.get("gen"));
        Path testConfig = Paths.get(arg.get("testConfig"));
        Path apk = work.resolve("resources.ap_");

        // ---------- up to date? ----------
        StringBuilder fp = new StringBuilder(String.join(" ", new TreeMap<>(arg).toString()));
        // AARs are fingerprinted by path and size, not time. The manifest, this script (self=) and
        // every file and folder under the app res are fingerprinted by modification time. Sorting
        // the walk keeps the string stable between runs.
        for (Path p : mainAars) fp.append(p).append(Files.size(p)).append('\n');
        for (Path p : testAars) fp.append("t").append(p).append(Files.size(p)).append('\n');
        for (Path p : List.of(manifest, Paths.get(arg.get("self")))) fp.append(p).append(Files.getLastModifiedTime(p)).append('\n');
        if (Files.isDirectory(appRes)) try (Stream<Path> s = Files.walk(appRes)) {
            for (Path p : s.sorted().collect(Collectors.toList()))
                fp.append(p).append(Files.getLastModifiedTime(p)).append('\n');
        }
        String stamp = sha(fp.toString());
        Path stampFile = work.resolve("stamp");
        // A matching hash is not enough on its own: the APK, the unzipped androidx classes and the
        // generated sources must also still exist, so deleting any of them forces a rebuild.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp) && Files.exists(apk)
                && Files.exists(classes.resolve("androidx")) && Files.exists(gen)) {
            System.out.println("[android] resources and AAR classes up to date");
            return;
        }
        // Old library resources and R sources are removed so that files from an AAR that is no
        // longer listed cannot reach the new output.
        deleteTree(work.resolve("aar-res"));
        deleteTree(gen);
        Files.createDirectories(work);

        // ---------- 1. classes ----------
        int nClasses = 0;
        for (Path aar : mainAars) nClasses += extractClasses(aar, classes);
        // Snapshot of the refs found in compile-scope AARs. After the test-only AARs are unzipped,
        // retainAll drops every ref that only they added. For example, pkg/R$id x read only by a
        // test-only AAR is removed, so strictR does not fail on an R class that is never
        // generated.
        Set<String> mainRRefs = new TreeSet<>(R_REFS); // no R class is generated for test-only AARs
        for (Path aar : testAars) nClasses += extractClasses(aar, testClasses);
        R_REFS.retainAll(mainRRefs);
        // Runs after the AAR classes are unzipped, so a framework class written here replaces any
        // AAR file with the same path.
        if (arg.containsKey("sdkHidden")) hideSdkMembers(Paths.get(arg.get("androidAll")), arg.get("sdkHidden"), classes);
        System.out.printf("[android] %d AARs (+%d test-only): %d class-path entries unzipped%n",
                mainAars.size(), testAars.size(), nClasses);

        // ---------- 2. library resources ----------
        Set<String> fwAttrs = frameworkPublicAttrs(aapt, framework);
        List<Path> resDirs = new ArrayList<>();
        // While an AAR is being read, its symbols sit under a temporary key "?"+idx, because R.txt
        // may come before AndroidManifest.xml in the zip and the package is not yet known.
        Map<String, Set<String>> libSymbols = new LinkedHashMap<>(); // package -> "type name"
        // One map for all AARs: a later definition of a macro name replaces an earlier one.
        Map<String, String> macros = new HashMap<>();
        // Names X whose declare-styleable entry android:X was renamed to android_X; the TreeSet
        // keeps the generated compat file in order.
        Set<String> compatAttrs = new TreeSet<>();
        int idx = 0;
        for (Path aar : mainAars) {
            idx++;
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // The zero-padded index keeps pom order when folders are listed by name: the 7th AAR,
            // core-1.9.0.aar, goes to 007-core-1.9.0/res.
            Path dest = work.resolve("aar-res").resolve(String.format("%03d-%s", idx, name)).resolve("res");
            String pkg = null;
            boolean anyRes = false;
            try (ZipFile z = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (n.equals("AndroidManifest.xml")) {
                        // The package is taken with a regular expression on the manifest text.
                        // Without a match pkg stays null, and this AAR's symbols are dropped
                        // below.
                        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"")
                                .matcher(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        String rtxt = new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Set<String> syms = new LinkedHashSet<>();
                        for (String line : rtxt.split("\n")) {
                            String[] f = line.trim().split("\\s+");
                            // R.txt lines look like "int attr name 0x...", so fields 1 and 2 give
                            // the "type name" key that step 4 matches against aapt's merged R.txt.
                            // Shorter lines are ignored.
                            if (f.length >= 3) syms.add(f[1] + " " + f[2]);
                        }
                        if (!syms.isEmpty()) libSymbols.put("?" + idx, syms);
                    } else if (n.startsWith("res/") && !e.isDirectory()) {
                        String[] parts = n.split("/");
                        // Only files lying directly in a res type folder (res/values/x.xml) are
                        // copied; deeper paths and files in res/ itself are skipped.
                        if (parts.length != 3) continue;
                        Matcher v = Pattern.compile("-v(\\d+)$").matcher(parts[1]);
                        // The qualifier must end the folder name: values-v31 and values-night-v31
                        // are skipped because 31 > 29, while drawable-v21 is kept.
                        if (v.find() && Integer.parseInt(v.group(1)) > MAX_FRAMEWORK_API) continue;
                        Path out = dest.resolve(parts[1]).resolve(parts[2]);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = z.getInputStream(e)) {
                            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                        }
                        anyRes = true;
                        // Macros are collected while every AAR is copied, before any file is
                        // rewritten.
                        if (parts[1].startsWith("values")) collectMacros(out, macros);
                    }
                }
            }
            // The placeholder entry is always removed. Its symbols move under the real package,
            // merged with another AAR of the same package, or are dropped when the manifest gave
            // no package.
            Set<String> syms = libSymbols.remove("?" + idx);
            if (syms != null && pkg != null) libSymbols.computeIfAbsent(pkg, k -> new LinkedHashSet<>()).addAll(syms);
            // An AAR with no res files gets no -S folder in the aapt command.
            if (anyRes) resDirs.add(dest);
        }
        int fixed = 0;
        // Runs only after the copy loop, so the macro map is complete. compatAttrs is filled here
        // as declare-styleable entries are renamed.
        for (Path d : resDirs) fixed += fixResources(d, fwAttrs, macros, compatAttrs);
        // The 999 prefix sorts the compat folder after every numbered AAR folder, and it is also
        // added last to resDirs.
        Path compatRes = work.resolve("aar-res").resolve("999-aapt1-compat").resolve("res");
        if (!compatAttrs.isEmpty()) {
            Files.createDirectories(compatRes.resolve("values"));
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            // Each android_X gets a wide format list, so any value a style or layout gives it
            // still compiles.
            for (String x : compatAttrs)
                sb.append("  <!-- stands in for android:").append(x).append(" (newer than API ").append(MAX_FRAMEWORK_API)
                  .append(") in declare-styleables -->\n  <attr name=\"android_").append(x)
                  .append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
            sb.append("</resources>\n");
            Files.writeString(compatRes.resolve("values").resolve("aapt1_compat_attrs.xml"), sb.toString());
            resDirs.add(compatRes);
        }
        // The compat folder is not an AAR, so it is left out of the folder count.
        System.out.printf("[android] %d library res folders, %d files rewritten for aapt v1, %d macros expanded, compat attrs %s%n",
                resDirs.size() - (compatAttrs.isEmpty() ? 0 : 1), fixed, macros.size(), compatAttrs);

        // ---------- 3. aapt ----------
        Path appGen = work.resolve("r-app");
        deleteTree(appGen);
        Files.createDirectories(appGen);
        // -m with -J writes R.java for the manifest package into r-app. --output-text-symbols
        // writes R.txt into work, which step 4 reads.
        List<String> cmd = new ArrayList<>(List.of(aapt.toString(), "package", "-f", "-m", "--auto-add-overlay",
                "--min-sdk-version", arg.getOrDefault("minSdk", "21"),
                "--target-sdk-version", arg.getOrDefault("targetSdk", "34"),
                "-M", manifest.toString(), "-I", framework.toString(),
                "-J", appGen.toString(), "-F", apk.toString(), "--output-text-symbols", work.toString()));
        // App res is passed before every AAR folder.
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        StringBuilder shown = new StringBuilder(cmd.get(0) + " " + cmd.get(1));
        // Each option starts a new line ending in a shell continuation, so aapt-command.txt can be
        // pasted into a shell to rerun aapt by hand.
        for (int i = 2; i < cmd.size(); i++)
            shown.append(cmd.get(i).startsWith("-") ? " \\\n  " : " ").append(cmd.get(i));
        Files.writeString(work.resolve("aapt-command.txt"), shown + "\n");
        long ta = System.currentTimeMillis();
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so aapt cannot stall on a full pipe; stderr
        // goes into the same stream.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // The output is kept after a success too, so warnings can be read after the build.
        Files.writeString(work.resolve("aapt-output.txt"), out);
        if (rc != 0) {
            System.err.println(out);
            throw new RuntimeException("aapt failed (exit " + rc + "); command in " + work.resolve("aapt-command.txt"));
        }
        System.out.printf("[android] aapt package: %d ms -> %s%n", System.currentTimeMillis() - ta, apk);

        // ---------- 4. R classes ----------
        Files.createDirectories(gen);
        // aapt's app R.java goes into gen unchanged. The loop below skips the app package so this
        // file is not overwritten.
        copyTree(appGen, gen);
        List<String[]> merged = new ArrayList<>(); // {javaType, type, name, value}
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            // Matches e.g. "int attr alpha 0x7f040027" and "int[] styleable Foo { 0x7f040027,
            // 0x7f040028 }", keeping the rest of the line as the value.
            Matcher m = Pattern.compile("^(int\\[\\]|int) (\\w+) (\\w+) (.*)$").matcher(line.trim());
            if (m.matches()) merged.add(new String[]{m.group(1), m.group(2), m.group(3), m.group(4)});
        }
        String appPkg = arg.get("package");
        int missing = 0;
        StringBuilder missingReport = new StringBuilder();
        for (Map.Entry<String, Set<String>> e : libSymbols.entrySet()) {
            String pkg = e.getKey();
            if (pkg.equals(appPkg)) continue;
            Set<String> want = e.getValue();
            // TreeMap orders the nested type classes by name; fields stay in merged R.txt order.
            Map<String, StringBuilder> byType = new TreeMap<>();
            Set<String> found = new HashSet<>();
            for (String[] r : merged) {
                String key = r[1] + " " + r[2];
                // Only symbols the library's own R.txt declared are emitted, with the ids aapt
                // assigned in the merged table.
                if (!want.contains(key)) continue;
                found.add(key);
                // The outer braces of an array are stripped and put back around the trimmed
                // contents, giving a Java array initializer.
                String v = r[0].equals("int[]") ? "{ " + r[3].replaceAll("^\\{|\\}$", "").trim() + " }" : r[3];
                byType.computeIfAbsent(r[1], k -> new StringBuilder())
                      .append("    public static final ").append(r[0]).append(' ').append(r[2]).append(" = ").append(v).append(";\n");
            }
            // A library symbol that got no id, such as one defined only in a skipped -vNN folder,
            // is only counted and listed. The strictR check below decides whether the build fails.
            for (String w : want) if (!found.contains(w)) { missing++; missingReport.append(pkg).append(".R ").append(w).append('\n'); }
            StringBuilder src = new StringBuilder("/* generated by build-tools/AndroidResources.java from aapt's R.txt */\npackage ")
                    .append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
            for (Map.Entry<String, StringBuilder> t : byType.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n    private ").append(t.getKey())
                   .append("() {}\n").append(t.getValue()).append("  }\n");
            src.append("}\n");
            // Dots become folders: androidx.core gives gen/androidx/core/R.java.
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src.toString());
        }
        // Written even when empty, so the file always reflects the latest run.
        Files.writeString(work.resolve("r-symbols-without-id.txt"), missingReport.toString());
        // every R field that library bytecode reads must exist, or it is a NoSuchFieldError at run time
        Set<String> have = new HashSet<>();
        // Both aapt's app R.java and the library R.java files are scanned, so a ref into the app
        // package also counts.
        try (Stream<Path> st = Files.walk(gen)) {
            for (Path f : st.filter(x -> x.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                // The folder path relative to gen gives the package with slashes, the same form
                // R_REFS uses.
                String pkgPath = gen.relativize(f.getParent()).toString().replace(File.separatorChar, '/');
                String cur = null;
                for (String line : Files.readAllLines(f)) {
                    Matcher cm = Pattern.compile("^\\s*public static final class (\\w+)").matcher(line);
                    if (cm.find()) { cur = cm.group(1); continue; }
                    Matcher fm = Pattern.compile("public static (?:final )?int(?:\\[\\])? (\\w+)\\s*=").matcher(line);
                    // Each field belongs to the nearest class line above it, giving keys like
                    // androidx/core/R$attr alpha that match R_REFS entries. The optional final and
                    // spaces before = also accept aapt's own field lines.
                    if (fm.find() && cur != null) have.add(pkgPath + "/R$" + cur + " " + fm.group(1));
                }
            }
        }
        List<String> unresolved = R_REFS.stream().filter(r -> !have.contains(r)).collect(Collectors.toList());
        Files.write(work.resolve("r-fields-unresolved.txt"), unresolved);
        System.out.printf("[android] R fields read by AAR bytecode: %d, without a generated field: %d%s%n", R_REFS.size(),
                unresolved.size(), unresolved.isEmpty() ? "" : " (see " + work.resolve("r-fields-unresolved.txt") + ")");
        // strictR defaults to true; any value other than the exact string true only reports. The
        // message shows at most the first ten refs.
        if (!unresolved.isEmpty() && "true".equals(arg.getOrDefault("strictR", "true")))
            throw new RuntimeException("library code reads R fields that were not generated: " + unresolved.subList(0, Math.min(10, unresolved.size())));
        System.out.printf("[android] R classes: %s + %d library packages (%d R.txt symbols without id, listed in %s)%n",
                appPkg, libSymbols.size(), missing, work.resolve("r-symbols-without-id.txt"));

        // ---------- 5. Robolectric's build-system properties ----------
        Path tc = testConfig.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(tc.getParent());
        // Paths are absolute so the properties work whatever folder the tests run from.
        Files.writeString(tc, "# generated by build-tools/AndroidResources.java; read by Robolectric (DefaultManifestFactory)\n"
                + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + appPkg + "\n");
        // Written last, so a run that throws before this point does not record the new
        // fingerprint.
        Files.writeString(stampFile, stamp);
        System.out.printf("[android] done in %d ms%n", System.currentTimeMillis() - t0);
    }

    // ------------------------------------------------------------------------------------------
    /** Step 0: the build list into the staging root (path inside a listed source root kept). */
    static void stageBuildList(Path list, Path stage) throws IOException {
        // Entries resolve against the folder that holds the list file.
        Path base = list.toAbsolutePath().getParent();
        // Each staged file must lie under one of these roots. The root prefix is cut off so the
        // package path remains: src/main/java/a/b/C.kt goes to stage/a/b/C.kt.
        List<String> roots = List.of("src/main/java/", "stubs/");
        // The stage is rebuilt from scratch on every run, so a file removed from the list also
        // leaves compilation.
        deleteTree(stage);
        int n = 0;
        Map<Path, String> staged = new HashMap<>();
        for (String line : Files.readAllLines(list)) {
            // Text after # is a comment; blank lines are skipped.
            String entry = line.replaceAll("#.*", "").trim();
            if (entry.isEmpty()) continue;
            Path src = base.resolve(entry);
            if (!Files.exists(src)) throw new RuntimeException("build-list.txt: no such file " + entry);
            List<Path> files;
            // Walking a single file yields just that file, so file entries and folder entries go
            // through the same filter.
            try (Stream<Path> s = Files.walk(src)) {
                files = s.filter(f -> f.toString().matches(".*\\.(kt|java)$")).collect(Collectors.toList());
            }
            for (Path f : files) {
                String rel = base.relativize(f).toString();
                String root = roots.stream().filter(rel::startsWith).findFirst()
                        .orElseThrow(() -> new RuntimeException("build-list.txt: " + rel + " is outside " + roots));
                Path out = stage.resolve(rel.substring(root.length()));
                // staged maps each target path to its source. The same source seen twice is
                // skipped. Two different sources with the same path below their roots
                // (stubs/a/B.java and src/main/java/a/B.java) stop the build.
                String before = staged.put(out, rel);
                if (rel.equals(before)) continue; // listed twice (a file and its folder, or a merge)
                if (before != null) throw new RuntimeException("build-list.txt: " + rel + " and " + before + " are one class path");
                Files.createDirectories(out.getParent());
                // A copy without replace is enough, because the stage was just deleted and
                // duplicates were caught above.
                Files.copy(f, out);
                n++;
            }
        }
        System.out.printf("[android] build list: %d source files staged in %s%n", n, stage);
    }

    /** Step 6: spec "pkg/Class.name(desc),..."; writes each class of android-all without those methods. */
    static void hideSdkMembers(Path androidAll, String spec, Path classes) throws IOException {
        // TreeMap groups the methods by class, so each class file is rewritten once with all of
        // its dropped methods.
        Map<String, Set<String>> drop = new TreeMap<>();
        for (String m : spec.split(",")) {
            // The last dot before '(' separates class and member: "android/view/View.foo(I)V"
            // gives class android/view/View and member foo(I)V, the name+descriptor form
            // withoutMethods compares.
            int dot = m.lastIndexOf('.', m.indexOf('('));
            drop.computeIfAbsent(m.substring(0, dot), k -> new HashSet<>()).add(m.substring(dot + 1));
        }
        try (ZipFile z = new ZipFile(androidAll.toFile())) {
            for (Map.Entry<String, Set<String>> e : drop.entrySet()) {
                // The entry name is the class name with .class appended, so the spec must write
                // class names with slashes.
                byte[] b = z.getInputStream(z.getEntry(e.getKey() + ".class")).readAllBytes();
                Path out = classes.resolve(e.getKey() + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, withoutMethods(b, e.getValue()));
            }
        }
        System.out.println("[android] framework members hidden as in the SDK: " + spec);
    }

    /** The class file b without the methods whose name+descriptor is in names. */
    static byte[] withoutMethods(byte[] b, Set<String> names) throws IOException {
        // Only the constant pool's Utf8 strings are kept; other entries are skipped by their size.
        // The pool is copied unchanged, so every index in the kept methods stays valid.
        java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(b);
        // Skips the magic number and the minor and major versions to reach constant_pool_count.
        in.position(8);
        int n = in.getShort() & 0xffff;
        String[] utf = new String[n];
        // Pool indexes run from 1 to count-1.
        for (int k = 1; k < n; k++) {
            int t = in.get();
            switch (t) {
                case 1: { byte[] x = new byte[in.getShort() & 0xffff]; in.get(x); utf[k] = new String(x, StandardCharsets.UTF_8); break; }
                // Long and double entries take eight bytes and two pool slots, hence the extra
                // k++.
                case 5: case 6: in.position(in.position() + 8); k++; break;
                case 7: case 8: case 16: case 19: case 20: in.position(in.position() + 2); break;
                case 15: in.position(in.position() + 3); break;
                default: in.position(in.position() + 4);
            }
        }
        // Skips access flags, this_class and super_class.
        in.position(in.position() + 6);
        int interfaces = in.getShort() & 0xffff;
        in.position(in.position() + 2 * interfaces);
        // Fields are passed over whole; after this the buffer sits at methods_count.
        skipMembers(in); // fields
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Everything before methods_count is copied byte for byte.
        out.write(b, 0, in.position());
        int count = in.getShort() & 0xffff, kept = 0;
        ByteArrayOutputStream methods = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            int start = in.position();
            in.getShort();
            // Name and descriptor are joined with no separator, e.g. foo and (I)V give foo(I)V, to
            // match the spec entries.
            String name = utf[in.getShort() & 0xffff] + utf[in.getShort() & 0xffff];
            int attrs = in.getShort() & 0xffff;
            // Attributes, Code included, are skipped by their u4 length, so a method's whole byte
            // range is known before deciding whether to keep it.
            for (int a = 0; a < attrs; a++) { in.getShort(); int len = in.getInt(); in.position(in.position() + len); }
            if (names.contains(name)) continue;
            methods.write(b, start, in.position() - start);
            kept++;
        }
        // The new methods_count is written big-endian as two bytes; ByteArrayOutputStream.write
        // keeps only the low eight bits of each value.
        out.write(kept >> 8);
        out.write(kept);
        methods.writeTo(out);
        // The class attributes after the methods are copied unchanged.
        out.write(b, in.position(), b.length - in.position());
        return out.toByteArray();
    }

    static void skipMembers(java.nio.ByteBuffer in) {
        int count = in.getShort() & 0xffff;
        for (int i = 0; i < count; i++) {
            // Skips the access flags, name index and descriptor index of one field or method.
            in.position(in.position() + 6);
            int attrs = in.getShort() & 0xffff;
            for (int a = 0; a < attrs; a++) { in.getShort(); int len = in.getInt(); in.position(in.position() + len); }
        }
    }

    static void ensureTools(Path aapt, Path framework) throws Exception {
        if (Files.isExecutable(aapt) && Files.exists(framework)) return;
        String user = System.getProperty("user.name");
        // Installing is tried only as root and only when autoInstall is not turned off; otherwise
        // the error names the packages to install.
        if (!"root".equals(user) || !"true".equals(arg.getOrDefault("autoInstall", "true")))
            throw new RuntimeException("missing " + aapt + " / " + framework + ": run  apt-get install -y aapt android-framework-res");
        System.out.println("[android] installing Debian packages aapt android-framework-res");
        for (List<String> c : List.of(List.of("apt-get", "update", "-qq"),
                List.of("apt-get", "install", "-y", "-q", "aapt", "android-framework-res"))) {
            ProcessBuilder pb = new ProcessBuilder(c).inheritIO();
            // Keeps apt-get from prompting on a build with no terminal.
            pb.environment().put("DEBIAN_FRONTEND", "noninteractive");
            // inheritIO sends apt-get's output to the build log; any non-zero exit stops the
            // build.
            if (pb.start().waitFor() != 0) throw new RuntimeException("failed: " + c);
        }
    }

    /** "pkg/R$type name" of every R field that AAR bytecode reads */
    static final Set<String> R_REFS = new TreeSet<>();

    /**
     * Only the constant pool is parsed. A field reference is kept when its class is an R inner
     * class, found in two lookups: Fieldref to Class to Utf8 for the class name, and Fieldref to
     * NameAndType to Utf8 for the field name.
     */
    static void collectRFieldRefs(byte[] b, Set<String> out) {
        try {
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b);
            // Data without the class file magic is ignored.
            if (bb.getInt() != 0xCAFEBABE) return;
            bb.getInt();
            int n = bb.getShort() & 0xffff;
            String[] utf = new String[n];
            // classIdx holds the single index of one-index entries (a Class entry's name). a1 and
            // a2 hold the two indexes of two-part entries (for a Fieldref: its Class and its
            // NameAndType).
            int[] classIdx = new int[n], a1 = new int[n], a2 = new int[n];
            byte[] tag = new byte[n];
            for (int k = 1; k < n; k++) {
                byte t = bb.get();
                tag[k] = t;
                switch (t) {
                    case 1: { int l = bb.getShort() & 0xffff; byte[] x = new byte[l]; bb.get(x); utf[k] = new String(x, StandardCharsets.UTF_8); break; }
                    case 3: case 4: bb.getInt(); break;
                    case 5: case 6: bb.getLong(); k++; break;
                    case 7: case 8: case 16: case 19: case 20: classIdx[k] = bb.getShort() & 0xffff; break;
                    case 9: case 10: case 11: case 12: case 17: case 18: a1[k] = bb.getShort() & 0xffff; a2[k] = bb.getShort() & 0xffff; break;
                    case 15: bb.get(); bb.getShort(); break;
                    // After an unknown tag the size of the rest cannot be known, so parsing stops
                    // and nothing from this class is added.
                    default: return;
                }
            }
            for (int k = 1; k < n; k++) {
                // Only Fieldref entries are looked at.
                if (tag[k] != 9) continue;
                String cls = utf[classIdx[a1[k]]];
                // Accepts names like androidx/appcompat/R$styleable; an R class without a package
                // slash is not matched.
                if (cls == null || !cls.matches(".*/R\\$\\w+")) continue;
                // Entries take the form "class field", e.g. androidx/appcompat/R$styleable
                // ActionBar_height.
                out.add(cls + " " + utf[a1[a2[k]]]);
            }
        } catch (RuntimeException e) {
            // not a class file we can read: skip
        }
    }

    static int extractClasses(Path aar, Path dest) throws IOException {
        int n = 0;
        // The AAR's file name without .aar tags the renamed kotlin_module files.
        String tag = aar.getFileName().toString().replaceAll("\\.aar$", "");
        try (ZipFile z = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String name = e.getName();
                // Only the class jars are read. n counts those jars, not the files inside them.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    n++;
                    try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
                        ZipEntry je;
                        while ((je = jar.getNextEntry()) != null) {
                            if (je.isDirectory()) continue;
                            String jn = je.getName();
                            if (jn.equals("module-info.class") || jn.startsWith("META-INF/versions/")) continue;
                            Path out;
                            boolean append = false;
                            if (jn.startsWith("META-INF/")) {
                                // substring(9) cuts "META-INF/": core-1.9.0.aar's
                                // META-INF/core_release.kotlin_module becomes
                                // META-INF/core-1.9.0__core_release.kotlin_module, and any
                                // subfolders are flattened into the name with underscores.
                                if (jn.endsWith(".kotlin_module")) out = dest.resolve("META-INF/" + tag + "__" + jn.substring(9).replace('/', '_'));
                                else if (jn.startsWith("META-INF/services/")) { out = dest.resolve(jn); append = true; }
                                else if (jn.equals("META-INF/MANIFEST.MF") || jn.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")) continue;
                                else out = dest.resolve(jn);
                            } else out = dest.resolve(jn);
                            Files.createDirectories(out.getParent());
                            // Any other file with the same path is overwritten, so the AAR
                            // unzipped last wins.
                            byte[] bytes = jar.readAllBytes();
                            // Every class is scanned for R field reads before it is written, which
                            // fills R_REFS.
                            if (jn.endsWith(".class")) collectRFieldRefs(bytes, R_REFS);
                            // For a service file, a second jar's text is appended after a newline
                            // unless the trimmed text is already contained, so identical files
                            // from two jars are not doubled.
                            if (append && Files.exists(out)) {
                                String old = Files.readString(out);
                                String add = new String(bytes, StandardCharsets.UTF_8);
                                if (!old.contains(add.trim())) Files.writeString(out, old + "\n" + add);
                            } else Files.write(out, bytes);
                        }
                    }
                }
            }
        }
        return n;
    }

    static Set<String> frameworkPublicAttrs(Path aapt, Path framework) throws Exception {
        // Lines of exactly the pattern's form give the attr names; any android:X outside this set
        // counts as unknown in fixResources.
        Process p = new ProcessBuilder(aapt.toString(), "dump", "resources", framework.toString()).start();
        Set<String> s = new HashSet<>();
        Pattern pat = Pattern.compile("spec resource 0x0101\\w+ android:attr/(\\w+): flags=0x40000000");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                Matcher m = pat.matcher(line);
                if (m.find()) s.add(m.group(1));
            }
        }
        // stdout is read fully before waiting. The exit code is not checked; the size check below
        // is the guard.
        p.waitFor();
        // Fewer than 1000 names means the dump was not read as expected, so the build stops rather
        // than treat almost every android: attribute as unknown.
        if (s.size() < 1000) throw new RuntimeException("could not read public attrs from " + framework);
        return s;
    }

    /**
     * Non-greedy and DOTALL: several macros in one file match separately, and a body may span
     * lines. Only a tag whose sole attribute is name matches.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"(\\w+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);

    static void collectMacros(Path values, Map<String, String> macros) throws IOException {
        String s = Files.readString(values);
        // A cheap test, so most values files never reach the regex.
        if (!s.contains("<macro")) return;
        Matcher m = MACRO.matcher(s);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }

    static String expandMacro(String name, Map<String, String> macros, int depth) {
        String v = macros.get(name);
        // Follows a macro whose whole value is another @macro/ reference; an unknown name, or a
        // chain past depth 10, throws. If a is @macro/b and b is ?attr/x, a gives ?attr/x.
        if (v == null || depth > 10) throw new RuntimeException("unknown macro " + name);
        Matcher m = Pattern.compile("^@macro/(\\w+)$").matcher(v);
        return m.matches() ? expandMacro(m.group(1), macros, depth + 1) : v;
    }

    /** returns the number of files rewritten */
    static int fixResources(Path res, Set<String> fwAttrs, Map<String, String> macros, Set<String> compatAttrs) throws Exception {
        int n = 0;
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            // Sorting gives a fixed order of files, so the same input is always rewritten the same
            // way.
            files = s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
        Pattern androidRef = Pattern.compile("android:(\\w+)");
        for (Path f : files) {
            String s = Files.readString(f);
            String orig = s;
            // Files in any values folder (values, values-night, values-v21) get the values
            // rewrites; everything else counts as layout, drawable and similar XML.
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            // Definitions are removed before references are expanded, so only uses are replaced
            // and each macro body is gone from the output.
            if (values && s.contains("<macro")) s = MACRO.matcher(s).replaceAll("");
            if (s.contains("@macro/")) {
                Matcher m = Pattern.compile("@macro/(\\w+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(expandMacro(m.group(1), macros, 0)));
                m.appendTail(sb);
                s = sb.toString();
            }
            if (values) {
                // aapt2 shorthand <id name="x"/> -> <item type="id" name="x"/>
                s = s.replaceAll("<id(\\s+name=\"[^\"]+\")\\s*/>", "<item type=\"id\"$1/>");
                // The same shorthand, written with a body.
                s = s.replaceAll("<id(\\s+name=\"[^\"]+\")\\s*>([^<]*)</id>", "<item type=\"id\"$1>$2</item>");
                // aapt2 takes <dimen>30%</dimen>; aapt v1 wants the fraction format spelled out
                s = s.replaceAll("<dimen(\\s+name=\"[^\"]+\")\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>",
                        "<item type=\"dimen\" format=\"fraction\"$1>$2</item>");
                // aapt v1 refuses a format on an android: attr inside declare-styleable
                Matcher am = Pattern.compile("<attr\\b[^>]*>").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (am.find()) {
                    String tag = am.group();
                    // Only attr tags naming an android: attribute lose their format; local attrs
                    // keep theirs.
                    if (tag.contains("name=\"android:")) tag = tag.replaceAll("\\s+format=\"[^\"]*\"", "");
                    am.appendReplacement(sb, Matcher.quoteReplacement(tag));
                }
                am.appendTail(sb);
                s = sb.toString();
            }
            // Every android:X token is checked, including ones inside values such as
            // @android:color/x. Those are left alone, because the rewrites below match only
            // attribute names, item names and attr declarations.
            Set<String> unknown = new TreeSet<>();
            Matcher m = androidRef.matcher(s);
            while (m.find()) if (!fwAttrs.contains(m.group(1))) unknown.add(m.group(1));
            for (String x : unknown) {
                String q = Pattern.quote(x);
                if (values) {
                    // A declare-styleable entry for the unknown attr is renamed to android_X, and
                    // X is recorded so that step 2 declares it in the compat folder.
                    if (Pattern.compile("<attr\\b[^>]*name=\"android:" + q + "\"").matcher(s).find()) {
                        s = s.replaceAll("(<attr\\b[^>]*)name=\"android:" + q + "\"", "$1name=\"android_" + x + "\"");
                        compatAttrs.add(x);
                    }
                    // Style items that set the unknown attr are removed whole, self-closing or
                    // with a body; the non-greedy body ends each match at the first </item>.
                    s = Pattern.compile("<item\\s+name=\"android:" + q + "\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL).matcher(s).replaceAll("");
                } else {
                    // In other XML the attribute is removed together with its value, e.g.
                    // android:lStar="0.5".
                    s = s.replaceAll("\\s+android:" + q + "\\s*=\\s*\"[^\"]*\"", "");
                }
            }
            // aapt v1 resolves @id/x only if x was already created: let every reference create it
            if (!values) s = s.replace("\"@id/", "\"@+id/");
            // Runs last, on the already rewritten text, because it parses the file as XML and
            // writes new resource files.
            if (s.contains("aapt:attr")) s = extractInline(f, s);
            // A file is written and counted only when a rewrite changed it.
            if (!s.equals(orig)) {
                Files.writeString(f, s);
                n++;
            }
        }
        return n;
    }

    /** aapt v1 can't read <aapt:attr name="android:X"><child/></aapt:attr>: move child to a file of its own. */
    static String extractInline(Path file, String xml) throws Exception {
        // Namespace awareness is needed to find aapt:attr by namespace URI and to set android:
        // attributes in their namespace.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element root = doc.getDocumentElement();
        String dir = file.getParent().getFileName().toString();
        // The source folder's qualifiers go onto the new folder: an animator taken from a file in
        // drawable-v24 lands in animator-v24.
        String qualifiers = dir.contains("-") ? dir.substring(dir.indexOf('-')) : "";
        String base = file.getFileName().toString().replaceAll("\\.xml$", "");
        int counter = 0;
        while (true) {
            NodeList l = doc.getElementsByTagNameNS(AAPT_NS, "attr");
            if (l.getLength() == 0) break;
            // Choosing an aapt:attr with none below it extracts nested inline resources first, so
            // the copy of their parent already holds the reference.
            Element attr = null;
            for (int i = 0; i < l.getLength(); i++) { // innermost first
                Element c = (Element) l.item(i);
                if (c.getElementsByTagNameNS(AAPT_NS, "attr").getLength() == 0) { attr = c; break; }
            }
            String attrName = attr.getAttribute("name");
            Element child = null;
            for (Node c = attr.getFirstChild(); c != null; c = c.getNextSibling())
                if (c instanceof Element) { child = (Element) c; break; }
            String type = inlineType(attrName, child.getLocalName());
            // Names are the file's base plus a running number: ic_x.xml with two inline resources
            // yields ic_x__inline_0 and ic_x__inline_1.
            String newName = base + "__inline_" + (counter++);
            Document nd = dbf.newDocumentBuilder().newDocument();
            Element nr = (Element) nd.importNode(child, true);
            nd.appendChild(nr);
            NamedNodeMap ra = root.getAttributes();
            for (int i = 0; i < ra.getLength(); i++) {
                Attr at = (Attr) ra.item(i);
                // The root's namespace declarations are copied onto the new root, so prefixes like
                // android: still resolve in the new file; ones the child already declares are left
                // as they are.
                if ("xmlns".equals(at.getPrefix()) && !nr.hasAttribute(at.getName()))
                    nr.setAttributeNS("http://www.w3.org/2000/xmlns/", at.getName(), at.getValue());
            }
            // The new folder is a sibling of the source folder under res.
            Path out = file.getParent().getParent().resolve(type + qualifiers).resolve(newName + ".xml");
            Files.createDirectories(out.getParent());
            Files.writeString(out, serialize(nd));
            Element parent = (Element) attr.getParentNode();
            String local = attrName.substring(attrName.indexOf(':') + 1);
            // The parent gets the attribute that the aapt:attr stood for, pointing at the new
            // file, e.g. android:drawable="@drawable/ic_x__inline_0". A name without the android:
            // prefix is set with no namespace.
            if (attrName.startsWith("android:")) parent.setAttributeNS(ANDROID_NS, "android:" + local, "@" + type + "/" + newName);
            else parent.setAttribute(attrName, "@" + type + "/" + newName);
            parent.removeChild(attr);
        }
        // The whole document is serialized again, so its formatting may differ from the input.
        return serialize(doc);
    }

    /**
     * The attribute decides first, the child's element name only after that. A fillColor holding a
     * gradient gives color; an unlisted attribute holding objectAnimator gives animator,
     * pathInterpolator gives interpolator, and anything else gives drawable.
     */
    static String inlineType(String attrName, String element) {
        switch (attrName) {
            case "android:animation": return "animator";
            case "android:drawable": return "drawable";
            case "android:fillColor": case "android:strokeColor": return "color";
            case "android:interpolator": return "interpolator";
        }
        switch (element) {
            case "objectAnimator": case "animator": case "set": case "propertyValuesHolder": return "animator";
            case "gradient": return "color";
            default: return element.endsWith("Interpolator") ? "interpolator" : "drawable";
        }
    }

    static String serialize(Document d) throws Exception {
        // An identity Transformer writes the DOM back as text with UTF-8 as the declared encoding.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(d), new StreamResult(w));
        return w.toString();
    }

    static List<Path> paths(String s) throws IOException {
        // A value starting with @ names a file that holds the list, e.g. aars=@target/aars.txt.
        if (s.startsWith("@")) s = Files.readString(Paths.get(s.substring(1))).trim(); // @file holding the list
        // Split at File.pathSeparator (':' on Unix), trimmed, with empty pieces dropped, so an
        // empty or missing argument gives an empty list.
        return Arrays.stream(s.split(File.pathSeparator)).map(String::trim).filter(x -> !x.isEmpty())
                .map(Paths::get).collect(Collectors.toList());
    }

    static String sha(String s) throws Exception {
        // SHA-256 as 64 lowercase hex characters, used only to compare fingerprints.
        byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : h) b.append(String.format("%02x", x));
        return b.toString();
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their folders; a missing path does nothing.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path x : s.collect(Collectors.toList())) {
                // The walk visits each folder before its contents, so a file's target folder
                // already exists when the file is copied.
                Path t = to.resolve(from.relativize(x).toString());
                // Existing files in the target are replaced; other files there are left untouched.
                if (Files.isDirectory(x)) Files.createDirectories(t);
                else Files.copy(x, t, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
