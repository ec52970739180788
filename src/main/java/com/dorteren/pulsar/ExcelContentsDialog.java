/*
 * Asks the user whether a signal table should be included and hands the answer back through isOk
 * and isSignalTableEnabled once the dialog hides. The constructor builds the panels, sets the
 * localized texts and restores the checkbox from a static flag that every instance shares. It then
 * packs and centers the window. OK and Cancel both go through one listener, which dispatches by
 * event source.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ExcelContentsDialog extends JDialog {
  private static final long serialVersionUID = -28325181741079126L;

  private JPanel mainPanel = new JPanel();
  private JPanel contentsPanel = new JPanel();
  private JCheckBox signalTableCheckBox = new JCheckBox();
  private JPanel buttonsPanel = new JPanel();
  private JButton okButton = new JButton();
  private JButton cancelButton = new JButton();

  private boolean ok = false;
  
  /**
   * Static, so the last confirmed choice carries over to the next dialog opened in the same run;
   * only OK writes it.
   */
  private static boolean signalTableEnabled = false;

  public ExcelContentsDialog(Frame owner) {
    super(owner);

    // Being modal, a caller's setVisible(true) returns only after OK or Cancel hides the dialog,
    // so isOk can be read right after that call.
    setModal(true);
    setResizable(false);
    setContentPane(mainPanel);

    createMainPanel();
    getRootPane().setDefaultButton(okButton);
    // Texts are set before pack so the layout is sized to the translated labels.
    useLanguage();
    
    signalTableCheckBox.setSelected(signalTableEnabled);

    pack();

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    // Centers the dialog on the screen, e.g. a 1920-pixel-wide screen and a 300-pixel-wide dialog
    // give x = 810.
    setLocation((int) (screenSize.getWidth() - getWidth()) / 2, (int) (screenSize.getHeight() - getHeight()) / 2);
  }

  private void createMainPanel() {
    JPanel panel = mainPanel;

    panel.setLayout(new BorderLayout());
    panel.add(contentsPanel, BorderLayout.CENTER);
    panel.add(buttonsPanel, BorderLayout.EAST);

    createContentsPanel();
    createButtonsPanel();
  }

  private void createContentsPanel() {
    JPanel panel = contentsPanel;

    panel.setBorder(BorderFactory.createCompoundBorder(
        new EmptyBorder(8, 8, 8, 8),
        BorderFactory.createCompoundBorder(
            new TitledBorder(""),
            new EmptyBorder(8, 8, 8, 8))
        ));
    panel.add(signalTableCheckBox);
  }

  private void createButtonsPanel() {
    JPanel panel = buttonsPanel;

    BzBorder bevelBorder = new BzBorder();
    bevelBorder.setOuterBevelType(2);

    panel.setBorder(BorderFactory.createCompoundBorder(bevelBorder, new EmptyBorder(8, 8, 8, 8)));
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    panel.add(okButton);
    panel.add(Box.createVerticalStrut(8));
    panel.add(cancelButton);
    // The glue takes the spare height, so both buttons stay at the top of the column.
    panel.add(Box.createVerticalGlue());

    createButton(okButton);
    createButton(cancelButton);
  }

  private void createButton(JButton button) {
    Dimension size = button.getMaximumSize();
    // Lifting the maximum width lets BoxLayout stretch each button to the column's width, so OK
    // and Cancel end up equally wide.
    size.width = Integer.MAX_VALUE;
    button.setMaximumSize(size);
    button.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        buttons_actionPerformed(e);
      }
    });
  }

  private void useLanguage() {
    okButton.setText(Global.getResourceText(1000));
    cancelButton.setText(Global.getResourceText(1001));

    setTitle(Global.getResourceText(3000));
    signalTableCheckBox.setText(Global.getResourceText(3001));
  }

  private void buttons_actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    if (source == okButton) okButton_actionPerformed(e);
    if (source == cancelButton) cancelButton_actionPerformed(e);
  }

  private void okButton_actionPerformed(ActionEvent e) {
    signalTableEnabled = signalTableCheckBox.isSelected(); 
    ok = true;
    // Hiding rather than disposing keeps the fields readable by the caller after setVisible
    // returns.
    setVisible(false);
  }

  private void cancelButton_actionPerformed(ActionEvent e) {
    // Cancel leaves ok false and the static flag untouched, so the previous choice survives;
    // closing from the title bar also just hides the dialog with ok still false.
    setVisible(false);
  }

  public boolean isOk() {
    return ok;
  }
  
  public boolean isSignalTableEnabled() {
    return signalTableEnabled;
  }
}
