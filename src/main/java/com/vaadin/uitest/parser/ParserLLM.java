package com.vaadin.uitest.parser;

import com.vaadin.uitest.ai.AiArguments;
import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.ai.utils.PromptUtils;
import com.vaadin.uitest.browser.ChromeBrowser;
import com.vaadin.uitest.model.Framework;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.model.scenario.TestScenario;
import com.vaadin.uitest.model.scenario.TestScenarioStep;
import com.vaadin.uitest.model.scenario.TestScenarioStepType;
import com.vaadin.uitest.model.scenario.TestScenarios;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for parsers that ask an LLM service for Gherkin scenarios. A null baseUrl turns off every
 * browser visit.
 */
public abstract class ParserLLM<T extends LLMService> implements Parser {
    private static final Logger LOGGER = LoggerFactory.getLogger(ParserLLM.class);
    
    protected final String baseUrl;
    
    public ParserLLM() {
        this(null);
    }
    
    public ParserLLM(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    /**
     * generateTestScenarios calls this once for each service use, so an implementation may return
     * a new instance each time.
     */
    abstract T getService();
    
    @Override
    public void generateTestScenarios(UiRoute view) {
        AiArguments aiArguments = new AiArguments();
        aiArguments.setSource(view.getSource());
        aiArguments.setHtml(view.getHtml());
        aiArguments.setFramework(Framework.getByValue(view.getFramework()));
        aiArguments.setModel(getService().getModel());
        
        // The template is built only after source, HTML, framework and model are set on
        // aiArguments, which it receives.
        String prompt = getService().getPromptTemplate(aiArguments);
        aiArguments.setPrompt(prompt);
        
        // Some statistics
        LOGGER.info("Parsing the view {} ({}) Source: {} Bytes - {} Words, Html: {} Bytes - {} Words, Prompt: {} Bytes - {} Words",
                view.getSimpleName(), view.getRoute(), view.getSource().length(), view.getSource().split("[^\\w]+").length, view.getHtml().length(),
                view.getHtml().split("[^\\w]").length, prompt.length(),
                prompt.split("[^\\w]").length);
        
        // The view's source and HTML must be non-null, or the statistics log above throws first.
        String resp = getService().getGeneratedResponse(aiArguments);
        // The raw response is stored before parsing, so the view keeps it even if parsing throws.
        view.setGherkin(resp);
        TestScenarios testScenarios = TestScenarios.parse(resp);
        view.setTestScenarios(testScenarios);
    }
    
    @Override
    public void getViewHtml(String cssSelector, String loginHtml, String loginRoute, UiRoute view) {
        if (baseUrl != null) {
            String url = baseUrl + "/" + view.getRoute();
            LOGGER.info("Getting Html for view={} from url={}", view.getClassName(), url);
            ChromeBrowser chromeBrowser = new ChromeBrowser();
            
            try {
                // The full URL is compared with loginRoute, so loginRoute must have the form
                // baseUrl/route to match. On a match, the given login HTML is used without loading
                // the page.
                String html = url.equals(loginRoute) ? loginHtml : chromeBrowser.getHTMLContent(url, cssSelector);
                
                html = PromptUtils.cleanHtml(html);
                
                view.setHtml(html);
            } finally {
                // Runs even when fetching or cleaning throws.
                chromeBrowser.close();
            }
        }
    }
    
    /**
     * Acts only when baseUrl is set and the JVM system property "recursive" is true. The same view
     * is returned either way.
     */
    @Override
    public UiRoute updateTestScenarios(UiRoute view) {
        // If base URL specified
        if (baseUrl != null && Boolean.getBoolean("recursive")) {
            // The view's own base URL is joined to the route with no slash, unlike getViewHtml, so
            // it must end with one.
            String url = view.getBaseUrl() + view.getRoute();
            String initialDomState = view.getHtml();
            
            view.getTestScenarios().getScenarios()
                    .forEach(testScenario -> updateGherkinScenario(url, initialDomState, testScenario, Framework.getByValue(view.getFramework())));
            return view;
        }
        return view;
    }
    
    protected void updateGherkinScenario(String url, String initialDomState, TestScenario gherkinTestScenario, Framework framework) {
        // A scenario needs at least one action and one assertion. The action findAny returns is
        // the one that gets the result HTML.
        TestScenarioStep action = gherkinTestScenario.getSteps().stream()
                .filter(s -> s.getType() == TestScenarioStepType.ACTION).findAny()
                .orElse(null);
        TestScenarioStep assertion = gherkinTestScenario.getSteps().stream()
                .filter(s -> s.getType() == TestScenarioStepType.ASSERTION).findAny()
                .orElse(null);
        
        if (assertion != null && action != null) {
            ChromeBrowser browser = new ChromeBrowser();
            // Starts empty so the error log below has a value if the failure comes before the
            // scripts are collected.
            List<String> scripts = new ArrayList<>();
            try {
                LOGGER.info("Executing action in the view: {}", gherkinTestScenario);
                // Every action step that has a JS snippet runs on a single page load. Steps
                // without a snippet are skipped.
                scripts = gherkinTestScenario.getSteps().stream()
                        .filter(s -> s.getJsSnippet() != null && s.getType() == TestScenarioStepType.ACTION).map(TestScenarioStep::getJsSnippet)
                        .collect(Collectors.toList());
                String result = browser.getHTMLContent(url, scripts);
                action.setResultHtml(PromptUtils.cleanHtml(result));
            } catch (Exception e) {
                LOGGER.error("!! Ignoring action, Exception when visiting URL={} JS={} {}", url, scripts,
                        String.valueOf(e.getMessage()).split("\\R")[0]);
            } finally {
                browser.close();
            }
        }
    }
    
    @Override
    public String getBaseUrl() {
        return baseUrl;
    }
}
