/*
 * Copies files bundled on the classpath into a project directory, writing only when the
 * destination is missing or its content differs. copyResourceAndReplaceContent and copyResource
 * each handle a single resource, the first as UTF-8 text with placeholder substitution, the second
 * as raw bytes, and both return whether anything was written. copySources walks each classpath
 * location of a resource folder, whether a directory or inside a jar, and mirrors its .java and
 * .ts files under the target, choosing Base classes by test framework. removeOldResources deletes
 * a folder recursively. Resources are looked up through the current thread's context class loader.
 */
package com.vaadin.uitest.generator.utils;

import com.vaadin.uitest.model.TestFramework;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CopyUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CopyUtils.class);

    /**
     * args holds key/value pairs applied in order with replaceAll, so later pairs see earlier
     * replacements; an odd count makes args[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    public static boolean copyResourceAndReplaceContent(String resource,
                                                        String target, String... args ) throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream stream = classLoader.getResourceAsStream(resource);

        // A missing resource gives the same false as an unchanged file, and nothing is written.
        if (stream == null) {
            return false;
        }
        String content;
        try (stream) {
            content = IOUtils.toString(stream, StandardCharsets.UTF_8);
        }

        for (int i=0; i < args.length; i+=2 ) {
            content = content.replaceAll(args[i], args[i + 1]);
        }

        String action = "Created";
        // The resource name is appended to target, so any folders in the resource path become
        // subfolders of target.
        File targetFile = new File(target, resource);

        // A missing or unreadable file is written and logged as Created; identical text returns
        // false without writing.
        if (targetFile.canRead()) {
            String current = FileUtils.readFileToString(targetFile, StandardCharsets.UTF_8);
            if (current.equals(content)) {
                return false;
            }
            action = "Updated";
        }

        FileUtils.writeStringToFile(targetFile, content, StandardCharsets.UTF_8);
        LOGGER.info("{} file: {}", action, targetFile);
        return true;

    }

    /**
     * Byte-for-byte variant without substitution; returns false when the resource is missing or
     * the destination already matches.
     */
    public static boolean copyResource(String resource, String target) throws IOException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        InputStream stream = classLoader.getResourceAsStream(resource);
        if (stream != null) {
            String action = "Created";

            Path destination = Paths.get(target, resource);

            if (destination.toFile().exists()) {
                // contentEquals consumes the resource stream and try-with-resources closes it,
                // which is why a fresh stream is opened below before copying.
                try (InputStream first = stream; InputStream currentStream = new FileInputStream(destination.toFile())) {
                    if (IOUtils.contentEquals(first, currentStream)) {
                        return false;
                    }
                }
                destination.toFile().delete();
                action = "Updated";
            }

            // Needed when the destination did not exist; closing again after the comparison branch
            // does nothing.
            stream.close();
            stream = classLoader.getResourceAsStream(resource);
            Files.createDirectories(destination.getParent());
            try (InputStream copied = stream; OutputStream outputStream = Files.newOutputStream(destination)) {
                IOUtils.copy(copied, outputStream);
            }

            LOGGER.info("{} file: {}", action, destination);
            return true;
        }

        return false;
    }

    /**
     * The folder is built with resource as the parent path and target as the child, then deleted
     * with all its contents.
     */
    public static boolean removeOldResources(String resource, String target) throws IOException {
        File folder = new File(resource, target);
        if (folder.exists()) {
            FileUtils.deleteDirectory(folder);
            LOGGER.info("Remove resources in folder that are not used anymore:{}", folder);
            return true;
        }
        return false;
    }

    public static void copySources(String classpathResourcePath, TestFramework testFramework, String target) throws IOException, URISyntaxException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> resources = classLoader.getResources(classpathResourcePath);

        // The set drops identical URLs returned more than once by the class loader.
        Set<URL> urls = Collections.list(resources).stream().collect(Collectors.toSet());

        for (URL url : urls) {
            Path walkPath;
            Path basePath;
            FileSystem jarFileSystem = null;
            if ("file".equals(url.getProtocol())) {
                walkPath = Paths.get(url.toURI());
                // Removes the resource path from the end of the walked directory, leaving the
                // classpath root: walkPath /x/classes/templates gives basePath /x/classes, so
                // /x/classes/templates/a/B.java maps to templates/a/B.java.
                basePath = Paths.get(walkPath.toString().replaceFirst(classpathResourcePath + "$",""));
            } else if("jar".equals(url.getProtocol())) {
                // Walked jar paths keep the resource folder already, so basePath stays null and
                // they are used as they are. FileSystems.newFileSystem throws
                // FileSystemAlreadyExistsException if that jar's file system is already open.
                jarFileSystem = FileSystems.newFileSystem(url.toURI(), Collections.emptyMap());
                walkPath = jarFileSystem.getPath(classpathResourcePath);
                basePath = null;
            } else {
                continue;
            }
            // The walk and a jar's file system are closed once its files are copied.
            try (FileSystem fileSystem = jarFileSystem; Stream<Path> files = Files.walk(walkPath)) {
                files
                    .filter(Files::isRegularFile)
                    .forEach(file -> {
                        try {
                            String name = file.getFileName().toString();
                            // With TEST_BENCH, BaseTestBench.java and Foo.java are copied, while
                            // BasePlaywright.ts and README.md are skipped.
                            if ((name.startsWith("Base") && ! name.startsWith(getBaseTestClassName(testFramework))) || (!name.endsWith(".java") && !name.endsWith(".ts"))) {
                                return;
                            }
                            String action = "Created";
                            Path relativePath = basePath == null ? file : basePath.relativize(file);
                            Path destination = Paths.get(target, relativePath.toString());

                            if (destination.toFile().exists()) {
                                // Files.mismatch returns -1 when both files are identical, so the
                                // copy is skipped.
                                if (Files.mismatch(file, destination) == -1) {
                                    return;
                                }
                                destination.toFile().delete();
                                action = "Updated";
                            }

                            Files.createDirectories(destination.getParent());
                            Files.copy(file, destination, StandardCopyOption.REPLACE_EXISTING);
                            LOGGER.info("{} file: {}", action, destination);
                        } catch (IOException e) {
                            LOGGER.error(String.format("Failed create file: %s", file), e);
                        }
                    });
            }
        }
    }
    /**
     * Anything other than TEST_BENCH, including null, selects the Playwright base class.
     */
    private static String getBaseTestClassName(TestFramework testFramework) {
        if (TestFramework.TEST_BENCH.equals(testFramework)) {
            return "BaseTestBench";
        }
        return "BasePlaywright";
    }
}
