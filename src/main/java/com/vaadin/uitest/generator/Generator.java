/*
 * Turns parsed UI route descriptions into generated UI test source files and prepares the target
 * project to run them. A view's Gherkin text, login data, framework and URL are packed into
 * AiArguments, rendered into a prompt by the service from getService, and the service's response
 * is written to the view's test file, under the project root when one is set. The file-returning
 * generateTest computes the test name first, so that the existence check and writeTestFile read
 * the same path, and then skips or overwrites the file depending on keep. addTestDependencies
 * edits pom.xml, package.json and a Playwright config according to which frameworks the views use,
 * and reports whether anything changed. getService returns null by default and the generation
 * methods call it, so a working implementation supplies a service.
 */
package com.vaadin.uitest.generator;

import com.vaadin.uitest.ai.AiArguments;
import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.generator.utils.CopyUtils;
import com.vaadin.uitest.generator.utils.MvnUtils;
import com.vaadin.uitest.generator.utils.NpmUtils;
import com.vaadin.uitest.model.Framework;
import com.vaadin.uitest.model.TestFramework;
import com.vaadin.uitest.model.UiLogin;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.parser.Parser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Generator {

    static final String PLAYWRIGHT_CONFIG = "playwright.config.ts";
    static final Logger logger = LoggerFactory.getLogger(Generator.class);

    public default LLMService getService() { return null; };

    /**
     * Reads a whole UiModel from a JSON file with the Parser's shared ObjectMapper; read or
     * mapping errors surface as IOException.
     */
    public static UiModel parseJson(final File jsonpath) throws IOException {
        return Parser.objectMapper.readValue(jsonpath, UiModel.class);
    }

    /**
     * Rejects a view without Gherkin before any service call, and falls back to the framework's
     * default test framework when testFramework is null, so the imports and prompt are built for a
     * concrete test framework.
     */
    public default String generateTest(UiRoute view, UiLogin login,
                                       TestFramework testFramework) {
        if (view.getGherkin() == null) {
            throw new IllegalArgumentException(String.format( " There is no Gherkin info in JSON for the view %s", view.getClassName()));
        }
        // Held as milliseconds; the second log divides the difference by 1000.0, so 2500 ms prints
        // as 2.5 sec.
        final double start = System.currentTimeMillis();
        Framework framework = Framework.getByValue(view.getFramework());
        if (testFramework == null) {
            testFramework = framework.getDefaultTestFramework();
        }
        AiArguments aiArguments = new AiArguments();
        aiArguments.setGherkin(view.getGherkin());
        aiArguments.setLogin(login);
        aiArguments.setFramework(framework);
        aiArguments.setViewUrl(view.getBaseUrl() + view.getRoute());
        aiArguments.setTestClassName(view.getTestClass());
        aiArguments.setImports(getService().getImports(testFramework));
        aiArguments.setTestFramework(testFramework);

        String prompt = getService().getPromptTemplate(aiArguments);
        // The word count splits on runs of non-word characters: "Given a user" gives 3, while a
        // leading separator adds an empty first element.
        logger.info(String.format("Generating a test for the view %s (%s) Gherkin: %d Bytes - %d Words",
                view.getSimpleName(),
                view.getRoute(),
                view.getGherkin().length(),
                view.getGherkin().split("[^\\w]+").length
        ));

        final String response = getService().getGeneratedResponse(prompt, framework, view.getGherkin());

        logger.info(String.format("Response took: %s sec. %d Bytes - %d Words",
                (System.currentTimeMillis() - start) / 1000.0,
                response.length(),
                response.split("[^\\w]+").length
        ));
        return response;
    }

    /**
     * Creates missing parent directories and replaces any existing content, written as UTF-8.
     */
    public default File writeTestFile(UiRoute view, String response) throws Exception {
        File out = testFile(view);
        logger.info("Writing: {}", out);
        FileUtils.createParentDirectories(out);
        FileUtils.writeStringToFile(out, response, "utf-8");
        return out;
    }

    public default File generateTest(UiRoute view, File testsDir,
                                     boolean keep, UiLogin login,
                                     TestFramework testFramework) throws Exception {

        // computeTestName runs first; the existence check below and writeTestFile both read
        // view.getTestfile() afterwards.
        view.computeTestName(testsDir, testFramework);
        // An existing test is skipped (null returned) only when keep is true; otherwise it is
        // regenerated and overwritten. It is looked for where writeTestFile would write it.
        if (testFile(view).exists() && keep) {
            // Logged at error level, but only null is returned, so callers must handle a null
            // result as "skipped".
            logger.error("Test already exists for view: " + view.getSimpleName() + " " + view.getTestfile() );
            return null;
        }
        // Ask LLM to generate a new test file content for this view
        String response = generateTest(view, login, testFramework);
        // Create the test file
        return writeTestFile(view, response);
    }

    /**
     * Resolves the view's test file against its project root when one is set; otherwise a relative
     * path resolves against the process working directory.
     */
    private static File testFile(UiRoute view) {
        File out = new File(view.getTestfile());
        if (view.getProjectRoot() != null) {
            out = new File(view.getProjectRoot(), view.getTestfile());
        }
        return out;
    }

    /**
     * Views are split by framework string: "flow" views drive the Maven changes, "react" and "lit"
     * views the npm and Playwright config changes, and any other value contributes nothing.
     * Returns true if any single edit reported a change.
     */
    default boolean addTestDependencies(String projectDir, String testsDir, List<UiRoute> views,
                                        TestFramework testFramework) throws Exception {
        boolean changed = false;
        String pom = new File(projectDir, "pom.xml").getAbsolutePath();
        // Add playwright deps and maven failsafe plugin, and springboot-it profile
        List<UiRoute> javaViews = views.stream().filter(v -> "flow".equals(v.getFramework())).toList();
        List<UiRoute> tsViews = views.stream()
                .filter(v -> "react".equals(v.getFramework()) || "lit".equals(v.getFramework())).toList();
        if (javaViews.size() > 0) {
            // Plain assignment is enough here because changed is still false at this point.
            changed = MvnUtils.addMavenFailsafePlugin(pom);
            changed |= MvnUtils.addMavenDependency(pom, "com.microsoft.playwright", "playwright",
                    "1.51.0", "test");
            if (MvnUtils.isSpringBootProject(pom)) {
                changed |= MvnUtils.addSpringBootPluginToItProfile(pom);
            }
        }

        // Add exec plugin to run "npm test"
        if (!tsViews.isEmpty()) {
            changed |= MvnUtils.addMavenExecPlugin(pom);

            changed |= NpmUtils.addPackageProperty(projectDir,"scripts","test","npx playwright install chromium && npx playwright test");
            changed |= NpmUtils.addPackageProperty(projectDir,"devDependencies","@playwright/test","latest");
            changed |= NpmUtils.addPackageProperty(projectDir,"devDependencies","@types/node","latest");

            // Some react or lit test found. Copy the playwright config file into root,
            // replacing its placeholders with the values below.
            UiRoute r = tsViews.get(tsViews.size() -1);
            // The wrapper script is used only if it is executable in projectDir; e.g. on Linux
            // with an executable mvnw the command becomes "./mvnw -B -ntp ...", otherwise "mvn -B
            // -ntp ...".
            String runServer = System.getProperty("os.name").toLowerCase().contains("windows") ? "mvnw.cmd" : "./mvnw";
            runServer = new File(projectDir, runServer).canExecute() ? runServer : "mvn";
            runServer += " -B -ntp -Dspring-boot.run.jvmArguments='-Dvaadin.launch-browser=false'";
            // make the tests dir relative to the project root
            String relativeTestsDir = new File(projectDir).toPath().relativize(new File(testsDir).toPath()
            ).toString().replace('\\','/');


            // CopyUtils applies each key with String.replaceAll, so keys act as regular
            // expressions and values as replacement strings.
            changed |= CopyUtils.copyResourceAndReplaceContent(PLAYWRIGHT_CONFIG, projectDir,
                    "BASE_URL", r.getBaseUrl(),
                    "FRONTEND_TEST_FOLDER", relativeTestsDir,
                    "START_SERVER", runServer);
        }

        return changed;
    }

}
