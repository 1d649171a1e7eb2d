package com.vaadin.uitest.parser;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.vaadin.uitest.model.UiLogin;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Finds the views of a project, fetches what they render and describes them as Gherkin
 * scenarios.
 */
public interface Parser {

    /**
     * Reads and writes the model file (ui-tests.yml) as YAML, leaving empty values out.
     */
    ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory().enable(YAMLGenerator.Feature.LITERAL_BLOCK_STYLE))
            .setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

    static String toJson(UiModel model) throws JsonProcessingException {
        return objectMapper.writeValueAsString(model);
    }

    /**
     * A view the browser can visit: it has a class and a route without parameters.
     */
    static boolean isValidView(UiRoute view) {
        return view.getClassName() != null && view.getRoute() != null && !view.getRoute().matches(".*[:{].*");
    }

    /**
     * Finds the Flow views (classes with @Route) under the source dir and the Hilla views under
     * frontend/views or src/main/frontend/views of the project, adds them to the views and returns
     * a model holding that same list.
     */
    UiModel parseRoutes(File projectDir, String sourceDir) throws IOException;

    List<UiRoute> getViews();

    /**
     * Logs in once through the login page, so that later visits of the views reuse the session.
     * Returns the login page's HTML, or null when there is no login route.
     */
    String doLogin(String loginRoute, String baseUrl, String loginSelector, String passwordSelector,
            String buttonSelector, String login, String password) throws Exception;

    default String doLogin(UiLogin login) {
        try {
            return doLogin(login.getLoginUrl(), getBaseUrl(), login.getLoginSelector(), login.getPasswordSelector(),
                    login.getButtonSelector(), login.getLogin(), login.getPassword());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    void getViewHtml(String cssSelector, String loginHtml, String loginRoute, UiRoute view);

    /**
     * Writes the Gherkin of the view, then updates its scenarios.
     */
    default void parseView(UiRoute view) {
        generateTestScenarios(view);
        updateTestScenarios(view);
    }

    void generateTestScenarios(UiRoute view);

    UiRoute updateTestScenarios(UiRoute view);

    String getBaseUrl();

    /**
     * Releases what the parser holds, such as the login's browser profile.
     */
    void close();
}
