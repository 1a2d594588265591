/*
 * Maven goal that scans the project's Java sources for string literals starting with "i18n_" and
 * turns each one into a property key with an empty value. execute walks the source tree and feeds
 * every .java file to processFile, which adds keys to one shared map. generatePropertiesFile then
 * appends to the output file only the keys it does not already hold. Entries already in the file
 * are never rewritten.
 */
package com.bravaren;

import com.github.javaparser.ParseProblemException;
import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.StringLiteralExpr;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * Bound to the install phase unless the build configures another phase.
 */
@Mojo(name = "generate-properties", defaultPhase = LifecyclePhase.INSTALL)
public class StringLiteralPropertiesMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", required = true, readonly = true)
    private MavenProject project;

    @Parameter(defaultValue = "${project.build.sourceDirectory}", required = true, readonly = true)
    private String sourceDirectory;

    /**
     * Unlike the other two parameters, this path is not read-only and can be overridden in the
     * build configuration.
     */
    @Parameter(defaultValue = "${project.build.directory}/string-literal.properties", required = true)
    private String outputFilePath;

    private final String I18N_PREFIX = "i18n_";

    @Override
    public void execute() throws MojoExecutionException {
        Map<String, String> stringLiterals = new HashMap<>();
        // The stream from Files.walk holds open directory handles, so try-with-resources closes
        // it.
        try (Stream<Path> paths = Files.walk(Path.of(sourceDirectory))) {
            paths.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".java"))
                    .forEach(path -> processFile(path, stringLiterals));

            // Called inside the try so that an IOException from creating folders or the file is
            // also wrapped in a MojoExecutionException.
            generatePropertiesFile(stringLiterals);
        } catch (IOException e) {
            throw new MojoExecutionException("Error scanning source files", e);
        }
    }

    private void processFile(Path path, Map<String, String> stringLiterals) {
        try {
            CompilationUnit cu = StaticJavaParser.parse(path);
            cu.findAll(StringLiteralExpr.class)
                    .forEach(stringLiteral -> {
                        // A literal such as "i18n_group_key_..." becomes the property key "group.key"
                        if (stringLiteral.asString().startsWith(I18N_PREFIX)) {
                            // For example, "i18n_menu_open_file" splits into four parts and yields
                            // "menu.open"; parts after the third are dropped.
                            String[] stringLiteralParts = stringLiteral.asString().split("_");
                            // A literal such as "i18n_menu" has only two parts and is skipped.
                            if (stringLiteralParts.length >= 3) {
                                String property = String.format("%s.%s", stringLiteralParts[1], stringLiteralParts[2]);
                                // Repeats of the same literal, in one file or across files, land
                                // on one map key.
                                stringLiterals.put(property, "");
                            }
                        }
                    });
        } catch (IOException | ParseProblemException e) {
            // A file that cannot be read or parsed only logs a warning, so the build goes on with the
            // literals from the other files.
            getLog().warn("Error parsing file: " + path);
        }
    }

    private void generatePropertiesFile(Map<String, String> stringLiterals) throws MojoExecutionException, IOException {
        Properties existingProperties = new Properties();
        Properties newProperties = new Properties();
        File outputFile = new File(outputFilePath);

        if (outputFile.exists()) {
            try (FileReader reader = new FileReader(outputFile)) {
                existingProperties.load(reader);
            } catch (IOException e) {
                throw new MojoExecutionException("Error loading existing existingProperties file", e);
            }
        } else {
            // Missing parent folders are created, then the file empty, so the append below always
            // has a target.
            Files.createDirectories(outputFile.getAbsoluteFile().getParentFile().toPath());
            outputFile.createNewFile();
        }

        stringLiterals.forEach((key, value) -> {
            // Skipping keys already in the file keeps values entered there by hand when the goal
            // runs again.
            if (!existingProperties.containsKey(key)) {
                newProperties.setProperty(key, value);
            }
        });

        // The true flag opens the file in append mode, so each run adds a new block after the
        // existing content. store also writes its own header comment line each time, even when no
        // new keys are found.
        try (FileWriter writer = new FileWriter(outputFile, true)) {
            newProperties.store(writer, null);
            getLog().info("Generated/updated existingProperties file: " + outputFilePath);
        } catch (IOException e) {
            throw new MojoExecutionException("Error generating existingProperties file", e);
        }
    }
}
