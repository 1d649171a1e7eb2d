/*
 * Static entry point that connects an AI-backed parser and generator to a UI route. generateTests
 * first has a Parser build test scenarios for the route, then has a Generator produce test source
 * for it. Both implementations are found by reflection through createInstance, using a class name
 * built from the interface's package, its simple name and a suffix. Dependency updates and file
 * writing go through a fixed anonymous Generator, and configureKeys forwards credentials to
 * KeysUtils.
 */
package com.vaadin.uitest;

import com.vaadin.uitest.ai.utils.KeysUtils;
import com.vaadin.uitest.generator.Generator;
import com.vaadin.uitest.model.TestFramework;
import com.vaadin.uitest.model.UiRoute;
import com.vaadin.uitest.parser.Parser;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCodeGenerator {

    private static final Logger LOGGER = LoggerFactory.getLogger(TestCodeGenerator.class);

    public static final String AI_ASSISTANT = "AiAssistant";
    /**
     * Anonymous Generator with no overrides, so dependency and file-writing calls run the behavior
     * Generator itself supplies.
     */
    private static final Generator DEFAULT_GENERATOR = new Generator() {
    };

    public static boolean addTestDependencies(UiRoute route, String projectRoot, String testFolder) throws Exception {
        LOGGER.debug("Checking if we need to update project test dependencies.\n" +
                "Paths passed to the Generator: \n" +
                " projectRoot: {}\n" +
                " testFolder: {}\n" +
                " route.testFile:{}\n" +
                " route.testDir: {}", projectRoot, testFolder, route.getTestfile(), route.getTestsDir());

        // The route is wrapped in a one-element list, and the test framework is always
        // PLAYWRIGHT_JAVA whatever the route's own framework.
        return DEFAULT_GENERATOR.addTestDependencies(projectRoot, testFolder, Collections.singletonList(route),
                TestFramework.PLAYWRIGHT_JAVA);
    }

    public static File writeUiTest(UiRoute route, String source) throws Exception {
        LOGGER.info("Writing a '{}' test for route: '/{}' to: '{}'", route.getFramework(),
                route.getRoute() == null ? "" : route.getRoute(), route.getTestfile());

        LOGGER.debug("Paths passed to the Generator:\n" +
                " route.testFile:{}\n" +
                " route.testDir: {}", route.getTestfile(), route.getTestsDir());

        return DEFAULT_GENERATOR.writeTestFile(route, source);
    }

    public static void configureKeys(String aiToken, String pineKey, String pineUrl) {
        LOGGER.info("configuring AI Keys");
        KeysUtils.setKeys(aiToken, pineKey, pineUrl);
    }


    public static String generateTests(UiRoute route, TestFramework testFramework) {
        LOGGER.info("Generating a '{}' test for route '/{}' view: '{}'", route.getFramework(), route.getRoute(), route.getFile());

        // The parser step runs first on the same route object that the generator then receives.
        Parser parserImplementation = getParserImplementation(AI_ASSISTANT, route.getBaseUrl());
        parserImplementation.generateTestScenarios(route);

        Generator generatorImplementation = getGeneratorImplementation(AI_ASSISTANT);
        return generatorImplementation.generateTest(route, null, testFramework);
    }

    public static String generateTests(UiRoute route) {
        // A null test framework is passed on to the generator unchanged.
        return generateTests(route, null);
    }

    public static Generator getGeneratorImplementation(String name) {
        String nameSpace = Generator.class.getPackageName();
        String prefix = Generator.class.getSimpleName();
        // For example, the name "AiAssistant" gives "<Generator's package>.GeneratorAiAssistant".
        String className = (nameSpace + "." + prefix + name);

        Generator implementation = createInstance(Generator.class, className, null);

        LOGGER.info("Using {} Generator implementation: {}", name, implementation.getClass().getSimpleName());

        return implementation;
    }

    public static String implementationName(Class<?> clazz) {
        // Removes the first match of the pattern, so GeneratorAiAssistant and ParserAiAssistant
        // both give "AiAssistant".
        String regex = "^" + Generator.class.getSimpleName() + "|" + Parser.class.getSimpleName();
        return clazz.getSimpleName().replaceFirst(regex, "");
    }

    public static Parser getParserImplementation(String name, String baseUrl) {
        String nameSpace = Parser.class.getPackageName();
        String prefix = Parser.class.getSimpleName();
        String className = (nameSpace + "." + prefix + name);

        // A non-null baseUrl selects a public constructor taking a String, and a null baseUrl
        // selects the public no-argument constructor.
        Parser implementation = createInstance(Parser.class, className, baseUrl);
        LOGGER.info("Using {} Parser implementation: {}, baseUrl: {}", name, implementation.getClass().getSimpleName(), baseUrl);

        return implementation;
    }

    public static <T> T createInstance(Class<T> interfaceClass, String className, Object param) {

        try {
            // Get the class object
            Class<?> clazz = Class.forName(className);

            // Ensure the class implements the specified interface
            if (!interfaceClass.isAssignableFrom(clazz)) {
                // This exception is thrown inside the try, so the generic catch below wraps it in
                // a RuntimeException.
                throw new ClassCastException("The class " + className + " does not implement " + interfaceClass.getName());
            }

            // Find the constructor that takes a parameter of the param's type
            if (param != null) {
                Class<?> paramType = param.getClass();
                // getConstructor matches the parameter type exactly, so a constructor declared
                // with a supertype of the argument's class is not found.
                Constructor<?> constructor = clazz.getConstructor(paramType);

                return (T) constructor.newInstance(param);
            }

            Constructor<?> defaultConstructor = clazz.getConstructor();
            return (T) defaultConstructor.newInstance();
        } catch (ClassNotFoundException e) {
            // A missing class or constructor is only logged, and the method falls through to
            // return null; any other failure, such as a throwing constructor, is rethrown wrapped.
            LOGGER.error("Class {} not found.", className);
        } catch (NoSuchMethodException e) {
            LOGGER.error("No suitable constructor found for class: {}", className);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }
}
