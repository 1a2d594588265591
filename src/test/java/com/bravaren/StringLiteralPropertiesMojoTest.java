package com.bravaren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StringLiteralPropertiesMojoTest {

    @TempDir
    Path dir;

    @Test
    void generatesKeysFromI18nLiteralsInNestedJavaFilesSkippingUnparsableOnes() throws Exception {
        write("src/a/A.java", "class A { String o = \"i18n_menu_file_open\", p = \"plain\", s = \"i18n_short\"; }");
        write("src/a/b/B.java", "class B { String c = \"i18n_menu_file_close\", t = \"i18n_dialog_title\"; }");
        write("src/notes.txt", "\"i18n_notes_text_here\"");
        write("src/a/Broken.java", "class Broken { String s = \"i18n_broken_key\"; void f( { }");
        // The output's parent directories do not exist yet, so the run must create them.
        Path output = dir.resolve("target/new/string-literal.properties");

        run(output);

        // Both menu files map to one "menu.file" key. "i18n_short" yields no key, and neither do
        // non-i18n literals, non-Java files or unparsable sources. Values start empty.
        assertEquals(Map.of("menu.file", "", "dialog.title", ""), read(output));
    }

    @Test
    void keepsExistingValuesAndAppendsOnlyNewKeys() throws Exception {
        write("src/A.java", "class A { String o = \"i18n_menu_file_open\", e = \"i18n_menu_edit_copy\"; }");
        Path output = write("string-literal.properties", "menu.file=Datei\n");

        run(output);

        // The existing translation survives, and only the missing key is added, with an empty
        // value.
        assertEquals(Map.of("menu.file", "Datei", "menu.edit", ""), read(output));
    }

    @Test
    void failsWhenSourceDirectoryIsMissing() {
        // Nothing has been written under "src" here, so the source directory is absent.
        assertThrows(MojoExecutionException.class, () -> run(dir.resolve("string-literal.properties")));
    }

    private Path write(String name, String content) throws IOException {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.writeString(path, content);
    }

    private void run(Path output) throws Exception {
        StringLiteralPropertiesMojo mojo = new StringLiteralPropertiesMojo();
        set(mojo, "sourceDirectory", dir.resolve("src").toString());
        set(mojo, "outputFilePath", output.toString());
        mojo.execute();
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on the mojo class itself, not inherited ones.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Map<Object, Object> read(Path path) throws IOException {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(path.toFile())) {
            properties.load(reader);
        }
        // Properties is a Map, so it compares equal to Map.of with the same entries.
        return properties;
    }
}
