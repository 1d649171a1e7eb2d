/*
 * Checks how UiRoute.computeTestName derives a test file path and test class name from a route's
 * source file, its class name, a test root folder and a test framework. Each test sets up a route
 * with setters, calls computeTestName, then reads the results back through getTestfile and
 * getTestClass. getTestPath supplies the root folder that matches each framework.
 */
package com.vaadin.uitest.model;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;

public class UiRouteTest {

    @Test
    public void testFlowFileNames() {
        UiRoute r = new UiRoute();
        r.setClassName("com.example.MyClass");
        r.setFile("src/main/java/com/example/MyClass.java");
        TestFramework testFramework = TestFramework.PLAYWRIGHT_JAVA;
        // The Java framework keeps the package folders under src/test/java and appends IT to both
        // names, so MyClass.java becomes MyClassIT.java and the class becomes
        // com.example.MyClassIT.
        r.computeTestName(new File(getTestPath(testFramework)), testFramework);
        Assert.assertEquals("src/test/java/com/example/MyClassIT.java",
                r.getTestfile());
        Assert.assertEquals("com.example.MyClassIT", r.getTestClass());
        // A forced Node spec of a Flow view keeps its folder but takes the .spec.ts ending.
        r.computeTestName(new File("src/test"), TestFramework.PLAYWRIGHT_NODE);
        Assert.assertEquals("src/test/java/com/example/MyClass.spec.ts", r.getTestfile());
    }

    @Test
    public void testLitFileNames() {
        UiRoute r = new UiRoute();
        r.setClassName("MyHillaClass");
        r.setFile("src/main/frontend/views/my-hilla-view.ts");
        TestFramework testFramework = TestFramework.PLAYWRIGHT_NODE;
        // A .ts view under src/main/frontend moves to src/test/frontend, and its .ts ending
        // becomes .spec.ts.
        r.computeTestName(new File(getTestPath(testFramework)), testFramework);
        Assert.assertEquals(
                "src/test/frontend/views/my-hilla-view.spec.ts",
                r.getTestfile());
        // With the Node framework the test class is the route's class name unchanged, with no IT
        // suffix.
        Assert.assertEquals("MyHillaClass", r.getTestClass());
    }

    @Test
    public void testReactFileNames() {
        UiRoute r = new UiRoute();
        r.setClassName("MyReactClass");
        r.setFile("src/main/frontend/views/my-react-view.tsx");
        TestFramework testFramework = TestFramework.PLAYWRIGHT_NODE;
        r.computeTestName(new File(getTestPath(testFramework)), testFramework);
        Assert.assertEquals(
                "src/test/frontend/views/my-react-view.spec.ts",
                r.getTestfile());
        Assert.assertEquals("MyReactClass", r.getTestClass());
    }

    @Test
    public void testHillaFileNames() {
        UiRoute r = new UiRoute();
        r.setClassName("AboutView");
        r.setFile("frontend/views/about/AboutView.tsx");
        TestFramework testFramework = TestFramework.PLAYWRIGHT_NODE;
        // The source path has no src/main prefix, yet the expected spec still lands under
        // src/test/frontend, and the .tsx ending becomes .spec.ts.
        r.computeTestName(new File(getTestPath(testFramework)), testFramework);
        Assert.assertEquals(
                "src/test/frontend/views/about/AboutView.spec.ts",
                r.getTestfile());
        Assert.assertEquals("AboutView", r.getTestClass());
    }

    /**
     * Node specs use src/test as their root and every other framework uses src/test/java, the same
     * folders the expected paths start with.
     */
    private String getTestPath(TestFramework testFramework) {
        if (TestFramework.PLAYWRIGHT_NODE.equals(testFramework)) {
            return "src/test";
        } else {
            return "src/test/java";
        }
    }
}
