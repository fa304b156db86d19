/*
 * Prepares an Android module's library dependencies for an aapt 1 build. main runs six stages in a
 * fixed order over shared static state: base and target are set first, and every stage resolves
 * its paths against them. unpack builds the Aar list that each later stage reads. Test AARs stop
 * after class extraction. The remaining main AARs are ordered by their POM dependencies, and that
 * order becomes the order of aapt's -S folders. Each stage's outputs are inputs to a later one:
 * aapt writes R.txt, which libraryRs reads, so the stages cannot be reordered.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/** Android resource/AAR step of the Maven build (run by exec-maven-plugin in generate-sources; JDK single-file
 * program). Usage: java [-Dandroid.aapt1Fixes=false] [-Dandroid.frameworkExt=false] AndroidBuild.java BASEDIR ANDROID_ALL_JAR M2_REPO
 * 1. unpack target/aar-files{,-test}/**.aar (repository layout) to target/aar/, refusing minCompileSdk > 35
 * 2. AAR classes.jar + libs/*.jar into target/classes (test-only AARs: target/test-classes), list in target/aar-classes.list
 * 3. AAR res/ copied to target/aar-res/ with rewrites for aapt 1   4. target/framework-ext.apk (android.R ids newer than API 29)
 * 5. aapt package -> target/generated-sources/r, target/r-symbols/R.txt, target/app-resources.ap_
 * 6. one R.java per library package (its own R.txt symbols, the app's final values). See ../shared/BUILD-NOTES.md. */
public class AndroidBuild {
    /**
     * unpack stops the build when an AAR's metadata asks for a higher minCompileSdk than this; for
     * example 36 fails and 35 passes.
     */
    static final int MAX_COMPILE_SDK = 35;
    /**
     * Used twice: as aapt's -I include, and as the table whose resource names frameworkExt dumps
     * to learn which android.R entries already exist.
     */
    static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Set once at the start of main; every other method resolves paths against target, so it must
     * not run before main has set them.
     */
    static Path base, target;
    /**
     * Both flags are on by default; only the exact text "false" turns one off, so any other value,
     * such as "no", leaves it on.
     */
    static boolean fixes = !"false".equals(System.getProperty("android.aapt1Fixes"));
    static boolean frameworkExt = !"false".equals(System.getProperty("android.frameworkExt"));

