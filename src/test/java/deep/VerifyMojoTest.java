/*
 * Tests the verify goal by writing a valid webapp tree under a JUnit temp folder, letting each
 * case break one file, then running the goal and checking its result and console output. Each run
 * writes into a new numbered target folder and captures System.out into the out field. The langs
 * and debug fields are injected before execute, so a case must set them before calling run or
 * failure. A failing case expects a MojoExecutionException whose message was also printed as an
 * error line.
 */
package deep;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifyMojoTest {
    /**
     * Both the red and blue skins get this descriptor; the second skin entry's src holds the
     * {lang} placeholder, which the library and the per-language asset folders have to match.
     */
    static final String DESCRIPTOR = "{\"data\":{\"colors\":{\"bg\":\"#fff\"},\"properties\":{\"speed\":3}},\n"
            + " \"files\":{\"skin\":[{\"id\":\"logo\",\"src\":\"assets/logo.png\",\"skill\":\"basic\"},\n"
            + "  {\"id\":\"title\",\"src\":\"assets/{lang}/title.png\",\"skill\":\"hidden\"}]}}";
    /**
     * Gives a label and desc for bg, speed and logo but none for title, and the passing case still
     * expects success.
     */
    static final String YAML = "data:\n  colors:\n    bg: {label: Background, desc: The background}\n"
            + "  properties:\n    speed: {label: Speed, desc: How fast}\n"
            + "files:\n  skin:\n    logo: {label: Logo, desc: The logo}\n";
    /**
     * Lists every asset run writes except the loader spinner and .DS_Store; the templated title
     * entry names all three languages run creates.
     */
    static final String LIBRARY = "{\"library\":{\"skin\":[\n"
            + " {\"src\":\"assets/logo.png\",\"recommended\":[\"red\",\"blue\"]},\n"
            + " {\"src\":\"assets/{lang}/title.png\",\"langs\":[\"en-us\",\"zh-cn\",\"zh-tw\"],\"recommended\":[\"red\",\"blue\"]}]}}";

    @TempDir
    Path tmp;
    /**
     * Counts runs so that several runs in one test each get a fresh target folder (target0,
     * target1, ...) and don't inherit an earlier case's damage.
     */
    int trees;
    /**
     * Holds the console text of the latest run; it is filled even when execute throws, and failure
     * depends on that.
     */
    String out;
    /**
     * Left null, the goal keeps its own langs value, because run only injects this field when it
     * is set.
     */
    String[] langs;
    boolean debug;

    /** Lays out a valid webapp under a new target folder, lets the case break it, and runs the goal. */
    void run(Consumer<Path> change) throws Exception {
        Path target = tmp.resolve("target" + trees++);
        Path webapp = target.resolve("webapp");
        write(webapp.resolve("skins/red/gamedescriptor.json"), DESCRIPTOR);
        write(webapp.resolve("skins/blue/gamedescriptor.json"), DESCRIPTOR);
        for (String lang : new String[]{"en-us", "zh-cn", "zh-tw"}) {
            write(webapp.resolve("lang/gamedescriptor_" + lang + ".yaml"), YAML);
            write(webapp.resolve("assets/" + lang + "/title.png"), "png");
        }
        write(webapp.resolve("assets/logo.png"), "png");
        write(webapp.resolve("assets/loader/spinner.gif"), "gif");
        // Neither file is in the library, yet the valid case passes; the debug case shows the
        // spinner being skipped as a loader file.
        write(webapp.resolve("assets/.DS_Store"), "finder");
        write(webapp.resolve("library.json"), LIBRARY);
        // Runs after the full valid layout exists, so the change can delete or edit any file in
        // it.
        change.accept(webapp);

        VerifyMojo mojo = new VerifyMojo();
        set(mojo, "target", target.toFile());
        if (langs != null) {
            set(mojo, "langs", langs);
        }
        set(mojo, "debug", debug);
        PrintStream console = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes sure every println reaches the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            mojo.execute();
        } finally {
            // Restored in finally so a throwing execute doesn't leave JUnit writing into the
            // buffer.
            System.setOut(console);
            out = buffer.toString();
        }
    }

    /**
     * Runs the case, requires the exception, checks that its message was printed after "[ERROR]
     * Error: ", and returns the message for the case's own asserts.
     */
    String failure(Consumer<Path> change) {
        MojoExecutionException ex = assertThrows(MojoExecutionException.class, () -> run(change));
        assertTrue(out.contains("[ERROR] Error: " + ex.getMessage()), out);
        return ex.getMessage();
    }

    static void set(VerifyMojo mojo, String name, Object value) throws Exception {
        // Throws NoSuchFieldException if the goal's field is renamed, which fails every test.
        Field field = VerifyMojo.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(mojo, value);
    }

    static void write(Path file, String text) {
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, text.getBytes("UTF-8"));
        } catch (Exception ex) {
            // Wrapped because a Consumer lambda can't throw checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    static void delete(Path file) {
        // File.delete returns false for a missing file, so this proves the case really removed
        // something.
        assertTrue(file.toFile().delete(), file.toString());
    }

    static void edit(Path file, String from, String to) {
        try {
            String text = new String(Files.readAllBytes(file), "UTF-8");
            // Without this check, a from string that no longer matches would leave the file valid
            // and the case would test nothing.
            assertTrue(text.contains(from), from);
            write(file, text.replace(from, to));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Test
    void validWebappPasses() throws Exception {
        run(webapp -> { });
        // One search line is expected per skin folder.
        assertTrue(out.contains("Search 'red' gamedescriptor.json for invalid values"), out);
        assertTrue(out.contains("Search 'blue' gamedescriptor.json for invalid values"), out);
    }

    @Test
    void skinDescriptorsMustExistWithoutNulls() {
        String missing = failure(webapp -> delete(webapp.resolve("skins/blue/gamedescriptor.json")));
        assertTrue(missing.startsWith("Missing gamedescriptor file: "), missing);
        assertTrue(missing.endsWith("/webapp/skins/blue/gamedescriptor.json"), missing);
        // The null sits inside an array within properties, so the null check has to reach nested
        // values.
        assertEquals("Found null value in generated game descriptor",
                failure(webapp -> edit(webapp.resolve("skins/red/gamedescriptor.json"), "\"speed\":3", "\"speed\":[{\"max\":null}]")));
    }

    @Test
    void eachConfiguredLanguageNeedsAFilledYamlFile() {
        String missing = failure(webapp -> delete(webapp.resolve("lang/gamedescriptor_zh-tw.yaml")));
        assertTrue(missing.startsWith("Missing gamedescriptor language file: ") && missing.endsWith("gamedescriptor_zh-tw.yaml"), missing);
        assertEquals("gamedescriptor_zh-cn.yaml file is empty",
                failure(webapp -> write(webapp.resolve("lang/gamedescriptor_zh-cn.yaml"), "")));
        // Without zh-tw in langs its YAML is not needed, and its asset folder is no longer read as {lang}.
        langs = new String[]{"en-us", "zh-cn"};
        // The zh-tw title folder is still on disk, but with zh-tw out of langs it no longer
        // matches the {lang} entry and counts as an unlisted file.
        assertEquals("'assets' directory contains a file with path zh-tw/title.png that does not exist in the library.json",
                failure(webapp -> delete(webapp.resolve("lang/gamedescriptor_zh-tw.yaml"))));
    }

    @Test
    void everyDescriptorIdNeedsALabelAndADescInEachLanguage() throws Exception {
        String colors = failure(webapp -> edit(webapp.resolve("lang/gamedescriptor_en-us.yaml"), "label: Background, ", ""));
        // Both skins share the descriptor, so the regex accepts whichever skin is reported first.
        assertTrue(colors.matches("data\\.colors in (red|blue)/gamedescriptor_en-us\\.yaml is missing a label for the id 'bg'"), colors);
        String properties = failure(webapp -> edit(webapp.resolve("lang/gamedescriptor_zh-cn.yaml"), "    speed: {label: Speed, desc: How fast}\n", "    pace: {label: Pace, desc: How fast}\n"));
        assertTrue(properties.matches("data\\.properties in (red|blue)/gamedescriptor_zh-cn\\.yaml is missing an entry for the id 'speed'"), properties);
        String skin = failure(webapp -> edit(webapp.resolve("lang/gamedescriptor_zh-tw.yaml"), ", desc: The logo", ""));
        assertTrue(skin.matches("files\\.skin in (red|blue)/gamedescriptor_zh-tw\\.yaml is missing a desc for the id 'logo'"), skin);
        // A YAML file with files but no data fails as a whole.
        assertEquals("'data' node is missing from YAML file",
                failure(webapp -> write(webapp.resolve("lang/gamedescriptor_en-us.yaml"), "files:\n  skin:\n    logo: {label: Logo, desc: The logo}\n")));

        // An extra YAML key only warns; this run must finish without throwing.
        run(webapp -> edit(webapp.resolve("lang/gamedescriptor_zh-cn.yaml"), "  properties:\n", "    fg: {label: Foreground, desc: The text}\n  properties:\n"));
        assertTrue(out.contains("WARNING - Orphaned Key: YAML Key 'fg' in data.colors in red/gamedescriptor_zh-cn.yaml does not have a corresponding node in the game descriptor."), out);
    }

    @Test
    void everyLibrarySrcExistsOnDisk() {
        assertEquals("Library.json 'skin' array contains an asset with src assets/zh-cn/title.png that does not exist in the 'assets' directory",
                failure(webapp -> delete(webapp.resolve("assets/zh-cn/title.png"))));
        assertEquals("Missing library.json file", failure(webapp -> delete(webapp.resolve("library.json"))));
        // skin given as an object instead of an array.
        assertEquals("'skin' node in library.json is not an array",
                failure(webapp -> write(webapp.resolve("library.json"), "{\"library\":{\"skin\":{}}}")));
    }

    @Test
    void everyAssetFileIsListedInTheLibrary() {
        assertEquals("'assets' directory contains a file with path en-us/extra.png that does not exist in the library.json",
                failure(webapp -> write(webapp.resolve("assets/en-us/extra.png"), "png")));
        // Removing zh-tw from the title asset's langs is reported even though its folder exists.
        assertEquals("Lang 'zh-tw' is missing from library asset 'assets/{lang}/title.png'",
                failure(webapp -> edit(webapp.resolve("library.json"), ",\"zh-tw\"]", "]")));
    }

    @Test
    void skinsUsingAnAssetAreAmongItsRecommendations() throws Exception {
        // Reused below: first on its own to fail, then combined with a second edit.
        Consumer<Path> onlyRed = webapp -> edit(webapp.resolve("library.json"), "logo.png\",\"recommended\":[\"red\",\"blue\"]", "logo.png\",\"recommended\":[\"red\"]");
        assertEquals("Game Descriptor for 'blue' has an element with src 'assets/logo.png' but this skin is NOT set as a recommendation in the library",
                failure(onlyRed));
        // After the same library change, marking blue's logo entry removed is expected to let the
        // run pass.
        run(onlyRed.andThen(webapp -> edit(webapp.resolve("skins/blue/gamedescriptor.json"), "\"skill\":\"basic\"", "\"skill\":\"basic\",\"removed\":true")));
    }

    @Test
    void debugTracesTheAssetScan() throws Exception {
        // Must be set before run, which injects it into the goal.
        debug = true;
        run(webapp -> { });
        // Uses the platform line separator because the two debug lines are printed separately.
        assertTrue(out.contains("Check File: assets/loader/spinner.gif" + System.lineSeparator() + "          Skip Loader File"), out);
        assertTrue(out.contains("Tokenize Lang: (zh-tw) as assets/{lang}/title.png"), out);
    }
}
