package com.MireTra.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Settings of one terminal. The script's onConfigure handler changes them, and Terminal.getPrefs()
 * turns them into JSON whose names are the hterm preferences the page applies.
 */
public class TerminalConfig {
    private String theme = "light";

    @JsonProperty("background-color")
    private String backgroundColor = "#ffffff";

    @JsonProperty("foreground-color")
    private String foregroundColor = "#000000";

    // The panel shows its own Swing scroll bar beside the page.
    @JsonProperty("scrollbar-visible")
    private boolean scrollbarVisible = false;

    @JsonProperty("audible-bell-sound")
    private String audibleBellSound = "";

    @JsonIgnore
    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(String foregroundColor) {
        this.foregroundColor = foregroundColor;
    }
}
