package com.MireTra;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class ServerReadyTest {
    @Test
    void notReadyWhileNothingListens() {
        assertFalse(TerminalApp.isServerReady());
    }
}
