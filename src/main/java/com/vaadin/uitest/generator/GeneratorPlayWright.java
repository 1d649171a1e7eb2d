/*
 * Builds the source of a JUnit PlayWright test for one view and writes it under the tests
 * directory. generateTest resets the per-class naming state, then createTestClassUnit uses Roaster
 * to assemble a class that extends BasePlayWrightIT with a VIEW constant and setup, getView, log
 * and test methods. The test body comes from a recursive walk over the route's component tree.
 * That walk emits one Locator per component, fills the input of fields and dispatches each
 * listener's event. createTestClassUnit needs the counters and selectors maps, which only
 * generateTest creates, so generateTest must run first.
 */
package com.vaadin.uitest.generator;

import com.vaadin.uitest.ai.LLMService;
import com.vaadin.uitest.model.TestFramework;
import com.vaadin.uitest.model.UiComponent;
import com.vaadin.uitest.model.UiLogin;
import com.vaadin.uitest.model.UiRoute;

import java.beans.Introspector;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.jboss.forge.roaster.Roaster;
import org.jboss.forge.roaster.model.source.JavaClassSource;
import org.jboss.forge.roaster.model.source.MethodSource;

/**
 * Generates a PlayWright test class for a view from its component tree.
 */
public class GeneratorPlayWright implements Generator {

    public static final String TEST_FOLDER = "src/test/java";
    /**
     * How many times each variable name has been handed out, so that repeated names get a numeric
     * suffix.
     */
    private HashMap<String, Integer> counters;
    /**
     * The next nth index for each tag path, so sibling components with the same path get distinct
     * locators.
     */
    private HashMap<String, Integer> selectors;
    private Set<String> imports;

    /**
     * Writes the template test of the view, with no LLM and no layout.
     */
    @Override
    public File generateTest(UiRoute view, File testsDir, boolean keep, UiLogin login,
                             TestFramework testFramework) throws Exception {
        // A null layout makes the generated root locator start directly at the view's tag.
        return generateTest(null, view, null, testsDir, keep, login);
    }

    public File generateTest(LLMService llm, UiRoute view, UiComponent layout,
                             File testsDir, boolean keep, UiLogin login) throws Exception {
        // A view class "com.example.MainView" gives the test "com.example.MainViewIT" and the file
        // "com/example/MainViewIT.java" under testsDir.
        String testName = view.getClassName() + "IT";
        String fileName = testName.replace('.', '/') + ".java";
        File file = new File(testsDir, fileName);
        String relativeName = testsDir.toURI().relativize(file.toURI()).toString();

        // With keep set and a file already present, nothing is written and null is returned
        // instead of a file.
        if (file.exists() && keep) {
            System.out.println("Test already exists for view: " + view.getSimpleName() + " " + relativeName);
            return null;
        }
        System.out.println("Writing PW test for view: " + view.getSimpleName() + " " + relativeName);
        // Takes everything before the last dot, so "com.example.MainViewIT" gives "com.example". A
        // name with no dot gives "", which createTestClassUnit turns into the default package.
        String packageName = testName.contains(".")
                             ? testName.replaceFirst("(.*)\\..*", "$1")
                             : "";
        String testSimpleName = testName.replaceFirst(".*\\.", "");
        String viewSimpleName = view.getClassName().replaceFirst(".*\\.", "");

        // Fresh maps per generated class make variable suffixes and nth indexes restart from zero
        // in each test.
        counters = new HashMap<>();
        selectors = new HashMap<>();

        FileUtils.createParentDirectories(file);
        String source = createTestClassUnit(
                packageName, viewSimpleName, testSimpleName, view, layout, login).toString();
        FileUtils.writeStringToFile(file, source, "utf-8");
        return file;
    }

    public String createTestClassUnit(String namespace, String className, String testName,
                                      UiRoute route, UiComponent layout, UiLogin login) {
        JavaClassSource javaClass = Roaster.create(JavaClassSource.class).setName(testName);
        if (namespace.isBlank()) {
            javaClass.setDefaultPackage();
        } else {
            javaClass.setPackage(namespace);
        }
        imports = new HashSet<>(Arrays.asList(
                "org.junit.jupiter.api.Assertions",
                "org.junit.jupiter.api.BeforeEach",
                "org.junit.jupiter.api.Test",
                "com.microsoft.playwright.Locator",
                "com.vaadin.uitest.common.BasePlayWrightIT"
        ));
        for (String imp : imports) {
            javaClass.addImport(imp);
        }

        javaClass.setSuperType("BasePlayWrightIT");
        // The generated getView returns this constant.
        javaClass.addField()
                .setName("VIEW")
                .setStatic(true)
                .setType(String.class)
                .setLiteralInitializer("\"" + route.getRoute() + "\"");

        MethodSource<JavaClassSource> setup = javaClass.addMethod().setName("setupTest").setReturnTypeVoid();
        setup.setPublic();
        setup.addAnnotation("BeforeEach");
        setup.addThrows("Exception");
        setup.setBody(getSetupBody(login));

        MethodSource<JavaClassSource> view = javaClass.addMethod().setName("getView").setReturnType("String");
        view.setPublic();
        view.addAnnotation("Override");
        view.setBody(getViewBody());

        MethodSource<JavaClassSource> log = javaClass.addMethod().setName("log").setReturnTypeVoid();
        log.addParameter("String", "msg");
        log.setBody(getLogBody());

        MethodSource<JavaClassSource> test = javaClass.addMethod().setName("test").setReturnTypeVoid();
        test.addAnnotation("Test");
        test.setBody(getTestBody(route, layout));

        return javaClass.toString();
    }

