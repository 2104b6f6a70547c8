package com.MireTra;

/**
 * One terminal tab: the Terminal that TerminalApp.buildTerminal puts in its panel.
 */
public class TerminalTab {
    public final Terminal terminal;

    public TerminalTab(Terminal terminal) {
        this.terminal = terminal;
    }
}
