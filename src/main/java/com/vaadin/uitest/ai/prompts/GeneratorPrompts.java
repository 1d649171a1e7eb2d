/*
 * Holds the prompt text, as Java text blocks, from which a request to generate a test is
 * assembled. A Java or Node heading carries the Gherkin scenarios and the view URL. The smaller
 * fragments each begin with a "- " bullet, so when placed after a heading they extend its list of
 * criteria with snippets, imports, selector rules or login steps. Every member is a public static
 * final String, so no state is shared or changed. The %s markers are positional format specifiers,
 * so the arguments that fill them must follow the order in which the markers appear.
 */
package com.vaadin.uitest.ai.prompts;

/**
 * This contains the prompts used for generating the code of the test class.
 */
public class GeneratorPrompts {

    /**
     * Four %s slots, in order: the word placed before "view", the Gherkin scenarios, the test
     * class name, and the URL passed to page.navigate in the embedded setup. The fenced Java setup
     * is plain text handed to the model, not code run here, and it fixes a 4000 ms default
     * timeout. The closing delimiter sits on its own line, so the string ends with a newline and
     * any fragment appended after it starts on a fresh line.
     */
    public static final String GENERATE_HEADING_PLAYWRIGHT_JAVA = """
            Given the following Gherkin test scenarios limited by triple backticks that describe tests to perform on a %s view:
            ```gherkin
            %s
            ```
            Your task is to generate a Playwright Java test class using latest Playwright, junit5, implementing the Gherkin test scenarios. All the criteria in the following list should be strictly satisfied:
            - The resulting Java test class should be named as %s and should compile correctly, having the correct package statement.
            - You have to produce a test method per each Gherkin scenario.
            - Put the Annotation @Disabled to tests methods that dont have code in the method block.
            - In the test method preserve comments with the original Gherkin steps.
            - Each test function signature should 'throws Exception'
            - Assume that the initial status of every Gherkin scenario is when user visits the view for the very first time.
            - Try to use provided code snippets in the recommended Playwright Java actions section.
            - Add this code to the class to initialize the page:
            ```java
                Page page;
                @BeforeEach
                public void setup() {
                    page = Playwright.create().chromium().launch().newContext().newPage();
                    page.setDefaultTimeout(4000);
                    page.navigate("%s");
                }
            ```
            """;
    /**
     * Three %s slots, in order: the word before "view", the Gherkin scenarios, and the URL passed
     * to page.goto. The embedded beforeEach sets a 1000 ms default timeout, a quarter of the Java
     * heading's 4000 ms. The first TypeScript fence shows the general test template and the second
     * shows the required initialisation, so the prompt contains two beforeEach hooks.
     */
    public static final String GENERATE_HEADING_PLAYWRIGHT_NODE = """
            Given the following Gherkin test scenarios limited by triple backticks that describes test to perform to a %s view:
            ```gherkin
            %s
            ```
            Your task is to generate a Playwright Node spec test using latest Playwright Node implementing the Gherkin test scenarios. All the criteria in the following list should be strictly satisfied:
            - The resulting TS test spec file should be a valid TS file.
            - The class must implement all of the scenarios, for example if gherkin has 4 scenarios, test spec should have at least those 4 tests and all the steps should be implemented. If there are any steps that it is not clear how to implement, comment them out.
            - All Gherkin scenarios must be implemented in code, thus, do not skip scenarios with comments.
            - Code must include comments with each Gherkin line being implemented by the resulting code line.
            - Assume that the initial status of every Gherkin scenario is when user visits the view for the very first time.
            - The TS spec test must use the `@playwright/test` library instead of any other testing framework in typescript.
            - Use provided code snippets in the recommended Playwright Node actions section instead of trying to come up with CSS selectors.
            - When reusing variables, do not use 'let' or 'const' to define them again.
            - This is a typical test template for the `@playwright/test`
            ```typescript
               import { test, expect } from '@playwright/test';
               test.beforeEach(async ({ page }) => {
               });
               test('description', async ({ page }) => {
               });
            ```
            - Add this code to the class to initialize the page:
            ```typescript
               test.beforeEach(async ({ page }) => {
                 page.setDefaultTimeout(1000);
                 await page.goto('%s');
               });
            ```
            """;

