/*
 * Prepares a plain JVM build for Android code that uses AAR dependencies. It unpacks the AARs,
 * merges their jars into the class folders, edits library resources in place so the older aapt
 * accepts them, runs one aapt package call, derives library R classes from the resulting symbol
 * table, and writes the Robolectric config file. `run` drives these steps in a fixed order. The
 * framework attribute names are read before the resource rewrite, the rewrite happens before aapt
 * runs, and aapt's R.txt must exist before `writeLibraryR`. The only shared mutable state is
 * `rewrites`, which `count` fills during the rewrite and `run` prints at the end.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build helper that exec-maven-plugin runs in generate-sources as a JDK single-file program
 * ({@code java tools/AndroidPrep.java key=value ...}). It needs only the JDK and aapt.
 *
 * <ol>
 *   <li>Unpacks each AAR that maven-dependency-plugin copied, one folder per AAR.
 *   <li>Extracts classes.jar and libs/*.jar into the compile output folder (main and compile-only
 *       AARs) or the test output folder (test-only AARs), so javac and surefire see them with no
 *       extra class path.
 *   <li>Rewrites library resources that Debian's aapt (v1, Android 10, framework API 29) rejects.
 *   <li>Runs aapt over the app's res and every library's res. This writes R.java for the app's R
 *       package, the symbol table (R.txt) and the binary resource APK that Robolectric reads.
 *   <li>Writes an R class for every library package: the names in that AAR's R.txt with the ids
 *       of the app's symbol table, as AGP does.
 *   <li>Writes com/android/tools/test_config.properties, which Robolectric reads from the test
 *       class path.
 * </ol>
 */
