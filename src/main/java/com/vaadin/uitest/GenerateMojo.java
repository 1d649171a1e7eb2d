/*
 * Maven goal that reads a UI model file, keeps the views the parser accepts, registers test
 * dependencies once for all of them, and then generates one test per view in parallel. The model
 * file defaults to ui-tests.yml in the target directory, and the tests directory is created if it
 * is absent. Any failure, including one wrapped inside a parallel task, is logged and rethrown as
 * a MojoExecutionException so the build stops.
 */
package com.vaadin.uitest;

import com.vaadin.uitest.ai.utils.ParallelRunner;
import com.vaadin.uitest.generator.Generator;
import com.vaadin.uitest.model.TestFramework;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.parser.Parser;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(name = "generate", defaultPhase = LifecyclePhase.PROCESS_SOURCES, requiresDependencyResolution = ResolutionScope.TEST)
public class GenerateMojo extends BaseMojo {

    private static final TestFramework DEFAULT_TEST_FRAMEWORK = TestFramework.PLAYWRIGHT_JAVA;

    private static final Logger LOGGER = LoggerFactory.getLogger(GenerateMojo.class);
    @Parameter(defaultValue = "${project.build.testSourceDirectory}", property = "testsDir", required = true)
    public File testsDir;

    @Parameter(property = "jsonFile")
    private File jsonFile;

    @Parameter(defaultValue = "PlayWright", property = "framework")
    public String framework;

    @Parameter(defaultValue = "VectorDB", property = "generator")
    private String generator;

    @Parameter(defaultValue = "false", property = "keep")
    private boolean keep;

    private Generator implementation = null;

    public void execute() throws MojoExecutionException {
        super.prepareClassPath();

        if (jsonFile == null) {
            jsonFile = new File(targetDir,"ui-tests.yml");
        }
        if (!testsDir.exists()) {
            testsDir.mkdirs();
        }

        try {
            // The framework text is resolved first. TestBench is rejected by throwing, and the
            // catch below turns that into a MojoExecutionException before anything is read or
            // written.
            TestFramework testFramework = TestFramework.getByValue(framework);
            if (TestFramework.TEST_BENCH.equals(testFramework)) {
                throw new IllegalArgumentException("TestBench not yet supported");
            }
            implementation = TestCodeGenerator.getGeneratorImplementation(generator);

            LOGGER.info("Reading {}", jsonFile.getAbsolutePath());
            UiModel model = Generator.parseJson(jsonFile);

            // Views that fail Parser.isValidView are dropped here, so no dependencies or tests are
            // produced for them.
            List<UiRoute> views = model.getViews().stream()
                    .filter(Parser::isValidView)
                    .collect(Collectors.toList());

            // Called once, before any test is generated, with the project base path and the tests
            // path.
            implementation.addTestDependencies(project.getBasedir().getPath(), testsDir.getPath(), views, testFramework);

            new ParallelRunner().execute(views, view -> {
                try {
                    implementation.generateTest(view, testsDir, keep, model.getLogin(), testFramework);
                } catch (Exception e) {
                    // The task cannot throw checked exceptions, so they are wrapped. The task
                    // returns null because its result is not used here.
                    throw new RuntimeException(e);
                }
                return null;
            }, parallel);

        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            // Only the message is carried on; the full cause is logged just above.
            throw new MojoExecutionException(e.getMessage());
        }
    }


}