    /**
     * One %s slot, the snippet text. The fence has no language tag, so the same fragment fits Java
     * or Node snippets alike.
     */
    public static final String SNIPPETS = """
            - Below, you have a set of Playwright code snippets surrounded by backticks. You should use them for writing the tests.
            ```
            %s
            ```
            """;

    /**
     * One %s slot inside a fence. The import constants at the end of the class hold the Java or
     * Node lines that fit here, and the fence keeps those lines apart from the surrounding bullet
     * text.
     */
    public static final String IMPORTS = """
            - Add all necessary imports. Use the following imports if necessary:
            ```
            %s
            ```
            """;

    /**
     * Has no %s slot, so it can be appended without formatting. It tells the model that the
     * Gherkin steps already carry JavaScript selectors, which matches steps written with "By
     * Executing JS" as the parser questions request.
     */
    public static final String GENERATE_FULL_AI = """
            - Elements in the Gherkin file have already a JS selector that can used to compute playwright Locators.
            """;

    /**
     * Lite-mode selector rules, with no %s slot. By its first rule, a step naming a vaadin-button
     * with id button-id, the disabled attribute, theme dark and text Click Me yields a single
     * combined locator. By the chaining rule, vaadin-dialog > vaadin-text-field becomes two
     * chained locator calls. These rules expect the tag-and-attribute sentences that
     * PARSER_LITE_AI_QUESTION asks the model to write.
     */
    public static final String GENERATE_LITE_AI = """
            - If the element sentence contains already a css or xpath selector use it in the `Locator`, otherwise use all specified selectors in the sentence (tagName,attributes,textContent, etc) for the locator e.g `locator(vaadin-button#button-id[disabled][theme='dark']:has-text('Click Me'))`
            - Do not inline locators, instead assign to variables just before using them, e.g. `Locator removeButton = page.locator(...)`
            - When locating `<vaadin-notification>` replace with `<vaadin-notification-card>`.
            - If a css selector contains >, separate the query by > and chain the queries element.locator(...). For example, if the css selector is vaadin-dialog > vaadin-text-field, use element.locator(vaadin-dialog).locator(vaadin-text-field)
            - Instead of using `withText('foo')` locator syntax e.g. `locator(button:has-text('foo'))` for combining with other selectors or `locator(text='foo') when only the text selector is present.
            - For elements having a `label` use `vaadin-text-field:has-text('Foo')` and not `vaadin-text-field[label='Foo']`
            - Instead of using `isReadOnly()` check for the presence of the attribute `readonly`.
            - Locators with code like `.locator(vaadin-button, Save)` or `.locator(vaadin-button, text=Save)`, the correct form is `.locator(vaadin-button:has-text('Save')))
            - Chained locators using `:has-text` without being preceded by other selector like `foo.locator(:has-text('Role'))` must use instead the getByText API `foo.getByText(Role)`
            """;

    /**
     * Five placeholders, in order: selector of the first field, the text typed into it, selector
     * of the second field, the text typed into it, and selector of the clicked element.
     */
    public static final String GENERATE_LOGIN_PLAYWRIGHT_NODE = """
            - In order to login to the application before each scenario, implement a beforeEach method.
            Perform the following steps in the method: fill(locator('`%s`')) `%s`, fill(locator('`%s`')) `%s`, click(locator('`%s`')),  and wait for 50ms.
            """;
    /**
     * The same five placeholders as the Node variant; the example line has none.
     */
    public static final String GENERATE_LOGIN_PLAYWRIGHT_JAVA = """
            - In order to login to the application before each scenario, implement a `@BeforeEach setupTest` method calling the `super.setupTest`.
            Perform the following steps in the method: fill(locator('`%s`')) `%s`, fill(locator('`%s`')) `%s`, click(locator('`%s`')),  and wait for 50ms, for example:
            fill(locator(loginSelector), login); fill(locator(passwordSelector), password); click(locator(buttonSelector)); page.waitForTimeout(50);
            """;

    /**
     * The imports offered to the Java tests, through IMPORTS.
     */
    public static final String GENERATE_IMPORTS_PLAYWRIGHT_JAVA = """
            import com.microsoft.playwright.*;
            import org.junit.jupiter.api.*;
            """;

    /**
     * The imports offered to the Node specs, through IMPORTS.
     */
    public static final String GENERATE_IMPORTS_PLAYWRIGHT_NODE = """
            import { test, expect } from '@playwright/test';
            """;
}