public final class AndroidPrep {
  /**
   * Group 1 is the `package` value of the `<manifest>` start tag; DOTALL and the reluctant
   * `[^>]*?` let attributes span several lines without running past the tag.
   */
  private static final Pattern PACKAGE =
      Pattern.compile("<manifest\\b[^>]*?\\spackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL);
  /**
   * Group 1 is the number of a `-vNN` qualifier that ends the folder name or is followed by
   * another dash, e.g. "values-v31" gives 31.
   */
  private static final Pattern API_QUALIFIER = Pattern.compile("-v(\\d+)(?:-|$)");
  /**
   * Matches both `<id name="x"/>` and `<id name="x"></id>`; group 1 is the name.
   */
  private static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
  /**
   * Only bodies ending in `%` or `%p` match, e.g. "30%" or "-5%p"; a dimen such as "16dp" never
   * matches.
   */
  private static final Pattern FRACTION_DIMEN =
      Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
  /**
   * The leading `\s*` removes a definition's indentation together with it; the reluctant `.*?`
   * stops at the first closing tag, and DOTALL lets the body span lines.
   */
  private static final Pattern MACRO_DEF =
      Pattern.compile("\\s*<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL);
  private static final Pattern MACRO_REF = Pattern.compile("@macro/([\\w.]+)");
  /**
   * Matches any `<attr>` start tag naming an `android:` attribute; group 2 is "/" for a
   * self-closing tag, so a rewrite can keep the tag's form.
   */
  private static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*?name=\"android:(\\w+)\"[^>]*?(/?)>");
  /**
   * The leading whitespace is matched so that removing `format=` leaves no double space.
   */
  private static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");
  /**
   * Only items with a plain text value match; the leading whitespace goes with a removed item.
   */
  private static final Pattern STYLE_ITEM =
      Pattern.compile("\\s*<item\\s+name=\"android:(\\w+)\"\\s*>[^<]*</item>");
  /**
   * Matches `android:x="..."` attributes in non-values XML such as layouts; group 1 is the bare
   * name.
   */
  private static final Pattern XML_ATTRIBUTE = Pattern.compile("\\s+android:(\\w+)\\s*=\\s*\"[^\"]*\"");
  /**
   * Group 1 is the name from each `android:attr/` spec line in `aapt dump resources` output whose
   * id starts with 0x0101.
   */
  private static final Pattern FRAMEWORK_ATTR =
      Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/(\\w+):");

  /**
   * Maps a rewrite label to how often it happened; a TreeMap, so the final report is sorted by
   * label.
   */
  private final Map<String, Integer> rewrites = new TreeMap<>();

  /**
   * Each argument is split at its first '=', so "work=a=b" gives key "work" and value "a=b"; a
   * repeated key keeps its last value.
   */
  public static void main(String[] args) throws Exception {
    Map<String, String> opt = new LinkedHashMap<>();
    for (String arg : args) {
      int eq = arg.indexOf('=');
      if (eq < 0) throw new IllegalArgumentException("expected key=value, got " + arg);
      opt.put(arg.substring(0, eq), arg.substring(eq + 1));
    }
    new AndroidPrep().run(opt);
  }

  private void run(Map<String, String> opt) throws Exception {
    String aapt = req(opt, "aapt");
    Path framework = path(opt, "framework");
    // Only the version of folders to keep depends on this; it defaults to 29 when the option is
    // absent.
    int frameworkApi = Integer.parseInt(opt.getOrDefault("frameworkApi", "29"));
    String rPackage = req(opt, "rPackage");
    Path work = path(opt, "work");
    // Clearing the work folder stops AARs removed since the last run from leaving unpacked folders
    // behind.
    deleteTree(work);

    // Only the main AARs feed resources and R classes; test and compile-only AARs contribute jars
    // alone.
    List<Path> mainLibs = unpackAll(path(opt, "mainAars"), work.resolve("main"), path(opt, "classes"));
    unpackAll(path(opt, "testAars"), work.resolve("test"), path(opt, "testClasses"));
    // Compile-only AARs: their classes, not their resources
    unpackAll(path(opt, "compileAars"), work.resolve("compile"), path(opt, "classes"));
    // The attribute names come from aapt's dump of the framework before any file is edited; the
    // rewrite only touches the copies under work/main.
    adaptForOldAapt(mainLibs, frameworkAttrs(aapt, framework), frameworkApi);

    List<String> libRes = new ArrayList<>();
    List<String> libAssets = new ArrayList<>();
    Map<String, Path> extraPackages = new LinkedHashMap<>(); // R package -> unpacked AAR
    for (Path lib : mainLibs) {
      Path res = lib.resolve("res");
      Path rTxt = lib.resolve("R.txt");
      Path manifest = lib.resolve("AndroidManifest.xml");
      if (hasFiles(res)) libRes.addAll(List.of("-S", res.toString()));
      if (hasFiles(lib.resolve("assets"))) libAssets.addAll(List.of("-A", lib.resolve("assets").toString()));
      // A library needs an R class when it has resource files or a non-empty R.txt; an AAR with
      // only classes gets none.
      boolean usesR = hasFiles(res) || (Files.isRegularFile(rTxt) && Files.size(rTxt) > 0);
      if (usesR && Files.isRegularFile(manifest)) {
        Matcher m = PACKAGE.matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        // Skips libraries whose package is the app's own R package, because aapt writes that R.
        // `putIfAbsent` keeps the first library in sorted order when several AARs share a package.
        if (m.find() && !m.group(1).equals(rPackage)) extraPackages.putIfAbsent(m.group(1), lib);
      }
    }

    Path gen = path(opt, "genDir");
    Path apk = path(opt, "apk");
    // Clearing gen removes R.java files of libraries that are no longer present.
    deleteTree(gen);
    Files.createDirectories(gen);
    Files.createDirectories(apk.getParent());
    // Deleting the old APK first means no stale APK remains when aapt fails, since `exec` then
    // throws.
    Files.deleteIfExists(apk);

    // `-m` makes package folders under `-J`; `--auto-add-overlay` lets later `-S` folders add
    // resources the earlier ones lack instead of failing.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
        "-M", path(opt, "manifest").toString(), "-I", framework.toString(),
        "-S", path(opt, "res").toString()));
    cmd.addAll(libRes); // app first: with several -S, the first match (left to right) wins
    Path assets = path(opt, "assets");
    if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
    cmd.addAll(libAssets);
    // aapt writes R.txt into this folder, and `readSymbols` reads it back after the call.
    Path symbols = work.resolve("symbols");
    Files.createDirectories(symbols);
    cmd.addAll(List.of("-J", gen.toString(), "--custom-package", rPackage,
        "--output-text-symbols", symbols.toString(), "-F", apk.toString()));
    // aapt's output is echoed; a non-zero exit throws and stops the build before any library R is
    // written.
    exec(cmd, true);

