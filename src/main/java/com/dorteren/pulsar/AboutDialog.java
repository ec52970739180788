/*
 * Builds a modal, non-resizable dialog: a bold label over a plain one in a single column, with one
 * button below that disposes the dialog. That button is the root pane's default, so Enter closes
 * the dialog too. The window is packed before it is centred, so the centring uses its final size.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Modal window with the program's name and version.
 */
class AboutDialog extends JDialog {
  public AboutDialog(Frame owner) {
    super(owner, Global.getResourceText(1195), true);
    setResizable(false);

    JLabel nameLabel = new JLabel(Global.getResourceText(1158));
    nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 16f));
    // Zero rows means any number of rows in one column, with 4 px between them.
    JPanel textPanel = new JPanel(new GridLayout(0, 1, 0, 4));
    textPanel.setBorder(new EmptyBorder(16, 24, 8, 24));
    textPanel.add(nameLabel);
    textPanel.add(new JLabel(Global.getResourceText(1196)));

    JButton closeButton = new JButton(Global.getResourceText(1002));
    closeButton.addActionListener(e -> dispose());
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.add(closeButton);

    add(textPanel, BorderLayout.CENTER);
    add(buttonsPanel, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(closeButton);
    pack();
    setLocationRelativeTo(owner);
  }
}
