/*
 * Shows a modal dialog with three check boxes that choose what a report should contain, plus OK
 * and Cancel buttons in a column on the right. The three choices live in static fields, so every
 * instance starts from the last choices confirmed with OK in the running program, and only OK
 * writes them back. The dialog is not shown by its constructor: the caller makes it visible, which
 * blocks because it is modal, and then reads isOk and the three getters.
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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class ReportContentsDialog extends JDialog {

	private static final long serialVersionUID = -4269780377309716067L;

	private JPanel mainPanel = new JPanel();
	private JPanel contentsPanel0 = new JPanel();
	private JPanel contentsPanel01 = new JPanel();
	private JCheckBox signalChartCheckBox = new JCheckBox();
	private JCheckBox signalTableCheckBox = new JCheckBox();
	private JPanel buttonsPanel = new JPanel();
	private JPanel contentsPanel02 = new JPanel();
	private JCheckBox newPageCheckBox = new JCheckBox();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();

	/**
	 * Becomes true only when OK is pressed; Cancel or closing the window leaves it false.
	 */
	private boolean ok = false;

	/**
	 * Static, so the last confirmed choices carry over to the next dialog; the constructor seeds
	 * the check boxes from these and only okButton_actionPerformed changes them.
	 */
	private static boolean signalChartEnabled = false;
	private static boolean signalTableEnabled = false;
	private static boolean newPageEnabled = false;

	public ReportContentsDialog(Frame parent) {
		super(parent);

		// Modal, so the caller's setVisible(true) does not return until OK or Cancel hides the
		// dialog again.
		setModal(true);
		setResizable(false);

		setContentPane(mainPanel);

		createMainPanel();

		// Texts are set before pack so the packed size fits the translated labels.
		useLanguage();
		
		signalChartCheckBox.setSelected(signalChartEnabled);
		signalTableCheckBox.setSelected(signalTableEnabled);
		newPageCheckBox.setSelected(newPageEnabled);

		// Packing first gives the real width and height that the centering below needs.
		pack();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers on the screen, for example a 300x150 dialog on a 1920x1080 screen lands at (810,
		// 465).
		setLocation((int)(screenSize.getWidth() - getWidth())/2, (int)(screenSize.getHeight() - getHeight())/2);
	}

	private void createMainPanel() {
		JPanel panel = mainPanel;
		panel.setLayout(new BorderLayout());

		panel.add(contentsPanel0, BorderLayout.CENTER);
		panel.add(buttonsPanel, BorderLayout.EAST);

		createContentsPanel0();
		createButtonsPanel();
	}

	private void createContentsPanel0() {
		JPanel panel = contentsPanel0;
		panel.setLayout(new BorderLayout());

		panel.add(contentsPanel01, BorderLayout.CENTER);
		panel.add(contentsPanel02, BorderLayout.SOUTH);

		createContentsPanel01();
		createContentsPanel02();
	}

	private void createContentsPanel01() {
		JPanel panel = contentsPanel01;
		Border border;
		border = BorderFactory.createCompoundBorder(new TitledBorder(""), new EmptyBorder(8, 8, 8, 8));
		// The outer empty border leaves no bottom gap, so the check box row below sits close to
		// the titled group.
		border = BorderFactory.createCompoundBorder(new EmptyBorder(8, 8, 0, 8), border);
		panel.setBorder(border);

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(signalChartCheckBox);
		panel.add(signalTableCheckBox);
	}

	private void createContentsPanel02() {
		JPanel panel = contentsPanel02;
		panel.setBorder(new EmptyBorder(4, 8, 8, 8));
		panel.setLayout(new BorderLayout());

		panel.add(newPageCheckBox, BorderLayout.NORTH);
	}

	private void createButtonsPanel() {
		JPanel panel = buttonsPanel;
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		Border border = border1;
		border = BorderFactory.createCompoundBorder(border, new EmptyBorder(8, 8, 8, 8));
		panel.setBorder(border);

		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(okButton);
		panel.add(Box.createVerticalStrut(8));
		panel.add(cancelButton);
		// Glue takes the remaining height, keeping both buttons at the top of the column.
		panel.add(Box.createVerticalGlue());

		createButton(okButton);
		createButton(cancelButton);
	}

	private void createButton(JButton button) {
		Dimension size;
		size = button.getMaximumSize();
		// With an unbounded maximum width, BoxLayout stretches each button to the column width, so
		// OK and Cancel end up equally wide.
		size.width = Integer.MAX_VALUE;
		button.setMaximumSize(size);
		button.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					buttons_actionPerformed(e);
				}
			}
		);
	}

	/**
	 * Both buttons share this handler, which dispatches on the event source.
	 */
	private void buttons_actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okButton) {
			okButton_actionPerformed(e);
		}
		if (source == cancelButton) {
			cancelButton_actionPerformed(e);
		}
	}

	/**
	 * Check box states reach the static fields only here, so changes made before Cancel are
	 * dropped.
	 */
	private void okButton_actionPerformed(ActionEvent e) {
		signalChartEnabled = signalChartCheckBox.isSelected();
		signalTableEnabled = signalTableCheckBox.isSelected();
		newPageEnabled = newPageCheckBox.isSelected();

		ok = true;

		setVisible(false);
	}

	private void cancelButton_actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	private void useLanguage() {
		okButton.setText(Global.getResourceText(1000));
		cancelButton.setText(Global.getResourceText(1001));

		setTitle(Global.getResourceText(3100));

		signalTableCheckBox.setText(Global.getResourceText(3101));
		signalChartCheckBox.setText(Global.getResourceText(3102));
		newPageCheckBox.setText(Global.getResourceText(3103));
	}
	
	public boolean isOk() {
		return ok;
	}

	/**
	 * These return the static values, so after a cancelled dialog they still give the previously
	 * confirmed choices.
	 */
	public boolean isSignalChartEnabled() {
		return signalChartEnabled;
	}
	
	public boolean isSignalTableEnabled() {
		return signalTableEnabled;
	}
	
	public boolean isNewPageEnabled() {
		return newPageEnabled;
	}
}
