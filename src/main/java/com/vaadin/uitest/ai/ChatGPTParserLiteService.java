/*
 * Builds text prompts for an OpenAI chat model and sends them with retries. The prompts ask the
 * model to write Gherkin UI test scenarios from a Vaadin Flow view's Java source (and optionally
 * its DOM component mapping), to rewrite a UI action with XPath selectors, or to turn such an
 * action into a JavaScript snippet. Java and HTML inputs are compacted by stripping comments and
 * collapsing whitespace before insertion, while DOM state for the action templates is inserted as
 * given. The template builders keep no state, and each echoes its prompt to stderr when the debug
 * system property is true. requestAI sends whatever prompt the AiArguments carries and does not
 * call the builders itself.
 */
package com.vaadin.uitest.ai;

import com.theokanning.openai.OpenAiHttpException;
import com.theokanning.openai.service.OpenAiService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configured entirely through the API object and the model, temperature, max-tokens and timeout
 * getters used by the constructor.
 */
public class ChatGPTParserLiteService extends OpenAiService implements LLMService {
    /**
     * Counts total attempts, including the first one, not only the retries after it.
     */
    private static final int MAX_REQUEST_RETRY_COUNT = 3;
    private static final int REQUEST_RETRY_DELAY_SECONDS = 30;

    public ChatGPTParserLiteService() {
        super(LLMService.openAiApi());

        // Logs the active model settings once per instance, to standard output.
        System.out.println(String.format("AI: Using the %s model with %.1f of temperature %d of max-tokens, " +
                "and a timeout of %d secs.", getModel(), getTemperature(), getMaxTokens(), LLMService.getTimeout()));
    }


    @Override
    public String getPromptTemplate(AiArguments aiArguments) {
        // Java source goes in the first slot and HTML in the second, matching the order the
        // varargs overload reads them.
        return getPromptTemplate(aiArguments.getSource(), aiArguments.getHtml());
    }

    /**
     * Expects at least two String arguments. Fewer throws ArrayIndexOutOfBoundsException, and a
     * non-String throws ClassCastException at the casts.
     */
    public String getPromptTemplate(Object... args) {

        // User content goes in as format arguments rather than being concatenated into the format
        // string, so a '%' in the Java or HTML cannot break String.format.
        String gptRequest = String.format("Having this Java code implementing a Vaadin Flow view:\n" +
                        "BEGIN JAVA CODE\n" +
                        "%s\n" +
                        "END JAVA CODE\n" +
                        "and this component mapping that maps the Java components in the view to the DOM tree " +
                        "elements:\n" +
                        "BEGIN COMPONENT MAPPING\n" +
                        "%s\n" +
                        "END COMPONENT MAPPING\n" +
                        "\n" +
                        "Generate UI test descriptions using Gherkin syntax.\n" +
                        "In the DOM structure consider only elements inside of the `flow-container-root-*`\n" +
                        "Use all provided css selectors, text, attributes and properties in the mapping in place of " +
                        "every element whenever they are referenced and in the same sentence like `a <vaadin-button> " +
                        "with the text 'Click', the Id '#button-1' and the attribute dissabled with value 'true'`.\n" +
                        "If the element ID does not belongs to the described element but a child, it should be " +
                        "specified in the sentence e.g " +
                        "`Given a <vaadin-text-field> which contains an <input> with the Id \"#input-1\"`\n" +
                        "When there are elements with text to be checked add it to just one sentence like `a " +
                        "<vaadin-notification> with the text 'FOO'`, and the same with other attributes like \n" +
                        "Mention any added, removed, and updated elements on UI actions in the scenarios.\n" +
                        "Mention any changes in the DOM element hierarchy on UI actions in the scenarios.\n" +
                        "Split each action in one scenario when possible."
                , cleanJavaCode((String) args[0]), cleanHtmlCode((String) args[1]));


        // Boolean.getBoolean reads the system property, so output appears only when the JVM runs
        // with -Ddebug=true.
        if (Boolean.getBoolean("debug")) {
            System.err.println(">> AI REQUEST:\n" + gptRequest);
        }
        return gptRequest;
    }

