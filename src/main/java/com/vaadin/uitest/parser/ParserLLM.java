/*
 * Finds a project's views and enriches them for UI test generation. parseRoutes gathers Flow and
 * Hilla views into one shared list that getViews returns. getViewHtml loads each view's HTML in
 * Chrome, and generateTestScenarios sends source and HTML through the subclass's LLM service and
 * parses the Gherkin reply. updateTestScenarios can then replay action snippets in a browser,
 * while doLogin opens a separate Chrome login that close() cleans up.
 */
package com.vaadin.uitest.parser;

import com.vaadin.uitest.ai.AiArguments;
import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.ai.utils.PromptUtils;
import com.vaadin.uitest.browser.ChromeBrowser;
import com.vaadin.uitest.browser.ChromeLogin;
import com.vaadin.uitest.model.Framework;
import com.vaadin.uitest.model.UiModel;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.model.scenario.TestScenario;
import com.vaadin.uitest.model.scenario.TestScenarioStep;
import com.vaadin.uitest.model.scenario.TestScenarioStepType;
import com.vaadin.uitest.model.scenario.TestScenarios;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ParserLLM<T extends LLMService> implements Parser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParserLLM.class);
    
    private static final Pattern ROUTE = Pattern.compile("@Route(?!\\w)\\s*(?:\\((?:\\s*|[^)]*\\bvalue\\s*=\\s*)\"([^\"]*)\")?");

    /**
     * Captures the dotted name from a line such as package com.example.views; in multiline mode,
     * so it may follow a header comment.
     */
    private static final Pattern PACKAGE = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;");

    protected final String baseUrl;

    /**
     * Filled by parseRoutes and returned directly by getViews. A second parseRoutes call appends
     * to the entries already there.
     */
    private final List<UiRoute> views = new ArrayList<>();

    /**
     * Set by doLogin and kept after its browser quits, so close() can clean the session.
     */
    private ChromeLogin chromeLogin;
    
    public ParserLLM() {
        this(null);
    }
    
    public ParserLLM(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    /**
     * A Flow view's route comes from its @Route value or, without one, from its class name as Vaadin
     * derives it: without the View ending, lower case, and "main" as the root. A Hilla view's route is
     * its path under the views folder without the file ending; .tsx views are React, .ts views Lit.
     */
    @Override
    public UiModel parseRoutes(File projectDir, String sourceDir) throws IOException {
        for (Path path : walk(new File(sourceDir), ".java")) {
            String source = FileUtils.readFileToString(path.toFile(), "utf-8");
            Matcher route = ROUTE.matcher(source);
            // Only files with a @Route annotation count as Flow views, and only the first match in
            // a file is read.
            if (route.find()) {
                Matcher pkg = PACKAGE.matcher(source);
                String name = path.getFileName().toString().replaceFirst("\\.java$", "");
                // Only a trailing View is cut: OrderListView.java gives orderlist, and
                // MainView.java gives main, which maps to the empty root route.
                String derived = name.replaceFirst("View$", "").toLowerCase();
                addView(projectDir, path, source, (pkg.find() ? pkg.group(1) + "." : "") + name,
                        route.group(1) != null ? route.group(1) : derived.equals("main") ? "" : derived, Framework.FLOW);
            }
        }
        for (String folder : List.of("frontend/views", "src/main/frontend/views")) {
            File viewsDir = new File(projectDir, folder);
            for (Path path : walk(viewsDir, ".ts", ".tsx")) {
                // For frontend/views/admin/users.tsx this gives admin/users as the route, users as
                // the class name and React as the framework. Backslashes become slashes so Windows
                // paths look the same.
                String route = viewsDir.toPath().relativize(path).toString().replace('\\', '/');
                addView(projectDir, path, FileUtils.readFileToString(path.toFile(), "utf-8"),
                        path.getFileName().toString().replaceFirst("\\.tsx?$", ""), route.replaceFirst("\\.tsx?$", ""),
                        route.endsWith(".tsx") ? Framework.REACT : Framework.LIT);
            }
        }
        UiModel model = new UiModel();
        model.setViews(views);
        return model;
    }

    private static List<Path> walk(File dir, String... endings) throws IOException {
        // A missing source directory or views folder yields no views instead of an error.
        if (!dir.isDirectory()) {
            return List.of();
        }
        // Files.walk recurses into subfolders and is closed here to release directory handles.
        // Sorting keeps the order of views stable across runs.
        try (Stream<Path> paths = Files.walk(dir.toPath())) {
            return paths.filter(p -> Stream.of(endings).anyMatch(p.toString()::endsWith)).sorted().toList();
        }
    }

    private void addView(File projectDir, Path path, String source, String className, String route,
            Framework framework) {
        UiRoute view = new UiRoute();
        view.setClassName(className);
        view.setRoute(route);
        // Stored relative to the project folder with forward slashes. relativize needs projectDir
        // and the view path to be both absolute or both relative.
        view.setFile(projectDir.toPath().relativize(path).toString().replace('\\', '/'));
        view.setSource(source);
        view.setFramework(framework.getValue());
        view.setBaseUrl(baseUrl == null ? null : baseUrl.replaceFirst("/*$", "/"));
        views.add(view);
    }

    @Override
    public List<UiRoute> getViews() {
        return views;
    }

    /**
     * The login route is a full URL, or a route under the base URL. The login browser is closed
     * once the session is stored.
     */
    @Override
    public String doLogin(String loginRoute, String baseUrl, String loginSelector, String passwordSelector,
            String buttonSelector, String login, String password) throws Exception {
        if (loginRoute == null) {
            return null;
        }
        String url = loginRoute.startsWith("http") ? loginRoute : baseUrl + "/" + loginRoute;
        chromeLogin = new ChromeLogin(url, loginSelector, passwordSelector, buttonSelector, login, password);
        try {
            return chromeLogin.doLogin();
        } finally {
            chromeLogin.quit();
        }
    }

    @Override
    public void close() {
        if (chromeLogin != null) {
            chromeLogin.clean();
        }
    }

    abstract T getService();
    
    @Override
    public void generateTestScenarios(UiRoute view) {
        AiArguments aiArguments = new AiArguments();
        aiArguments.setSource(view.getSource());
        aiArguments.setHtml(view.getHtml());
        aiArguments.setFramework(Framework.getByValue(view.getFramework()));
        aiArguments.setModel(getService().getModel());
        
        // The template is built from the arguments before the prompt is stored in them. The
        // statistics log below calls length() on the view's source and HTML, so both must already
        // be set, normally by getViewHtml.
        String prompt = getService().getPromptTemplate(aiArguments);
        aiArguments.setPrompt(prompt);
        
        // Some statistics
        LOGGER.info("Parsing the view {} ({}) Source: {} Bytes - {} Words, Html: {} Bytes - {} Words, Prompt: {} Bytes - {} Words",
                view.getSimpleName(), view.getRoute(), view.getSource().length(), view.getSource().split("[^\\w]+").length, view.getHtml().length(),
                view.getHtml().split("[^\\w]").length, prompt.length(),
                prompt.split("[^\\w]").length);
        
        String resp = getService().getGeneratedResponse(aiArguments);
        // The raw reply is kept as Gherkin text and is also parsed into the scenarios that
        // updateTestScenarios walks.
        view.setGherkin(resp);
        view.setTestScenarios(TestScenarios.parse(resp));
    }
    
    @Override
    public void getViewHtml(String cssSelector, String loginHtml, String loginRoute, UiRoute view) {
        // Without a base URL no browser is opened and the view's HTML is left unchanged.
        if (baseUrl != null) {
            String url = baseUrl + "/" + view.getRoute();
            LOGGER.info("Getting Html for view={} from url={}", view.getClassName(), url);
            ChromeBrowser chromeBrowser = new ChromeBrowser();
            
            try {
                String html = url.equals(loginRoute) ? loginHtml : chromeBrowser.getHTMLContent(url, cssSelector);
                
                html = PromptUtils.cleanHtml(html);
                
                view.setHtml(html);
            } finally {
                chromeBrowser.close();
            }
        }
    }
    
    @Override
    public UiRoute updateTestScenarios(UiRoute view) {
        // If base URL specified
        if (baseUrl != null && Boolean.getBoolean("recursive")) {
            String url = view.getBaseUrl() + view.getRoute();
            String initialDomState = view.getHtml();
            
            // Needs the scenarios set by generateTestScenarios, and each scenario gets its own
            // browser.
            view.getTestScenarios().getScenarios()
                    .forEach(testScenario -> updateGherkinScenario(url, initialDomState, testScenario, Framework.getByValue(view.getFramework())));
            return view;
        }
        return view;
    }
    
    protected void updateGherkinScenario(String url, String initialDomState, TestScenario gherkinTestScenario, Framework framework) {
        // findAny picks one ACTION step and one ASSERTION step. A scenario lacking either is
        // skipped without opening a browser.
        TestScenarioStep action = gherkinTestScenario.getSteps().stream()
                .filter(s -> s.getType() == TestScenarioStepType.ACTION).findAny()
                .orElse(null);
        TestScenarioStep assertion = gherkinTestScenario.getSteps().stream()
                .filter(s -> s.getType() == TestScenarioStepType.ASSERTION).findAny()
                .orElse(null);
        
        if (assertion != null && action != null) {
            ChromeBrowser browser = new ChromeBrowser();
            List<String> scripts = new ArrayList<>();
            try {
                LOGGER.info("Executing action in the view: {}", gherkinTestScenario);
                // Every ACTION step with a JS snippet is sent in step order, but the resulting
                // HTML is stored only on the step picked above.
                scripts = gherkinTestScenario.getSteps().stream()
                        .filter(s -> s.getJsSnippet() != null && s.getType() == TestScenarioStepType.ACTION).map(TestScenarioStep::getJsSnippet)
                        .collect(Collectors.toList());
                String result = browser.getHTMLContent(url, scripts);
                action.setResultHtml(PromptUtils.cleanHtml(result));
            } catch (Exception e) {
                // Failures are logged and swallowed so the remaining scenarios still run.
                // String.valueOf turns a null message into "null" before the split, and only the
                // first line is logged.
                LOGGER.error("!! Ignoring action, Exception when visiting URL={} JS={} {}", url, scripts,
                        String.valueOf(e.getMessage()).split("\\R")[0]);
            } finally {
                browser.close();
            }
        }
    }
    
    @Override
    public String getBaseUrl() {
        // Returns the base URL as given, without the trailing-slash normalization applied to each
        // view.
        return baseUrl;
    }
}