    private String getSetupBody(UiLogin login) {
        if (login != null && login.getLogin() != null) {
            // With a login, the generated setup fills the login and password fields, clicks the
            // button, and then waits 50 ms before the test runs.
            return String.format(
                "super.setupTest();\n" +
                "fill(page.locator(\"%s\"), \"%s\");\n" + // login
                "fill(page.locator(\"%s\"), \"%s\");\n" + // password
                "click(page.locator(\"%s\"));\n" + // button
                "page.waitForTimeout(50);\n",
                login.getLoginSelector(), login.getLogin(),
                login.getPasswordSelector(), login.getPassword(),
                login.getButtonSelector());
        }
        // Without a login, or when the login value is null, setup only calls the base class.
        return "super.setupTest();\n";
    }

    private String getViewBody() {
        return "return VIEW;";
    }

    private String getLogBody() {
        return "System.out.println(this.getClass().getSimpleName() + \" -> \" + msg);\n";
    }

    private String getTestBody(UiRoute route, UiComponent layout) {
        // The root is the first element with the view's tag, looked up inside the first layout
        // element when a layout is given.
        String ret = "Locator root = page";
        if (layout != null) {
            ret += ".locator(\"" + layout.getTagName() + "\").nth(0)";
        }
        ret += ".locator(\"" + route.getTagName() + "\").nth(0);\n";
        ret += visitChildren(route.getChildren(), "root", "");
        return ret;
    }

    private String visitChildren(List<UiComponent> children, String rootVar, String rootPath) {
        String ret = "";
        for (UiComponent comp : children) {
            // The name is taken before the tag check, so a skipped component still advances the
            // name counter.
            String varName = computeVarName(comp);
            if (comp.getTagName() == null) {
                ret += "log(\"TODO: implement testing component returned in method " + comp + "\")\n;";
                continue;
            }
            // The path is the chain of tag names from the view root, each parent with its nth, for
            // example ">vaadin-vertical-layout[0]>vaadin-button". Components with the same path get
            // nth 0, 1, 2 and so on.
            String path = rootPath + ">" + comp.getTagName();
            // For two buttons under the first vertical layout, the path
            // ">vaadin-vertical-layout[0]>vaadin-button" yields nth 0 and then 1.
            int i = computeNth(path);
            ret += "Locator " + varName + " = " + rootVar + ".locator(\"" + comp.getTagName() + "\").nth(" + i + ");\n";
            ret += "Assertions.assertNotNull(" + varName + ");\n";
            // A null isField is treated as not a field.
            if (comp.isField() != null && comp.isField()) {
                ret += "log(\"TODO: send proper values to " + varName + " " + comp + "\")\n;";
                ret += varName + ".locator(\"input\").fill(\"" + varName + "-value\");\n";
            }
            // Each listener yields a log line plus a dispatchEvent call with the listener's event
            // name on the component's locator.
            for (UiComponent.UiListener listener : comp.getListeners()) {
                String event = listener.getEventName();
                ret += "log(\"TODO: implement test for " + listener.getEventMethod() + " (" + event + ") in component " + comp + "\")\n;";
                ret += varName + ".dispatchEvent(\"" + event + "\");\n";
            }
            // next level
            ret += visitChildren(comp.getChildren(), varName, path + "[" + i + "]");
        }
        // Each nesting level ends its block with an extra blank line.
        return ret + "\n";
    }

    private String decapitalize(String str) {
        return Introspector.decapitalize(str);
    }

    private String dehyphenize(String str) {
        // Capitalises each hyphen-separated part and lowercases the rest, so "vaadin-text-field"
        // becomes "VaadinTextField".
        return Arrays.stream(str.split("\\-"))
                .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase())
                .collect(Collectors.joining());
    }

    private int computeNth(String path) {
        // The first call for a path returns 0 and stores 1, and each later call returns the stored
        // count and then increments it.
        int i = selectors.get(path) == null ? 0 : selectors.get(path);
        selectors.put(path, i + 1);
        return i;
    }

    private String computeVarName(UiComponent comp) {
        String v;
        // An explicit variable name wins, then the simple class name, then the tag name.
        if (comp.getVarName() != null) {
            v = comp.getVarName();
        } else if (comp.getClassName() != null) {
            // "com.vaadin.flow.component.button.Button" gives "button".
            v = decapitalize(comp.getClassName().replaceFirst(".*\\.", ""));
        } else if (comp.getTagName() != null) {
            v = dehyphenize(comp.getTagName());
        } else {
            v = "foo";
        }
        // Counting is keyed by the base name, so the third "button" has a count of 2.
        int c = counters.get(v) == null ? 0 : counters.get(v);
        counters.put(v, c + 1);
        // The first use keeps the bare name; later uses get a suffix, such as "button_2" for the
        // second.
        return c == 0 ? v : getVarNameWithIndex(v, c);
    }

    private String getVarNameWithIndex(String varName, int zeroBasedIndex) {
        String varNameWithIndex = varName + "_" + (zeroBasedIndex + 1);
        // Skips suffixed names that are already taken. If "button_2" was an explicit name, the
        // next duplicate "button" becomes "button_3".
        while (counters.containsKey(varNameWithIndex)) {
            zeroBasedIndex++;
            varNameWithIndex = varName + "_" + (zeroBasedIndex + 1);
        }
        // Records the suffixed name as used, so a later component asking for that exact name is
        // itself suffixed.
        counters.put(varNameWithIndex, 1);
        return varNameWithIndex;
    }
}