    /**
     * Builds the same kind of Gherkin request from Java source alone, without a DOM mapping, and
     * adds an inline sample showing how component attributes should appear in steps.
     */
    public String getGherkinTestScenariosGenerationTemplate(String javaSource) {
        String gptRequest = String.format("Having this Java code implementing a Vaadin Flow view:\n" +
                        "BEGIN JAVA CODE\n" +
                        "%s\n" +
                        "END JAVA CODE\n" +
                        "\n" +
                        "Generate UI test descriptions using Gherkin syntax. The following criteria should be " +
                        "strictly satisfied:\n" +
                        "- Mention any added, removed, and updated elements on UI actions in the scenarios.\n" +
                        "- Mention any changes in the DOM element hierarchy on UI actions in the scenarios.\n" +
                        "- Do not include any step describing the initial state like \"Given the use is on the " +
                        "\"Sample View\" page\" in the test scenarios.\n" +
                        "- Do not include any step regarding navigation to the page, assume that the user is already" +
                        " on the page.\n" +
                        "- Be as descriptive as possible when referencing an element. If the Java source code defines" +
                        " any attributes for a component (a label, an ID, a value etc), the test scenario steps that" +
                        " have a reference that element should use those attributes for describing the component. " +
                        "For example, if a Vaadin Button is defined like this:\n" +
                        "START SAMPLE BUTTON DEFINITION\n" +
                        "Button button = new Button(\"Sample label\");\n" +
                        "button.setId(\"button-id\");\n" +
                        "END SAMPLE BUTTON DEFINITION\n" +
                        "the test scenario steps that use that button should explicitly describe those attributes " +
                        "using the name of the attribute and the value like \"button with id \"button-id\" and label" +
                        " \"Sample label\"\"."

                , cleanJavaCode(javaSource));


        if (Boolean.getBoolean("debug")) {
            System.err.println(">> AI REQUEST:\n" + gptRequest);
        }
        return gptRequest;
    }

    /**
     * The DOM is inserted without cleaning, so comments and styling attributes stay in the prompt.
     */
    public String getUpdateUiActionTemplate(String currentDomState, String uiAction) {
        String gptRequest = String.format("Having this DOM tree rendering the current state of a Vaadin Flow view:\n" +
                "BEGIN DOM\n" +
                "%s\n" +
                "END DOM\n" +
                "\n" +
                "and the following UI action to be performed on the current state of the view:\n" +
                "%s\n" +
                "Replace every element reference in the UI action with a unique XPath selector to identify the" +
                " component in the DOM. Output only the updated action, do not add any comments.\n" +
                "\n" +
                "Example: \n" +
                "For the following sample UI action: Click the sample-element with sample-attribute-name-1" +
                " \"sample-attribute-value-1\".\n" +
                "The sample element reference to replace is: the sample-element with sample-attribute-name-1" +
                " \"sample-attribute-value-1\"\n" +
                "If the corresponding sample element in the provided DOM is: <sample-element-tag " +
                "sample-attribute-name-1=\"sample-attribute-value-1\" " +
                "sample-attribute-name-2=\"sample-attribute-value-2\">\n" +
                "The sample XPath selector should be similar to: " +
                "//sample-element-tag[@sample-attribute-name-1='sample-attribute-value-1'].\n" +
                "The resulting updated UI action should be: \n" +
                "Click the element \"//sample-element-tag[@sample-attribute-name-1='sample" +
                "-attribute-value-1']\".", currentDomState, uiAction);
        if (Boolean.getBoolean("debug")) {
            System.err.println(">> AI REQUEST:\n" + gptRequest);
        }
        return gptRequest;
    }

