package com.MireTra;

import com.MireTra.config.TerminalConfig;

import java.nio.file.Path;

/**
 * Makes terminals with one config and start path; TerminalPanel keeps it to build the next one.
 */
public class TerminalBuilder {
    private final TerminalConfig terminalConfig;
    private Path terminalPath;

    public TerminalBuilder(TerminalConfig terminalConfig) {
        this.terminalConfig = terminalConfig;
    }

    public void setTerminalPath(Path terminalPath) {
        this.terminalPath = terminalPath;
    }

    public Path getTerminalPath() {
        return terminalPath;
    }

    /**
     * Must run on the FX thread. Returns null when the new terminal could not reach its server.
     */
    public TerminalTab newTerminal() {
        Terminal terminal = new Terminal(terminalConfig, terminalPath);
        if (terminal.mServerError) {
            return null;
        }
        return new TerminalTab(terminal);
    }
}
