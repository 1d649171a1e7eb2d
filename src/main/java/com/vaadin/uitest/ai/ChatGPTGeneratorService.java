/*
 * Builds chat prompts that ask an OpenAI chat model to turn Gherkin scenarios into a Playwright
 * Java test class, and sends them. A shared instruction block is extended by a lite or full
 * variant, chosen by the subclass through getPrompt. The result is a String.format template whose
 * slots are filled in order with the scenarios, the class name, the view URL and, when login data
 * is present, the values for an appended login instruction. requestAI sends a finished prompt
 * through LLMService's chatCompletion, using this instance as the client.
 */
package com.vaadin.uitest.ai;

import com.theokanning.openai.service.OpenAiService;
import com.vaadin.uitest.model.UiLogin;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Subclasses supply only the prompt text; construction, formatting and the request are shared.
 */
public abstract class ChatGPTGeneratorService extends OpenAiService
        implements LLMService {

    /**
     * Variant for Gherkin whose element sentences already carry xpath selectors.
     */
    public static class ChatGPTGeneratorFullService
            extends ChatGPTGeneratorService {

        @Override
        protected String getPrompt() {
            return FULL_PROMPT;
        }
    }

    /**
     * Variant that adds detailed rules for building locators from the tag names, attributes and
     * text given in each sentence.
     */
    public static class ChatGPTGeneratorLiteService
            extends ChatGPTGeneratorService {

        @Override
        protected String getPrompt() {
            return LITE_PROMPT;
        }
    }

    /**
     * The returned template must keep the three leading %s slots in the order scenarios, class
     * name, URL, because getPromptTemplate formats it with arguments in that order.
     */
    protected abstract String getPrompt();

    /**
     * The three %s slots take, in order, the scenarios, the test class name and the value getUrl()
     * should return; adding a slot shifts every later argument, and a literal percent sign would
     * need to be written as %% for String.format.
     */
    private static final String COMMON_LINES = """
                  Given the following test scenarios in Gherkin format:
                  BEGIN GHERKIN TEST SCENARIOS
                  %s
                  END GHERKIN TEST SCENARIOS
                  Generate a Playwright Java test class using latest Playwright, junit5 and jupiter java api, with the name %s that implements the test scenarios assuming the view is a Vaadin Java view. All the criteria in the following list should be strictly satisfied:
                  - The resulting Java test class should compile correctly, and must explicitly implement all of the scenarios, for example if gherkin has 4 scenarios, test class should have at least those 4 tests, the same with the every step in gherkin, they should ALL be implemented somehow.
                  - Use Playwright `locator` instead of using `querySelector` or `querySelectorAll`.
                  - Assert whether the "locator.count()" greater than 0 or not when checking an element should appear or not in the DOM. Do not use "locator.isVisible()" for this purpose.
                  - Extend the class com.vaadin.uitest.common.BasePlayWrightIT. Don't add any @Before, @BeforeEach, @After, @AfterEach methods, and implement the `public method getUrl()` returning %s.
                  - Super class already has a @BeforeEach method for opening the URL.
                  - Use the click(locator) function for firing click events, the event(locator, type) function for dispatching events for instance `event(locator, 'blur'), the press(locator, key) for key press events, the fill(locator,value) for setting values to input fields and select fields, and the protected property Playwright page, which are in the super class.
                  - Do not use java `assert` statement but proper org.junit.jupiter.api.Assertions methods
                  - Put the Annotation `org.junit.jupiter.api.Disabled` to tests methods that dont have any code like in this sample: `@Test @Disabled   public void initiatingTheCreationOfANewUser() throws Exception`, but preserve comments with the gherkin steps
                  - Before using the first locator in a test method the page wait for that selector like page.waitForSelector("vaadin-grid")
                  - each test function signature should 'throws Exception'
                  - When using external static methods or properties, import them as static in the imports section
                  - All gherkin scenarios must be implemented in code. Dont skip scenarios with comments like 'Implement other test methods following the same pattern as above'
                  - Code must include comments witheach gherkin line being implemented by the resulting code line
                  - Asume that the initial status of every gherkin scenario is when user visits the view for the first time the view""";

    /**
     * The text block starts with an empty line because COMMON_LINES ends without a newline, so the
     * extra bullets would otherwise run on from its last bullet.
     */
    private static final String LITE_PROMPT = COMMON_LINES + """

                  - If the element sentence contains already a css or xpath selector use it in the Locator, otherwise use all specified selectors in the sentence (tagName,attributes,textContent, etc) in the locator e.g `locator("vaadin-button#button-id[disabled][theme='dark']:has-text('Click Me')")`
                  - Do not inline locators, instead assign to variables just before using them, e.g. `Locator removeButton = page.locator(...)`
                  - When locating <vaadin-notification> replace with <vaadin-notification-card>.
                  - If a css selector contains ">", separate the query by ">" and chain the queries "element.locator(...)". For example, if the css selector is "vaadin-dialog > vaadin-text-field", use "element.locator("vaadin-dialog").locator("vaadin-text-field")"
                  - Instead of using `withText("FOO")` locator syntax e.g. `locator("button:has-text('foo')")` for combining with other selectors or `locator("text=foo") when only the text selector is present
                  - For elements including a <label> section, use `vaadin-text-field:has-text('Foo')` and not `vaadin-text-field[label='Foo']`
                  - Instead of using `isReadOnly()` check for the presence of the attribute `readonly`.
                  - Locators with code like `.locator("vaadin-button", "Save")` or `.locator("vaadin-button", "text=Save")`, the correct form is `.locator(\"vaadin-button:has-text('Save'))\")
                  - Chained locators using `:has-text` without being preceded by other selector like `foo.locator(":has-text('Role')")` must use instead the getByText API `foo.getByText("Role")`""";

    /**
     * Adds no placeholders, so the full template still needs exactly three arguments.
     */
    private static final String FULL_PROMPT = COMMON_LINES + """

                  - Elements in the Gherkin file have already a xpath selector that can be used directly in Locators""";

    /**
     * Appended only when login data exists; its five %s slots follow the three common ones and
     * take a field selector, a value, a field selector, a value and a button selector, in that
     * order.
     */
    private static final String LOGIN_LINE = """

                  - In order to login to the application before each scenario, implement a `@BeforeEach setupTest` method calling the `super.setupTest`.Perform the following steps in the method: fill(locator('`%s`'')) `%s`, fill(locator('`%s`')) `%s`, click(locator('`%s`')),  and wait for 50ms, for example:
                  fill(locator("loginSelector"), "login"); fill(locator("passwordSelector"), "password"); click(locator("buttonSelector")); page.waitForTimeout(50);""";

    public ChatGPTGeneratorService() {
        super(LLMService.openAiApi());

        // The model, temperature and token settings come from the LLMService defaults, so this
        // line only reports them.
        System.out.println(String.format("AI: Using the %s model with %.1f of temperature %d of max-tokens, and a timeout of %d secs.", getModel(), getTemperature(), getMaxTokens(), LLMService.getTimeout()));
    }

    @Override
    public String getPromptTemplate(AiArguments aiArguments) {
        // The login is always passed as a fourth argument, even when null;
        // getPromptTemplate(Object...) then leaves out the login instruction.
        return getPromptTemplate(aiArguments.getGherkin(), aiArguments.getTestClassName(),
                aiArguments.getViewUrl(), aiArguments.getLogin());
    }

    @Override
    public String requestAI(AiArguments aiArguments) {
        // Sends the prompt already stored in the arguments and does not build it here.
        return chatCompletion(this, aiArguments.getPrompt());
    }

    /**
     * Gets the prompt template to generate the test class.
     *
     * @param args the gherkin scenarios, the class name and the url, and
     *             optionally a {@link UiLogin} as fourth argument
     */
    public String getPromptTemplate(Object... args) {
        var prompt = getPrompt();
        // With only three arguments no login handling happens and the plain template is used.
        if (args.length > 3) { // Additional args passed for Login page
            // A fourth argument that is not a UiLogin makes this cast throw ClassCastException.
            final UiLogin login = (UiLogin) args[3];
            if (login != null && login.getLoginUrl() != null) {
                // For example, (gherkin, "UsersIT", "/users", login) becomes gherkin, "UsersIT",
                // "/users" followed by login.asArgs(); the UiLogin object is dropped because no
                // slot would consume it.
                args = Stream.concat(Arrays.stream(args).limit(3),
                        Arrays.stream(login.asArgs())).toArray(Object[]::new);
                prompt += LOGIN_LINE;
            }
        }
        // Extra arguments are ignored, so a UiLogin without a login URL is unused; too few
        // arguments for the slots, such as a short login.asArgs(), makes String.format throw.
        return String.format(prompt, args);
    }
}
