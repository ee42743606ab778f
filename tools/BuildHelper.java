// Build helper run by Maven (exec-maven-plugin, initialize phase) as `java tools/BuildHelper.java <basedir> <framework-res.apk>`.
// It does for this Maven build what the Android Gradle plugin would do: unpacks the AARs that
// maven-dependency-plugin copied into target/aars (classes into target/classes, test AARs into target/test-classes),
// stages their resources for Debian's aapt (aapt1, API 29), merges the library manifests into the app's, runs aapt
// (R.java, R.txt, target/resources.ap_), writes each library's R class from its R.txt and Robolectric's
// test_config.properties. It needs nothing but the JDK and aapt.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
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
 * Prepares Android library resources and classes so that plain aapt and javac can build and test
 * the app. It uses three pieces of static state that main sets first: base, target, and
 * frameworkAttrs, which is filled from the framework APK. frameworkAttrs must be filled before
 * rewriteRes, because unknown() tests attribute names against it. Stamp files let class extraction
 * be skipped on later runs, while resources are always staged, rewritten and packaged again. The
 * R.txt that aapt writes is then the source of the constant values for each library's R class.
 */
public class BuildHelper {
    static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    static final String TOOLS_NS = "http://schemas.android.com/tools";
    static Path base, target;
    /**
     * Holds framework attribute names such as textColor; while it is empty, unknown() is true for
     * every name, so readFrameworkAttrs must run first.
     */
    static Set<String> frameworkAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        target = base.resolve("target");
        Path frameworkRes = Paths.get(args[1]);
        readFrameworkAttrs(frameworkRes);

        Path staged = target.resolve("aar-res");
        // Cleared on every run, so resources are staged fresh even when the stamp skips jar
        // extraction.
        deleteTree(staged);
        List<Path> aars = list(target.resolve("aars"), ".aar");
        Set<String> mainNames = new HashSet<>();
        for (Path aar : aars) mainNames.add(aar.getFileName().toString());
        Path classesStamp = target.resolve("classes/.aar-classes");
        // With the stamp present, unpackAar is still called so res/, R.txt and the manifest are
        // restaged; only jar extraction is skipped.
        boolean unpack = !Files.exists(classesStamp);
        List<Path> libDirs = new ArrayList<>();
        for (Path aar : aars) libDirs.add(unpackAar(aar, target.resolve("classes"), staged, unpack));
        Path testStamp = target.resolve("test-classes/.aar-classes");
        if (!Files.exists(testStamp)) {
            // A test AAR whose file name also appears in target/aars is skipped because its
            // classes are already in target/classes; staged is null, so nothing of it reaches
            // aapt.
            for (Path aar : list(target.resolve("test-aars"), ".aar"))
                if (!mainNames.contains(aar.getFileName().toString()))
                    unpackAar(aar, target.resolve("test-classes"), null, true);
            Files.createDirectories(testStamp.getParent());
            Files.writeString(testStamp, "");
        }
        // The stamp is written only after every AAR has been extracted, so a failure part way
        // leaves no stamp and the next run extracts again.
        if (unpack) Files.writeString(classesStamp, "");

        // library resources, rewritten for aapt1
        Map<String, String> macros = new HashMap<>();
        // All macros are gathered before any rewrite, because rewriteRes deletes the macro
        // definitions and one library may use a macro defined in another.
        for (Path lib : libDirs) collectMacros(lib.resolve("res"), macros);
        for (Path lib : libDirs) rewriteRes(lib.resolve("res"), macros, false);

        // the app's resources: res/navigation is staged as res/xml
        Path appRes = target.resolve("app-res");
        deleteTree(appRes);
        Path srcRes = base.resolve("src/main/res");
        if (Files.isDirectory(srcRes)) copyTree(srcRes, appRes);
        Path nav = appRes.resolve("navigation");
        if (Files.isDirectory(nav)) {
            Files.createDirectories(appRes.resolve("xml"));
            // After the move, rewriteRes with app=true turns @navigation/ references into @xml/ so
            // they still resolve.
            for (Path f : list(nav, ".xml")) Files.move(f, appRes.resolve("xml").resolve(f.getFileName()));
            Files.delete(nav);
        }
        rewriteRes(appRes, macros, true);

        // Runs before the sort below, so library manifests are merged in file-name order.
        String pkg = mergeManifests(libDirs);

