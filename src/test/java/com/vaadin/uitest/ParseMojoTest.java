/*
 * Runs the parse goal on a copy of the sample project and reads back the model it writes to
 * target/ui-tests.yml. Each test starts a web server on a free port that returns VIEW_HTML for the
 * views. It also starts an OpenAI server whose answers go out one per request, in the order given.
 * parseMojo points the mojo at that port, with one thread and the VectorDB parser. Further tests
 * cover a missing app, a view that fails and the merge with an earlier model.
 */
package com.vaadin.uitest;

import com.vaadin.uitest.ai.ChatGPTParserVectorDBService;
import com.vaadin.uitest.base.AbstractTest;
import com.vaadin.uitest.generator.Generator;
import com.vaadin.uitest.model.UiLogin;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseMojoTest extends AbstractTest {

    /**
     * Each view's stored HTML must contain this button text, which shows the page was fetched for
     * every view.
     */
    private static final String VIEW_HTML = "<html><body><vaadin-button>Say hello</vaadin-button></body></html>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Port 0 lets the system pick an unused port, and closing the socket frees it for the test's
     * server to bind.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Defaults first, then the test's name/value pairs, which set any field again that they name.
     */
    private ParseMojo parseMojo(String baseUrl, Object... parameters) throws Exception {
        MavenProject project = copyTestProject(folder.getRoot());
        ParseMojo mojo = setFields(new ParseMojo(), "project", project, "targetDir", new File(folder.getRoot(), "target"),
                "sourceDir", new File(folder.getRoot(), "src/main/java"), "parallel", 1, "parser", "VectorDB",
                "baseUrl", baseUrl);
        return setFields(mojo, parameters);
    }

    private UiModel writtenModel() throws Exception {
        return Generator.parseJson(new File(folder.getRoot(), "target/ui-tests.yml"));
    }

    @Test
    public void parseWritesTheGherkinOfEveryView() throws Exception {
        int port = freePort();
        startFakeWebserver(null, VIEW_HTML, port, false);
        // The first answer is wrapped in a gherkin fence; the stored Gherkin is expected without
        // the fence lines, as "Scenario: one\n  Given a view".
        startFakeOpenAI(ChatGPTParserVectorDBService.class, "```gherkin\nScenario: one\n  Given a view\n```",
                "Scenario: two");

        parseMojo("http://localhost:" + port).execute();

        UiModel model = writtenModel();
        Assert.assertEquals(List.of("com.example.HelloWorldView", "AboutView"),
                model.getViews().stream().map(UiRoute::getClassName).toList());
        Assert.assertTrue(model.getViews().stream().allMatch(v -> v.getHtml().contains("Say hello")));
        // Sorted before comparing, so the test does not depend on which view got which answer.
        Assert.assertEquals(List.of("Scenario: one\n  Given a view", "Scenario: two"),
                model.getViews().stream().map(UiRoute::getGherkin).sorted().toList());
        // No loginRoute was set, so no login is stored.
        Assert.assertNull(model.getLogin());
    }

    @Test
    public void parseLogsInOnceAndStoresTheLogin() throws Exception {
        int port = freePort();
        String url = "http://localhost:" + port;
        // The first argument is the login page; its ids user, pass and go are the selectors passed
        // to the mojo below.
        startFakeWebserver("<html><body><form action='/'><input id='user' name='user'>"
                + "<input id='pass' name='pass'><button id='go'>Go</button></form></body></html>", VIEW_HTML, port, false);
        startFakeOpenAI(ChatGPTParserVectorDBService.class, "Scenario: one", "Scenario: two");

        parseMojo(url, "loginRoute", url + "/login", "loginSelector", "#user", "passwordSelector", "#pass",
                "buttonSelector", "#go", "login", "admin", "password", "secret").execute();

        UiModel model = writtenModel();
        Assert.assertEquals(2, model.getViews().size());
        Assert.assertTrue(model.getViews().stream().allMatch(v -> v.getHtml().contains("Say hello")));
        Assert.assertEquals(url + "/login", model.getLogin().getLoginUrl());
        Assert.assertEquals("admin", model.getLogin().getLogin());
        Assert.assertEquals("#go", model.getLogin().getButtonSelector());
    }

    @Test
    public void parseWithNoAppRunningDoesNotFailTheBuild() throws Exception {
        // Nothing listens on this port, and execute is still expected to return without throwing.
        ParseMojo mojo = parseMojo("http://localhost:" + freePort());
        File previous = new File("target/test-classes/ui-tests.yml");
        File written = new File(folder.getRoot(), "target/ui-tests.yml");
        // An earlier model is put where the mojo writes, to see whether it gets replaced.
        FileUtils.copyFile(previous, written);

        mojo.execute();

        // The previous file is left as it was, not replaced by a model with no views.
        Assert.assertEquals(FileUtils.readFileToString(previous, "utf-8"), FileUtils.readFileToString(written, "utf-8"));
    }

    @Test
    public void aViewThatFailsKeepsItsPreviousGherkin() throws Exception {
        int port = freePort();
        startFakeWebserver(null, VIEW_HTML, port, false);
        // Only the first view gets an answer; the second one's request fails.
        startFakeOpenAI(ChatGPTParserVectorDBService.class, "Scenario: one");
        ParseMojo mojo = parseMojo("http://localhost:" + port);
        FileUtils.copyFile(new File("target/test-classes/ui-tests.yml"), new File(folder.getRoot(), "target/ui-tests.yml"));

        // The mojo fails, yet the model is still written: the first view holds its new Gherkin and
        // the second keeps the one from the copied file.
        Assert.assertThrows(MojoExecutionException.class, mojo::execute);

        UiModel model = writtenModel();
        Assert.assertEquals("Scenario: one", model.getViews().get(0).getGherkin());
        Assert.assertTrue(model.getViews().get(1).getGherkin().contains("Scenario: Initial state of AboutView"));
    }

    @Test
    public void mergeKeepsPreviousGherkinManualViewsAndLogin() {
        UiRoute found = new UiRoute();
        found.setClassName("com.example.A");
        // A blank Gherkin counts as missing, so the previous Gherkin is taken along with the
        // previous HTML.
        found.setGherkin(" ");
        UiModel model = new UiModel();
        model.getViews().add(found);

        UiRoute previous = new UiRoute();
        previous.setClassName("com.example.A");
        previous.setGherkin("Scenario: previous");
        previous.setHtml("<p>previous</p>");
        UiRoute manual = new UiRoute();
        manual.setClassName("com.example.Manual");
        UiModel previousModel = new UiModel();
        previousModel.setViews(List.of(previous, manual));
        previousModel.setLogin(new UiLogin("login", "admin", "secret", "#u", "#p", "#b"));

        new ParseMojo().mergeWithPreviousModel(model, previousModel);

        Assert.assertEquals("Scenario: previous", found.getGherkin());
        Assert.assertEquals("<p>previous</p>", found.getHtml());
        // A view found only in the previous model is kept and placed after the found ones: [A]
        // merged with [A, Manual] gives [found, manual].
        Assert.assertEquals(List.of(found, manual), model.getViews());
        // The login is the previous model's own object, not a copy.
        Assert.assertSame(previousModel.getLogin(), model.getLogin());
    }
}
