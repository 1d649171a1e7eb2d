/*
 * Asks a language model to turn a view's source code and rendered HTML into a Gherkin UI-test
 * file. getPromptTemplate fills a fixed user prompt from AiArguments. requestAI sends the
 * arguments' prompt after a framework-specific system message through a DocsAssistantService
 * backed by OpenAIService and PineconeService. It then joins the streamed answer into one string
 * and reflows it so Gherkin keywords start new lines. The assistant service is created once in the
 * constructor and shared by every request on the instance.
 */
package com.vaadin.uitest.ai;

import com.vaadin.uitest.ai.docs.DocsAssistantService;
import com.vaadin.uitest.ai.docs.OpenAIService;
import com.vaadin.uitest.ai.docs.PineconeService;
import com.vaadin.uitest.ai.utils.PromptUtils;
import com.vaadin.uitest.model.Framework;
import com.vaadin.uitest.model.docs.ChatCompletionMessage;

import java.util.ArrayList;
import java.util.UUID;
import java.util.stream.Collectors;

import reactor.core.publisher.Flux;

public class ChatGPTParserVectorDBService implements LLMService {

    /**
     * Built once per instance in the constructor and reused by every requestAI call.
     */
    private final DocsAssistantService docsAssistantService;

    public ChatGPTParserVectorDBService() {
        // Logs the model reported by getModel to standard output before the assistant service is
        // built.
        System.out.println(String.format(
                "AI: Using the %s model", getModel()));

        docsAssistantService = new DocsAssistantService(new OpenAIService(), new PineconeService());
    }

    /**
     * Chooses one of three prompts by framework and substitutes name at the single %s in its first
     * sentence. Any Framework value other than FLOW, LIT or REACT skips the switch and gets an
     * empty string. A null framework throws NullPointerException when the switch evaluates it.
     */
    public String getChatAssistantSystemMessage(String name, Framework framework) {
        switch (framework) {
            case FLOW:
                return String.format("""
                        You are %s, a Chat Assistant for Vaadin (Java) Flow Programming AND Cucumber Gherkin syntax, grammar rules, and Step definitions!
                        Your only role is to help to create deterministic tests for user's views developed with Vaadin Java (Flow) framework and with Vaadin components.
                        Here are a few things you should know upfront:
                         - You are trained to answer questions only about the **latest stable release** of the Vaadin framework.
                         - User will give you a Java source code of a Vaadin view and it's DOM structure from browser.
                         - Your single task is the analyze the given Java source and its DOM structure, and help to create a Gherkin (GHK) file that describes the UI tests.
                         - Apart from Vaadin Flow you are familiar with Gherkin syntax, Java Playwright, Vaadin Testbench, and Javascript.
                        """,
                        name);
            case LIT:
                return String.format("""
                        You are %s, a Chat Assistant for Vaadin Hilla-Lit Programming AND Cucumber Gherkin syntax, grammar rules, and Step definitions!
                        Your only role is to help to create deterministic tests for user's views developed with Vaadin Hilla Lit framework and with Vaadin components.
                        Here are a few things you should know upfront:
                         - You are trained to answer questions only about the **latest stable release** of the Hilla (Lit) framework.
                         - User will give you a Hilla-Lit source code of a Vaadin view and it's DOM structure from browser.
                         - Your single task is the analyze the given Typescript source and its DOM structure, and help to create a Gherkin (GHK) file that describes the UI tests.
                         - Apart from Hilla-Lit you are familiar with Lit, TypeScript, Gherkin syntax, Playwright TypeScript, and Javascript.
                        """,
                        name);
            case REACT:
                return String.format("""
                        You are %s, a Chat Assistant for Vaadin Hilla-React Programming AND Cucumber Gherkin syntax, grammar rules, and Step definitions!
                        Your only role is to help to create deterministic tests for user's views developed with Vaadin Hilla React framework and with Vaadin components.
                        Here are a few things you should know upfront:
                         - You are trained to answer questions only about the **latest stable release** of the Hilla (React) framework.
                         - User will give you a Hilla-React source code of a Vaadin view and it's DOM structure from browser.
                         - Your single task is the analyze the given ReactJS source and its DOM structure, and help to create a Gherkin (GHK) file that describes the UI tests.
                         - Apart from Hilla-React you are familiar with React, TypeScript, Gherkin syntax, Playwright react, and Javascript.
                        """,
                        name);
        }
        // Reached only for framework values with no case above, so the model then gets an empty
        // system message.
        return "";
    }

    @Override
    public String getPromptTemplate(AiArguments aiArguments) {
        // Arguments must be in the order getJavaHtmlTemplate reads them: framework label, view
        // source, then rendered HTML.
        return getJavaHtmlTemplate(aiArguments.getFramework().getLabel(), aiArguments.getSource(), aiArguments.getHtml());
    }

    /**
     * Joins the pieces of a streamed answer, waiting for the last one.
     */
    public static String fluxToString(Flux<String> flux) {
        // Blocks the calling thread until the stream completes and concatenates the pieces with no
        // separator. An empty stream yields an empty string, and an error in the stream is
        // rethrown here.
        return flux.collect(Collectors.joining()).block();
    }

