/*
 * Builds the test resources in one pass. It collects the unpacked AAR folders, merges one library
 * manifest into the app's, and runs aapt once over the app's res/ and every AAR's res/. It then
 * compares the hand-written app R.java with the ids aapt assigned and deletes aapt's app R. Next
 * it patches lStar into the remaining R files and writes the properties file pointing at the
 * merged manifest and resource package. The id check has to run before the generated app R is
 * deleted.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Build step of app/ (run with `java tools/Aapt.java ROOT TARGET`): packages the resources with Debian's aapt v1.
 * - TARGET/aapt/AndroidManifest.xml: ROOT/src/main/AndroidManifest.xml with ui-test-manifest's activity
 *   (androidx.activity.ComponentActivity, which createComposeRule() starts) merged in;
 * - TARGET/aapt/resources.ap_: that manifest (less foregroundServiceType, which aapt v1 cannot read) compiled with ROOT/src/main/res and the res/ of every AAR that Aars.java
 *   unpacked under ROOT/deps/target/aar and ROOT/testdeps/target/aar;
 * - TARGET/generated-sources/aapt: the R classes of the AAR packages (android:lStar put back into ColorStateListItem);
 *   the generated app R is checked against the given src/main/java/app/galretro/android/R.java and dropped;
 * - TARGET/aapt/config/com/android/tools/test_config.properties: where Robolectric finds the two above.
 */
public class Aapt {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String PACKAGE = "app.galretro.android";
    static final String LSTAR = "0x01010647";

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize(), target = Path.of(args[1]).toAbsolutePath();
        Path out = target.resolve("aapt"), gen = target.resolve("generated-sources/aapt");
        // Clearing the output first means no R class from an earlier run with another AAR set
        // survives into the later walk over gen.
        deleteTree(gen);
        Files.createDirectories(gen);
        Files.createDirectories(out);

        List<Path> aars = new ArrayList<>();
        for (String set : List.of("deps", "testdeps")) {
            Path dir = root.resolve(set + "/target/aar");
            // Sorting fixes the order of the -S folders across runs: deps first, then testdeps,
            // each by name.
            if (Files.isDirectory(dir)) try (Stream<Path> s = Files.list(dir)) { s.sorted().forEach(aars::add); }
        }

