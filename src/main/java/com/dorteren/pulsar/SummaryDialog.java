/*
 * Shows a modal, read-only table of counters held in Global: for five categories it lists how many
 * items were read, added and matched. The constructor lays out a grid of labels, sets caption
 * texts through Global.getResourceText, copies the current counter values into the cells once,
 * then packs and centres the window. The only control is a close button that hides the dialog. The
 * values are a snapshot, so changes to Global after construction appear only in a newly built
 * dialog.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class SummaryDialog extends JDialog {
	private static final long serialVersionUID = 6909237194581019283L;

	private JPanel mainPanel = new JPanel();
	private JPanel summaryPanel0 = new JPanel();
	private JLabel crossLabel = new JLabel();
	private JLabel rLabel = new JLabel();
	private JLabel roLabel = new JLabel();
	private JLabel eLabel = new JLabel();
	private JLabel cLabel = new JLabel();
	private JLabel defectLabel = new JLabel();
	private JLabel readLabel = new JLabel();
	private JLabel rReadLabel = new JLabel();
	private JLabel roReadLabel = new JLabel();
	private JLabel eReadLabel = new JLabel();
	private JLabel cReadLabel = new JLabel();
	private JLabel defectReadLabel = new JLabel();
	private JLabel addedLabel = new JLabel();
	private JLabel rAddedLabel = new JLabel();
	private JLabel roAddedLabel = new JLabel();
	private JLabel eAddedLabel = new JLabel();
	private JLabel cAddedLabel = new JLabel();
	private JLabel defectAddedLabel = new JLabel();
	private JLabel matchedLabel = new JLabel();
	private JLabel rMatchedLabel = new JLabel();
	private JLabel roMatchedLabel = new JLabel();
	private JLabel eMatchedLabel = new JLabel();
	private JLabel cMatchedLabel = new JLabel();
	private JLabel defectMatchedLabel = new JLabel();
	private JPanel buttonsPanel0 = new JPanel();
	private JButton closeButton = new JButton();

	public SummaryDialog(Frame owner) {
		super(owner);

		// Modal, so setVisible(true) blocks the caller until the close button or the close box
		// hides the dialog.
		setModal(true);
		setResizable(false);

		setContentPane(mainPanel);
		createMainPanel();
		getRootPane().setDefaultButton(closeButton);

		useLanguage();

		// String concatenation turns each counter into its decimal text, so 42 shows as 42; the
		// values are read only here and are not refreshed later.
		rReadLabel.setText(Global.rRead + "");
		rAddedLabel.setText(Global.rAdded + "");
		rMatchedLabel.setText(Global.rMatched + "");
		roReadLabel.setText(Global.roRead + "");
		roAddedLabel.setText(Global.roAdded + "");
		roMatchedLabel.setText(Global.roMatched + "");
		eReadLabel.setText(Global.eRead + "");
		eAddedLabel.setText(Global.eAdded + "");
		eMatchedLabel.setText(Global.eMatched + "");
		cReadLabel.setText(Global.cRead + "");
		cAddedLabel.setText(Global.cAdded + "");
		cMatchedLabel.setText(Global.cMatched + "");
		defectReadLabel.setText(Global.defectRead + "");
		defectAddedLabel.setText(Global.defectAdded + "");
		defectMatchedLabel.setText(Global.defectMatched + "");

		// Size must come from pack before centring; on a 1920 by 1080 screen a 300 by 200 dialog
		// lands at (810, 440), from (1920 - 300) / 2 and (1080 - 200) / 2.
		pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((int) (screenSize.getWidth() -
			this.getWidth()) / 2,
			(int) (screenSize.getHeight() -
			this.getHeight()) / 2);
	}

	private void createMainPanel() {
		JPanel pan = mainPanel;

		pan.setLayout(new BorderLayout());

		pan.add(summaryPanel0, BorderLayout.CENTER);
		pan.add(buttonsPanel0, BorderLayout.SOUTH);

		createSummaryPanel0();
		createButtonsPanel0();
	}

	/**
	 * Builds a grid of six rows and four columns: the top row holds the corner crossLabel and the
	 * read, added and matched captions, the left column holds the five category captions, and each
	 * value sits where its category row meets its measure column.
	 */
	private void createSummaryPanel0() {
		JPanel pan = summaryPanel0;

		pan.setBorder(new EmptyBorder(8, 8, 8, 8));
		
		GridBagLayout layout = new GridBagLayout();
		pan.setLayout(layout);

		// The first argument becomes gridy and the second gridx, so (0, 1) puts readLabel in the
		// top row, second column, and (1, 0) puts rLabel in the second row, first column.
		layout.setConstraints(crossLabel,
			createLabelConstraints(0, 0));
		pan.add(crossLabel);

		layout.setConstraints(readLabel,
			createLabelConstraints(0, 1));
		pan.add(readLabel);

		layout.setConstraints(addedLabel,
			createLabelConstraints(0, 2));
		pan.add(addedLabel);

		layout.setConstraints(matchedLabel,
			createLabelConstraints(0, 3));
		pan.add(matchedLabel);

		layout.setConstraints(rLabel,
			createLabelConstraints(1, 0));
		pan.add(rLabel);

		layout.setConstraints(rReadLabel,
			createLabelConstraints(1, 1));
		pan.add(rReadLabel);

		layout.setConstraints(rAddedLabel,
			createLabelConstraints(1, 2));
		pan.add(rAddedLabel);

		layout.setConstraints(rMatchedLabel,
			createLabelConstraints(1, 3));
		pan.add(rMatchedLabel);

		layout.setConstraints(roLabel,
			createLabelConstraints(2, 0));
		pan.add(roLabel);

		layout.setConstraints(roReadLabel,
			createLabelConstraints(2, 1));
		pan.add(roReadLabel);

		layout.setConstraints(roAddedLabel,
			createLabelConstraints(2, 2));
		pan.add(roAddedLabel);

		layout.setConstraints(roMatchedLabel,
			createLabelConstraints(2, 3));
		pan.add(roMatchedLabel);

		layout.setConstraints(eLabel,
			createLabelConstraints(3, 0));
		pan.add(eLabel);

		layout.setConstraints(eReadLabel,
			createLabelConstraints(3, 1));
		pan.add(eReadLabel);

		layout.setConstraints(eAddedLabel,
			createLabelConstraints(3, 2));
		pan.add(eAddedLabel);

		layout.setConstraints(eMatchedLabel,
			createLabelConstraints(3, 3));
		pan.add(eMatchedLabel);

		layout.setConstraints(cLabel,
			createLabelConstraints(4, 0));
		pan.add(cLabel);

		layout.setConstraints(cReadLabel,
			createLabelConstraints(4, 1));
		pan.add(cReadLabel);

		layout.setConstraints(cAddedLabel,
			createLabelConstraints(4, 2));
		pan.add(cAddedLabel);

		layout.setConstraints(cMatchedLabel,
			createLabelConstraints(4, 3));
		pan.add(cMatchedLabel);

		layout.setConstraints(defectLabel,
			createLabelConstraints(5, 0));
		pan.add(defectLabel);

		layout.setConstraints(defectReadLabel,
			createLabelConstraints(5, 1));
		pan.add(defectReadLabel);

		layout.setConstraints(defectAddedLabel,
			createLabelConstraints(5, 2));
		pan.add(defectAddedLabel);
			
		layout.setConstraints(defectMatchedLabel,
			createLabelConstraints(5, 3));
		pan.add(defectMatchedLabel);
		
		// Styling runs after placement. The caption helpers give a border of outer bevel type 1
		// and the value cells type 2, while crossLabel goes through no helper and keeps the
		// default label look.
		createVertCaptionLabel(readLabel);
		createVertCaptionLabel(addedLabel);
		createVertCaptionLabel(matchedLabel);
		createHorzCaptionLabel(rLabel);
		createLabel(rReadLabel);
		createLabel(rAddedLabel);
		createLabel(rMatchedLabel);
		createHorzCaptionLabel(roLabel);
		createLabel(roReadLabel);
		createLabel(roAddedLabel);
		createLabel(roMatchedLabel);
		createHorzCaptionLabel(eLabel);
		createLabel(eReadLabel);
		createLabel(eAddedLabel);
		createLabel(eMatchedLabel);
		createHorzCaptionLabel(cLabel);
		createLabel(cReadLabel);
		createLabel(cAddedLabel);
		createLabel(cMatchedLabel);
		createHorzCaptionLabel(defectLabel);
		createLabel(defectReadLabel);
		createLabel(defectAddedLabel);
		createLabel(defectMatchedLabel);
	}

	/**
	 * Equal weights and BOTH fill make every cell share extra space evenly and fill it. ipadx 8
	 * and ipady 4 add to the label's own size, so a label with a 30 by 16 preferred size asks for
	 * 38 by 20.
	 */
	GridBagConstraints createLabelConstraints(int row, int col) {
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = col;
		c.gridy = row;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.ipadx = 8;
		c.ipady = 4;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;

		return c;
	}

	/**
	 * Value-cell styling: centred text, opaque so the label paints its own background, and a
	 * BzBorder with outer bevel type 2.
	 */
	private void createLabel(JLabel label) {
		BzBorder border = new BzBorder();
		border.setOuterBevelType(2);
		label.setBorder(border);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setOpaque(true);
	}

	/**
	 * Runs createLabel for alignment and opacity, then replaces its border with one of outer bevel
	 * type 1; createVertCaptionLabel does exactly the same.
	 */
	private void createHorzCaptionLabel(JLabel label) {
		createLabel(label);
		
		BzBorder border = new BzBorder();
		border.setOuterBevelType(1);
		label.setBorder(border);
	}

	private void createVertCaptionLabel(JLabel label) {
		createLabel(label);
		
		BzBorder border = new BzBorder();
		border.setOuterBevelType(1);
		label.setBorder(border);
	}

	private void createButtonsPanel0() {
		JPanel pan = buttonsPanel0;
		
		BzBorder bevelBorder = new BzBorder();
		bevelBorder.setOuterBevelType(2);
		EmptyBorder emptyBorder = new EmptyBorder(8, 8, 8, 8);
		pan.setBorder(BorderFactory.createCompoundBorder(
			bevelBorder, emptyBorder));
		pan.setLayout(new FlowLayout());
		
		pan.add(closeButton);
		
		createButton(closeButton);
	}

	/**
	 * The button keeps its natural size inside the FlowLayout; clicks go through one dispatcher
	 * that checks the event source.
	 */
	private void createButton(JButton button) {
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				button_actionPerformed(e);
			}
		});
	}

	private void button_actionPerformed(ActionEvent e) {
		Object source = e.getSource();

		if (source == closeButton)
			closeButton_actionPerformed(e);

	}

	private void closeButton_actionPerformed(ActionEvent e) {
		setVisible(false);
	}

	/**
	 * Only the title, the button and the caption texts come from resources; the cell values are
	 * filled in by the constructor, and crossLabel gets no text.
	 */
	private void useLanguage() {
		setTitle(Global.getResourceText(1800));

		closeButton.setText
			(Global.getResourceText(1002));

		readLabel.setText
			(Global.getResourceText(1801));
			
		addedLabel.setText
			(Global.getResourceText(1802));

		matchedLabel.setText
			(Global.getResourceText(1803));

		defectLabel.setText
			(Global.getResourceText(1804));

		rLabel.setText
			(Global.getResourceText(1808));

		roLabel.setText
			(Global.getResourceText(1807));

		eLabel.setText
			(Global.getResourceText(1805));

		cLabel.setText
			(Global.getResourceText(1806));

	}
}