    /**
     * g, a and v come from the repository path, ga is the "group:artifact" key that order matches
     * POM dependencies against, and name is the folder under target/aar; test marks AARs found
     * under aar-files-test.
     */
    record Aar(String g, String a, String v, String ga, String name, Path dir, boolean test) {}

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path androidAll = Paths.get(args[1]);
        List<Aar> aars = new ArrayList<>();
        // Main AARs are unpacked first, so they come first in the list that extractClasses walks.
        unpack(target.resolve("aar-files"), false, aars);
        unpack(target.resolve("aar-files-test"), true, aars);
        extractClasses(aars);
        // Test AARs are dropped here, so they never reach the resource, aapt or R-class stages.
        List<Aar> main = order(aars.stream().filter(a -> !a.test).collect(Collectors.toList()), Paths.get(args[2]));
        List<Path> resDirs = copyRes(main);
        // When the flag is off, ext is null and aapt includes only FRAMEWORK_RES.
        Path ext = frameworkExt ? frameworkExt(androidAll) : null;
        aapt(resDirs, ext);
        // This must run after aapt, because it reads the R.txt that aapt writes.
        libraryRs(main);
    }

    // ---- 1. unpack ------------------------------------------------------------------------------------------
    static void unpack(Path dir, boolean test, List<Aar> out) throws IOException {
        // A missing folder adds nothing and is not deleted.
        if (!Files.isDirectory(dir)) return;
        List<Path> files;
        // Sorting keeps the Aar list in the same order on every run, and with it the "first class
        // wins" outcome in extractClasses.
        try (Stream<Path> s = Files.walk(dir)) { files = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            List<String> parts = new ArrayList<>();
            dir.relativize(f).forEach(p -> parts.add(p.toString()));
            int n = parts.size();
            // The path is taken as group parts, artifact, version, file:
            // androidx/core/core/1.9.0/core-1.9.0.aar gives g "androidx.core", a "core", v
            // "1.9.0".
            String g = String.join(".", parts.subList(0, n - 3)), a = parts.get(n - 3), v = parts.get(n - 2);
            String name = g + "." + a + "-" + v;
            Path to = target.resolve("aar").resolve(name);
            // An already unpacked folder is reused as is.
            if (!Files.isDirectory(to)) {
                // Unzipping into a .tmp folder and then moving it means an interrupted unzip never
                // leaves a half-filled folder that a later run would take as complete.
                Path tmp = target.resolve("aar").resolve(name + ".tmp");
                // Removes any .tmp folder left behind by an interrupted earlier run.
                deleteTree(tmp);
                unzip(f, tmp);
                Files.move(tmp, to);
            }
            Path meta = to.resolve("META-INF/com/android/build/gradle/aar-metadata.properties");
            if (Files.exists(meta)) {
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(meta)) { p.load(r); }
                // An absent minCompileSdk counts as 0, so no limit applies.
                int min = Integer.parseInt(p.getProperty("minCompileSdk", "0").trim());
                // fail exits the JVM, so AARs after the offending one are not looked at.
                if (min > MAX_COMPILE_SDK)
                    fail(g + ":" + a + ":" + v + " needs minCompileSdk " + min + " > " + MAX_COMPILE_SDK
                         + " (android-all / Robolectric sdk): pick an older version in android-deps.txt");
            }
            out.add(new Aar(g, a, v, g + ":" + a, name, to, test));
        }
        // Only the copied .aar files are removed; the unpacked folders under target/aar stay as
        // the cache for the next run.
        deleteTree(dir); // copy-dependencies never empties its folder: a stale version would linger
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                // Any entry whose normalized path lands outside the destination folder, such as
                // "../x", is skipped.
                Path p = to.resolve(e.getName()).normalize();
                if (!p.startsWith(to)) continue;
                if (e.isDirectory()) { Files.createDirectories(p); continue; }
                // Parent folders are created for each file, because an archive may list a file
                // without separate entries for its directories.
                Files.createDirectories(p.getParent());
                // Copying from the ZipInputStream reads only the current entry's bytes;
                // REPLACE_EXISTING lets a repeated entry name overwrite the earlier one.
                Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    // ---- 2. classes -----------------------------------------------------------------------------------------
    static void extractClasses(List<Aar> aars) throws IOException {
        // The list holds the files written last run, relative to target; deleting them first
        // removes classes of AARs dropped or upgraded since, without touching the project's own
        // compiled classes.
        Path list = target.resolve("aar-classes.list");
        if (Files.exists(list)) for (String l : Files.readAllLines(list)) if (!l.isBlank()) Files.deleteIfExists(target.resolve(l));
        List<String> written = new ArrayList<>();
        for (Aar a : aars) {
            String root = a.test ? "test-classes" : "classes";
            List<Path> jars = new ArrayList<>();
            if (Files.exists(a.dir.resolve("classes.jar"))) jars.add(a.dir.resolve("classes.jar"));
            if (Files.isDirectory(a.dir.resolve("libs")))
                try (Stream<Path> s = Files.list(a.dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
            for (Path jar : jars)
                try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(Files.newInputStream(jar)))) {
                    for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                        String n = e.getName();
                        // Skips directories, the jar manifest, module-info, and any name
                        // containing "..", which could resolve outside root.
                        if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class") || n.contains("..")) continue;
                        Path p = target.resolve(root).resolve(n);
                        // A file already present was written earlier in this run or existed
                        // before; it is kept, except for Kotlin module maps.
                        if (Files.exists(p)) {
                            if (!n.startsWith("META-INF/") || !n.endsWith(".kotlin_module")) continue; // first class wins
                            // 14 is the length of ".kotlin_module". META-INF/foo.kotlin_module
                            // from androidx.core.core-1.9.0 becomes
                            // META-INF/foo-androidx.core.core-1.9.0.kotlin_module.
                            n = n.substring(0, n.length() - 14) + "-" + a.name + ".kotlin_module"; // keep every module map
                            p = target.resolve(root).resolve(n);
                        }
                        Files.createDirectories(p.getParent());
                        Files.copy(z, p, StandardCopyOption.REPLACE_EXISTING);
                        // Entries such as "classes/a/B.class" are relative to target, which is how
                        // the deletion at the start of the next run resolves them.
                        written.add(root + "/" + n);
                    }
                }
        }
        // The list is written even when empty, so the next run always finds a current list.
        Files.write(list, written);
    }

    // dependents before their dependencies, so that with aapt's "first -S wins" a library overrides what it depends on
    static List<Aar> order(List<Aar> aars, Path repo) throws IOException {
        // A LinkedHashMap keeps the sorted input order, so the visit order and the resulting order
        // are repeatable.
        Map<String, Aar> byGa = new LinkedHashMap<>();
        aars.forEach(a -> byGa.put(a.ga, a));
        Map<String, List<String>> deps = new HashMap<>();
        // DOTALL plus lazy .*? pulls the groupId and artifactId out of each dependency block, even
        // when the block spans several lines.
        Pattern dep = Pattern.compile("<dependency>.*?<groupId>\\s*(.*?)\\s*</groupId>.*?<artifactId>\\s*(.*?)\\s*</artifactId>.*?</dependency>", Pattern.DOTALL);
        for (Aar a : aars) {
            // Local repository layout, with dots in the group turned into slashes; an AAR with no
            // POM gets no edges but is still ordered.
            Path pom = repo.resolve(a.g.replace('.', '/')).resolve(a.a).resolve(a.v).resolve(a.a + "-" + a.v + ".pom");
            List<String> d = new ArrayList<>();
            if (Files.exists(pom)) {
                // dependencyManagement blocks are removed, so managed entries are not taken as
                // real dependencies.
                String x = Files.readString(pom).replaceAll("(?s)<dependencyManagement>.*?</dependencyManagement>", "");
                Matcher m = dep.matcher(x);
                while (m.find()) {
                    String k = m.group(1) + ":" + m.group(2);
                    // If the POM names "g:a" but only "g:a-android" was resolved, the edge goes to
                    // the -android artifact.
                    if (!byGa.containsKey(k) && byGa.containsKey(k + "-android")) k = k + "-android";
                    // Dependencies that are not among the unpacked main AARs are dropped.
                    if (byGa.containsKey(k)) d.add(k);
                }
            }
            deps.put(a.ga, d);
        }
        List<Aar> post = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // A depth-first walk in post-order lists each dependency before its dependents. If A
        // depends on B, post is [B, A]; after the reverse it is [A, B], so A's res folder is
        // passed first.
        for (String k : byGa.keySet()) visit(k, deps, seen, post, byGa);
        Collections.reverse(post);
        return post;
    }

    static void visit(String k, Map<String, List<String>> deps, Set<String> seen, List<Aar> post, Map<String, Aar> byGa) {
        // The seen set stops shared dependencies from being added twice and cuts any dependency
        // cycle at the revisited node.
        if (!seen.add(k)) return;
        for (String d : deps.get(k)) visit(d, deps, seen, post, byGa);
        post.add(byGa.get(k));
    }

    // ---- 3. resources for aapt 1 ----------------------------------------------------------------------------
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
    /**
     * Matches an empty <id name="x"/> or <id name="x"></id>; copyRes rewrites it as an <item
     * type="id"> element.
     */
    static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Matches opening <attr> tags that name an android: attribute; copyRes strips their format
     * attribute.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("<attr\\b[^>]*\\bname=\"android:[^\"]*\"[^>]*>");
    /**
     * Matches dimens whose value is a percentage, such as "50%" or "-12.5%p"; copyRes rewrites
     * them as fraction-format items.
     */
    static final Pattern FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*(-?[0-9.]+%p?)\\s*</dimen>");

    /**
     * Runs in two passes. The first collects macros from the values folders of all AARs, so a
     * macro defined in one library resolves where another uses it. The second copies and rewrites
     * the files.
     */
    static List<Path> copyRes(List<Aar> aars) throws IOException {
        Path out = target.resolve("aar-res");
        // The output is rebuilt from scratch, so resources of removed AARs do not linger.
        deleteTree(out);
        Map<String, String> macros = new HashMap<>();
        Map<Path, List<Path>> files = new LinkedHashMap<>();
        for (Aar a : aars) {
            Path res = a.dir.resolve("res");
            if (!Files.isDirectory(res)) continue;
            List<Path> fs;
            try (Stream<Path> s = Files.walk(res)) { fs = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
            // An AAR with no resource files gets no -S folder.
            if (fs.isEmpty()) continue;
            files.put(res, fs);
            if (fixes) for (Path f : fs)
                if (f.getParent().getFileName().toString().startsWith("values")) {
                    Matcher m = MACRO.matcher(Files.readString(f));
                    while (m.find()) macros.put(m.group(1), m.group(2).trim());
                }
        }
        // Ten rounds of inlining into the macro bodies resolve macros that refer to other macros
        // up to ten levels deep. A deeper or cyclic reference stays as @macro/ text.
        for (int i = 0; i < 10; i++) for (Map.Entry<String, String> e : macros.entrySet()) e.setValue(inlineMacros(e.getValue(), macros));
        List<Path> dirs = new ArrayList<>();
        for (Map.Entry<Path, List<Path>> e : files.entrySet()) {
            // Each AAR gets its own folder named after its unpacked folder, for example
            // target/aar-res/androidx.core.core-1.9.0.
            Path res = e.getKey(), to = out.resolve(res.getParent().getFileName().toString());
            for (Path f : e.getValue()) {
                Path t = to.resolve(res.relativize(f).toString());
                Files.createDirectories(t.getParent());
                // Non-XML files, such as images, and all files when fixes is off, are copied byte
                // for byte.
                if (!fixes || !f.toString().endsWith(".xml")) { Files.copy(f, t); continue; }
                String folder = f.getParent().getFileName().toString(), x = Files.readString(f), y = x;
                if (folder.startsWith("values")) {
                    // Macro definitions are removed from the output after their bodies were
                    // collected in the first pass.
                    y = MACRO.matcher(y).replaceAll("");
                    y = ID.matcher(y).replaceAll("<item type=\"id\" name=\"$1\"/>");
                    // quoteReplacement is needed because the matched tag text becomes the
                    // replacement string and may contain $ or \.
                    y = ANDROID_ATTR.matcher(y).replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                    y = FRACTION.matcher(y).replaceAll("<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                }
                // Turns layout references to @+id/, so an id that a layout only references is
                // still created.
                if (folder.startsWith("layout")) y = y.replace("\"@id/", "\"@+id/");
                y = inlineMacros(y, macros);
                // Files that need no change are copied instead of rewritten, which keeps their
                // exact bytes.
                if (y.equals(x)) Files.copy(f, t); else Files.writeString(t, y);
            }
            // The folders are returned in the order of aars, so dependents come before their
            // dependencies in aapt's -S list.
            dirs.add(to);
        }
        return dirs;
    }

    static String inlineMacros(String s, Map<String, String> macros) {
        if (!s.contains("@macro/")) return s;
        // A macro name with no definition is left in place unchanged, because getOrDefault falls
        // back to the whole match.
        return Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(s).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
    }

    // ---- 4. framework-ext.apk: public android.R resources of android-all missing from API 29's framework-res ----
    static Path frameworkExt(Path androidAll) throws Exception {
        Path apk = target.resolve("framework-ext.apk");
        // The cached apk is reused while it is newer than the android-all jar; no other input is
        // checked.
        if (Files.exists(apk) && Files.getLastModifiedTime(apk).compareTo(Files.getLastModifiedTime(androidAll)) > 0) return apk;
        Set<String> have = new HashSet<>();
        // check is false, so a failing dump gives whatever output it produced instead of stopping
        // the build. Dots become underscores so dumped names match R field names, e.g.
        // Theme.Material becomes Theme_Material.
        Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/(\\S+):").matcher(run(false, "aapt", "dump", "resources", FRAMEWORK_RES));
        while (m.find()) have.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // One placeholder declaration per resource type; only the names and the ids pinned in
        // public.xml carry meaning.
        Map<String, String> decl = Map.of("attr", "<attr name=\"%s\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>",
            "color", "<color name=\"%s\">#00000000</color>", "dimen", "<dimen name=\"%s\">0dp</dimen>", "string", "<string name=\"%s\">x</string>",
            "bool", "<bool name=\"%s\">false</bool>", "integer", "<integer name=\"%s\">0</integer>", "id", "<item type=\"id\" name=\"%s\"/>",
            "drawable", "<drawable name=\"%s\">#00000000</drawable>", "style", "<style name=\"%s\"/>");
        int count = 0;
        // A null parent means the android.R classes come only from android-all, not from the class
        // path running this program; forName with false skips static initialization.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : decl.keySet()) {
                Map<String, Integer> ids = new TreeMap<>();
                for (java.lang.reflect.Field f : Class.forName("android.R$" + type, false, cl).getFields())
                    if (f.getType() == int.class) ids.put(f.getName(), f.getInt(null));
                // Bits 16 to 23 of a resource id 0xPPTTEEEE are its type byte. This counts how
                // many fields of the type use each type byte, and main is the most common one.
                Map<Integer, Long> bytes = ids.values().stream().collect(Collectors.groupingBy(i -> (i >> 16) & 0xff, Collectors.counting()));
                int main = Collections.max(bytes.entrySet(), Map.Entry.comparingByValue()).getKey();
                for (Map.Entry<String, Integer> e : ids.entrySet()) {
                    // For example, if most attr ids are 0x0101xxxx, an attr id with any other type
                    // byte is skipped; names already present in framework-res are skipped as well.
                    if (have.contains(type + "/" + e.getKey()) || ((e.getValue() >> 16) & 0xff) != main) continue; // staged ids skipped
                    // Style fields use underscores where the resource names have dots, so
                    // Theme_DeviceDefault is declared as Theme.DeviceDefault.
                    String name = type.equals("style") ? e.getKey().replace('_', '.') : e.getKey();
                    values.append(String.format(decl.get(type), name)).append('\n');
                    // public.xml pins each resource to android-all's id, so the ids in the
                    // generated apk match android-all's.
                    pub.append(String.format("<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getValue()));
                    count++;
                }
            }
        }
        Path dir = target.resolve("framework-ext");
        deleteTree(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        // Package "android" puts the generated resources in the android: namespace.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // -x makes aapt assign the framework package id 0x01, matching the ids pinned in
        // public.xml.
        run(true, "aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(), "-S", dir.resolve("res").toString(), "-F", apk.toString());
        return apk;
    }

    // ---- 5. aapt ----------------------------------------------------------------------------------------------
    static void aapt(List<Path> aarRes, Path ext) throws Exception {
        Path gen = target.resolve("generated-sources/r"), sym = target.resolve("r-symbols");
        // Clearing the folder removes R.java files left from packages that are gone; libraryRs
        // writes into the same tree afterwards.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(sym);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK_RES));
        // The extension apk is included after framework-res, so references to newer android.R
        // names resolve.
        if (ext != null) cmd.addAll(List.of("-I", ext.toString()));
        // The app's own res folder comes before every AAR folder, so under aapt's "first -S wins"
        // rule the app overrides its libraries.
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (Path d : aarRes) cmd.addAll(List.of("-S", d.toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        // R.txt under sym feeds libraryRs, and the .ap_ file is the packaged resource table.
        cmd.addAll(List.of("-J", gen.toString(), "--output-text-symbols", sym.toString(), "-F", target.resolve("app-resources.ap_").toString()));
        run(true, cmd.toArray(new String[0]));
    }

    // ---- 6. library R classes -----------------------------------------------------------------------------------
    static void libraryRs(List<Aar> aars) throws IOException {
        Map<String, String> app = new HashMap<>(); // "type name" -> value
        // Split into four parts so array values keep their spaces: "int string app_name
        // 0x7f0a0001" maps "string app_name" to "0x7f0a0001", and "int[] styleable Foo { 0x7f01,
        // 0x7f02 }" keeps "{ 0x7f01, 0x7f02 }".
        for (String l : Files.readAllLines(target.resolve("r-symbols/R.txt"))) { String[] p = l.split(" ", 4); if (p.length == 4) app.put(p[1] + " " + p[2], p[3]); }
        // aapt -J already wrote the R class for the app package, so libraries that share it are
        // skipped below.
        String appPkg = manifestPackage(base.resolve("src/main/AndroidManifest.xml"));
        // TreeMaps sort packages and types, so the generated files are the same from run to run;
        // names keep their R.txt order.
        Map<String, Map<String, Map<String, String[]>>> pkgs = new TreeMap<>(); // package -> type -> name -> {kind, value}
        int missing = 0;
        for (Aar a : aars) {
            Path rtxt = a.dir.resolve("R.txt");
            // AARs with a missing or empty R.txt, or no manifest, get no R class.
            if (!Files.exists(rtxt) || Files.size(rtxt) == 0 || !Files.exists(a.dir.resolve("AndroidManifest.xml"))) continue;
            String pkg = manifestPackage(a.dir.resolve("AndroidManifest.xml"));
            if (pkg == null || pkg.equals(appPkg)) continue;
            // AARs that declare the same package are merged into one R class.
            Map<String, Map<String, String[]>> types = pkgs.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String l : Files.readAllLines(rtxt)) {
                String[] p = l.split(" ", 4);
                if (p.length < 3) continue;
                // Each symbol keeps its library kind (int or int[]) but takes the app's final
                // value; a symbol the app lacks is counted and left out.
                String v = app.get(p[1] + " " + p[2]);
                if (v == null) { missing++; continue; }
                types.computeIfAbsent(p[1], k -> new LinkedHashMap<>()).put(p[2], new String[]{p[0], v});
            }
        }
        // Missing symbols only produce a warning; the build continues.
        if (missing > 0) System.err.println("[AndroidBuild] WARN: " + missing + " library R.txt symbols have no resource in the app (left out)");
        for (Map.Entry<String, Map<String, Map<String, String[]>>> e : pkgs.entrySet()) {
            StringBuilder s = new StringBuilder("/* generated by AndroidBuild.java */\npackage " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String[]>> t : e.getValue().entrySet()) {
                s.append("  public static final class ").append(t.getKey()).append(" {\n");
                // Emits lines such as "public static final int app_name = 0x7f0a0001;" or an int[]
                // with a brace initializer, both valid Java.
                t.getValue().forEach((n, kv) -> s.append("    public static final ").append(kv[0]).append(' ').append(n).append(" = ")
                    .append(kv[1]).append(";\n"));
                s.append("  }\n");
            }
            // Written into the same generated-sources/r tree as aapt's own R.java.
            Path f = target.resolve("generated-sources/r").resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, s.append("}\n"));
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." anywhere in the manifest text; null when there is none,
        // and such AARs are skipped.
        Matcher m = Pattern.compile("\\bpackage\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    // ---- helpers --------------------------------------------------------------------------------------------------
    static String run(boolean check, String... cmd) throws Exception {
        // stderr is merged into stdout so one read drains everything; reading it all before
        // waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // With check false, the output is returned whatever the exit code.
        if (p.waitFor() != 0 && check) { System.err.println(out); fail(String.join(" ", cmd).substring(0, 200) + "... failed"); }
        return out;
    }

    /**
     * Exit status 1 ends the JVM, which makes the exec step, and with it the build, fail.
     */
    static void fail(String msg) { System.err.println("[AndroidBuild] ERROR: " + msg); System.exit(1); }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse path order deletes children before the directories that hold them.
        try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x); }
    }
}
