/*
 * Tests the terminal's cache of old rows. Rows deep in the scrollback are held as text only while
 * a database file exists; they are rebuilt when asked for, copied by Copy All, and the file is
 * gone once the terminal closes. The cache calls themselves are also checked: slicing stored text
 * by lengths, reading entries and removing them.
 */
package com.MireTra;

import static com.MireTra.Harness.await;
import static com.MireTra.Harness.js;
import static com.MireTra.Harness.onFx;
import static com.MireTra.Harness.open;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;
import host.TerminalServer;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class NodeCacheTest {
    @Test
    void oldRowsGoToTheDatabaseAndComeBack() throws Exception {
        ServerSocket server = TerminalServer.start();
        try {
            TerminalPanel panel = open(new Harness.Recorder(), "/");
            Terminal terminal = panel.getTerminal();
            // The quotes in do''ne keep the echoed command line from containing done, so only the
            // echo's output matches.
            terminal.command("clear; seq 3000; echo do''ne\r");
            await("output", () -> js(terminal, "t.screen_.rowsArray.map(function (r) { return r.textContent; }).join()").toString().contains("done"));
            // Row 1 is far up in the 3000 lines, so it sits in the scrollback as text only until
            // getRowNode rebuilds its node.
            int row = ((Number) js(terminal, "t.scrollbackRows_.findIndex(function (r) { return r.textContent == '1'; })")).intValue();
            assertEquals(true, js(terminal, "t.scrollbackRows_[" + row + "].textOnly"));
            assertTrue(new File(terminal.mDataBaseFile).exists());
            assertEquals("1", js(terminal, "t.getRowNode(" + row + ").textContent"));
            assertEquals("undefined", js(terminal, "typeof t.scrollbackRows_[" + row + "].textOnly"));
            onFx(() -> {
                terminal.onCopyAll();
                return null;
            });
            await("copied all", () -> TerminalPageTest.clipboard().startsWith("1\n2\n3\n"));
            panel.closeTerminal();
            assertFalse(new File(terminal.mDataBaseFile).exists());
        } finally {
            server.close();
        }
    }

    @Test
    void cacheSlicesByLengthAndReadsFromMemoryAndFile() throws Exception {
        Terminal terminal = onFx(Terminal::new);
        terminal.mActionListener = new ExampleHost.Handlers();
        // The lengths 2 and 3 cut abcde into ab and cde, numbered from 5, which gives entries 0
        // and 1 the values 5 and 6.
        terminal.addNodeCacheList(5, "abcde", "2,,3,");
        terminal.addNodeCache("mem", 9);
        assertArrayEquals(new Object[]{"ab", 5}, terminal.getNodeCache(0));
        assertArrayEquals(new Object[]{"cde", 6}, terminal.getNodeCache(1));
        assertArrayEquals(new Object[]{"mem", 9}, terminal.getNodeCache(2));
        assertEquals(3, terminal.getNodeCacheSize());
        // Removing entry 0 drops the size from 3 to 2, while entry 2 keeps its index and value.
        terminal.removeNodeCache(0, 1);
        assertArrayEquals(new Object[]{null, null}, terminal.getNodeCache(0));
        assertArrayEquals(new Object[]{"mem", 9}, terminal.getNodeCache(2));
        assertEquals(2, terminal.getNodeCacheSize());
        terminal.removeCacheDBFile();
    }
}
