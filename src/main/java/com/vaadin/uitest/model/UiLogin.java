package com.vaadin.uitest.model;

/**
 * How to log in to the application: the login route and the credentials, with the CSS selectors
 * of the login field, the password field and the button.
 */
public class UiLogin {
    private String loginUrl;
    private String login;
    private String password;
    private String loginSelector;
    private String passwordSelector;
    private String buttonSelector;

    public UiLogin() {
    }

    public UiLogin(String loginUrl, String login, String password, String loginSelector,
            String passwordSelector, String buttonSelector) {
        this.loginUrl = loginUrl;
        this.login = login;
        this.password = password;
        this.loginSelector = loginSelector;
        this.passwordSelector = passwordSelector;
        this.buttonSelector = buttonSelector;
    }

    /**
     * The values of the login prompt lines, in their order: each field's selector followed by what
     * is typed into it, then the button's selector.
     */
    public Object[] asArgs() {
        return new Object[] { loginSelector, login, passwordSelector, password, buttonSelector };
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLoginSelector() {
        return loginSelector;
    }

    public void setLoginSelector(String loginSelector) {
        this.loginSelector = loginSelector;
    }

    public String getPasswordSelector() {
        return passwordSelector;
    }

    public void setPasswordSelector(String passwordSelector) {
        this.passwordSelector = passwordSelector;
    }

    public String getButtonSelector() {
        return buttonSelector;
    }

    public void setButtonSelector(String buttonSelector) {
        this.buttonSelector = buttonSelector;
    }
}
