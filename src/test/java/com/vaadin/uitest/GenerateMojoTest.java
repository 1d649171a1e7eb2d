/*
 * Runs the generate goal and the generators on a copy of the sample project in a temporary folder,
 * then checks the files they write. Each mojo test gets its GenerateMojo from generateMojo. That
 * helper copies the project and sets defaults: one thread, PlayWright tests from the VectorDB
 * generator, and tests under src/test/java. It then applies the test's own name/value pairs. Every
 * test reads the same ui-tests.yml, whose first view is com.example.HelloWorldView, and some call
 * a Generator directly with a view and a tests directory.
 */
package com.vaadin.uitest;

import com.vaadin.uitest.base.AbstractTest;
import com.vaadin.uitest.generator.Generator;
import com.vaadin.uitest.generator.GeneratorPlayWright;
import com.vaadin.uitest.generator.GeneratorVectorDB;
import com.vaadin.uitest.model.UiComponent;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.parser.Parser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateMojoTest extends AbstractTest {

    /**
     * A path relative to the working directory, so the tests must run from the module root, where
     * Maven copies test resources into target/test-classes.
     */
    private static final File MODEL = new File("target/test-classes/ui-tests.yml");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The extra pairs are applied after the defaults, so a pair such as "framework", "TestBench"
     * sets a field that already has a default again.
     */
    private GenerateMojo generateMojo(File jsonFile, Object... parameters) throws Exception {
        MavenProject project = copyTestProject(folder.getRoot());
        GenerateMojo mojo = setFields(new GenerateMojo(), "project", project, "targetDir",
                new File(folder.getRoot(), "target"), "parallel", 1, "testsDir", new File(folder.getRoot(), "src/test/java"),
                "jsonFile", jsonFile, "framework", "PlayWright", "generator", "VectorDB");
        return setFields(mojo, parameters);
    }

    /**
     * A missing file makes readFileToString throw, so a test whose output was never written fails
     * with an error rather than a false assertion.
     */
    private String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(folder.getRoot(), path), StandardCharsets.UTF_8);
    }

    @Test
    public void generateWritesATestForEveryViewWithItsDependencies() throws Exception {
        startStandIns(false);

        generateMojo(MODEL).execute();

        // The Flow view's test lands in the folder of its package, com/example, while the React
        // view's spec lands under the path of its view file, both below testsDir.
        Assert.assertTrue(read("src/test/java/com/example/HelloWorldViewIT.java").contains("class HelloWorldViewIT"));
        Assert.assertTrue(read("src/test/java/frontend/views/about/AboutView.spec.ts").contains("@playwright/test"));
        // Generation also edits the build: the pom gains the Playwright dependency and the
        // failsafe and exec plugins, and package.json gains @playwright/test.
        String pom = read("pom.xml");
        Assert.assertTrue(pom.contains("<artifactId>playwright</artifactId>"));
        Assert.assertTrue(pom.contains("maven-failsafe-plugin"));
        Assert.assertTrue(pom.contains("exec-maven-plugin"));
        Assert.assertTrue(read("package.json").contains("\"@playwright/test\" : \"latest\""));
        String config = read("playwright.config.ts");
        Assert.assertTrue(config.contains("testDir: './src/test/java'"));
        Assert.assertTrue(config.contains("baseURL: 'http://localhost:8080/'"));
    }

    @Test
    public void generateWithKeepLeavesExistingTests() throws Exception {
        startStandIns(false);
        GenerateMojo mojo = generateMojo(MODEL, "keep", true);
        File test = new File(folder.getRoot(), "src/test/java/com/example/HelloWorldViewIT.java");
        // The file exists before execute, so with keep set it must come through unchanged while
        // the view without a test still gets one.
        FileUtils.writeStringToFile(test, "// mine", StandardCharsets.UTF_8);

        mojo.execute();

        Assert.assertEquals("// mine", read("src/test/java/com/example/HelloWorldViewIT.java"));
        Assert.assertTrue(new File(folder.getRoot(), "src/test/java/frontend/views/about/AboutView.spec.ts").exists());

        // A view with a project root finds its test under that root, not the working directory.
        UiRoute view = Generator.parseJson(MODEL).getViews().get(0);
        view.setProjectRoot(folder.getRoot().getPath());
        // The third argument is true, as keep is above, and the null result means no test was
        // written because the file under the project root already exists.
        Assert.assertNull(new GeneratorVectorDB().generateTest(view, new File("src/test/java"), true, null, null));
        Assert.assertEquals("// mine", read("src/test/java/com/example/HelloWorldViewIT.java"));
    }

    @Test
    public void generateRefusesTestBenchAndViewsWithoutGherkin() throws Exception {
        // This test starts no services, so both failures have to come before any request is made.
        MojoExecutionException e = Assert.assertThrows(MojoExecutionException.class,
                () -> generateMojo(MODEL, "framework", "TestBench").execute());
        Assert.assertEquals("TestBench not yet supported", e.getMessage());

        UiModel model = Generator.parseJson(MODEL);
        // Parser's mapper leaves empty values out, so the rewritten model has no gherkin for this
        // view, and the error names its class.
        model.getViews().get(0).setGherkin(null);
        File jsonFile = folder.newFile("no-gherkin.yml");
        FileUtils.writeStringToFile(jsonFile, Parser.toJson(model), StandardCharsets.UTF_8);
        e = Assert.assertThrows(MojoExecutionException.class, () -> generateMojo(jsonFile).execute());
        Assert.assertTrue(e.getMessage().contains("There is no Gherkin info in JSON for the view com.example.HelloWorldView"));
    }

    @Test
    public void templateTestLooksUpEachChildInItsOwnLayout() throws Exception {
        UiRoute view = new UiRoute();
        view.setClassName("com.example.TwoLayoutsView");
        // Two identical layouts holding one button each; the buttons differ only in the layout
        // they sit in.
        for (int i = 0; i < 2; i++) {
            UiComponent layout = new UiComponent(null, null, "vaadin-vertical-layout", view);
            layout.getChildren().add(new UiComponent(null, null, "vaadin-button", layout));
            view.getChildren().add(layout);
        }

        File test = new GeneratorPlayWright().generateTest(view, folder.getRoot(), false, null, null);

        // The second button is numbered _2 across the view but is located as nth(0) inside the
        // second layout, not as the second vaadin-button on the page.
        Assert.assertTrue(FileUtils.readFileToString(test, StandardCharsets.UTF_8)
                .contains("VaadinButton_2 = VaadinVerticalLayout_2.locator(\"vaadin-button\").nth(0);"));
    }

    @Test
    public void testDependenciesAreAddedOnce() throws Exception {
        MavenProject project = copyTestProject(folder.getRoot());
        File pom = project.getFile();
        // With a Spring Boot parent put in before <packaging>, the first call is expected to add
        // an "it" profile and the spring-boot-maven-plugin.
        FileUtils.writeStringToFile(pom, read("pom.xml").replace("<packaging>",
                "<parent><groupId>org.springframework.boot</groupId><artifactId>spring-boot-starter-parent</artifactId></parent><packaging>"),
                StandardCharsets.UTF_8);
        List<UiRoute> views = Generator.parseJson(MODEL).getViews();
        Generator generator = new GeneratorPlayWright();
        String testsDir = new File(folder.getRoot(), "src/test").getPath();

        Assert.assertTrue(generator.addTestDependencies(folder.getRoot().getPath(), testsDir, views, null));
        String changed = read("pom.xml");
        Assert.assertTrue(changed.contains("<id>it</id>"));
        Assert.assertTrue(changed.contains("spring-boot-maven-plugin"));
        // The second call returns false and leaves the pom exactly as the first call left it, so
        // running twice adds nothing twice.
        Assert.assertFalse(generator.addTestDependencies(folder.getRoot().getPath(), testsDir, views, null));
        Assert.assertEquals(changed, read("pom.xml"));
    }
}