        // aapt: material and appcompat first among the libraries
        libDirs.sort(Comparator.comparingInt(p -> {
            String n = p.getFileName().toString();
            return n.startsWith("material-") ? 0 : n.startsWith("appcompat-") ? 1 : 2;
        }));
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path rTxtDir = target.resolve("r-txt");
        Files.createDirectories(rTxtDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", target.resolve("merged/AndroidManifest.xml").toString(),
                "-I", frameworkRes.toString(), "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", rTxtDir.toString(), "-S", appRes.toString()));
        // The app's resource dir is the first -S; library dirs follow in the sorted order, and a
        // library without res/ is left out.
        for (Path lib : libDirs)
            if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build before any R class or test config is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        writeLibraryRClasses(libDirs, rTxtDir.resolve("R.txt"), gen, pkg);
        writeTestConfig(pkg);
    }

    static void readFrameworkAttrs(Path apk) throws Exception {
        // stderr is merged into stdout, so one reader drains all of aapt's output.
        Process p = new ProcessBuilder("aapt", "dump", "resources", apk.toString()).redirectErrorStream(true).start();
        // A line containing "spec resource 0x<hex> android:attr/textColor:" adds textColor to the
        // set.
        Pattern attr = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m = attr.matcher(line);
                if (m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        p.waitFor();
    }

    /** Extracts classes.jar and libs/*.jar into classesDir; keeps res/, R.txt and the manifest under staged/<name>. */
    static Path unpackAar(Path aar, Path classesDir, Path staged, boolean unpackClasses) throws IOException {
        // For example, appcompat-x.aar gives the staging name appcompat-x.
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        // A null staged dir makes this return null and skips the resource copy.
        Path dir = staged == null ? null : staged.resolve(name);
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // Jars are only written when unpackClasses is set; resources, R.txt and the
                    // manifest are copied either way.
                    if (unpackClasses) try (InputStream in = zip.getInputStream(e)) { extractJar(in, classesDir); }
                } else if (dir != null && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                    Path out = dir.resolve(n);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        return dir;
    }

    static void extractJar(InputStream jar, Path outDir) throws IOException {
        // The ZipInputStream is not closed here; the caller's try-with-resources closes the entry
        // stream under it.
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Jar manifests, signature files such as META-INF/CERT.RSA, and module-info.class are
            // skipped.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA)")
                    || n.equals("module-info.class")) continue;
            Path out = outDir.resolve(n);
            Files.createDirectories(out.getParent());
            // REPLACE_EXISTING means a class found in several jars ends up as the copy from the
            // last one extracted.
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        if (!Files.isDirectory(res)) return;
        Pattern m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : walk(res)) {
            // Only files directly inside a values* directory are scanned.
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher mm = m.matcher(Files.readString(f));
            while (mm.find()) macros.put(mm.group(1), mm.group(2).trim());
        }
    }

    /**
     * Matches a -vNN qualifier followed by "-" or the end of the name: values-v31 and
     * values-night-v31 give 31, and drawable-v21 gives 21.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(-|$)");

    static void rewriteRes(Path res, Map<String, String> macros, boolean app) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (DirectoryStream<Path> dirs = Files.newDirectoryStream(res)) {
            for (Path d : dirs) {
                Matcher v = VERSION.matcher(d.getFileName().toString());
                // Qualifier dirs for API 30 and above are deleted, since aapt here targets API 29;
                // values-v31 goes and drawable-v21 stays.
                if (v.find() && Integer.parseInt(v.group(1)) >= 30) deleteTree(d);
            }
        }
        for (Path f : walk(res)) {
            if (!f.toString().endsWith(".xml")) continue;
            String s = Files.readString(f), o = s;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            // Definitions are removed before references are substituted; a reference to a macro
            // that was never collected is left as it was.
            s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            if (s.contains("@macro/")) {
                Matcher mm = Pattern.compile("@macro/([\\w.]+)").matcher(s);
                StringBuilder sb = new StringBuilder();
                while (mm.find()) mm.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(mm.group(1), mm.group())));
                mm.appendTail(sb);
                s = sb.toString();
            }
            if (values) {
                // Turns <id name="x"/> and <id name="x"></id> into <item type="id" name="x"/>.
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
                s = dropFormatOnAndroidAttrs(s);
                // A percent dimen such as <dimen name="a">50%</dimen> becomes a fraction item
                // holding 50%.
                s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
                s = dropNewFrameworkAttrsInValues(s);
                s = dedupeStyleableAttrs(s);
            } else {
                // In library layouts and other non-values XML, each @id/ reference becomes @+id/,
                // so aapt creates the id even if no values file declares it.
                if (!app) s = s.replace("\"@id/", "\"@+id/");
                s = dropNewFrameworkAttrs(s);
            }
            if (app) s = s.replace("@navigation/", "@xml/");
            // A file is written only when a rewrite changed it.
            if (!s.equals(o)) Files.writeString(f, s);
        }
    }

    static String dropFormatOnAndroidAttrs(String s) {
        // Removes format="..." from any <attr> tag whose name is android:*, for example <attr
        // name="android:textColor" format="color"/> becomes <attr name="android:textColor"/>.
        Matcher m = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
        m.appendTail(sb);
        return sb.toString();
    }

    static boolean unknown(String attr) { return !frameworkAttrs.contains(attr); }

    static String dropNewFrameworkAttrs(String s) {
        // Each android:x="..." attribute is removed when x is missing from frameworkAttrs;
        // android:id is always kept.
        Matcher m = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, unknown(m.group(1)) && !m.group(1).equals("id") ? "" : Matcher.quoteReplacement(m.group()));
        m.appendTail(sb);
        return sb.toString();
    }

    static String dropNewFrameworkAttrsInValues(String s) {
        // DOTALL lets an <item> span lines, and the lazy .*? stops at the first </item>;
        // self-closing <attr name="android:x"/> tags are matched too.
        Matcher m = Pattern.compile("<item name=\"android:(\\w+)\"[^>]*>.*?</item>|<attr\\b[^>]*name=\"android:(\\w+)\"[^>]*/>", Pattern.DOTALL).matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Exactly one of the two groups is set, depending on which alternative matched.
            String a = m.group(1) != null ? m.group(1) : m.group(2);
            m.appendReplacement(sb, unknown(a) ? "" : Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String dedupeStyleableAttrs(String s) {
        // Within each declare-styleable, a later self-closing <attr> whose name was already seen
        // is dropped, so two <attr name="color"/> lines keep only the first.
        Matcher m = Pattern.compile("<declare-styleable[^>]*>.*?</declare-styleable>", Pattern.DOTALL).matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // The seen set is reset for each block, so the same attr may still appear in different
            // styleables.
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("<attr\\b[^>]*name=\"([^\"]+)\"[^>]*/>").matcher(m.group());
            StringBuilder block = new StringBuilder();
            while (a.find()) a.appendReplacement(block, seen.add(a.group(1)) ? Matcher.quoteReplacement(a.group()) : "");
            a.appendTail(block);
            m.appendReplacement(sb, Matcher.quoteReplacement(block.toString()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Adds each library's permissions and application children to the app manifest; returns the app package. */
    static String mergeManifests(List<Path> libDirs) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document app = f.newDocumentBuilder().parse(base.resolve("src/main/AndroidManifest.xml").toFile());
        Element root = app.getDocumentElement();
        // The app's package attribute is also returned as the package for the R classes and the
        // Robolectric config.
        String pkg = root.getAttribute("package");
        Element application = (Element) root.getElementsByTagName("application").item(0);
        for (Path lib : libDirs) {
            Path mf = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(mf)) continue;
            Element libRoot = f.newDocumentBuilder().parse(mf.toFile()).getDocumentElement();
            for (Node n : children(libRoot)) {
                String tag = n.getNodeName();
                // Permission elements merge at the manifest root, and a library's application
                // children merge into the app's application element.
                if (tag.equals("uses-permission") || tag.equals("permission")) mergeChild(root, (Element) n, app);
                if (tag.equals("application"))
                    for (Node c : children(n)) mergeChild(application, (Element) c, app);
            }
        }
        // Runs after merging, so tools: attributes carried in from libraries are removed as well.
        stripTools(root);
        Transformer t = TransformerFactory.newInstance().newTransformer();
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(app), new StreamResult(w));
        Path out = target.resolve("merged/AndroidManifest.xml");
        Files.createDirectories(out.getParent());
        // Every ${applicationId} placeholder, including ones copied from library manifests,
        // becomes the app package.
        Files.writeString(out, w.toString().replace("${applicationId}", pkg));
        return pkg;
    }

    /**
     * An element matches an existing child when both its tag and android:name are the same; on a
     * match its children are merged recursively instead of being added again.
     */
    static void mergeChild(Element parent, Element child, Document doc) {
        // An element without android:name yields "", so two unnamed elements with the same tag,
        // such as intent-filter, are merged into one.
        String name = child.getAttributeNS(ANDROID_NS, "name");
        for (Node n : children(parent)) {
            if (n.getNodeName().equals(child.getNodeName()) && ((Element) n).getAttributeNS(ANDROID_NS, "name").equals(name)) {
                for (Node c : children(child)) mergeChild((Element) n, (Element) c, doc);
                return;
            }
        }
        parent.appendChild(doc.importNode(child, true));
    }

    static void stripTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // Iterates backwards because the NamedNodeMap is live and shrinks as attributes are
        // removed.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Node a = attrs.item(i);
            if (TOOLS_NS.equals(a.getNamespaceURI()) || (a.getNodeName().equals("xmlns:tools"))) e.removeAttributeNode((Attr) a);
        }
        for (Node c : children(e)) stripTools((Element) c);
    }

    static List<Node> children(Node n) {
        List<Node> out = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c.getNodeType() == Node.ELEMENT_NODE) out.add(c);
        return out;
    }

    /** For each library package: an R class with the symbols of its R.txt, valued from the R.txt that aapt wrote. */
    static void writeLibraryRClasses(List<Path> libDirs, Path appRTxt, Path gen, String appPkg) throws Exception {
        // The app line "int id foo 0x7f..." becomes key "id foo" and value "int 0x7f..."; the
        // split limit of 4 keeps an int[] literal with spaces whole.
        Map<String, String> values = new HashMap<>(); // "type name" -> "javaType value"
        for (String line : Files.readAllLines(appRTxt)) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) values.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        Map<String, TreeMap<String, TreeSet<String>>> byPkg = new TreeMap<>();
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        for (Path lib : libDirs) {
            Path rtxt = lib.resolve("R.txt"), mf = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(mf)) continue;
            String pkg = f.newDocumentBuilder().parse(mf.toFile()).getDocumentElement().getAttribute("package");
            // Libraries with no package, or with the app's package, are skipped.
            if (pkg.isEmpty() || pkg.equals(appPkg)) continue;
            // TreeMaps and TreeSets give a sorted, repeatable output, and libraries that share a
            // package merge into one R class.
            TreeMap<String, TreeSet<String>> types = byPkg.computeIfAbsent(pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ", 4);
                if (p.length == 4) types.computeIfAbsent(p[1], k -> new TreeSet<>()).add(p[0] + " " + p[2]);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeSet<String>>> e : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeSet<String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (String sym : t.getValue()) {
                    String[] jn = sym.split(" ");
                    String v = values.get(t.getKey() + " " + jn[1]);
                    // A value is used only when its Java type matches; otherwise an int[] gets "{
                    // }" and an int gets 0.
                    String val = v != null && v.startsWith(jn[0] + " ") ? v.substring(jn[0].length() + 1)
                            : jn[0].equals("int[]") ? "{ }" : "0";
                    sb.append("    public static ").append(jn[0]).append(' ').append(jn[1]).append(" = ").append(val).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            // Package a.b.c is written to a/b/c/R.java under gen.
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }

    static void writeTestConfig(String pkg) throws IOException {
        Path out = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(out.getParent());
        // The paths are absolute because base is; android_merged_resources points at src/main/res,
        // not at the rewritten app-res copy.
        Files.writeString(out, "android_merged_manifest=" + target.resolve("merged/AndroidManifest.xml") + "\n"
                + "android_merged_resources=" + base.resolve("src/main/res") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=" + pkg + "\n");
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        // A missing directory yields an empty list, and sorting keeps the AAR order repeatable.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static List<Path> walk(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).collect(Collectors.toList()); }
    }

    static void copyTree(Path from, Path to) throws IOException {
        for (Path f : walk(from)) {
            // The relative path is turned into a string before resolve, so it also works when from
            // and to are on different file systems.
            Path out = to.resolve(from.relativize(f).toString());
            Files.createDirectories(out.getParent());
            Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order deletes entries below a directory before the directory itself.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
