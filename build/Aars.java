// Build helper: puts each AAR's classes.jar on the class path (target/classes) and compiles an R
// class for each AAR that has an R.txt, with one unique id per type/name.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * args[0] is the target folder; it must already hold an aars folder with the .aar files. Both the
 * extracted classes and the compiled R classes end up in target/classes.
 */
public class Aars {
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]), classes = target.resolve("classes"), gen = target.resolve("aar-r");
        Files.createDirectories(classes);
        // This map is shared by all AARs, so a type/name pair gets one id across the whole build.
        // For example, the first pair seen gets 0x7e000000 and the second gets 0x7e000001, because
        // size() is read before the new key goes in.
        Map<String, Integer> ids = new HashMap<>();
        List<String> sources = new ArrayList<>();
        // Holds the packages that already have an R class, so a second AAR with the same package
        // gets none.
        Set<String> done = new HashSet<>();
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(target.resolve("aars"), "*.aar")) {
            for (Path aar : aars) try (ZipFile zip = new ZipFile(aar.toFile())) {
                ZipEntry jar = zip.getEntry("classes.jar");
                if (jar != null) unzip(zip.getInputStream(jar), classes);
                ZipEntry rtxt = zip.getEntry("R.txt");
                if (rtxt == null || rtxt.getSize() == 0) continue;
                String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes());
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                if (!m.find() || !done.add(m.group(1))) continue;
                String pkg = m.group(1);
                Map<String, StringBuilder> types = new TreeMap<>();
                for (String line : new String(zip.getInputStream(rtxt).readAllBytes()).split("\n")) {
                    // A limit of 4 keeps a styleable array's whole brace list in p[3]. So "int[]
                    // styleable Foo { 0x1, 0x2 }" gives p[3] = "{ 0x1, 0x2 }", which then becomes
                    // new int[] { 0x1, 0x2 }.
                    String[] p = line.trim().split(" ", 4); // int type name value | int[] styleable name { ... }
                    if (p.length < 4) continue;
                    // Arrays and styleable ints keep the value written in R.txt; every other entry
                    // is renumbered from the shared id map.
                    String value = p[0].equals("int[]") || p[1].equals("styleable") ? p[3]
                        : String.valueOf(ids.computeIfAbsent(p[1] + "/" + p[2], k -> 0x7e000000 + ids.size()));
                    if (p[0].equals("int[]")) value = "new int[] " + value;
                    types.computeIfAbsent(p[1], k -> new StringBuilder())
                        .append("    public static ").append(p[0]).append(' ').append(p[2]).append(" = ").append(value).append(";\n");
                }
                // The TreeMap makes the nested classes come out sorted by type name.
                StringBuilder src = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
                types.forEach((t, body) -> src.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
                Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
                Files.createDirectories(file.getParent());
                Files.writeString(file, src.append("}\n"));
                sources.add(file.toString());
            }
        }
        List<String> javac = new ArrayList<>(List.of("-d", classes.toString(), "-nowarn"));
        javac.addAll(sources);
        // Null streams make the compiler use standard input, output and error, and a non-zero
        // result stops the build.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("R classes did not compile");
    }

    static void unzip(InputStream in, Path dir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName());
                if (e.isDirectory()) Files.createDirectories(out);
                else { Files.createDirectories(out.getParent()); Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
    }
}
