/*
 * Runs the compiled `update` program as a separate JVM inside a fresh temporary directory that
 * holds a `pgdp2223-tests` tree and two homework projects, then checks the files it leaves behind.
 * The first test asserts which test files are copied into each project, plus the resulting
 * `.gitignore`, `build.gradle` and `.idea/workspace.xml` content. The second test runs the program
 * twice and requires the second run to leave every file unchanged.
 */
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

public class updateTest {
    /**
     * Passed as the program's only argument and used as the suffix of every project directory
     * name.
     */
    private final static String id = "abc1234";

    @Test
    public void installsTestsIntoEveryCheckedOutHomework () throws Exception {
        Path dir = layout();
        run(dir);
        Path w01 = dir.resolve("pgdp2223w01h01-" + id), w02 = dir.resolve("pgdp2223w02h01-" + id);

        assertEquals("class ATest {}", Files.readString(w01.resolve("src/pgdp/a/ATest.java")));
        assertTrue(Files.exists(w01.resolve("src/pgdp/a/BTest.java")));
        assertTrue(Files.exists(w02.resolve("src/pgdp/b/CTest.java")));
        // The notes file sits next to `CTest.java` in the tests tree but is expected not to be
        // copied.
        assertFalse(Files.exists(w02.resolve("src/pgdp/b/notes.txt")));
        // `w03h01` has tests but no checked-out project, so no project directory may be created
        // for it.
        assertFalse(Files.exists(dir.resolve("pgdp2223w03h01-" + id)));

        List<String> gitignore = Files.readAllLines(w01.resolve(".gitignore"));
        // Going by the exact `w02` text, the file should hold `build/`, an empty line and one line
        // per copied test, giving 4 lines for `w01`; `containsAll` leaves the order of the two
        // test entries open.
        assertEquals(4, gitignore.size());
        assertTrue(gitignore.containsAll(List.of("build/", "src/pgdp/a/ATest.java", "src/pgdp/a/BTest.java")));
        assertEquals("build/\n\nsrc/pgdp/b/CTest.java", Files.readString(w02.resolve(".gitignore")));

        assertEquals("dependencies {\n\timplementation 'org.junit.jupiter:junit-jupiter-params:5.9.1'\n"
                + "\timplementation 'org.junit.jupiter:junit-jupiter:5.9.1'\n}\n", Files.readString(w01.resolve("build.gradle")));

        String workspace = Files.readString(w01.resolve(".idea/workspace.xml"));
        // `start` is where the "Do not touch" changelist begins and `end` is its closing tag;
        // `rest` is all the text outside that list.
        int start = workspace.indexOf("name=\"Do not touch\""), end = workspace.indexOf("</list>", start);
        String list = workspace.substring(start, end), rest = workspace.substring(0, start) + workspace.substring(end);
        assertTrue(list.contains(change(".gitignore")) && list.contains(change("build.gradle")));
        // The `.gitignore` entry that the layout put in the default list must now appear only
        // inside "Do not touch".
        assertFalse(rest.contains("$PROJECT_DIR$/.gitignore"));
        assertTrue(rest.contains(change("src/A.java")));
    }

    @Test
    public void secondRunChangesNothing () throws Exception {
        Path dir = layout();
        run(dir);
        HashMap<Path, String> first = contents(dir);
        run(dir);
        assertEquals(first, contents(dir));
    }

    private static Path layout () throws Exception {
        // Created under `target/runs` relative to the working directory, so each call gets its own
        // fresh tree.
        Path dir = Files.createTempDirectory(Files.createDirectories(Path.of("target", "runs")), "run");
        write(dir, "pgdp2223-tests/w01h01/test/pgdp/a/ATest.java", "class ATest {}");
        write(dir, "pgdp2223-tests/w01h01/test/pgdp/a/BTest.java", "class BTest {}");
        write(dir, "pgdp2223-tests/w02h01/test/pgdp/b/CTest.java", "class CTest {}");
        write(dir, "pgdp2223-tests/w02h01/test/pgdp/b/notes.txt", "notes");
        write(dir, "pgdp2223-tests/w03h01/test/pgdp/c/DTest.java", "class DTest {}");
        // Only `w01h01` (package `a`) and `w02h01` (package `b`) get project directories.
        for (String[] homework : new String[][] {{"w01h01", "a"}, {"w02h01", "b"}}) {
            Path project = dir.resolve("pgdp2223" + homework[0] + "-" + id);
            Files.createDirectories(project.resolve("src/pgdp/" + homework[1]));
            write(project, ".gitignore", "build/\n");
            write(project, "build.gradle", "dependencies {\n}\n");
            write(project, ".idea/workspace.xml", "<project version=\"4\">\n  <component name=\"ChangeListManager\">\n"
                    + "    <list default=\"true\" id=\"1\" name=\"Changes\" comment=\"\">\n      " + change(".gitignore") + "\n      "
                    + change("src/A.java") + "\n    </list>\n  </component>\n</project>\n");
        }
        return dir;
    }

    private static String change (String file) {
        return "<change beforePath=\"$PROJECT_DIR$/" + file + "\" beforeDir=\"false\" afterPath=\"$PROJECT_DIR$/" + file + "\" afterDir=\"false\" />";
    }

    private static void write (Path dir, String file, String text) throws Exception {
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text);
    }

    private static void run (Path dir) throws Exception {
        // Starts the running JDK's `java` with `target/classes` as classpath and `dir` as working
        // directory, so the program finds both trees there; `inheritIO` shows its output, and exit
        // code 0 is required.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", Path.of("target", "classes").toAbsolutePath().toString(), "update", id)
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /**
     * Maps each regular file's path to its text, so an added, removed or edited file makes two
     * snapshots unequal.
     */
    private static HashMap<Path, String> contents (Path dir) throws Exception {
        HashMap<Path, String> files = new HashMap<>();
        try (Stream<Path> paths = Files.walk(dir)) {
            // Collects the paths into an array while the walk stream is open; the try block closes
            // the stream afterwards.
            for (Path path : paths.filter(Files::isRegularFile).toArray(Path[]::new))
                files.put(path, Files.readString(path));
        }
        return files;
    }
}
