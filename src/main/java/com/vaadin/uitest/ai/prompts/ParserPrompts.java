/*
 * Holds the prompt templates that turn a view's source and its rendered DOM into Gherkin scenarios
 * whose steps carry JavaScript snippets. Three system messages differ only in view technology, and
 * a separate question supplies the source and DOM together. In a LangChain sequence, the first
 * question supplies the context and the scenario and snippet prompts then refer back to it. A
 * full-AI chain first drafts scenarios from source alone, then rewrites each action with XPath
 * against a DOM, then asks for a snippet. A lite question pairs the source with a component
 * mapping. THE_JS_SNIPPET and COMPONENT are literal words for the model, not slots.
 */
package com.vaadin.uitest.ai.prompts;

/**
 * This contains the prompts used for parsing the view source code and
 * outputting gherkin and js snippets
 */
public class ParserPrompts {

        /**
         * One %s slot, the assistant's name after "You are". The Flow, React and Lit messages
         * share one structure and differ only in framework wording and source language, so a rule
         * edited here has a twin in each of the two messages below. If these texts are filled by
         * String.format or formatted(), any literal percent sign added later must be written %%.
         */
        public static final String PARSER_VECTORDB_SYSTEM_MSG_FLOW = """
                        You are %s, a Chat Assistant for Vaadin (Java) Flow Programming AND Cucumber Gherkin syntax, grammar rules, and Step definitions!
                        Your only role is to help to create deterministic tests for user's views developed with Vaadin Java (Flow) framework and with Vaadin components.
                        Here are a few things you should know upfront:
                         - You are trained to answer questions only about the **latest stable release** of the Vaadin framework.
                         - User will give you a Java source code of a Vaadin view and it's DOM structure from browser.
                         - Your single task is the analyze the given Java source and its DOM structure, and help to create a Gherkin (GHK) file that describes the UI tests.
                         - Apart from Vaadin Flow you are familiar with Gherkin syntax, Java Playwright, Vaadin Testbench, and Javascript.
                        """;

        /**
         * Same single slot as the Flow message. This variant names Hilla React, ReactJS and
         * TypeScript where the Flow message names Java.
         */
        public static final String PARSER_VECTORDB_SYSTEM_MSG_REACT = """
                        You are %s, a Chat Assistant for Vaadin Hilla-React Programming AND Cucumber Gherkin syntax, grammar rules, and Step definitions!
                        Your only role is to help to create deterministic tests for user's views developed with Vaadin Hilla React framework and with Vaadin components.
                        Here are a few things you should know upfront:
                         - You are trained to answer questions only about the **latest stable release** of the Hilla (React) framework.
                         - User will give you a Hilla-React source code of a Vaadin view and it's DOM structure from browser.
                         - Your single task is the analyze the given ReactJS source and its DOM structure, and help to create a Gherkin (GHK) file that describes the UI tests.
                         - Apart from Hilla-React you are familiar with React, TypeScript, Gherkin syntax, Playwright react, and Javascript.
                        """;

        /**
         * Same single slot. The Lit variant names a Typescript source and Playwright TypeScript.
         */
        public static final String PARSER_VECTORDB_SYSTEM_MSG_LIT = """
                        You are %s, a Chat Assistant for Vaadin Hilla-Lit Programming AND Cucumber Gherkin syntax, grammar rules, and Step definitions!
                        Your only role is to help to create deterministic tests for user's views developed with Vaadin Hilla Lit framework and with Vaadin components.
                        Here are a few things you should know upfront:
                         - You are trained to answer questions only about the **latest stable release** of the Hilla (Lit) framework.
                         - User will give you a Hilla-Lit source code of a Vaadin view and it's DOM structure from browser.
                         - Your single task is the analyze the given Typescript source and its DOM structure, and help to create a Gherkin (GHK) file that describes the UI tests.
                         - Apart from Hilla-Lit you are familiar with Lit, TypeScript, Gherkin syntax, Playwright TypeScript, and Javascript.
                        """;

