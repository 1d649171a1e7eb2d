/*
 * Opens Chrome on a freshly created profile in ChromeBrowser.DATA_FOLDER and loads a login page.
 * It optionally types credentials found by CSS selectors, then waits until the browser leaves that
 * URL. Before returning, cookies without an expiry are rewritten with a ten-minute expiry, so they
 * are kept in the profile that each ChromeBrowser later copies. doLogin must run before quit,
 * since only doLogin creates the driver; clean removes the profile once no more browsers need to
 * copy it. The returned string is the page HTML read before any credentials were typed.
 */
package com.vaadin.uitest.browser;

import java.io.IOException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeLogin {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChromeLogin.class);

    private final String url;

    private final String loginSelector;

    private final String passwordSelector;

    private final String buttonSelector;

    private final String login;

    private final String password;

    /**
     * Null until doLogin creates it.
     */
    private ChromeDriver driver;

    /**
     * With no selectors or credentials, doLogin only opens the page and waits for the URL to
     * change, so the login has to happen in the visible window.
     */
    public ChromeLogin(String url) {
        this(url, null, null, null, null, null);
    }

    public ChromeLogin(String url, String loginSelector,
            String passwordSelector, String buttonSelector, String login,
            String password) {
        this.url = url;
        this.loginSelector = loginSelector;
        this.passwordSelector = passwordSelector;
        this.buttonSelector = buttonSelector;
        this.login = login;
        this.password = password;
    }

    public String doLogin() throws InterruptedException, IOException {
        ChromeOptions options = new ChromeOptions();
        options.addArguments("--no-sandbox");
        options.addArguments("--test-mode");
        options.addArguments("--disable-search-engine-choice-screen");

        // The old profile is deleted and an empty one made, so every login starts without earlier
        // cookies. forceDeleteOnExit also registers the folder for removal when the JVM exits.
        if (ChromeBrowser.DATA_FOLDER.exists()) {
            FileUtils.deleteDirectory(ChromeBrowser.DATA_FOLDER);
        }

        ChromeBrowser.DATA_FOLDER.mkdirs();
        FileUtils.forceDeleteOnExit(ChromeBrowser.DATA_FOLDER);

        options.addArguments(
                "user-data-dir=" + ChromeBrowser.DATA_FOLDER.getPath()); // Set
                                                                         // user
                                                                         // data
                                                                         // directory

        boolean headless = (System.getProperty("headless") == null
                || Boolean.getBoolean("headless"))
                && (System.getProperty("headed") == null
                        || (!System.getProperty("headed").isEmpty()
                                && !Boolean.parseBoolean(
                                        System.getProperty("headed"))));

        // Even when headless is requested, a missing login or password keeps the window visible,
        // since nothing would be typed otherwise.
        headless = headless && login != null && password != null;
        if (headless)
            options.addArguments("--headless");

        driver = new ChromeDriver(options);
        driver.manage().window().setSize(new Dimension(1024, 800));

        // All three timeouts are 30 seconds here, longer than the ones ChromeBrowser uses.
        driver.manage().timeouts()
                .pageLoadTimeout(Duration.ofSeconds(30));
        driver.manage().timeouts()
                .scriptTimeout(Duration.ofSeconds(30));
        driver.manage().timeouts()
                .implicitlyWait(Duration.ofSeconds(30));

        driver.get(url);

        WebDriverWait wait = new WebDriverWait(driver, Duration.ofSeconds(60));
        wait.until(
                ExpectedConditions.jsReturnsValue(ChromeBrowser.WAIT_FOR_VAADIN_SCRIPT));

        // Fetching body content
        String loginHtml = (String) driver
                .executeScript("return document.body.outerHTML");

        // Fill in the credentials when they are given
        if (login != null && loginSelector != null) {
            // Each step needs both its value and its selector. The password is typed only after
            // the login. The button is clicked only when a password was typed that does not end in
            // a newline, because a trailing newline sent as keys already submits the form.
            WebElement loginElm = driver.findElement(By.cssSelector(loginSelector));
            if (loginElm != null) {
                loginElm.sendKeys(login);
                if (password != null && passwordSelector != null) {
                    WebElement passElm = driver.findElement(By.cssSelector(passwordSelector));
                    if (passElm != null) {
                        passElm.sendKeys(password);
                        if (!password.endsWith("\n") && buttonSelector != null) {
                            WebElement buttonElm = driver
                                    .findElement(By.cssSelector(buttonSelector));
                            if (buttonElm != null)
                                buttonElm.click();
                        }
                    }
                }
            }
        }
        // Waits up to 60 seconds for any navigation away from the start URL and throws a
        // TimeoutException if none happens, so a login that never leaves the page ends the call
        // here. The half-second sleep follows before cookies are read.
        wait.until(ExpectedConditions.not(ExpectedConditions.urlToBe(url)));
        Thread.sleep(500);

        for (Cookie c : driver.manage()
                .getCookies()) {
            // Only cookies with no expiry, which the browser treats as session cookies, are
            // replaced. The old cookie is deleted and a copy with the same attributes and an
            // expiry ten minutes from now is added; e.g. a session cookie read at 12:00 leaves
            // with an expiry of 12:10.
            if (c.getExpiry() == null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, 10);
                Date date = cal.getTime();
                driver.manage()
                        .deleteCookie(c);
                c = new Cookie(c.getName(), c.getValue(), c.getDomain(), c.getPath(),
                        date, c.isSecure(), c.isHttpOnly(), c.getSameSite());
                driver.manage().addCookie(c);
            }
        }
        return loginHtml;
    }

    public void quit() {
        driver.quit();
    }

    public void clean() {
        // Deletes the shared profile. Failures are logged, and nothing happens when the folder was
        // already removed.
        if (ChromeBrowser.DATA_FOLDER.exists()) {
            try {
                FileUtils.deleteDirectory(ChromeBrowser.DATA_FOLDER);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

}
