/*
 * Turns the Gherkin text in AiArguments into per-step code snippets for one test framework, then
 * renders them as two prompt arguments: a block of step descriptions with their code, and a
 * sorted, de-duplicated import list. getCodeSnippets runs first, and its list feeds both
 * getCodeSnippetsArg and getImportsArg. The class keeps no state between calls.
 */
package com.vaadin.uitest.ai.prompts;

import com.vaadin.uitest.ai.AiArguments;
import com.vaadin.uitest.codesnippetgeneration.CodeSnippetProvider;
import com.vaadin.uitest.model.TestFramework;
import com.vaadin.uitest.model.codesnippetgeneration.CodeSnippet;
import com.vaadin.uitest.model.scenario.TestScenario;
import com.vaadin.uitest.model.scenario.TestScenarios;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class AiSnippets {

    public static List<CodeSnippet> getCodeSnippets(
            AiArguments aiArguments) {
        TestScenarios testScenarios = TestScenarios
                .parse(aiArguments.getGherkin());

        // Steps from all scenarios are flattened in scenario order, and each one is mapped through
        // CodeSnippetProvider for the chosen framework. Steps with no snippet come back as null
        // and are dropped, so the list can be shorter than the step count or empty. toList returns
        // an unmodifiable list, and duplicate snippets are kept.
        List<CodeSnippet> codeSnippets = testScenarios.getScenarios().stream()
                .map(TestScenario::getSteps).flatMap(Collection::stream)
                .map(step -> CodeSnippetProvider.getCodeSnippet(step,
                        aiArguments.getTestFramework()))
                .filter(Objects::nonNull).toList();
        return codeSnippets;
    }

    public static String getCodeSnippetsArg(List<CodeSnippet> codeSnippets) {
        // Each formatted block already ends in a newline, so joining with another one leaves an
        // empty line between consecutive steps. An empty list yields an empty string.
        return codeSnippets.stream().map(AiSnippets::getFormattedCodeSnippet)
                .collect(Collectors.joining("\n"));
    }

    private static String getFormattedCodeSnippet(CodeSnippet codeSnippet) {
        return """
                Step: %s
                Code snippet:
                %s
                """.formatted(codeSnippet.getDescription(),
                codeSnippet.getCode());
    }

    public static String getImportsArg(TestFramework testFramework,
            List<CodeSnippet> codeSnippets) {
        // TEST_BENCH throws a RuntimeException without a message, and any other framework value
        // not listed gets null rather than an import list.
        return switch (testFramework) {
        case PLAYWRIGHT_JAVA -> getJavaImportsArg(codeSnippets);
        case PLAYWRIGHT_NODE -> getNodeImportsArg(codeSnippets);
        case TEST_BENCH -> throw new RuntimeException();
        default -> null;
        };
    }

    private static String getNodeImportsArg(List<CodeSnippet> codeSnippets) {
        Set<String> imports = codeSnippets.stream()
                .map(CodeSnippet::getImports).flatMap(Collection::stream)
                .collect(Collectors.toCollection(HashSet::new));

        // When any snippet imports expect, the separate test and expect lines are replaced by one
        // combined import. A lone test import is left as it is.
        if (imports.contains("import { expect } from '@playwright/test';")) {
            imports.remove("import { expect } from '@playwright/test';");
            imports.remove("import { test } from '@playwright/test';");
            imports.add("import { test, expect } from '@playwright/test';");
        }

        return imports.stream().sorted().collect(Collectors.joining("\n"));
    }

    private static String getJavaImportsArg(List<CodeSnippet> codeSnippets) {
        Set<String> imports = codeSnippets.stream()
                .map(CodeSnippet::getImports).flatMap(Collection::stream)
                .collect(Collectors.toCollection(HashSet::new));
        // The five JUnit and Playwright imports are always added, and the set drops copies a
        // snippet already brought. Natural String order then puts the com.microsoft lines before
        // the org.junit ones.
        imports.addAll(getDefaultJavaImports());
        return imports.stream().sorted().collect(Collectors.joining("\n"));
    }

    private static Set<String> getDefaultJavaImports() {
        return Set.of("import org.junit.jupiter.api.BeforeEach;",
                "import org.junit.jupiter.api.Test;",
                "import com.microsoft.playwright.Page;",
                "import com.microsoft.playwright.Playwright;",
                "import com.microsoft.playwright.junit.UsePlaywright;");
    }
}
