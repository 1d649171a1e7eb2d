/*
 * Runs the whole TestCodeGenerator pipeline on the sample project in TEST_PROJECT_FOLDER. It is
 * run for a Flow view with PLAYWRIGHT_JAVA and a Hilla view with PLAYWRIGHT_NODE. Each test
 * computes the route's test file and deletes any old copy. It then adds test dependencies,
 * generates the source and writes it, passing only if the file exists afterwards. The No_Mock
 * variants call real services and are skipped unless enableRealCalls, the OpenAI token and the
 * Pinecone key and URL are all set. The Mock variants register spies for the parser and generator
 * services that return canned strings.
 */
package com.vaadin.uitest;

import com.vaadin.uitest.ai.services.AiAssistantGeneratorService;
import com.vaadin.uitest.ai.services.AiAssistantParserService;
import com.vaadin.uitest.ai.utils.KeysUtils;
import com.vaadin.uitest.base.AbstractTest;
import com.vaadin.uitest.model.TestFramework;
import com.vaadin.uitest.model.UiRoute;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

public class TestCodeGeneratorTest extends AbstractTest {

	@Test
	public void testTestCodeGenerator_Flow_No_Mock() throws Exception {
		// pre-requisites
		Assume.assumeTrue(isRealCallsEnabled());
		Assume.assumeTrue(isTokenSet());
		// Pinecone key and URL must both be present for this assumption to pass.
		Assume.assumeTrue(isPineconeKeySet());

		// prepare input
		UiRoute route = getRouteJson("ui-tests.yml", "HelloWorldView");
		TestFramework testFramework = TestFramework.PLAYWRIGHT_JAVA;

		File projectRoot = new File(TEST_PROJECT_FOLDER);
		File testFolder = new File(projectRoot, getTestPath(testFramework));
		// Fills in route.getTestfile(), which the next line reads.
		route.computeTestName(testFolder, testFramework);
		File test = new File(route.getTestfile());
		// Removing any earlier file lets the final assertion prove this run wrote it;
		// deleteQuietly does nothing when the file is absent.
		FileUtils.deleteQuietly(test);

		// execute
		TestCodeGenerator.addTestDependencies(route, projectRoot.getPath(),
				testFolder.getPath());
		// Keys are configured before generateTests, the call that needs them.
		TestCodeGenerator.configureKeys(KeysUtils.getOpenAiKey(),
				KeysUtils.getPineconeKey(), KeysUtils.getPineconeUrl());
		// The generated source is only kept in memory until writeUiTest puts it at
		// route.getTestfile().
		String testSource = TestCodeGenerator.generateTests(route);
		TestCodeGenerator.writeUiTest(route, testSource);

		// assert
		Assert.assertTrue(test.exists());
	}

	@Test
	public void testTestCodeGenerator_Hilla_No_Mock() throws Exception {
		// pre-requisites
		Assume.assumeTrue(isRealCallsEnabled());
		Assume.assumeTrue(isTokenSet());
		Assume.assumeTrue(isPineconeKeySet());

		// prepare input
		UiRoute route = getRouteJson("ui-tests.yml", "AboutView");
		TestFramework testFramework = TestFramework.PLAYWRIGHT_NODE;

		File projectRoot = new File(TEST_PROJECT_FOLDER);
		File testFolder = new File(projectRoot, getTestPath(testFramework));
		route.computeTestName(testFolder, testFramework);
		File test = new File(route.getTestfile());
		// Same reset as the Flow case, so a leftover file cannot make the assertion pass.
		FileUtils.deleteQuietly(test);

		// execute
		TestCodeGenerator.addTestDependencies(route, projectRoot.getPath(),
				testFolder.getPath());
		String testSource = TestCodeGenerator.generateTests(route);
		TestCodeGenerator.writeUiTest(route, testSource);

		// assert
		Assert.assertTrue(test.exists());
	}

	@Test
	public void testTestCodeGenerator_Flow_Mock() throws Exception {

		// prepare input
		UiRoute route = getRouteJson("ui-tests.yml", "HelloWorldView");
		TestFramework testFramework = TestFramework.PLAYWRIGHT_JAVA;

		File projectRoot = new File(TEST_PROJECT_FOLDER);
		File testFolder = new File(projectRoot, getTestPath(testFramework));
		route.computeTestName(testFolder, testFramework);

		File test = new File(route.getTestfile());
		// Deleted before the fakes start, so only this run's writeUiTest can recreate it.
		FileUtils.deleteQuietly(test);

		// prepare fake parser
		startFakeOpenAI(AiAssistantParserService.class, "Gherkin Scenarios");
		// Each fake answers one requestAI call with its single string, and a second call to the
		// same service throws IllegalArgumentException, failing the test.
		startFakeOpenAI(AiAssistantGeneratorService.class, "TestSource");

		// execute
		TestCodeGenerator.addTestDependencies(route, projectRoot.getPath(),
				testFolder.getPath());
		TestCodeGenerator.configureKeys(KeysUtils.getOpenAiKey(),
				KeysUtils.getPineconeKey(), KeysUtils.getPineconeUrl());
		// Returns the source the generator produced, here built from the canned responses
		// registered above.
		String testSource = TestCodeGenerator.generateTests(route);
		TestCodeGenerator.writeUiTest(route, testSource);

		// assert
		Assert.assertTrue(test.exists());
	}

	@Test
	public void testTestCodeGenerator_Hilla_Mock() throws Exception {

		// prepare input
		UiRoute route = getRouteJson("ui-tests.yml", "AboutView");
		TestFramework testFramework = TestFramework.PLAYWRIGHT_NODE;

		File projectRoot = new File(TEST_PROJECT_FOLDER);
		File testFolder = new File(projectRoot, getTestPath(testFramework));
		route.computeTestName(testFolder, testFramework);

		File test = new File(route.getTestfile());
		// Cleared first so the existence check below reflects this run alone.
		FileUtils.deleteQuietly(test);

		// prepare fake parser
		startFakeOpenAI(AiAssistantParserService.class, "Gherkin Scenarios");
		// One canned answer per service, so each may receive exactly one request.
		startFakeOpenAI(AiAssistantGeneratorService.class, "TestSource");

		// execute
		TestCodeGenerator.addTestDependencies(route, projectRoot.getPath(),
				testFolder.getPath());
		String testSource = TestCodeGenerator.generateTests(route);
		TestCodeGenerator.writeUiTest(route, testSource);

		// assert
		Assert.assertTrue(test.exists());
	}

	/**
	 * Same mapping as in the other generator test: Node output under src/test, everything else
	 * under src/test/java.
	 */
	private String getTestPath(TestFramework testFramework) {
		if (TestFramework.PLAYWRIGHT_NODE.equals(testFramework)) {
			return "src/test";
		} else {
			return "src/test/java";
		}
	}

}
