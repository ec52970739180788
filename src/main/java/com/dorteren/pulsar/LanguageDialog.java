/*
 * Modal, non-resizable dialog with two radio buttons in a ButtonGroup, preselected from the
 * current language. OK stores the choice and closes; Cancel closes and leaves the language
 * unchanged. Enter triggers OK as the default button.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * Modal choice between English and Russian. OK sets Global.languageResource; the caller loads the
 * texts and refreshes the windows.
 */
class LanguageDialog extends JDialog {
  /**
   * The button texts are looked up when the dialog is created, so they show the language loaded at
   * that moment.
   */
  private JRadioButton englishRadioButton = new JRadioButton(Global.getResourceText(1197));
  private JRadioButton russianRadioButton = new JRadioButton(Global.getResourceText(1198));

  public LanguageDialog(Frame owner) {
    super(owner, Global.getResourceText(1194), true);
    setResizable(false);

    ButtonGroup group = new ButtonGroup();
    group.add(englishRadioButton);
    group.add(russianRadioButton);
    // Any language other than "russian" preselects the English button, so one of the two is always
    // selected.
    boolean russian = Global.languageResource.getLanguage().equals("russian");
    russianRadioButton.setSelected(russian);
    englishRadioButton.setSelected(!russian);
    JPanel choicePanel = new JPanel(new GridLayout(0, 1));
    choicePanel.setBorder(new EmptyBorder(8, 16, 8, 16));
    choicePanel.add(englishRadioButton);
    choicePanel.add(russianRadioButton);

    JButton okButton = new JButton(Global.getResourceText(1000));
    okButton.addActionListener(e -> {
      Global.languageResource.setLanguage(russianRadioButton.isSelected() ? "russian" : "english");
      dispose();
    });
    JButton cancelButton = new JButton(Global.getResourceText(1001));
    cancelButton.addActionListener(e -> dispose());
    JPanel buttonsPanel = new JPanel();
    buttonsPanel.add(okButton);
    buttonsPanel.add(cancelButton);

    add(choicePanel, BorderLayout.CENTER);
    add(buttonsPanel, BorderLayout.SOUTH);
    getRootPane().setDefaultButton(okButton);
    // Packed before centring, so the centring uses the final size.
    pack();
    setLocationRelativeTo(owner);
  }
}
