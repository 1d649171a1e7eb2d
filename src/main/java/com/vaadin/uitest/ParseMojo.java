/*
 * Maven goal that builds a UI model from the project's routes, logs into the running application
 * when login data is available, and then fetches and parses each valid view's HTML in parallel. It
 * writes the result to the model file, merging in an existing file so that manually added views,
 * gherkin and HTML are kept. Login settings stored in the parsed model replace the plugin's login
 * parameters. Connection-refused and DNS failures are only logged with a banner and do not fail
 * the build, while other errors do. The finally block closes the parser and still writes whatever
 * views got gherkin.
 */
package com.vaadin.uitest;

import com.vaadin.uitest.ai.utils.ParallelRunner;
import com.vaadin.uitest.generator.Generator;
import com.vaadin.uitest.model.UiLogin;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.parser.Parser;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mojo(name = "parse", defaultPhase = LifecyclePhase.PROCESS_SOURCES, requiresDependencyResolution = ResolutionScope.TEST)
public class ParseMojo extends BaseMojo {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParseMojo.class);

    /**
     * The %s is filled with baseUrl when a failure message contains ERR_CONNECTION_REFUSED.
     */
    String SERVER_ERROR = """

            =======================================
            ERROR: There is no server Running at %s
            Please start the server and re-run the goal again
            =======================================
            """;

    /**
     * The %s is filled with the URL cut out of a failure message that contains "dns error".
     */
    String NETWORK_ERROR = """
                
            =======================================
            ERROR: It seems that selenium cannot download drivers from: %s
            Please check that your Internet connection works properly
            =======================================
            """;

    @Parameter(property = "jsonFile")
    private File jsonFile;
    @Parameter(defaultValue = "VectorDB", property = "parser")
    private String parser;

    @Parameter(defaultValue = "http://localhost:8080", property = "baseUrl")
    private String baseUrl;

    @Parameter(property = "cssSelector")
    private String cssSelector;

    @Parameter(property = "loginRoute")
    private String loginRoute;
    @Parameter(property = "loginSelector", defaultValue = "vaadin-login-overlay-wrapper vaadin-text-field")
    private String loginSelector;
    @Parameter(property = "passwordSelector", defaultValue = "vaadin-login-overlay-wrapper vaadin-password-field")
    private String passwordSelector;
    @Parameter(property = "buttonSelector", defaultValue = "vaadin-login-overlay-wrapper vaadin-button")
    private String buttonSelector;

    @Parameter(property = "login")
    private String login;
    @Parameter(property = "password")
    private String password;

    /**
     * These fields carry state from the try block into the finally block, which needs the parser
     * and model even after a failure.
     */
    private Parser parserImpl = null;
    private UiModel model = null;
    private String loginHtml;
    /**
     * Set only after the merge step in the try block has run. The finally block checks it so the
     * previous file is merged exactly once.
     */
    private boolean merged;

    public void execute() throws MojoExecutionException {
        super.prepareClassPath();
        try {
            if (jsonFile == null) {
                jsonFile = new File(targetDir,"ui-tests.yml");
            }
            parserImpl = TestCodeGenerator.getParserImplementation(parser, baseUrl);

            this.model = parserImpl.parseRoutes(project.getBasedir(), sourceDir.getPath());
            // When the parsed model has login data, every login parameter is overwritten by it,
            // including with null values.
            if (model.getLogin() != null) {
                this.loginRoute = model.getLogin().getLoginUrl();
                this.loginSelector = model.getLogin().getLoginSelector();
                this.login = model.getLogin().getLogin();
                this.passwordSelector = model.getLogin().getPasswordSelector();
                this.password = model.getLogin().getPassword();
                this.buttonSelector = model.getLogin().getButtonSelector();
            }

            // A non-null result means the login produced a page. The login is then recorded in the
            // model so later steps can reuse it; on null, the model keeps whatever login
            // parseRoutes gave it.
            loginHtml = parserImpl.doLogin(loginRoute, baseUrl, loginSelector, passwordSelector, buttonSelector, login, password);
            if (loginHtml != null) {
                model.setLogin(new UiLogin(loginRoute, login, password, loginSelector, passwordSelector, buttonSelector));
            }

            // Views come from the parser, not from model.getViews(), and the finally block reads
            // the same parser list.
            List<UiRoute> views = parserImpl.getViews().stream()
                    .filter(Parser::isValidView)
                    .collect(Collectors.toList());
            new ParallelRunner().execute(views, view -> {
                // Each task first fetches its view's HTML, after login when loginHtml is set, and
                // then parses that same view.
                parserImpl.getViewHtml(cssSelector, loginHtml, loginRoute, view);
                parserImpl.parseView(view);
                return null;
            }, parallel);

            // An unreadable or missing previous file simply skips the merge.
            if (jsonFile.canRead()) {
                mergeWithPreviousModel(model, Generator.parseJson(jsonFile));
            }
            merged = true;
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().contains("dns error")) {
                String url = e.getMessage().replaceFirst("(?s).* url:? (.*?) .*", "$1");
                LOGGER.error(String.format(NETWORK_ERROR, url));
            } else if (e.getMessage() != null && e.getMessage().contains("ERR_CONNECTION_REFUSED")) {
                // Neither of these two branches rethrows, so the goal ends without failing the
                // build.
                LOGGER.error(String.format(SERVER_ERROR, baseUrl));
            } else {
                LOGGER.error(e.getMessage(), e);
                throw new MojoExecutionException(e.getMessage());
            }
        } finally {
            // parserImpl stays null if choosing the implementation failed.
            if (parserImpl != null) {
                parserImpl.close();
            }
            // Model is null when parseRoutes failed, so nothing is written. A model whose views have
            // no gherkin is not written either, so a previous file stays as it is. A failure before
            // the merge step merges here, so the previous file's views are not lost.
            if (model != null && parserImpl.getViews().stream().anyMatch(m -> m.getGherkin() != null)) {
                try {
                    if (!merged && jsonFile.canRead()) {
                        mergeWithPreviousModel(model, Generator.parseJson(jsonFile));
                    }
                    // The count logged includes views without gherkin, which are removed on the
                    // next line.
                    LOGGER.info("Writing {} with {} views", jsonFile, parserImpl.getViews().size());
                    
                    model.setViews(parserImpl.getViews().stream().filter(m -> m.getGherkin()!= null).toList());

                    String json = Parser.toJson(model);
                    // A write failure is only logged, so it does not fail the goal.
                    FileUtils.writeStringToFile(jsonFile, json, "utf-8");
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * jsonFile will keep manually added routes if any
     * will also not override existing gherkins
     * @param model model
     * @param omodel omodel
     */
    protected void mergeWithPreviousModel(UiModel model, UiModel omodel) {
        // The parsed model is updated in place; omodel is only read.
        LOGGER.info("Previous Json exists, reusing it.");

        // reusing existing gherkins and route (add manually)
        for (UiRoute view : omodel.getViews()) {
            // Views are matched by class name, and only the first match is used.
            Optional<UiRoute> findFirst = model.getViews().stream().filter(c -> c.getClassName().equals(view.getClassName()))
                    .findFirst();

            // A view that exists only in the previous file is appended, which keeps manually added
            // routes.
            if (findFirst.isEmpty()) {
                LOGGER.info("Adding view {}", view.getClassName());
                model.getViews().add(view);
            } else {
                UiRoute uiRoute = findFirst.get();
                // A blank or null gherkin or HTML is filled from the previous file, while
                // non-blank parsed values win. For example, a parsed gherkin "" with a stored
                // "Scenario: x" becomes "Scenario: x".
                if (uiRoute.getGherkin() == null || uiRoute.getGherkin().isBlank()) {
                    uiRoute.setGherkin(view.getGherkin());
                }

                if ((uiRoute.getHtml() == null || uiRoute.getHtml().isBlank())) {
                    uiRoute.setHtml(view.getHtml());
                }
            }
        }

        // The previous login is used only when the new model has none.
        if (model.getLogin() == null && omodel.getLogin() != null) {
            LOGGER.info("Reusing login info");
            model.setLogin(omodel.getLogin());
        }
    }

}
