import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Build step of deps/ and testdeps/ (run with `java tools/Aars.java AARS CLASSES OUT`): for each AAR in AARS, its
 * classes.jar and libs/*.jar are unpacked into CLASSES (each META-INF/*.kotlin_module renamed after the AAR, so that
 * the modules of different AARs don't overwrite one another), and its res/, R.txt and AndroidManifest.xml go to
 * OUT/NAME for aapt. Values are written the way Debian's aapt v1 reads them: `<id name="x"/>` becomes
 * `<item name="x" type="id"/>`, and android:lStar (newer than its framework) is left out; Aapt.java puts lStar back.
 */
public class Aars {
    public static void main(String[] args) throws IOException {
        Path aars = Path.of(args[0]), classes = Path.of(args[1]), out = Path.of(args[2]);
        File[] files = aars.toFile().listFiles((d, n) -> n.endsWith(".aar"));
        if (files == null) return;
        for (File aar : files) {
            String name = aar.getName().replace(".aar", "");
            Path dir = out.resolve(name), done = dir.resolve(".done");
            if (Files.exists(done)) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        String tag = n.equals("classes.jar") ? name : name + "-" + Path.of(n).getFileName();
                        unjar(zip.getInputStream(e), classes, tag);
                    } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        Path to = dir.resolve(n);
                        Files.createDirectories(to.getParent());
                        byte[] b = zip.getInputStream(e).readAllBytes();
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            String s = new String(b, StandardCharsets.UTF_8)
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                    .replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
                            b = s.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(to, b);
                    }
                }
            }
            Files.createDirectories(dir);
            Files.createFile(done);
        }
    }

    static void unjar(InputStream in, Path classes, String tag) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory()) continue;
            if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) n = "META-INF/" + tag + ".kotlin_module";
            Path to = classes.resolve(n);
            Files.createDirectories(to.getParent());
            Files.copy(jar, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
