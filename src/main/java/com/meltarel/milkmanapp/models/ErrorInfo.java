/*
 * Carries an error's display message, which is an empty string until set.
 */
package com.meltarel.milkmanapp.models;

public class ErrorInfo {

    String displayMessage = "";

    public String getDisplayMessage() {
        return displayMessage;
    }

    public void setDisplayMessage(String displayMessage) {
        this.displayMessage = displayMessage;
    }
}
