/*
 * Shows a modal, non-resizable startup prompt with three mutually exclusive ways to begin, plus a
 * check box that turns the prompt off for later launches. The constructor builds the panels
 * top-down, fills in localized texts, then packs and centres the window. A caller shows it with
 * setVisible(true), which blocks until OK, Cancel or the window's close box hides it, and then
 * reads getChoice. Each of those exits calls saveState, which writes the check box into Global and
 * persists it.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class StartupDialog extends JDialog {
	
	private JPanel mainPanel = new JPanel();
	private JPanel choicePanel0 = new JPanel();
	private JPanel choicePanel01 = new JPanel();
	private TitledBorder choicePanel01TitledBorder = BorderFactory
			.createTitledBorder("");
	private JRadioButton openExistingRadioButton = new JRadioButton();
	private JRadioButton openLastRadioButton = new JRadioButton();
	private JRadioButton createNewRadioButton = new JRadioButton();
	private JCheckBox startupDisabledCheckBox = new JCheckBox();
	private JPanel buttonsPanel0 = new JPanel();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();

	/**
	 * Stays -1 unless OK is pressed; OK sets 0, 1 or 2 for the open-existing, open-last and
	 * create-new buttons, in that order.
	 */
	private int choice = -1;
	
	public StartupDialog(Frame owner) {
		super(owner);
		setModal(true);
		setResizable(false);
		setContentPane(mainPanel);
		createMainPanel();
		getRootPane().setDefaultButton(okButton);

		// Starting with one button selected means the group always holds a selection, so OK always
		// yields 0, 1 or 2.
		openExistingRadioButton.setSelected(true);
		useLanguage();
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				startupDialog_windowClosing(e);
			}
		});

		// Texts are set before pack so the preferred sizes include them, and pack must run before
		// centring because getWidth and getHeight are zero until then.
		pack();

		// The cast covers the difference, then integer division truncates: a 1366-pixel screen and
		// a 401-pixel dialog give x = 965 / 2 = 482.
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((int) (screenSize.getWidth() -
			this.getWidth()) / 2,
			(int) (screenSize.getHeight() -
			this.getHeight()) / 2);
	}

	private void startupDialog_windowClosing(WindowEvent e) {
		saveState();
	}

	private void createMainPanel() {
		JPanel pan = mainPanel;
		pan.setLayout(new BorderLayout());
		pan.add(choicePanel0, BorderLayout.CENTER);
		pan.add(buttonsPanel0, BorderLayout.EAST);
		
		createChoicePanel0();
		createButtonsPanel0();
	}

	private void createChoicePanel0() {
		JPanel pan = choicePanel0;
		pan.setBorder(new EmptyBorder(8, 8, 8, 8));
		pan.setLayout(new BorderLayout());
		pan.add(choicePanel01, BorderLayout.CENTER);
		pan.add(startupDisabledCheckBox, BorderLayout.SOUTH);
		
		createChoicePanel01();
	}

	private void createChoicePanel01() {
		JPanel pan = choicePanel01;
		
		EmptyBorder emptyBorder = new EmptyBorder(8, 16, 8, 16);
		
		pan.setBorder(BorderFactory.createCompoundBorder(
			choicePanel01TitledBorder, emptyBorder));

		pan.setLayout(new BoxLayout(pan, BoxLayout.Y_AXIS));

		pan.add(openExistingRadioButton);
		pan.add(openLastRadioButton);
		pan.add(createNewRadioButton);
		
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(openExistingRadioButton);
		buttonGroup.add(openLastRadioButton);
		buttonGroup.add(createNewRadioButton);
	}

	private void createButtonsPanel0() {
		JPanel pan = buttonsPanel0;
		BzBorder bevelBorder = new BzBorder();
		bevelBorder.setOuterBevelType(2);
		EmptyBorder emptyBorder = new EmptyBorder(8, 8, 8, 8);
		pan.setBorder(BorderFactory.createCompoundBorder(
			bevelBorder, emptyBorder));
		pan.setLayout(new BoxLayout(pan, BoxLayout.Y_AXIS));

		pan.add(okButton);
		pan.add(Box.createVerticalStrut(8));
		pan.add(cancelButton);
		pan.add(Box.createGlue());
		
		createButton(okButton);
		createButton(cancelButton);
	}

	private void createButton(JButton button) {
		Dimension d = button.getMaximumSize();
		// An unbounded maximum width lets the vertical BoxLayout stretch each button to the
		// column's width, so OK and Cancel come out equally wide.
		d.width = Integer.MAX_VALUE;
		button.setMaximumSize(d);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				button_actionPerformed(e);
			}
		});
	}

	/**
	 * One listener serves both buttons and dispatches on the identity of the event source.
	 */
	private void button_actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		
		if (source == okButton)
			okButton_actionPerformed(e);

		if (source == cancelButton)
			cancelButton_actionPerformed(e);
			
	}

	private void okButton_actionPerformed(ActionEvent e) {
		if (openExistingRadioButton.isSelected())
			choice = 0;
		
		if (openLastRadioButton.isSelected())
			choice = 1;
		
		if (createNewRadioButton.isSelected())
			choice = 2;
		
		saveState();
		setVisible(false);
	}

	private void cancelButton_actionPerformed(ActionEvent e) {
		saveState();
		setVisible(false);
	}

	private void useLanguage() {
		setTitle(Global.getResourceText(2200));

		okButton.setText(Global.getResourceText(1000));

		cancelButton.setText
			(Global.getResourceText(1001));

		startupDisabledCheckBox.setText
			(Global.getResourceText(2204));

		openExistingRadioButton.setText
			(Global.getResourceText(2201));

		openLastRadioButton.setText
			(Global.getResourceText(2202));

		createNewRadioButton.setText
			(Global.getResourceText(2203));
	}
	
	/**
	 * Only greys the option out; since open-existing is preselected and the group keeps one
	 * selection, choice 1 can then not be picked.
	 */
	public void disableOpenLastRadioButton() {
		openLastRadioButton.setEnabled(false);
	}
	
	public int getChoice() {
		return choice;
	}

	/**
	 * Stores the inverse of the check box, so a ticked box sets startupDialogEnabled to false,
	 * then calls Global.save; it runs on OK, Cancel and window closing alike.
	 */
	private void saveState() {
		Global.startupDialogEnabled = !startupDisabledCheckBox.isSelected();
		Global.save();
	}
}