    // Library R classes, as AGP makes them: each library's own R.txt names, the app's final ids.
    Map<String, String> appSymbols = readSymbols(symbols.resolve("R.txt"));
    // Each library R uses the app's final ids, so a resource has the same value in every R class.
    for (Map.Entry<String, Path> lib : extraPackages.entrySet()) {
      writeLibraryR(gen, lib.getKey(), lib.getValue().resolve("R.txt"), appSymbols);
    }

    Path testConfig = path(opt, "testConfig");
    Files.createDirectories(testConfig.getParent());
    // `slashes` turns Windows backslashes into '/', because a properties file treats a backslash
    // as an escape.
    Files.writeString(testConfig,
        "# written by tools/AndroidPrep.java; read by Robolectric's DefaultManifestFactory\n"
            + "android_merged_manifest=" + slashes(path(opt, "manifest")) + "\n"
            + "android_resource_apk=" + slashes(apk) + "\n"
            + "android_custom_package=" + rPackage + "\n",
        StandardCharsets.UTF_8);
    System.out.println("[AndroidPrep] " + mainLibs.size() + " main AARs, " + extraPackages.size()
        + " library R packages, resource APK " + apk);
    if (!rewrites.isEmpty()) System.out.println("[AndroidPrep] rewrites for aapt v1: " + rewrites);
  }

  /** Unpacks every *.aar under {@code aarDir}; returns the unpacked folders in a stable order. */
  private static List<Path> unpackAll(Path aarDir, Path workDir, Path classesDir) throws IOException {
    List<Path> out = new ArrayList<>();
    // A missing folder yields an empty list, and no class folder is created for it.
    if (!Files.isDirectory(aarDir)) return out;
    List<Path> aars;
    try (Stream<Path> s = Files.walk(aarDir)) {
      // Sorting makes the order stable across runs. That order decides which library wins
      // `putIfAbsent` and the order of the library `-S` arguments.
      aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    Files.createDirectories(classesDir);
    for (Path aar : aars) {
      // The relative path keeps subfolders, so "g/x.aar" unpacks to workDir/g/x and two same-named
      // AARs in different folders do not collide.
      String rel = aarDir.relativize(aar).toString();
      Path dest = workDir.resolve(rel.substring(0, rel.length() - ".aar".length()));
      Files.createDirectories(dest);
      try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(aar))) {
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
          String name = e.getName();
          if (e.isDirectory()) continue;
          // All jars are merged into one folder; a class file with the same name in a later AAR
          // overwrites the earlier one.
          if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
            extractJar(zin, classesDir);
          } else if (name.equals("AndroidManifest.xml") || name.equals("R.txt")
              || name.startsWith("res/") || name.startsWith("assets/")) {
            // `safe` rejects entries that would land outside `dest`; other entries, such as
            // proguard files, are skipped.
            copy(zin, safe(dest, name));
          }
        }
      }
      out.add(dest);
    }
    return out;
  }

  /** Copies the class files (and other resources) of a nested jar into {@code classesDir}. */
  private static void extractJar(InputStream jarBytes, Path classesDir) throws IOException {
    ZipInputStream jar = new ZipInputStream(jarBytes); // not closed: that would close the AAR stream
    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
      String name = e.getName();
      // Skips the module descriptor, multi-release copies, the jar manifest and signature files.
      // These describe one jar rather than its classes, and in the merged folder later copies
      // would overwrite earlier ones.
      if (e.isDirectory() || name.equals("module-info.class") || name.startsWith("META-INF/versions/")
          || name.equals("META-INF/MANIFEST.MF") || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) {
        continue;
      }
      copy(jar, safe(classesDir, name));
    }
  }

  /**
   * Rewrites what AGP/aapt2 put into AAR resources but Debian's aapt (v1, framework API 29) rejects.
   * Each rewrite is counted and printed.
   */
  private void adaptForOldAapt(List<Path> libs, Set<String> frameworkAttrs, int frameworkApi)
      throws IOException {
    List<Path> resDirs = new ArrayList<>();
    for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) resDirs.add(lib.resolve("res"));

    // Folders for newer platforms (values-v31 etc.) reference framework resources that API 29's
    // framework-res.apk lacks (@android:color/system_neutral1_1000 ...). Tests then see the
    // resources of the newest API level up to frameworkApi.
    for (Path res : resDirs) {
      // `Files.list` looks only at the top-level qualifier folders, not at the files inside them.
      try (Stream<Path> s = Files.list(res)) {
        for (Path dir : (Iterable<Path>) s::iterator) {
          Matcher m = API_QUALIFIER.matcher(dir.getFileName().toString());
          // With frameworkApi 29, "values-v31" (31 > 29) is deleted, while "values-v21" and
          // unqualified folders stay.
          if (m.find() && Integer.parseInt(m.group(1)) > frameworkApi) {
            deleteTree(dir);
            count("dropped res folder -v" + m.group(1));
          }
        }
      }
    }

    // Sorted so that files are processed and rewrites counted in the same order on every run.
    List<Path> xmlFiles = new ArrayList<>();
    for (Path res : resDirs) {
      try (Stream<Path> s = Files.walk(res)) {
        s.filter(p -> p.toString().endsWith(".xml")).sorted().forEach(xmlFiles::add);
      }
    }
    // <macro> (aapt2 4.1+) is a compile-time alias: inline it.
    Map<String, String> macros = new HashMap<>();
    // Definitions from all libraries are collected before any file is rewritten, so a reference in
    // one library can use a macro defined in another; a later file's same-named macro replaces an
    // earlier one.
    for (Path f : xmlFiles) {
      if (!isValues(f)) continue;
      Matcher m = MACRO_DEF.matcher(Files.readString(f, StandardCharsets.UTF_8));
      while (m.find()) macros.put(m.group(1), m.group(2).trim());
    }

    for (Path f : xmlFiles) {
      String xml = Files.readString(f, StandardCharsets.UTF_8);
      String before = xml;
      // Values files get tag rewrites; every other XML file (layouts, drawables and so on) gets
      // attribute rewrites.
      if (isValues(f)) {
        xml = replace(MACRO_DEF, xml, m -> "", "removed <macro> definition");
        // "Found tag id where item is expected"
        xml = replace(ID_TAG, xml, m -> "<item type=\"id\" name=\"" + m.group(1) + "\"/>", "<id> -> <item type=id>");
        // "Fraction types not allowed" (e.g. <dimen name="m3_fab_corner_size">30%</dimen>)
        xml = replace(FRACTION_DIMEN, xml,
            m -> "<item type=\"dimen\" name=\"" + m.group(1) + "\" format=\"fraction\">" + m.group(2) + "</item>",
            "fraction <dimen> -> <item format=fraction>");
        // The label is null here because the lambda counts its two cases itself.
        xml = replace(ATTR_TAG, xml, m -> {
          String attr = m.group(1);
          if (!frameworkAttrs.contains(attr)) {
            // "In <declare-styleable> ColorStateListItem, unable to find attribute android:lStar":
            // a local attr keeps the R field name (ColorStateListItem_android_lStar) libraries use.
            count("styleable android:" + attr + " -> local attr android_" + attr);
            // E.g. `<attr name="android:lStar"/>` becomes `<attr name="android_lStar"
            // format="..."/>`, with group 2 keeping the "/".
            return "<attr name=\"android_" + attr
                + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"" + m.group(2) + ">";
          }
          String tag = m.group();
          String stripped = FORMAT.matcher(tag).replaceAll("");
          // "Attribute android:alpha has already been defined": the framework owns the format.
          if (!stripped.equals(tag)) count("dropped format= on android: attr reference");
          return stripped;
        }, null);
        // aapt cannot resolve style items for `android:` attributes that the framework lacks, so
        // those items are removed and known ones stay unchanged.
        xml = replace(STYLE_ITEM, xml,
            m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "", "dropped style item for unknown android: attr");
      } else {
        // aapt v1 resolves @id/x only if x already exists; @+id/x creates it when needed.
        xml = replace(Pattern.compile("\"@id/"), xml, m -> "\"@+id/", "@id/ -> @+id/ in XML files");
        // The same filter as for style items, applied to XML attributes.
        xml = replace(XML_ATTRIBUTE, xml,
            m -> frameworkAttrs.contains(m.group(1)) ? m.group() : "", "dropped XML attribute for unknown android: attr");
      }
      // Runs on every file; an undefined macro makes `expandMacro` throw and stops the build.
      xml = replace(MACRO_REF, xml, m -> expandMacro(macros, m.group(1), 0), "inlined @macro/ reference");
      // Only changed files are written back.
      if (!xml.equals(before)) Files.writeString(f, xml, StandardCharsets.UTF_8);
    }
  }

  /** Reads aapt's R.txt: "int attr foo 0x7f010000" -> key "int attr foo", value "0x7f010000". */
  private static Map<String, String> readSymbols(Path rTxt) throws IOException {
    // LinkedHashMap keeps the file's line order, which later fixes the order of fields in each
    // library R.
    Map<String, String> symbols = new LinkedHashMap<>();
    for (String line : Files.readAllLines(rTxt, StandardCharsets.UTF_8)) {
      // The limit of 4 keeps an `int[]` value with spaces whole, e.g. "int[] styleable Foo { 0x1,
      // 0x2 }" gives key "int[] styleable Foo" and value "{ 0x1, 0x2 }"; lines with fewer parts
      // are skipped.
      String[] parts = line.trim().split(" ", 4);
      if (parts.length == 4) symbols.put(parts[0] + " " + parts[1] + " " + parts[2], parts[3]);
    }
    return symbols;
  }

  /**
   * Writes gen/<pkg as folders>/R.java, with one nested class per resource type. Names come from
   * the library's R.txt and values from the app's symbols.
   */
  private void writeLibraryR(Path gen, String pkg, Path libRTxt, Map<String, String> app) throws IOException {
    // Without an R.txt in the AAR, fall back to every symbol of the app.
    Set<String> wanted = Files.isRegularFile(libRTxt) ? readSymbols(libRTxt).keySet() : app.keySet();
    // Keyed by resource type (attr, id, styleable ...) in first-seen order.
    Map<String, StringBuilder> classes = new LinkedHashMap<>();
    for (String key : wanted) {
      String value = app.get(key);
      if (value == null) {
        // e.g. a resource that exists only in a dropped values-v31 folder
        count("library R symbol without a resource (left out)");
        continue;
      }
      String[] k = key.split(" ");
      // The R.txt value becomes the Java initializer as it stands; an `int[]` value is an array
      // initializer, with a space added after "{".
      String javaValue = k[0].equals("int[]") ? value.replace("{", "{ ").trim() : value;
      // E.g. key "int attr colorPrimary" adds `public static final int colorPrimary = <app id>;`
      // to nested class `attr`.
      classes.computeIfAbsent(k[1], t -> new StringBuilder())
          .append("    public static final ").append(k[0]).append(' ').append(k[2])
          .append(" = ").append(javaValue).append(";\n");
    }
    StringBuilder src = new StringBuilder("/* Generated by tools/AndroidPrep.java from the library's R.txt. */\n")
        .append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> c : classes.entrySet()) {
      src.append("  public static final class ").append(c.getKey()).append(" {\n    private ")
          .append(c.getKey()).append("() {}\n").append(c.getValue()).append("  }\n");
    }
    src.append("}\n");
    // E.g. package "a.b" is written to gen/a/b/R.java.
    Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, src, StandardCharsets.UTF_8);
  }

  /**
   * Returns the replacement text for one match.
   */
  private interface Rewrite {
    String apply(Matcher m);
  }

  /**
   * Counts `label` only when the replacement differs from the match, so matches kept unchanged are
   * not counted. `quoteReplacement` keeps '$' and '\' in the text literal.
   */
  private String replace(Pattern p, String text, Rewrite rewrite, String label) {
    Matcher m = p.matcher(text);
    StringBuilder sb = new StringBuilder();
    while (m.find()) {
      String replacement = rewrite.apply(m);
      if (label != null && !replacement.equals(m.group())) count(label);
      m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static String expandMacro(Map<String, String> macros, String name, int depth) {
    String value = macros.get(name);
    if (value == null || depth > 10) throw new IllegalStateException("cannot expand @macro/" + name);
    Matcher m = MACRO_REF.matcher(value);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(expandMacro(macros, m.group(1), depth + 1)));
    m.appendTail(sb);
    return sb.toString();
  }

  private void count(String what) {
    rewrites.merge(what, 1, Integer::sum);
  }

  /**
   * True for any file whose folder name starts with "values", e.g. res/values-night/x.xml; false
   * for res/layout/x.xml.
   */
  private static boolean isValues(Path f) {
    return f.getParent().getFileName().toString().startsWith("values");
  }

  /** Public attribute names of the framework-res.apk that aapt compiles against. */
  private static Set<String> frameworkAttrs(String aapt, Path framework) throws Exception {
    Set<String> attrs = new HashSet<>();
    Matcher m = FRAMEWORK_ATTR.matcher(exec(List.of(aapt, "dump", "resources", framework.toString()), false));
    while (m.find()) attrs.add(m.group(1));
    // Fewer than 1000 names means the dump was not read as expected. Failing here prevents the
    // rewrite from treating nearly every framework attribute as unknown and dropping it.
    if (attrs.size() < 1000) throw new IllegalStateException("could not read attrs of " + framework);
    return attrs;
  }

  /**
   * The input stream is left open so the caller's zip stream can move on to its next entry; an
   * existing target is overwritten.
   */
  private static void copy(InputStream in, Path target) throws IOException {
    Files.createDirectories(target.getParent());
    try (OutputStream o = Files.newOutputStream(target)) {
      in.transferTo(o);
    }
  }

  /**
   * Resolves and normalizes the entry, then checks the prefix, so "../x" throws instead of writing
   * outside `dir`.
   */
  private static Path safe(Path dir, String entry) {
    Path p = dir.resolve(entry).normalize();
    if (!p.startsWith(dir.normalize())) throw new IllegalStateException("bad zip entry " + entry);
    return p;
  }

  /**
   * A folder that holds only empty subfolders counts as having no files.
   */
  private static boolean hasFiles(Path dir) throws IOException {
    if (!Files.isDirectory(dir)) return false;
    try (Stream<Path> s = Files.walk(dir)) {
      return s.anyMatch(Files::isRegularFile);
    }
  }

  /**
   * stderr is merged into stdout and read fully before `waitFor`, so the process does not block on
   * a full pipe; on failure the output goes to stderr before the throw.
   */
  private static String exec(List<String> cmd, boolean echo) throws IOException, InterruptedException {
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (rc != 0) {
      System.err.println(output);
      throw new IllegalStateException("exit code " + rc + ": " + String.join(" ", cmd));
    }
    if (echo && !output.isBlank()) System.out.println(output.strip());
    return output;
  }

  /**
   * Sorting in reverse puts every child before its parent, so each folder is empty by the time it
   * is deleted.
   */
  private static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) return;
    try (Stream<Path> s = Files.walk(dir)) {
      for (Path p : (Iterable<Path>) s.sorted((a, b) -> b.compareTo(a))::iterator) Files.delete(p);
    }
  }

  /**
   * An empty value counts as missing.
   */
  private static String req(Map<String, String> opt, String key) {
    String v = opt.get(key);
    if (v == null || v.isEmpty()) throw new IllegalArgumentException("missing " + key + "=...");
    return v;
  }

  /**
   * Relative paths resolve against the working directory and are normalized, so later prefix
   * checks and `relativize` see clean absolute paths.
   */
  private static Path path(Map<String, String> opt, String key) {
    return Paths.get(req(opt, key)).toAbsolutePath().normalize();
  }

  private static String slashes(Path p) {
    return p.toString().replace('\\', '/');
  }
}
