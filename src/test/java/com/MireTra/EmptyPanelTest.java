/*
 * Checks that the empty panel's button shows the given title and that a click reaches the listener
 * with the action command click.
 */
package com.MireTra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EmptyPanelTest {
    @Test
    void buttonShowsTitleAndClickReachesListener() {
        List<String> commands = new ArrayList<>();
        EmptyForm form = TerminalApp.getEmptyPanel("Open Terminal", e -> commands.add(e.getActionCommand()));
        assertEquals("Open Terminal", form.mButton.getText());
        form.mButton.doClick();
        assertEquals(List.of("click"), commands);
    }
}