        String manifest = read(root.resolve("src/main/AndroidManifest.xml"));
        for (Path aar : aars) {
            if (!aar.getFileName().toString().startsWith("ui-test-manifest")) continue;
            // (?s) lets the greedy group run across lines from the first application tag to the
            // last closing tag. Only the inner elements are spliced in. The replace inserts them
            // before every closing application tag in the app manifest.
            Matcher m = Pattern.compile("(?s)<application[^>]*>(.*)</application>").matcher(read(aar.resolve("AndroidManifest.xml")));
            if (m.find()) manifest = manifest.replace("</application>", m.group(1).trim() + "\n    </application>");
        }
        Path merged = out.resolve("AndroidManifest.xml"), compiled = out.resolve("compiled/AndroidManifest.xml");
        Files.writeString(merged, manifest);
        // aapt v1 knows the framework of API 29, which has no foregroundServiceType "microphone" (API 30)
        Files.createDirectories(compiled.getParent());
        // Only the copy handed to aapt loses the attribute, together with the whitespace before
        // it. The merged copy keeps it for Robolectric.
        Files.writeString(compiled, manifest.replaceAll("\\s*android:foregroundServiceType=\"[^\"]*\"", ""));

        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", compiled.toString(), "-I", FRAMEWORK, "-J", gen.toString(),
                "-F", out.resolve("resources.ap_").toString(), "-S", root.resolve("src/main/res").toString()));
        Set<String> packages = new TreeSet<>();
        for (Path aar : aars) {
            // --auto-add-overlay lets these later -S folders add new resources, not just override
            // ones already defined.
            if (Files.isDirectory(aar.resolve("res"))) { cmd.add("-S"); cmd.add(aar.resolve("res").toString()); }
            Path rtxt = aar.resolve("R.txt");
            // Only AARs with a non-empty R.txt get an R class. Their manifest package names go to
            // --extra-packages, and the TreeSet drops duplicates.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(aar.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        packages.remove(PACKAGE);
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's output to this build's console, and waitFor blocks until aapt
        // exits.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // The app keeps the given R.java: its ids must be the ones aapt assigned.
        Path appR = gen.resolve(PACKAGE.replace('.', '/') + "/R.java");
        String generated = read(appR);
        Matcher field = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-f]+);").matcher("");
        Map<String, Integer> ids = new HashMap<>();
        for (String type : List.of("color", "drawable", "mipmap")) {
            // The lazy group stops at the first closing brace indented four spaces, which closes
            // the nested class. Only color, drawable and mipmap ids are collected, so any other
            // type in the given R.java finds null and fails.
            Matcher cls = Pattern.compile("(?s)class " + type + " \\{(.*?)\\n    \\}").matcher(generated);
            if (!cls.find()) throw new IllegalStateException("no R." + type + " generated");
            field.reset(cls.group(1));
            while (field.find()) ids.put(type + "." + field.group(1), Integer.decode(field.group(2)));
        }
        // A class match sets the current type, and each int match is checked under it. For
        // example, a decimal 2130837504 under class drawable equals a generated drawable value of
        // 0x7f020000.
        Matcher given = Pattern.compile("class (\\w+)|int (\\w+) = (\\d+);")
                .matcher(read(root.resolve("src/main/java/" + PACKAGE.replace('.', '/') + "/R.java")));
        int checked = 0;
        for (String type = ""; given.find(); ) {
            if (given.group(1) != null) { type = given.group(1); continue; }
            String name = type + "." + given.group(2);
            if (!Integer.valueOf(given.group(3)).equals(ids.get(name)))
                throw new IllegalStateException("R." + name + " is " + given.group(3) + " in R.java, aapt gave " + ids.get(name));
            checked++;
        }
        // With zero matches, no id would be checked at all.
        if (checked == 0) throw new IllegalStateException("no ids read from R.java");
        // Deleting the generated file leaves the given R.java as the only app R class.
        Files.delete(appR);

        try (Stream<Path> s = Files.walk(gen)) {
            // The paths are collected first, so the files are rewritten after the walk has
            // finished listing them.
            for (Path r : s.filter(f -> f.toString().endsWith("R.java")).collect(Collectors.toList()))
                Files.writeString(r, putBackLStar(read(r)));
        }

        Path config = out.resolve("config/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + merged + "\nandroid_resource_apk="
                + out.resolve("resources.ap_") + "\nandroid_custom_package=" + PACKAGE + "\n");
    }

    /** aapt v1 drops android:lStar (API 31) from ColorStateListItem: add its id back in order and renumber the indices. */
    static String putBackLStar(String r) {
        Matcher a = Pattern.compile("int\\[\\] ColorStateListItem = \\{([^}]*)\\};").matcher(r);
        // Returning early when the id is already present makes a second call change nothing.
        if (!a.find() || a.group(1).contains(LSTAR)) return r;
        List<String> ids = Arrays.stream(a.group(1).split(",")).map(String::trim).filter(x -> !x.isEmpty())
                .collect(Collectors.toList());
        int at = 0;
        while (at < ids.size() && Long.decode(ids.get(at)) < Long.decode(LSTAR)) at++;
        ids.add(at, LSTAR);
        r = r.substring(0, a.start(1)) + "\n            " + String.join(", ", ids) + "\n        " + r.substring(a.end(1));
        Matcher f = Pattern.compile("int ColorStateListItem_(\\w+)\\s*=\\s*(\\d+);").matcher(r);
        StringBuilder sb = new StringBuilder();
        while (f.find()) {
            int i = Integer.parseInt(f.group(2));
            // Indices at or after the insertion point move up by one. In the example, 2 becomes 3,
            // and the spaces around = are dropped.
            f.appendReplacement(sb, "int ColorStateListItem_" + f.group(1) + "=" + (i >= at ? i + 1 : i) + ";");
        }
        f.appendTail(sb);
        // The new field goes before the first ColorStateListItem_ field, and $1 puts back the
        // matched prefix.
        return sb.toString().replaceFirst("(public static final int ColorStateListItem_)",
                "public static final int ColorStateListItem_android_lStar=" + at + ";\n        $1");
    }

    static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes children before their parent folders, so each folder is empty
            // when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
