/*
 * Checks that LLMService.prompts() gives the same prompt table whatever the implementing class is
 * called or extends. Five stub services each return the "FOO" prompt joined to their runtime
 * simple class name. The checks cover a known value, a non-null GENERATE_IMPORTS,
 * GENERATE_SNIPPETS equal to "baz" and null for an unknown key.
 */
package com.vaadin.uitest.ai.prompts;

import com.vaadin.uitest.ai.AiArguments;
import com.vaadin.uitest.ai.LLMService;

import org.junit.Assert;
import org.junit.Test;

public class AiPromptsTest {

    /**
     * The class names vary by suffix (none, Service, ParserService, GeneratorService) and Bar
     * subclasses Foo, so each naming shape is exercised.
     */
    static class Foo implements LLMService {
        @Override
        public String requestAI(AiArguments aiArguments) {
            // getSimpleName uses the runtime class, so "bar" plus "-Foo" gives "bar-Foo".
            return prompts().get("FOO") + "-" + this.getClass().getSimpleName();
        }
    }

    static class FooService implements LLMService {
        @Override
        public String requestAI(AiArguments aiArguments) {
            return prompts().get("FOO") + "-" + this.getClass().getSimpleName();
        }
    }

    static class FooParserService implements LLMService {
        @Override
        public String requestAI(AiArguments aiArguments) {
            return prompts().get("FOO") + "-" + this.getClass().getSimpleName();
        }
    }

    static class FooGeneratorService implements LLMService {
        @Override
        public String requestAI(AiArguments aiArguments) {
            return prompts().get("FOO") + "-" + this.getClass().getSimpleName();
        }
    }

    static class Bar extends Foo {
        @Override
        public String requestAI(AiArguments aiArguments) {
            return prompts().get("FOO") + "-" + this.getClass().getSimpleName();
        }
    }

    @Test
    public void testService() {
        LLMService foo = new Foo();
        Assert.assertEquals("bar", foo.prompts().get("FOO"));
        // The stubs ignore their argument, so passing null is enough here.
        Assert.assertEquals("bar-Foo", foo.requestAI(null));

        foo = new FooService();
        Assert.assertEquals("bar-FooService", foo.requestAI(null));

        foo = new FooGeneratorService();
        Assert.assertEquals("bar-FooGeneratorService", foo.requestAI(null));

        foo = new FooParserService();
        Assert.assertEquals("bar-FooParserService", foo.requestAI(null));

        foo = new Bar();
        // Bar is a subclass and still resolves "FOO" to "bar", giving "bar-Bar".
        Assert.assertEquals("bar-Bar", foo.requestAI(null));
        Assert.assertNotNull(foo.prompts().get("GENERATE_IMPORTS"));
        Assert.assertEquals("baz", (foo.prompts().get("GENERATE_SNIPPETS")));
        // An unknown key yields null rather than an exception.
        Assert.assertNull(foo.prompts().get("NOP"));
    }
}
