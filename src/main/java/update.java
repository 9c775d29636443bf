/*
 * Copies Java test files from a tests checkout into the matching homework project folders, then
 * patches each project's build and IDE settings. main walks the tests folder for directories whose
 * path ends in a week/homework tag, such as w05h01. It collects each directory's .java files
 * through getFiles. For each tag it derives a project path, copies the files in (each copy also
 * lists itself in that project's .gitignore), adds JUnit dependencies to build.gradle and adds a
 * changelist to workspace.xml. Errors are swallowed silently.
 */
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Stream;

public class update {
    private final static String path_to_tests = "./pgdp2223-tests";
    /**
     * Not final because main appends args[0], e.g. "abc" gives "./pgdp2223w00h00-abc".
     */
    private static String path_to_homeworks = "./pgdp2223w00h00-";
    private final static String dependencies = "dependencies {";
    private final static String jupiter = "implementation 'org.junit.jupiter:junit-jupiter:5.9.1'";
    private final static String jParams = "implementation 'org.junit.jupiter:junit-jupiter-params:5.9.1'";
    /**
     * The escaped dollars work both as a regex pattern and as replacement text, so the written XML
     * reads $PROJECT_DIR$ literally.
     */
    private final static String xmlGitignore = "<change beforePath=\"\\$PROJECT_DIR\\$/.gitignore\" beforeDir=\"false\" afterPath=\"\\$PROJECT_DIR\\$/.gitignore\" afterDir=\"false\" />";
    private final static String xmlGradle = "<change beforePath=\"\\$PROJECT_DIR\\$/build.gradle\" beforeDir=\"false\" afterPath=\"\\$PROJECT_DIR\\$/build.gradle\" afterDir=\"false\" />";
    private final static String xmlHeader = "<list default=\"false\" id=\"69420420-6969-6969-6969-694206942069\" name=\"Do not touch\" comment=\"Do not commit! This saves the changes to gradle and git for the tests\">";
    private final static String xmlComponent = "<component name=\"ChangeListManager\">";

    public static void main (String[] args) {
        // Without an argument this throws before any work is done.
        path_to_homeworks = path_to_homeworks.concat(args[0]);
        HashMap<String, ArrayList<File>> files = new HashMap<>();

        try (Stream<Path> paths = Files.walk(Path.of(path_to_tests))) {
            // matches must cover the whole path, so only directories ending in the tag qualify;
            // the key drops the tests root and slash, e.g. "./pgdp2223-tests/w05h01" becomes
            // "w05h01".
            paths.filter(path -> path.toString().matches(".*w[0-9]{2}[h|b]0[0-3]"))
                    .forEach(path -> files.put(path.toString().substring(path_to_tests.length() + 1), getFiles(path.toFile())));
        } catch (Exception ignored) {}

        try {
            for (String instance : files.keySet()) {
                // Swaps the w00h00 placeholder for the key, e.g. "./pgdp2223w05h01-abc".
                String newPath = path_to_homeworks.replaceAll(
                        "w[0-9]{2}[h|b]0[0-3]", instance);

                files.get(instance).forEach(file -> insertFile(newPath, file));

                fixGradleDependencies(newPath);
                updateWorkspace(newPath);
            }
        } catch (Exception ignored) { }
    }

    public static ArrayList<File> getFiles (File folder) {
        ArrayList<File> files = new ArrayList<>();

        // An unreadable folder throws here, which ends the walk in main and leaves later folders
        // uncollected.
        for (File file : Objects.requireNonNull(folder.listFiles())) {
            if (file.isDirectory())
                files.addAll(getFiles(file));
            else if (file.isFile() && file.getPath().endsWith(".java"))
                files.add(file);
        }

        return files;
    }

    public static void insertFile (String path, File file) {
        // map the test file location onto the matching src folder of the homework project
        String newPath = file.getPath().replaceAll("pgdp2223-tests.{12}",
                path.substring(path.length() - 22) + "/src");

        try {
            // Files.copy does not create missing parent folders, so the target directory must
            // already exist or the file is skipped.
            Files.copy(file.toPath(), new File(newPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
            updateGitIgnoreOfFile(path, newPath);
        } catch (Exception ignored) { }
    }

    public static void updateWorkspace (String path) {
        path = path + "/.idea/workspace.xml";
        try(FileInputStream file = new FileInputStream(path)) {
            String output = new String(file.readAllBytes(), StandardCharsets.UTF_8);

            // The header check means the changelist is added only once. Entries already present
            // are removed first, so they end up only inside the new list.
            if (!output.contains(xmlHeader)) {
                if (output.contains("$PROJECT_DIR$/.gitignore"))
                    output = output.replaceAll(xmlGitignore, "");
                if (output.contains("$PROJECT_DIR$/build.gradle"))
                    output = output.replaceAll(xmlGradle, "");

                output = output.replaceAll(
                        xmlComponent,
                        xmlComponent + "\n" + xmlHeader + "\n" + xmlGitignore + "\n" + xmlGradle + "\n</list>"
                );
            }

            Files.writeString(Path.of(path), output);
        } catch (Exception ignored) {}
    }

    public static void updateGitIgnoreOfFile (String path, String filePath) {
        String gitPath = path + "/.gitignore";
        // make the path relative to the homework project
        filePath = filePath.substring(25).replace('\\', '/');

        try(FileInputStream file = new FileInputStream(gitPath)) {
            String output = new String(file.readAllBytes(), StandardCharsets.UTF_8);
            // The containment check stops reruns from adding the same path twice.
            if (!output.contains(filePath))
                output = output + "\n" + filePath;
            Files.writeString(Path.of(gitPath), output.replace('\\', '/'));
        } catch (Exception ignored) { }
    }

    public static void fixGradleDependencies (String path) {
        path = path + "/build.gradle";

        try(FileInputStream file = new FileInputStream(path)) {
            String output = new String(file.readAllBytes(), StandardCharsets.UTF_8);
            // Each line is put right after "dependencies {", so jParams, added second, sits above
            // jupiter; a build file without that block is left unchanged.
            if (!output.contains(jupiter))
                output = output.replaceAll("dependencies \\{",
                        dependencies + "\n\t" + jupiter);
            if (!output.contains(jParams))
                output = output.replaceAll("dependencies \\{",
                        dependencies + "\n\t" + jParams);
            Files.writeString(Path.of(path), output);
        } catch (Exception ignored) { }
    }
}
