/*
 * Drives a local Chrome through Selenium to load a page, wait on the Vaadin client, and return
 * page HTML as a string. Each instance owns one ChromeDriver. When the shared DATA_FOLDER profile
 * exists, each instance also owns its own numbered copy of that profile, which close deletes after
 * quitting the driver. Callers create an instance, call getHTMLContent any number of times, then
 * close; isServerRunning wraps that whole cycle for a one-off check. The Vaadin wait script is
 * shared with ChromeLogin.
 */
package com.vaadin.uitest.browser;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeBrowser  {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChromeBrowser.class);

    /**
     * Returns false while any Flow client reports itself active, or while the dev server flag says
     * it is not loaded. It returns true otherwise, including on pages with no Vaadin object at
     * all.
     */
    static String WAIT_FOR_VAADIN_SCRIPT = "" +
            "if (window.Vaadin && window.Vaadin.Flow && window.Vaadin.Flow.clients) {" +
            "  var clients = window.Vaadin.Flow.clients;" +
            "  for (var client in clients) {" +
            "    if (clients[client].isActive()) { " +
            "      return false; " +
            "    }" +
            "  }" +
            "  return true;" +
            "} else if (window.Vaadin && window.Vaadin.Flow && window.Vaadin.Flow.devServerIsNotLoaded) {" +
            "  return false;" +
            "} else {" +
            "  return true;" +
            "}";

    /** This indicates the location of the data folder to be copied
     * The data folder contains the Chrome configuration and cookies needed to
     * receive the user proper context
     *
     * When the folder does not exist, no context is provided
     */
    public static File DATA_FOLDER;

    static {
        // A fixed folder name under the JVM temp directory. ChromeLogin fills it with a profile,
        // and each ChromeBrowser copies it.
        DATA_FOLDER = new File(new File(System.getProperty("java.io.tmpdir")),
                "ui-test-generator-data-folder");
    }

    private static int count = 0;

    /**
     * Synchronized so browsers built concurrently never get the same number. It returns 0 first,
     * then 1, 2 and so on for the life of the JVM.
     */
    private static synchronized int increaseCounter() {
        return count++;
    }
    
    private final ChromeDriver driver;

    private final File data;

    public ChromeBrowser() {
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--no-sandbox");
        options.addArguments("--test-mode");
        options.addArguments("--disable-search-engine-choice-screen");

        // Headless by default. A window is shown when -Dheadless is set to anything but true, when
        // -Dheaded is given with an empty value, or when -Dheaded=true; -Dheaded=false keeps it
        // headless.
        boolean headless = (System.getProperty("headless") == null ||  Boolean.getBoolean("headless"))
            && (System.getProperty("headed") == null || (!System.getProperty("headed").isEmpty() && !Boolean.parseBoolean(System.getProperty("headed"))));
        if (headless)
            options.addArguments("--headless");

        if (DATA_FOLDER.exists()) {
            // The copy is a sibling of the profile with the counter appended to its name, e.g.
            // ui-test-generator-data-folder0 for the first browser, so instances never point
            // Chrome at the same profile directory. A leftover copy from an earlier run is deleted
            // before copying. If copying fails, the error is only logged and Chrome still starts
            // with that directory.
            data = new File(DATA_FOLDER.getAbsolutePath() + increaseCounter());
            try {
                options.addArguments("user-data-dir=" + data.getPath()); // Set user data directory
                if (data.exists())
                    FileUtils.deleteDirectory(data);

                FileUtils.copyDirectory(DATA_FOLDER, data);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        } else {
            data = null;
        }


        driver = new ChromeDriver(options);
        // Page loads are limited to 5 seconds, and scripts and implicit element lookups to 2
        // seconds. The longer wait in goToUrl is an explicit WebDriverWait and is not bound by
        // these.
        driver.manage().window().setSize(new Dimension(1024, 800));

        driver.manage().timeouts().pageLoadTimeout(Duration.ofSeconds(5));
        driver.manage().timeouts().scriptTimeout(Duration.ofSeconds(2));
        driver.manage().timeouts().implicitlyWait(Duration.ofSeconds(2));
    }

    public String getHTMLContent(String url) {
        return getHTMLContent(url, Collections.emptyList());
    }

    /**
     * UI action scripts run in list order after the page settles, with no wait between them. The
     * result is the body's innerHTML, without the body tag itself.
     */
    public String getHTMLContent(String url, List<String> jsUiActions) {
        goToUrl(url);

        // Running UI actions
        jsUiActions.forEach(driver::executeScript);

        // Fetching body content
        return (String) driver
                .executeScript("return document.body.innerHTML");
    }

    public String getHTMLContent(String url, String selector) {
        goToUrl(url);

        // The selector is passed as a script argument so quotes in it are safe
        return (String) driver
                .executeScript("return document.body" + ((selector != null && !"body".equals(selector)) ? ".querySelector(arguments[0])" : "") + ".outerHTML", selector);
    }

    private void goToUrl(String url) {
        this.driver.get(url);


        // Polls the Vaadin script for up to 60 seconds; if that time passes, the WebDriverWait
        // throws and the page is not read.
        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(60));
        wait.until(ExpectedConditions.jsReturnsValue(WAIT_FOR_VAADIN_SCRIPT));

        // Wait a little longer after Vaadin reports it is idle
        try {
            // An interrupt just ends the pause early, and the method returns normally.
            Thread.sleep(500);
        } catch (InterruptedException ignore) {}
    }


    public void close() {
        // The driver is quit first so Chrome has exited before its profile copy is deleted. A
        // failed delete is logged, not thrown.
        driver.quit();
        if (data != null && data.exists()) {
            try {
                FileUtils.deleteDirectory(data);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Starts and closes a whole browser on every call. Any exception from loading or reading the
     * page, such as a timeout, counts as not running, and so does an empty body.
     */
    public static Boolean isServerRunning(String url) {
        ChromeBrowser browser = new ChromeBrowser();
        try {
            String content = browser.getHTMLContent(url);
            return content != null && ! content.isEmpty();
        } catch (Exception e) {
            return false;
        } finally {
            browser.close();
        }
    }

}