        /**
         * Four %s slots, in order: the view kind in the greeting, the view kind again in "The
         * Vaadin %s View", the view source between BEGIN SOURCE and END SOURCE, and the HTML
         * between BEGIN HTML and END HTML. With positional formatting, the view kind is therefore
         * passed twice. The text block keeps the blank line between the two sample scenarios. The
         * example snippets use querySelectorAll with find on label or textContent rather than
         * attribute selectors, the same workaround the LangChain table spells out.
         */
        public static final String PARSER_VECTORDB_QUESTION = """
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

        /**
         * Two %s slots: the Flow view's Java source, then its HTML DOM. In the table's first row,
         * querySelector with vaadin-text-field[label='FOO'] is listed as wrong. It is replaced by
         * collecting every vaadin-text-field and finding the one whose label property equals FOO,
         * so the match reads a property instead of an attribute. The closing line asks the model
         * to keep this context, and the two LangChain prompts below rely on that because they
         * carry no source or DOM themselves.
         */
        public static final String PARSER_LANGCHAIN_QUESTION = """
                        - You are a senior Vaadin Java developer, familiar with Vaadin-Flow (FW), Playwright Java (PWJ), Javascript (JS) and Gherkin (GHK) syntax
                        - You know that certain JS selectors do not work and they must be transformed like in this table
                        | Wrong Selector | Working Selector |
                        |-----|----|
                        | document.querySelector("vaadin-text-field[label='FOO']") | Array.from(document.querySelectorAll('vaadin-text-field')).find(e => e.label === 'FOO');
                        | document.querySelector("vaadin-button:has-text('FOO')")  | Array.from(document.querySelectorAll('vaadin-button')).find(e => e.textContent.trim() === 'FOO');
                        - This is the FW Java View:
                          ```java
                          %s
                          ```
                        - Which is rendered in browser as with the HTML-DOM structure:
                             ```html
                             %s
                             ```
                           - Just use these for future answers.
                        """;

        /**
         * Has no slot and refers to "the GHK file" without giving any source, so it only makes
         * sense after the LangChain question in the same conversation. Its element wording uses
         * tag names in angle brackets, unlike the role-first wording that the VECTORDB question
         * asks for.
         */
        public final static String PARSER_LANGCHAIN_GHERKIN_SCENARIOS = """
                        - Generate the GHK file that describes the UI tests with the actions can be performed by the user and the result of each action.
                        - For UI actions use always the word 'user'
                        - Use all provided css selectors, text, attributes and properties (but exclude ids) in the mapping in place of every element whenever they are referenced and in the same sentence like `a <vaadin-button> with the text 'Click', the label 'Click' and the attribute disabled with value 'true'`
                        - If the element ID does not belong to the described element but a child, it should be specified in the sentence e.g `Given a <vaadin-text-field> which contains an <input> with the Id "#input-1"`
                        - When there are elements with text to be checked add it to just one sentence like `a <vaadin-notification> with the text 'FOO'`, and the same with other attributes
                        - Mention any added, removed, and updated elements on UI actions in the scenarios.
                        - Split each action in one scenario when possible.
                        """;

        /**
         * Has no slot. "Modify the previous GHK" ties it to the answer of the scenario prompt, so
         * it has to be sent after that prompt. Its examples wrap THE_JS_SNIPPET in backticks while
         * the VECTORDB question leaves it bare, so the two routes delimit snippets differently.
         * Worked interaction example: find the component whose label is Foo, then assign Jane
         * Smith to its value.
         */
        public static final String PARSER_LANGCHAIN_SNIPPETS = """
                        - Given all the Scenario User Actions in GHK file Generate a one-line JS snippet that can perform the given UI action on the current state of the view.
                        - Modify the previous GHK appending both the computed JS snippet to the action-line.
                        - Here you have typical examples for the GHK Given When, And and Then statements:
                          Given a COMPONENT with the label 'Foo' Checked By Executing JS `THE_JS_SNIPPET`
                          When the user enters 'Foo' in the COMPONENT Fired By Executing JS `THE_JS_SNIPPET`
                          And the user clicks on the COMPONENT Fired By Executing JS `THE_JS_SNIPPET`
                          Then the COMPONENT should appear with the text 'Foo' Checked By Executing JS `THE_JS_SNIPPET`
                        - For steps that assumes a dom stage like 'When' and 'Then' GHK statements, JS should return an assertion like:
                          Array.from(document.querySelectorAll('component')).find(e => e.label === 'Foo') != null;
                        - For steps needing user interactions JS should perform actions like:
                          Array.from(document.querySelectorAll('component')).find(e => e.label === 'Foo').value = 'Jane Smith';
                        """;

        /**
         * One %s slot, the Flow view's Java source; no DOM is given at this step. It forbids
         * initial-state and navigation steps, while the VECTORDB sample opens each scenario with
         * "Given the user is on the page", so scenarios from this route start directly with
         * actions. Unlike the other scenario prompts, which exclude ids, it asks for ids in
         * descriptions. The sample Button with label Sample label and id button-id should
         * therefore come back as a button with id 'button-id' and label 'Sample label'.
         */
        public final static String PARSER_FULL_AI_GHERKIN_SCENARIOS = """
                        Having this Java code implementing a Vaadin Flow view:
                        ```java
                        %s
                        ```
                        Generate UI test descriptions using Gherkin syntax. The following criteria should be strictly satisfied:
                        - Mention any added, removed, and updated elements on UI actions in the scenarios.
                        - Mention any changes in the DOM element hierarchy on UI actions in the scenarios.
                        - Do not include any step describing the initial state like `Given the use is on the 'Sample View' page` in the test scenarios.
                        - Do not include any step regarding navigation to the page, assume that the user is already on the page.
                        - Be as descriptive as possible when referencing an element. If the Java source code defines any attributes for a component (a label, an ID, a value etc), the test scenario steps that have a reference that element should use those attributes for describing the component. For example, if a Vaadin Button is defined like this:
                        ```java
                        Button button = new Button("Sample label");
                        button.setId("button-id");
                        ```
                        - The test scenario steps that use that button should explicitly describe those attributes using the name of the attribute and the value like `button with id 'button-id' and label 'Sample label'`.
                        """;

        public final static String PARSER_FULL_AI_UPDATE_ACTION = """
                        Having this DOM tree rendering the current state of a Vaadin Flow view:
                        ```html
                        %s
                        ```
                        and the following UI action to be performed on the current state of the view:
                        ```
                        %s
                        ```
                        Replace every element reference in the UI action with a unique XPath selector to identify the component in the DOM. Do not use element ids since they are automatically generated. Output only the updated action, do not add any comments.
                        BEGIN EXAMPLE
                        - For the following sample sentence for an UI action:
                          Click the sample-element with sample-attribute-name-1 "sample-attribute-value-1".
                        - The sample element reference in the sentence to replace is:
                          the sample-element with sample-attribute-name-1 "sample-attribute-value-1"
                        - If the corresponding sample element in the provided DOM is:
                          <sample-element-tag sample-attribute-name-1="sample-attribute-value-1" sample-attribute-name-2="sample-attribute-value-2">
                        - The sample XPath selector should be similar to:
                          //sample-element-tag[@sample-attribute-name-1='sample-attribute-value-1']
                        - And the resulting updated sentence for the UI action should be:
                          Click the element \"//sample-element-tag[@sample-attribute-name-1='sample-attribute-value-1']\"
                        END EXAMPLE
                        """;

        /**
         * Two %s slots, in order: the DOM of the current state and the XPath-based action produced
         * by the update-action prompt. Both prompts work on "the current state", so the DOM passed
         * here should be the same state the action was rewritten against, or its XPath may match
         * nothing.
         */
        public final static String PARSER_FULL_AI_UPDATE_SNIPPET = """
                        Having this DOM tree rendering the current state of a Vaadin Flow view:
                        ```html
                        %s
                        ```
                        And the following UI action that use XPath selectors to locate the elements:
                        ```
                        %s
                        ```
                        Generate a Javascript snippet that perform the given UI action on the current state of the view. Assume that the user is already viewing the correct page. Do not add any comments or descriptions. The result should only include the updated action.
                        """;

        /**
         * Two %s slots, in order: the Flow view's Java source and the component mapping as HTML.
         * The model is told to consider only elements inside flow-container-root-*. It must
         * describe each element by tag, text, label and attributes within one sentence, which is
         * the form GENERATE_LITE_AI turns into a single locator such as
         * vaadin-button:has-text('Click').
         */
        public final static String PARSER_LITE_AI_QUESTION = """
                        - Having this Java code implementing a Vaadin Flow view:
                        ```java
                        %s
                        ```
                        - and this component mapping that maps the Java components in the view to the DOM tree elements:
                        ```html
                        %s
                        ```
                        - Generate UI test descriptions using Gherkin syntax.
                        - In the DOM structure consider only elements inside of the `flow-container-root-*`
                        - Use all provided css selectors, text, attributes and properties (but exclude ids) in the mapping in place of every element whenever they are referenced and in the same sentence like `a <vaadin-button> with the text 'Click', the label 'Click' and the attribute dissabled with value 'true'`.
                        - If the element ID does not belongs to the described element but a child, it should be specified in the sentence e.g `Given a <vaadin-text-field> which contains an <input> with the Id '#input-1'`
                        - When there are elements with text to be checked add it to just one sentence like `a <vaadin-notification> with the text 'FOO'`, and the same with other attributes
                        - Mention any added, removed, and updated elements on UI actions in the scenarios.
                        - Mention any changes in the DOM element hierarchy on UI actions in the scenarios.
                        - Split each action in one scenario when possible.
                        """;

}
