// Build step (run by exec-maven-plugin as a single-file program): unpacks the AARs that
// maven-dependency-plugin copied to target/aar and target/aar-test, puts their classes in
// target/classes (test-only ones in target/test-classes), mends their resources for Debian's
// aapt 10 and runs it, which writes target/resources.ap_ and the R classes.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class Aar {
    public static void main(String[] args) throws Exception {
        // args[0] is the project directory. runtime holds the AAR file names found in target/aar,
        // and these decide below which AARs count as app dependencies and which as test-only.
        Path base = Paths.get(args[0]), target = base.resolve("target"), unpacked = target.resolve("aar-unpacked");
        Set<String> runtime = new TreeSet<>(names(target.resolve("aar")));
        // -m with -J writes the R.java files, and -I points at the framework resources so that
        // android: references resolve. With several -S folders, the first match from the left
        // wins, so the app's own res, listed first, takes precedence over every library folder
        // added later.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-J", target.resolve("generated-sources/aapt").toString(),
            "-F", target.resolve("resources.ap_").toString(),
            "-S", base.resolve("src/main/res").toString()));
        List<String> packages = new ArrayList<>();
        // Loops over the names in target/aar-test. A name also found in target/aar counts as
        // runtime and is read from there. An AAR present only in target/aar is not processed.
        for (String name : names(target.resolve("aar-test"))) {
            boolean main = runtime.contains(name);
            Path dir = unpacked.resolve(name), classes = target.resolve(main ? "classes" : "test-classes");
            try (ZipFile aar = new ZipFile(target.resolve(main ? "aar" : "aar-test").resolve(name).toFile())) {
                for (ZipEntry e : Collections.list(aar.entries())) {
                    if (e.isDirectory()) continue;
                    Path out = dir.resolve(e.getName());
                    Files.createDirectories(out.getParent());
                    try (InputStream in = aar.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                    // The AAR's classes.jar and each jar directly under libs/ are merged into one
                    // folder. A later file of the same name replaces an earlier one, following the
                    // sorted AAR order and each zip's entry order.
                    if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar")) jar(out, classes);
                }
            }
            // Test-only AARs add classes but no resources and no R class.
            if (!main) continue;
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) { mend(res); aapt.add("-S"); aapt.add(res.toString()); }
            Path rtxt = dir.resolve("R.txt");
            // Only libraries with a non-empty R.txt get an R class. Their manifest package joins
            // --extra-packages, so aapt also writes an R.java in that package, using the same ids
            // as the app's.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        aapt.add("--extra-packages");
        // Two libraries give a value such as a.b:c.d. With none, aapt receives an empty string
        // here.
        aapt.add(String.join(":", packages));
        Files.createDirectories(target.resolve("generated-sources/aapt"));
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        // aapt's own messages have already reached the console through inheritIO. A non-zero exit
        // code stops the build here.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        Path gen = target.resolve("generated-sources/aapt");
        // The app keeps its own R.java with the first commit's ids (res/values/public.xml).
        Files.deleteIfExists(gen.resolve("gg/dorvaza/app/R.java"));
        try (var files = Files.walk(gen)) {
            // The regex captures the index, so a line ending "int ColorStateListItem_lStar = 3;"
            // gains "public static final int ColorStateListItem_android_lStar = 3;" right after
            // it, on the same line.
            for (Path r : files.filter(f -> f.getFileName().toString().equals("R.java")).toList()) {
                // aapt 10 lacks android:lStar (API 31); core reads it at the index of the app's lStar.
                String s = Files.readString(r).replaceAll(
                    "(public static (?:final )?int ColorStateListItem_lStar\\s*=\\s*(\\d+);)",
                    "$1 public static final int ColorStateListItem_android_lStar = $2;");
                Files.writeString(r, s);
            }
        }
    }

    static List<String> names(Path dir) throws IOException {
        // A missing folder counts as no AARs, so a build with no test AARs still runs.
        if (!Files.isDirectory(dir)) return List.of();
        try (var s = Files.list(dir)) { return s.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".aar")).sorted().toList(); }
    }

    static void jar(Path jar, Path classes) throws IOException {
        try (ZipFile z = new ZipFile(jar.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                String n = e.getName();
                // Skips directories, module-info.class, versioned classes under META-INF/versions
                // and signature files. Other META-INF entries, such as MANIFEST.MF, are still
                // copied and replace each other.
                if (e.isDirectory() || n.equals("module-info.class") || n.startsWith("META-INF/versions/")
                    || n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
                Path out = classes.resolve(n);
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }

    // aapt 10 knows API 29: aapt2's short id form and android:lStar (API 31) are rewritten.
    static void mend(Path res) throws IOException {
        try (var files = Files.walk(res)) {
            for (Path f : files.filter(x -> x.toString().endsWith(".xml")).toList()) {
                String s = Files.readString(f);
                // Rewrites <id name="x"/> as <item type="id" name="x"/>. It drops lStar attribute
                // declarations, style items that set android:lStar, and android:lStar attributes
                // together with the whitespace before them.
                String t = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "")
                    .replaceAll("<item name=\"android:lStar\">[^<]*</item>", "")
                    .replaceAll("\\s+android:lStar=\"[^\"]*\"", "");
                // Only changed files are written back, so untouched XML keeps its modification
                // time.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }
}