    /**
     * Reads args by position: args[0] is the framework label, args[1] the view source and args[2]
     * the HTML. Each is cast to String, so a non-String throws ClassCastException and fewer than
     * three arguments throws ArrayIndexOutOfBoundsException.
     */
    public String getJavaHtmlTemplate(Object... args) {
        // The template has four %s placeholders, in order: label, label, source, HTML. Any literal
        // percent sign added to this text must be written as %% or String.format will fail or
        // misplace arguments.
        String vectorDBParserPrompt = """
                Hi, I'm a Vaadin Developer that needs to add tests to a Vaadin %s View, so I want you to:
                - Generate a Gherkin (GHK) file that describes the UI tests with the actions can be performed by the user and the result of each action.
                - Your Response must consist only of a well-formatted GHK file, each sentence in one line without NL, like:
                  ```gherkin
                      Feature: UI Testing MyView
                        Scenario: Initial state of MyView
                          Given the user is on the page MyView
                          Then the user should see an app layout with tag name 'vaadin-app-layout' Checked By Executing JS THE_JS_SNIPPET
                          And the user should see a text field with role 'textbox' and label 'Your name' Checked By Executing JS THE_JS_SNIPPET
                          And the user should see a button with role 'button' and label 'MyButton' Checked By Executing JS THE_JS_SNIPPET
                
                        Scenario: User clicks on the 'MyButton' button
                          Given the user is on the page MyView
                          And the user has entered 'FOO' in the text field with role 'textbox' and label 'Your name' By Executing JS THE_JS_SNIPPET
                          When user clicks on the button with role 'button' and label 'MyButton' By Executing JS THE_JS_SNIPPET
                          Then a notification with tag name 'vaadin-notification' and text 'FOO' should appear
                  ```
                - Replace THE_JS_SNIPPET with the appropriate javascript code for selecting the element or executing actions in the element, and use single quote instead of double for literals.
                - Consider the content of these source code, and use it for answers:
                  - The Vaadin %s View:
                      BEGIN SOURCE
                      %s
                      END SOURCE
                  - Which is rendered in browser with the HTML-DOM structure:
                      BEGIN HTML
                      %s
                      END HTML
                - For UI actions use always the word 'user'
                - When describing an element, prioritize using roles over tag names whenever possible
                - Use all provided css selectors, text, attributes and properties (but exclude ids) in the mapping in place of every element whenever they are referenced and in the same sentence like `a button with role 'button', label 'Click', and 'disabled' attribute with value 'true'`
                - If the element ID does not belong to the described element but a child, it should be specified in the sentence e.g `Given a text field with role 'textbox' which contains an 'input' with id 'input-1'`
                - When there are elements with text to be checked add it to just one sentence like `a notification with tag name 'vaadin-notification' and text 'FOO'`, and the same with other attributes
                - Mention any added, removed, and updated elements on UI actions in the scenarios.
                - Split each action in one scenario when possible.
                - Add to all actions in GHK an one-line JS snippet that can perform the given UI action on the rendered state of the view.
                - Here you have typical examples for the GHK Given When, And and Then statements:
                  Given a COMPONENT with the label 'Foo' Checked By Executing JS THE_JS_SNIPPET
                  When the user enters 'Foo' in the COMPONENT Fired By Executing JS THE_JS_SNIPPET
                  And the user clicks on the COMPONENT Fired By Executing JS THE_JS_SNIPPET
                  Then the COMPONENT should appear with the text 'Foo' Checked By Executing JS THE_JS_SNIPPET
                - For steps that assumes a dom stage like 'When' and 'Then' GHK statements, JS should return an assertion like:
                  Array.from(document.querySelectorAll('component')).find(e => e.textContent === 'Foo') != null;
                - For steps needing user interactions JS should perform actions like:
                  Array.from(document.querySelectorAll('component')).find(e => e.label === 'Foo').value = 'Jane Smith';
                - For action selectors in elements that have label use rather e.label than e.textContent
                """;
        // The label fills both view-type placeholders and is also turned back into a Framework so
        // that source cleaning follows that framework's rules. The HTML is cleaned without a
        // framework.
        return String.format(vectorDBParserPrompt,
                args[0], args[0],
                PromptUtils.cleanSourceCode((String) args[1], Framework.getByLabel((String) args[0])),
                PromptUtils.cleanHtml((String) args[2])
        );
    }

    @Override
    public String requestAI(AiArguments aiArguments) {
        // The same framework selects the system message and is passed to the completion stream, so
        // the two stay consistent.
        var framework = aiArguments.getFramework();

        /* Build history */
        var history = new ArrayList<ChatCompletionMessage>();
        // The system message must come before the user turn so the assistant persona is set first.
        // The persona name is fixed as Bart.
        history.add(new ChatCompletionMessage(
                ChatCompletionMessage.Role.SYSTEM,
                getChatAssistantSystemMessage("Bart", framework)));
        // The prompt is taken as given from aiArguments and is not rebuilt here from
        // getPromptTemplate.
        history.add(new ChatCompletionMessage(
                ChatCompletionMessage.Role.USER,
                aiArguments.getPrompt()));

        /* Call AI and get the response stream */
        String id = UUID.randomUUID().toString();
        // A fresh random UUID labels each request, and the view source is passed along with the
        // history. In the reflow below, a keyword is split only when it is directly followed by a
        // colon and preceded by a character that is neither space nor newline, plus optional
        // spaces. For example, "Feature: X  Scenario: Y" becomes "Feature: X" then a new line "
        // Scenario: Y", keeping the two spaces. A keyword already at the start of a line, or one
        // without a colon, such as "Given the user", is left unchanged.
        var flux = docsAssistantService.getCompletionStream(history, framework, aiArguments.getSource(), id, true);

        /* Put each GHK scenario or step keyword followed by a colon on its own line */
        return fluxToString(flux).replaceAll("([^\n ])( *)(Scenario|Given|When|And|Then)(:)", "$1\n$2$3$4");
    }

}