    /**
     * Like the XPath template, this one takes the DOM unchanged and the action exactly as passed
     * in.
     */
    public String getUiActionJsSnippetGenerationTemplate(String currentDomState, String uiAction) {
        String gptRequest = String.format("Having this DOM tree rendering the current state of a Vaadin Flow view:\n" +
                "BEGIN DOM\n" +
                "%s\n" +
                "END DOM\n" +
                "\n" +
                "and the following UI action that use XPath selectors to locate the elements:\n" +
                "%s\n" +
                "Generate a Javascript snippet that perform the given UI action on the current state of the view. " +
                "Assume that the user is already viewing the correct page. " +
                "Do not add any comments or descriptions. The result should only include the updated action. " +
                "If there is a problem sdf, "
                , currentDomState, uiAction);
        if (Boolean.getBoolean("debug")) {
            System.err.println(">> AI REQUEST:\n" + gptRequest);
        }
        return gptRequest;
    }

    public static String cleanHtmlCode(String htmlCode) {
        // DOTALL lets a comment span lines, and the lazy group stops each match at the first
        // closing marker, so two separate comments are removed one at a time instead of together
        // with the markup between them.
        Pattern pattern = Pattern.compile("<!--(.*?)-->", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(htmlCode);

        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // An empty replacement drops the comment, while the text before it is copied into the
            // result.
            matcher.appendReplacement(result, "");
        }
        matcher.appendTail(result);

        // Whitespace must collapse first, because the attribute pattern expects exactly one space
        // before the name. For example, '<div class="a">\n  <span>x</span>' becomes '<div
        // class="a"> <span>x</span>', then '<div> <span>x</span>', then '<div><span>x</span>'.
        // Only double-quoted attribute values are removed.
        return result.toString() // use spaces instead of newlines
                .replaceAll("\\s+", " ")
                .replaceAll(" (style|class|theme|slot|aria-\\w+)=\"[^\"]*\"", "") // remove specific attributes
                .replaceAll("\\s*([<>])\\s*", "$1"); // remove spaces around < and >
    }

    public static String cleanJavaCode(String sourceCode) {
        String commentPattern = "/\\*.*?\\*/|//[^\\n]*|(\"(?:\\\\\"|[^\"])*\")|('(?:\\\\'|[^'])*')";
        Pattern pattern = Pattern.compile(commentPattern, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(sourceCode);

        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // If it's not part of a string, remove comments
            if (matcher.group(1) == null && matcher.group(2) == null) {
                matcher.appendReplacement(result, "");
            }
        }
        matcher.appendTail(result);

        // Comments have to go before newlines collapse, since a line comment would otherwise
        // swallow everything that follows it. For example, 'foo( a , b ) ;\n// c' becomes
        // 'foo(a,b);'.
        return result.toString() // use spaces instead of newlines
                .replaceAll("\\s+", " ")
                .replaceAll("\\s*([{}();,])\\s*", "$1"); // remove spaces around symbols
    }


    @Override
    public String requestAI(AiArguments aiArguments) {
        // Counts attempts, not failures, and is compared against the retry limit after each
        // failure.
        int requestNumber = 0;
        while (true){
            requestNumber++;
            try {
                // Only OpenAiHttpException is retried, and any other exception leaves the loop at
                // once. A successful response returns immediately.
                return chatCompletion(this, aiArguments.getPrompt());
            } catch (OpenAiHttpException e) {
                System.out.println("AI: Exception requesting AI " + e.getMessage());
                // With a limit of 3, the first two failures each wait before another attempt, and
                // the third failure rethrows. That gives at most two 30-second waits.
                if(requestNumber == MAX_REQUEST_RETRY_COUNT) throw e;
            }
            try {
                System.out.println("AI: Retrying request " + requestNumber + " of " + MAX_REQUEST_RETRY_COUNT + " in " + REQUEST_RETRY_DELAY_SECONDS + "secs.");
                // The delay is 30 * 1000 = 30000 ms, and the loop blocks the calling thread for
                // that time.
                Thread.sleep(REQUEST_RETRY_DELAY_SECONDS*1000);
            } catch (InterruptedException e) {
                // An interrupt during the wait ends the retries, wrapping the InterruptedException
                // in an unchecked exception.
                throw new RuntimeException(e);
            }
        }


    }
}
