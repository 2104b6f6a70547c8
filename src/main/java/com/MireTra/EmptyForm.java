/*
 * Builds a panel holding one button, centered vertically, whose label is the given title. A click
 * forwards a "click" invocation with no arguments to the supplied listener through GroovyHandler.
 * With a null listener, the button does nothing.
 */
package com.MireTra;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.lanbevan.script.GroovyHandler;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class EmptyForm {
    public JPanel mMainPanel;
    public JButton mButton;
    public EmptyForm(String title, final ActionListener actionListener) {
        // Must run first: it creates mButton, which the next lines label and wire up.
        $$$setupUI$$$();
        mButton.setText(title);
        mButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(actionListener!=null){
                    GroovyHandler.invokeHandler(actionListener,"click",new Object[0]);
                }
            }
        });
    }

    // builds the form: a centered button between two vertical spacers
    private void $$$setupUI$$$() {
        JPanel panel = new JPanel();
        mMainPanel = panel;
        // The grid has three rows and two columns. The spacers in rows 0 and 2 take the spare
        // height, which keeps row 1 centered.
        panel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel.add(new Spacer(), new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        panel.add(new Spacer(), new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        JButton button = new JButton();
        mButton = button;
        button.setText("");
        // Sits in row 1, column 1 with a fixed vertical size, so only the spacers stretch
        // vertically.
        panel.add(button, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * Returns the root panel created by the setup method.
     */
    public JComponent $$$getRootComponent$$$() {
        return mMainPanel;
    }
}
