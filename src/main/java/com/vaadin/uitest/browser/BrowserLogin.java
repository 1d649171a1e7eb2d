/*
 * Interface for a browser login: set the login page and form field names, log in, then quit.
 */
package com.vaadin.uitest.browser;

import java.io.IOException;

public interface BrowserLogin {

    public BrowserLogin setParameters(String loginPath, String username, String password, String userInput, String pwInput, String loginButton);

    public String doLogin() throws InterruptedException, IOException;

    public void quit();

}
