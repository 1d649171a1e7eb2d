package com.vaadin.uitest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.artifact.DependencyResolutionRequiredException;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

/**
 * The parameters the goals share.
 */
public abstract class BaseMojo extends AbstractMojo {

    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    protected MavenProject project;

    @Parameter(defaultValue = "${project.build.directory}", property = "targetDir")
    protected File targetDir;

    @Parameter(defaultValue = "${project.build.sourceDirectory}", property = "sourceDir")
    protected File sourceDir;

    /**
     * How many views are handled at the same time.
     */
    @Parameter(defaultValue = "1", property = "parallel")
    protected int parallel;

    /**
     * Puts the project's test class path on the thread's context class loader, whose parent is the
     * plugin's own class loader.
     */
    protected void prepareClassPath() {
        try {
            List<URL> urls = new ArrayList<>();
            for (String element : project.getTestClasspathElements()) {
                urls.add(new File(element).toURI().toURL());
            }
            Thread.currentThread().setContextClassLoader(
                    new URLClassLoader(urls.toArray(new URL[0]), getClass().getClassLoader()));
        } catch (DependencyResolutionRequiredException | MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
