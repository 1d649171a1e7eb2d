/*
 * Edits a Maven pom.xml in place through the DOM. Each public adder hands addElement a parent
 * path, an XPath existence check and a literal XML fragment. addElement parses the file and
 * returns false if the check already matches; otherwise it builds the missing path, appends the
 * fragment and rewrites the whole file. isSpringBootProject is a plain text search instead. Every
 * call reads and writes the file afresh, so the calls can be chained in any order.
 */
package com.vaadin.uitest.generator.utils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Adds what the generated tests need to the project's pom.xml. Each method changes the file only
 * when the entry is missing, and says whether it changed it.
 */
public class MvnUtils {

    /**
     * The check matches by artifactId alone, so an existing failsafe plugin is left as it is,
     * whatever its configuration.
     */
    public static boolean addMavenFailsafePlugin(String pom) throws Exception {
        return addElement(pom, "build/plugins", "plugin[artifactId='maven-failsafe-plugin']", """
                <plugin>
                    <groupId>org.apache.maven.plugins</groupId>
                    <artifactId>maven-failsafe-plugin</artifactId>
                    <executions>
                        <execution>
                            <goals><goal>integration-test</goal><goal>verify</goal></goals>
                        </execution>
                    </executions>
                </plugin>""");
    }

    /**
     * All four values go into the fragment verbatim; a null version or scope is formatted as the
     * text null.
     */
    public static boolean addMavenDependency(String pom, String groupId, String artifactId, String version,
            String scope) throws Exception {
        // groupId and artifactId must not contain a single quote, because they are spliced between
        // single quotes in the XPath check.
        return addElement(pom, "dependencies",
                "dependency[groupId='" + groupId + "' and artifactId='" + artifactId + "']", """
                <dependency>
                    <groupId>%s</groupId>
                    <artifactId>%s</artifactId>
                    <version>%s</version>
                    <scope>%s</scope>
                </dependency>""".formatted(groupId, artifactId, version, scope));
    }

    public static boolean isSpringBootProject(String pom) throws IOException {
        // A substring search over the raw file text, so any occurrence of this text counts,
        // including one inside a comment.
        return FileUtils.readFileToString(new File(pom), StandardCharsets.UTF_8).contains("org.springframework.boot");
    }

    /**
     * The "it" profile starts the application before the integration tests and stops it after them.
     */
    public static boolean addSpringBootPluginToItProfile(String pom) throws Exception {
        // Only the presence of a profile with id it is checked; an existing it profile without the
        // Spring Boot plugin stays unchanged, and false is returned.
        return addElement(pom, "profiles", "profile[id='it']", """
                <profile>
                    <id>it</id>
                    <build>
                        <plugins>
                            <plugin>
                                <groupId>org.springframework.boot</groupId>
                                <artifactId>spring-boot-maven-plugin</artifactId>
                                <executions>
                                    <execution>
                                        <id>start-spring-boot</id>
                                        <phase>pre-integration-test</phase>
                                        <goals><goal>start</goal></goals>
                                    </execution>
                                    <execution>
                                        <id>stop-spring-boot</id>
                                        <phase>post-integration-test</phase>
                                        <goals><goal>stop</goal></goals>
                                    </execution>
                                </executions>
                            </plugin>
                        </plugins>
                    </build>
                </profile>""");
    }

    /**
     * Runs "npm test" in the integration-test phase.
     */
    public static boolean addMavenExecPlugin(String pom) throws Exception {
        // As with failsafe, the check is by artifactId alone.
        return addElement(pom, "build/plugins", "plugin[artifactId='exec-maven-plugin']", """
                <plugin>
                    <groupId>org.codehaus.mojo</groupId>
                    <artifactId>exec-maven-plugin</artifactId>
                    <executions>
                        <execution>
                            <id>npm-test</id>
                            <phase>integration-test</phase>
                            <goals><goal>exec</goal></goals>
                            <configuration>
                                <executable>npm</executable>
                                <arguments><argument>test</argument></arguments>
                            </configuration>
                        </execution>
                    </executions>
                </plugin>""");
    }

    /**
     * Appends the element under the path from the project element, creating the missing
     * elements of the path, unless an element there already matches the check.
     */
    private static boolean addElement(String pom, String path, String check, String element) throws Exception {
        // A default factory is not namespace aware, so plain element names in the XPath also match
        // poms that declare the Maven xmlns.
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = builder.parse(new File(pom));
        XPath xpath = XPathFactory.newInstance().newXPath();
        Node parent = document.getDocumentElement();
        // Evaluated relative to the project element; for example,
        // build/plugins/plugin[artifactId='exec-maven-plugin'] is true as soon as one such plugin
        // exists, and then nothing is written.
        if ((Boolean) xpath.evaluate(path + "/" + check, parent, XPathConstants.BOOLEAN)) {
            return false;
        }
        // For the path build/plugins on a pom that has build but no plugins, the loop reuses build
        // and creates plugins inside it; a NODE evaluation returns the first match or null.
        for (String name : path.split("/")) {
            Node child = (Node) xpath.evaluate(name, parent, XPathConstants.NODE);
            parent = child != null ? child : parent.appendChild(document.createElement(name));
        }
        // The fragment is parsed as its own document, so it must be well-formed with one root;
        // importNode with deep set to true copies it into the pom's document before it is appended
        // last under the parent.
        parent.appendChild(document.importNode(
                builder.parse(new InputSource(new StringReader(element))).getDocumentElement(), true));
        // The whole DOM is written back over the same file with the transformer's default output
        // settings, and this happens only when an element was added.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(new File(pom)));
        return true;
    }
}
