/*
 * Modal dialog that edits the query filter kept in Global: a material filter, with one check box
 * per material in Global.query whose language matches the current resource language, and a
 * calendar filter made of date and time ranges typed as text. The constructor builds the component
 * tree top-down through the create* methods, then loads the enabled flags and ranges from Global.
 * Every button and both filter check boxes route through button_actionPerformed, which dispatches
 * by event source. OK writes the check box states back into the Data.Material objects and parses
 * the four fields into Global before hiding; Cancel only hides, and isOk tells the two apart.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

class QueryDialog extends JDialog
{
	private static final long	serialVersionUID = -7137082118535654140L;

	/**
	 * Pairs a list check box with the material it edits; compareTo orders by material name with
	 * case-sensitive String ordering, so Arrays.sort lists the boxes alphabetically no matter what
	 * order the materials came in.
	 */
	private static class MaterialCheckBoxTag implements Comparable<MaterialCheckBoxTag>
	{
		public JCheckBox checkBox = null;
		public Data.Material material = null;

		public MaterialCheckBoxTag(JCheckBox cb, Data.Material m)
		{
			checkBox = cb;
			material = m;
		}

		@Override
		public int compareTo(MaterialCheckBoxTag o)
		{
			return material.name.compareTo(o.material.name);
		}
	}

   	private JPanel queryPanel0 = new JPanel();
   	private JPanel materialPanel0 = new JPanel();
   	private JCheckBox materialCheckBox = new JCheckBox();
   	private JPanel materialPanel01 = new JPanel();
   	private JScrollPane materialScrollPane = new JScrollPane();
    private JPanel materialCheckBoxListPanel = new JPanel();
   	private JPanel calendarPanel0 = new JPanel();
   	private JCheckBox calendarCheckBox = new JCheckBox();
   	private JPanel calendarPanel01 = new JPanel();
   	private JLabel dateLabel = new JLabel();
   	private JLabel timeLabel = new JLabel();
   	private JLabel dateFromLabel = new JLabel();
   	private JLabel timeFromLabel = new JLabel();
   	private JLabel dateToLabel = new JLabel();
   	private JLabel timeToLabel = new JLabel();
   	private JTextField dateFromTextField = new JTextField();
   	private JTextField timeFromTextField = new JTextField();
   	private JTextField dateToTextField = new JTextField();
   	private JTextField timeToTextField = new JTextField();
   	private JPanel buttonsPanel0 = new JPanel();
   	private JButton okButton = new JButton();
   	private JButton cancelButton = new JButton();
   	private JButton resetButton = new JButton();
   	private JPanel mainPanel = new JPanel();

    // Material check boxes paired with the materials they represent, sorted by name
   	private MaterialCheckBoxTag[] materialCheckBoxTag = null;

   	/**
   	 * Set only by the OK handler and never reset to false, so it stays true if the same dialog is
   	 * shown again and then cancelled.
   	 */
   	private boolean ok = false; // true when the dialog was closed with OK

	public boolean isOk() { return ok; }

	public QueryDialog(Frame parent)
	{
		// Order matters below: the content panel must be installed and filled before the default
		// button is set on its root pane, and useLanguage must set every caption before pack so
		// preferred sizes account for the translated text.
		super(parent);
		setModal(true);
		setResizable(false);

		setContentPane(mainPanel);
		createMainPanel();
		JPanel panel = mainPanel;
		// Pressing Enter in any text field triggers OK.
		panel.getRootPane().setDefaultButton(okButton);
		useLanguage();
		pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog on the screen; for a 1920 px wide screen and a 400 px wide dialog, x
		// = (1920 - 400) / 2 = 760.
		setLocation((int)(screenSize.getWidth() - getWidth()) / 2, (int)(screenSize.getHeight() - getHeight()) / 2);

		materialCheckBox.setSelected(Global.materialFilterEnabled);
		calendarCheckBox.setSelected(Global.calendarFilterEnabled);
		// these two methods should be called once somewhere in the beginning,
		// but they are also called in reset button reaction,
		// so that's nothing bad
		materialCheckBox_actionPerformed(null);
		// Both handlers read only the check box state and ignore the event, so passing null is
		// enough to sync colors and enabled flags with the restored selection.
		calendarCheckBox_actionPerformed(null);
		// A null range value leaves its field empty, which OK then parses back to null.
		if (Global.timeFrom != null)
		{
			// MEDIUM style in the default locale; OK parses with getTimeInstance(), whose default
			// style is also MEDIUM, so a value shown here parses back without change.
			DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			timeFromTextField.setText(df.format(Global.timeFrom.getTime()));
		}
		if (Global.timeTo != null)
		{
			DateFormat df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
			timeToTextField.setText(df.format(Global.timeTo.getTime()));
		}
		if (Global.dateFrom != null)
		{
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			dateFromTextField.setText(df.format(Global.dateFrom.getTime()));
		}
		if (Global.dateTo != null)
		{
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			dateToTextField.setText(df.format(Global.dateTo.getTime()));
		}
	}

	private void createMainPanel()
	{
		JPanel panel = mainPanel;
		// The query area in CENTER takes any extra width, while the buttons stay a narrow column
		// in EAST.
		panel.setLayout(new BorderLayout());
		panel.add(queryPanel0, BorderLayout.CENTER);
		panel.add(buttonsPanel0, BorderLayout.EAST);
		createQueryPanel0();
		createButtonsPanel0();
	}

    private void createQueryPanel0()
    {
		JPanel panel = queryPanel0;
		EmptyBorder border = new EmptyBorder(8, 8, 8, 8);
		panel.setBorder(border);
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints c = null;
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		// The material row has weighty 1 and takes all extra vertical space; the calendar row
		// below has weighty 0 and keeps its natural height, with an 8 px gap above it.
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = c.BOTH;
		layout.setConstraints(materialPanel0, c);
		panel.add(materialPanel0);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		c.insets = new Insets(8, 0, 0, 0);
		layout.setConstraints(calendarPanel0, c);
		panel.add(calendarPanel0);

		createMaterialPanel0();
		createCalendarPanel0();
    }

   	/**
   	 * Filter check box on top at natural height; the bordered list below gets all extra height.
   	 */
   	private void createMaterialPanel0()
	{
		JPanel panel = materialPanel0;
		BzBorder border = new BzBorder();
		border.setOuterBevelType(1);
		panel.setBorder(border);
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);
		GridBagConstraints c = null;
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		layout.setConstraints(materialCheckBox, c);
		panel.add(materialCheckBox);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = c.BOTH;
		layout.setConstraints(materialPanel01, c);
		panel.add(materialPanel01);
		createMaterialCheckBox();
		createMaterialPanel01();
	}

   	/**
   	 * Clicking the filter box enables or greys out the material list through the shared
   	 * dispatcher.
   	 */
   	private void createMaterialCheckBox()
	{
		JCheckBox checkBox = materialCheckBox;
		checkBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				button_actionPerformed(e);
			}
		});
	}

	private void createMaterialPanel01()
	{
		JPanel panel = materialPanel01;
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		EmptyBorder border2 = new EmptyBorder(0, 0, 0, 0);
		panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
		panel.setLayout(new BorderLayout());
		panel.add(materialScrollPane, BorderLayout.CENTER);
		createMaterialScrollPane();
	}

   	private void createMaterialScrollPane()
	{
		JScrollPane pane = materialScrollPane;
		pane.setBorder(null);
		pane.setViewportView(materialCheckBoxListPanel);
		// Width 0 leaves the width to the layout; height 120 px limits how much of the list shows,
		// the rest scrolls at 15 px per scroll step.
		Dimension size = new Dimension(0, 120);
		pane.setPreferredSize(size);

		pane.getVerticalScrollBar().setUnitIncrement(15);
		createMaterialCheckBoxListPanel();
	}

	/**
	 * Two passes over the materials: the first counts those whose language equals the resource
	 * language ignoring case, sizing the array exactly; the second fills it. For 5 materials of
	 * which 3 match, the array holds 3 tags. Iterating from the end has no effect on display order
	 * because of the sort.
	 */
	private void createMaterialCheckBoxListPanel()
	{
		JPanel panel = materialCheckBoxListPanel;
		// it is laid out with BoxLayout, so all items are created now
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		// With no query loaded the list stays empty and materialCheckBoxTag stays null, which
		// every later use checks for.
		if (Global.query == null) return;
		Data.MaterialList materials = Global.query.materialList;
		String language = Global.languageResource.getLanguage();
		int count = 0;
		for (int i = materials.getCount() - 1; i >= 0; i--)
		{
			if (materials.getItem(i).language.equalsIgnoreCase(language))
				count++;
		}
		// No matching material also leaves the array null rather than empty.
		if (count == 0) return;
		materialCheckBoxTag = new MaterialCheckBoxTag[count];
		count = 0;
		for (int i = materials.getCount() - 1; i >= 0; i--)
		{
			if (materials.getItem(i).language.equalsIgnoreCase(language))
			{
				Data.Material material = materials.getItem(i);
				JCheckBox checkBox = new JCheckBox(material.name);
				// The initial tick comes from the material itself; the material is changed only
				// when OK is pressed.
				checkBox.setSelected(material.checked);
				materialCheckBoxTag[count++] = new MaterialCheckBoxTag(checkBox, material);
			}
		}
		Arrays.sort(materialCheckBoxTag);
		for (int i = 0; i < count; i++)
			panel.add(materialCheckBoxTag[i].checkBox);
	}

	/**
	 * Both rows have weighty 0, so this panel never grows vertically; extra height goes to the
	 * material list.
	 */
	private void createCalendarPanel0()
	{
		JPanel panel = calendarPanel0;
		BzBorder border = new BzBorder();
		border.setOuterBevelType(1);
		panel.setBorder(border);
		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints c = null;
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		layout.setConstraints(calendarCheckBox, c);
		panel.add(calendarCheckBox);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		layout.setConstraints(calendarPanel01, c);
		panel.add(calendarPanel01);

		createCalendarCheckBox();
		createCalendarPanel01();
	}

   	private void createCalendarCheckBox()
	{
		JCheckBox checkbox = calendarCheckBox;
		checkbox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				button_actionPerformed(e);
			}
		});
	}

	private void createCalendarPanel01()
	{
		// Four-column grid: each caption spans two columns (date in 0-1, time in 2-3), with From
		// and To rows below. The date fields have weightx 1 and absorb extra width, while the time
		// fields have weightx 0 and keep their 80 px preferred width.
		JPanel panel = calendarPanel01;
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		EmptyBorder border2 = new EmptyBorder(8, 8, 8, 8);
		panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));

		GridBagLayout layout = new GridBagLayout();
		panel.setLayout(layout);

		GridBagConstraints c = null;
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		layout.setConstraints(dateLabel, c);
		panel.add(dateLabel);

		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		c.insets = new Insets(0, 8, 0, 0);
		layout.setConstraints(timeLabel, c);
		panel.add(timeLabel);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = c.BOTH;
		// The 16 px left inset indents the row labels under the date caption.
		c.insets = new Insets(0, 16, 0, 0);
		layout.setConstraints(dateFromLabel, c);
		panel.add(dateFromLabel);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		c.insets = new Insets(4, 4, 2, 0);
		layout.setConstraints(dateFromTextField, c);
		panel.add(dateFromTextField);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = c.BOTH;
		c.insets = new Insets(0, 16, 0, 0);
		layout.setConstraints(dateToLabel, c);
		panel.add(dateToLabel);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		c.insets = new Insets(2, 4, 0, 0);
		layout.setConstraints(dateToTextField, c);
		panel.add(dateToTextField);

		// add labels and times
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = c.BOTH;
		// The 24 px left inset separates the time group from the date fields.
		c.insets = new Insets(0, 24, 0, 0);
		layout.setConstraints(timeFromLabel, c);
		panel.add(timeFromLabel);

		c = new GridBagConstraints();
		c.gridx = 3;
		c.gridy = 1;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		c.insets = new Insets(4, 4, 2, 0);
		layout.setConstraints(timeFromTextField, c);
		panel.add(timeFromTextField);

		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.insets = new Insets(0, 24, 0, 0);
		c.fill = c.BOTH;
		layout.setConstraints(timeToLabel, c);
		panel.add(timeToLabel);

		c = new GridBagConstraints();
		c.gridx = 3;
		c.gridy = 2;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = c.HORIZONTAL;
		c.insets = new Insets(2, 4, 0, 0);
		layout.setConstraints(timeToTextField, c);
		panel.add(timeToTextField);

		createCalendarCaptionLabel(dateLabel);
		createCalendarCaptionLabel(timeLabel);
		createCalendarLabel(dateFromLabel);
		createCalendarLabel(dateToLabel);
		createCalendarLabel(timeFromLabel);
		createCalendarLabel(timeToLabel);
		createCalendarTextField(dateFromTextField);
		createCalendarTextField(dateToTextField);
		createCalendarTextField(timeFromTextField);
		createCalendarTextField(timeToTextField);
	}

   	/**
   	 * Gives a caption a 1 px border that separates it from the rows beneath.
   	 */
   	private void createCalendarCaptionLabel(JLabel label)
	{
		BzBorder border = new BzBorder();
		border.setOuterBorderWidth(1);

		// only the bottom line is drawn under the caption
		border.setLeftEnabled(false);
		border.setRightEnabled(false);
		border.setTopEnabled(false);
		label.setBorder(border);
	}

   	private void createCalendarLabel(JLabel label)
	{
		label.setHorizontalAlignment(JLabel.RIGHT);
	}

   	/**
   	 * Only the width is fixed at 80 px; the height from the default preferred size is kept so it
   	 * still matches the font.
   	 */
   	private void createCalendarTextField(JTextField textField)
	{
		Dimension size = textField.getPreferredSize();
		size.width = 80;
		textField.setPreferredSize(size);
	}

	private void createButtonsPanel0()
	{
		JPanel panel = buttonsPanel0;
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		EmptyBorder border2 = new EmptyBorder(8, 8, 8, 8);
		panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));

		// Vertical stack: OK and Cancel at the top, 8 px apart, and Reset pushed to the bottom by
		// the glue.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(okButton);
		panel.add(Box.createVerticalStrut(8));
		panel.add(cancelButton);
		panel.add(Box.createVerticalStrut(8));
		// glue keeps the reset button docked at the bottom
		panel.add(Box.createGlue());
		panel.add(resetButton);

		createButton(okButton);
		createButton(cancelButton);
		createButton(resetButton);
	}

	private void createButton(JButton button)
	{
		// BoxLayout never grows a component past its maximum size, so raising the maximum width
		// lets all three buttons share one width.
		Dimension size = button.getMaximumSize();
		// let the button stretch to the full width of the panel
		size.width = Integer.MAX_VALUE;
		button.setMaximumSize(size);
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				button_actionPerformed(e);
			}
		});
	}
	////////////////////////////////////////////////////////////////////////////////////////////

	private void button_actionPerformed(ActionEvent e)
	{
		// Compares by identity against each known component; exactly one branch matches per event.
		Object source = e.getSource();
		if (source == okButton) okButton_actionPerformed(e);
		if (source == cancelButton) cancelButton_actionPerformed(e);
		if (source == resetButton) resetButton_actionPerformed(e);
		if (source == materialCheckBox) materialCheckBox_actionPerformed(e);
		if (source == calendarCheckBox) calendarCheckBox_actionPerformed(e);
	}

	private void okButton_actionPerformed(ActionEvent e)
	{
		// The enabled flags are written back first and unconditionally.
		Global.materialFilterEnabled = materialCheckBox.isSelected();
		Global.calendarFilterEnabled = calendarCheckBox.isSelected();
		// Copies each tick into its Data.Material; skipped when no list was built.
		if (materialCheckBoxTag != null)
			for (int i = materialCheckBoxTag.length - 1; i >= 0; i--)
				materialCheckBoxTag[i].material.checked = materialCheckBoxTag[i].checkBox.isSelected();
		// unparsable fields leave the corresponding global value null
		Global.timeFrom = null;
		try
		{
			// Default time style, matching the MEDIUM style used to fill the field.
			DateFormat df = DateFormat.getTimeInstance();
			Date time = df.parse(timeFromTextField.getText().trim());
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(time);
			Global.timeFrom = calendar;
		}
		catch (Exception ignore)
		{
		}

		Global.timeTo = null;
		try
		{
			DateFormat df = DateFormat.getTimeInstance();
			Date time = df.parse(timeToTextField.getText().trim());
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(time);
			Global.timeTo = calendar;
		}
		catch (Exception ignore)
		{
		}
		Global.dateFrom = null;
		try
		{
			// Default date style, matching the MEDIUM style used to fill the field.
			DateFormat df = DateFormat.getDateInstance();
			Date date = df.parse(dateFromTextField.getText().trim());
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			Global.dateFrom = calendar;
		}
		catch (Exception ignore)
		{
		}
		Global.dateTo = null;
		try
		{
			DateFormat df = DateFormat.getDateInstance();
			Date date = df.parse(dateToTextField.getText().trim());
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			Global.dateTo = calendar;
		}
		catch (Exception ignore)
		{
		}

		// The dialog is hidden first and ok set after, within the same handler.
		this.setVisible(false);
		ok = true;
	}

	/**
	 * Leaves Global, the materials and ok untouched.
	 */
	private void cancelButton_actionPerformed(ActionEvent e)
	{
		this.setVisible(false);
	}

	private void resetButton_actionPerformed(ActionEvent e)
	{
		// Only the two filter switches are cleared; the material ticks and the typed ranges keep
		// their content.
		materialCheckBox.setSelected(false);
		calendarCheckBox.setSelected(false);
		// setSelected does not fire action events, so update the appearance explicitly
		materialCheckBox_actionPerformed(null);
		calendarCheckBox_actionPerformed(null);
	}

	private void materialCheckBox_actionPerformed(ActionEvent e)
	{
		// Disabled lists take the dialog background; enabled ones take the default background of a
		// new JTextField, so the list looks like an editable input. The same color goes on each
		// box and on the panel behind them.
		boolean selected = materialCheckBox.isSelected();
		Color color = getContentPane().getBackground();
		if (selected)
		{
			JTextField textField = new JTextField();
			color = textField.getBackground();
		}
		if (materialCheckBoxTag != null)
			for (int i = materialCheckBoxTag.length - 1; i >= 0; i--)
			{
				JCheckBox checkBox = materialCheckBoxTag[i].checkBox;
				checkBox.setBackground(color);
				checkBox.setEnabled(selected);
			}
		materialCheckBoxListPanel.setBackground(color);
	}

	private void calendarCheckBox_actionPerformed(ActionEvent e)
	{
		// The four range fields follow the calendar switch in both enabled state and background,
		// with colors chosen as for the material list.
		boolean selected = calendarCheckBox.isSelected();
		dateFromTextField.setEnabled(selected);
		dateToTextField.setEnabled(selected);
		timeFromTextField.setEnabled(selected);
		timeToTextField.setEnabled(selected);
		Color color = getContentPane().getBackground();
		if (selected)
		{
			JTextField textField = new JTextField();
			color = textField.getBackground();
		}
		dateFromTextField.setBackground(color);
		dateToTextField.setBackground(color);
		timeFromTextField.setBackground(color);
		timeToTextField.setBackground(color);
	}

	/**
	 * Sets every visible caption from Global.getResourceText by numeric id; it runs before pack in
	 * the constructor so the layout is sized to the translated text.
	 */
	private void useLanguage()
	{
		JDialog dialog = this;
		dialog.setTitle(Global.getResourceText(2000));
		JButton button = okButton;
   			button.setText(Global.getResourceText(1000));
   		button = cancelButton;
   			button.setText(Global.getResourceText(1001));
   		button = resetButton;
   			button.setText(Global.getResourceText(1003));
		JCheckBox checkBox = materialCheckBox;
			checkBox.setText(Global.getResourceText(2001));
		checkBox = calendarCheckBox;
    		checkBox.setText(Global.getResourceText(2002));
		dateFromLabel.setText(Global.getResourceText(2003));
   		dateToLabel.setText(Global.getResourceText(2004));
   		timeFromLabel.setText(Global.getResourceText(2005));
   		timeToLabel.setText(Global.getResourceText(2006));
   		dateLabel.setText(Global.getResourceText(2007));
   		timeLabel.setText(Global.getResourceText(2008));
	}

}
