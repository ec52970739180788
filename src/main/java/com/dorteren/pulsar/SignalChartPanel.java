/*
 * Plots one measured signal taken from a data item as a blue line, with a red vertical line
 * marking the item's time, and lets the user save the scaled samples as text, CSV, an Excel sheet
 * through Apache POI, or WAV. setData picks the signal and marker time from the item type and an
 * optional chart index, and stores the sample spacing, time offset and amplitude factor that the
 * save methods reuse, so saved values match the plotted ones. After each setData the X range and
 * marks are reset from the item's measure duration, while the Y range stays fixed. A toolbar
 * button toggles one separate signal frame kept in Global and hands it the same item, index, mode
 * value and edit flag.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class SignalChartPanel extends JPanel {

	private static final long serialVersionUID = 1018680586393511764L;

	private JPanel mainPanel = this;
	private JPanel toolbarPanel0 = new JPanel();
	private JLabel signalLabel = new JLabel();
	private JButton saveSignalButton = new JButton();
	private JButton signalFrameButton = new JButton();
	private LineChart signalLineChart = new LineChart();
	private LineChart.Line signalLine = new LineChart.Line();
	private LineChart.Line markerLine = new LineChart.Line();

	private boolean editEnabled = false;
	/**
	 * Not used for drawing here; it is only stored, returned and handed to the signal frame.
	 */
	private int what = -1;
	private Data.Item item = null;
	/**
	 * Set by setData; a sample i is plotted and saved at x = deltaX*i - tOffset, y = kY*signal[i].
	 */
	private short signal[] = null;
	private float deltaX = 0.0f;
	private float tOffset = 0.0f;
	private float kY = 0.0f;
	/**
	 * Negative selects the item's own signal; zero or more selects an entry of the item's list or
	 * one of the defect item's two signals.
	 */
	private int itemChartIndex = -1;

	public SignalChartPanel() {
		createMainPanel();
	}

	private void createMainPanel() {
		JPanel panel = mainPanel;
		panel.setLayout(new BorderLayout());

		panel.add(toolbarPanel0, BorderLayout.NORTH);
		panel.add(signalLineChart, BorderLayout.CENTER);

		createToolbarPanel0();
		createSignalLineChart();
	}

	private void createToolbarPanel0() {
		JPanel panel = toolbarPanel0;
		panel.setMinimumSize(new Dimension(0, 0));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = null;

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		// Only the label gets extra width, which pushes the two buttons to the right edge.
		c.weightx = 1.0d;
		c.weighty = 0.0d;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(signalLabel, c);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0d;
		c.weighty = 0.0d;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0+1, 0+1, 0+1, 0+1);
		panel.add(saveSignalButton, c);

		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.weightx = 0.0d;
		c.weighty = 0.0d;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0+1, 0+1, 0+1, 0+1);
		panel.add(signalFrameButton, c);

		createButton(saveSignalButton, "save.gif");
		createButton(signalFrameButton, "signalchartframe.gif");
	}

	private void createButton(JButton button, String image_name) {
		Dimension size = new Dimension(20, 20);
		button.setMinimumSize(size);
		button.setPreferredSize(size);
		button.setMargin(new Insets(0+0, 0+0, 0+0, 0+0));
		button.setIcon(new ImageIcon(getClass().getResource("/resources/"+image_name)));
		button.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					button_actionPerformed(e);
				}
			}
		);
	}

	private void createSignalLineChart() {
		LineChart chart = signalLineChart;
		chart.setXLabelFont(Global.chartXLabelFont);
		chart.setYLabelFont(Global.chartYLabelFont);
		chart.setMarginBottom(28);
		chart.addCrosshairHintPaintListener(Global.signalChartPaintListener);

		LineChart.Line line;

		line = signalLine;
		line.setColor(Color.BLUE);
		chart.getLines().add(line);

		line = markerLine;
		line.setColor(Color.RED);
		chart.getLines().add(line);

		chart.setMarginLeft(32);
		// The X maximum starts at 1000 with marks 200 to 800; updateXAxis replaces both on every
		// setData.
		chart.setAutoMaxX(false);
		chart.setAutoMinX(false);
		chart.setAutoMarksX(false);
		chart.setMaxX(1000.0f);
		Chart.Mark mark;
		chart.marksX.removeAll();
		for (int i=200; i<1000; i+=200) {
			mark = new Chart.Mark();
			mark.setValue(i);
			mark.setText(Integer.toString(i));
			chart.marksX.add(mark);
		}
		chart.setAutoMarksY(false);
		chart.marksY.removeAll();
		chart.setAutoMinY(false);
		chart.setAutoMaxY(false);
		// The Y range is fixed at -100 to 100 whatever the data, with marks at -50, 0 and 50.
		chart.setMinY(-100.0f);
		chart.setMaxY(100.0f);
		for (int i=-50; i<=50; i+=50) {
			mark = new Chart.Mark();
			mark.setValue(i);
			mark.setText(Integer.toString(i));
			chart.marksY.add(mark);
		}
	}

	private void updateXAxis() {
		LineChart chart = signalLineChart;
		// Only durations of 1000, 3000, 5000, 10000 and 20000 get marks, and the end value is left
		// out, so 3000 gives marks 500, 1000, 1500, 2000 and 2500; any other duration leaves the X
		// axis without marks.
		int x_max = Data.getMeasureDurationInMcs(item);
		chart.setMaxX(x_max);
		Chart.Mark mark;
		chart.marksX.removeAll();
		if (x_max == 1000) {
			for (int i=200; i<1000; i+=200) {
				mark = new Chart.Mark();
				mark.setValue(i);
				mark.setText(Integer.toString(i));
				chart.marksX.add(mark);
			}
		} else if (x_max == 3000) {
			for (int i=500; i<3000; i+=500) {
				mark = new Chart.Mark();
				mark.setValue(i);
				mark.setText(Integer.toString(i));
				chart.marksX.add(mark);
			}
		} else if (x_max == 5000) {
			for (int i=1000; i<5000; i+=1000) {
				mark = new Chart.Mark();
				mark.setValue(i);
				mark.setText(Integer.toString(i));
				chart.marksX.add(mark);
			}
		} else if (x_max == 10000) {
			for (int i=2000; i<10000; i+=2000) {
				mark = new Chart.Mark();
				mark.setValue(i);
				mark.setText(Integer.toString(i));
				chart.marksX.add(mark);
			}
		} else if (x_max == 20000) {
			for (int i=5000; i<20000; i+=5000) {
				mark = new Chart.Mark();
				mark.setValue(i);
				mark.setText(Integer.toString(i));
				chart.marksX.add(mark);
			}
		}
	}

	public void languageChanged() {
		signalLabel.setText(Global.getResourceText(1185));
		signalFrameButton.setToolTipText(Global.getResourceText(1186));

		signalLineChart.setXLabel(Global.getResourceText(1193));
	}

	private void button_actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == saveSignalButton) {
			saveSignalButton_actionPerformed(e);
		}
		if (source == signalFrameButton) {
			signalFrameButton_actionPerformed(e);
		}
	}

	private void saveSignalButton_actionPerformed(ActionEvent e) {
		// Without an item set there is nothing to save.
		if (item == null) {
			return;
		}

		int result;

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogTitle(Global.getResourceText(1163));
		fileChooser.setApproveButtonText(Global.getResourceText(1168));
		fileChooser.setCurrentDirectory(new File(Global.currentPath));

		fileChooser.setAcceptAllFileFilterUsed(false);
		AllFilesFilter allFilesFilter = new AllFilesFilter();
		allFilesFilter.setDescription(Global.getResourceText(1187));
		TextFileFilter textFileFilter = new TextFileFilter();
		textFileFilter.setDescription(Global.getResourceText(1190));
		CsvFileFilter csvFileFilter = new CsvFileFilter();
		csvFileFilter.setDescription(Global.getResourceText(1191));
		ExcelFileFilter excelFileFilter = new ExcelFileFilter();
		excelFileFilter.setDescription(Global.getResourceText(1189));
		WavFileFilter wavFileFilter = new WavFileFilter();
		wavFileFilter.setDescription(Global.getResourceText(1188));
		fileChooser.addChoosableFileFilter(allFilesFilter);
		fileChooser.addChoosableFileFilter(textFileFilter);
		fileChooser.addChoosableFileFilter(csvFileFilter);
		fileChooser.addChoosableFileFilter(excelFileFilter);
		fileChooser.addChoosableFileFilter(wavFileFilter);

		// The Excel filter is preselected, so a bare file name is saved as .xls unless the user
		// switches filters.
		fileChooser.setFileFilter(excelFileFilter);

		// Replaces texts in the chooser's own labels and buttons with resource texts.
		setSaveFileChooserText(fileChooser);

		result = fileChooser.showDialog(this, null);
		// The folder is remembered and saved even when the dialog is cancelled.
		Global.currentPath = fileChooser.getCurrentDirectory().getAbsolutePath();
		Global.save();

		if (result != JFileChooser.APPROVE_OPTION) {
			return;
		}

		File file = fileChooser.getSelectedFile();

		int fileType = 0;

		// The typed extension decides the format, case-insensitively, so "scan.XLS" is saved as
		// Excel; without a known extension one is appended from the active filter, for example
		// "scan" with the CSV filter becomes "scan.csv", and the all-files or text filter gives
		// ".txt".
		if (file.getAbsolutePath().toLowerCase().endsWith(".txt")) {
			fileType = 0;
		} else if (file.getAbsolutePath().toLowerCase().endsWith(".xls")) {
			fileType = 1;
		} else if (file.getAbsolutePath().toLowerCase().endsWith(".wav")) {
			fileType = 2;
		} else if (file.getAbsolutePath().toLowerCase().endsWith(".csv")) {
			fileType = 3;
		} else {
			if (fileChooser.getFileFilter() == excelFileFilter) {
				file = new File(file.getAbsolutePath() + ".xls");
				fileType = 1;
			} else if (fileChooser.getFileFilter() == wavFileFilter) {
				file = new File(file.getAbsolutePath() + ".wav");
				fileType = 2;
			} else if (fileChooser.getFileFilter() == csvFileFilter) {
				file = new File(file.getAbsolutePath() + ".csv");
				fileType = 3;
			} else {
				file = new File(file.getAbsolutePath() + ".txt");
				fileType = 0;
			}
		}

		// An existing file is replaced only if the first option is chosen; closing the question
		// gives null and stops the save.
		if (file.exists()) {
			Object[] options = {
				Global.getResourceText(1004),
				Global.getResourceText(1005)
			};
			JOptionPane optionPane = new JOptionPane(
				Global.getResourceText(1178),
				JOptionPane.QUESTION_MESSAGE,
				JOptionPane.DEFAULT_OPTION,
				null,
				options,
				options[0]
			);
			JDialog dialog = optionPane.createDialog(this, Global.getResourceText(1100));
			dialog.setVisible(true);
			Object selectedValue = optionPane.getValue();
			if (selectedValue == null) {
				return;
			} else if (!options[0].equals(selectedValue)) {
				return;
			}
		}

		// Every branch above sets fileType to 0 through 3, so one case always runs and result is
		// replaced by that save's status.
		switch (fileType) {
			case 0:
				result = saveSignalToText(file);
				break;
			case 1:
				result = saveSignalToExcel(file);
				break;
			case 2:
				result = saveSignalToWav(file);
				break;
			case 3:
				result = saveSignalToCsv(file);
				break;
		}

		// A failed save gets the same error message as a failed export of a tab.
		if (result != 0) {
			Object[] options = {Global.getResourceText(1006)};
			JOptionPane optionPane = new JOptionPane(Global.getResourceText(2801), JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION, null, options, options[0]);
			optionPane.createDialog(this, Global.getResourceText(2802)).setVisible(true);
		}
	}

	/**
	 * Writes one "x, y" line per sample ending in CR LF, using the platform default charset; with
	 * deltaX 0.5, tOffset 10, kY 0.5 and signal[4] = 20 the line is "-8.0, 10.0", and a null
	 * signal yields an empty file.
	 */
	private int saveSignalToText(File file) {
		StringBuffer sb = new StringBuffer();
		int n = 0;
		if (signal != null) {
			n = signal.length;
		}
		float x, y;
		for (int i=0; i<n; i++) {
			x = deltaX*i - tOffset;
			y = signal[i]*kY;
			sb.append(Float.toString(x) + ", ");
			sb.append(Float.toString(y) + "\r\n");
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch (Exception e) {
			return 1;
		}
		return 0;
	}

	/**
	 * Same lines as the text format, preceded by one header line from the resources.
	 */
	private int saveSignalToCsv(File file) {
		StringBuffer sb = new StringBuffer();
		sb.append(Global.getResourceText(1192) + "\r\n");
		int n = 0;
		if (signal != null) {
			n = signal.length;
		}
		float x, y;
		for (int i=0; i<n; i++) {
			x = deltaX*i - tOffset;
			y = signal[i]*kY;
			sb.append(Float.toString(x) + ", ");
			sb.append(Float.toString(y) + "\r\n");
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch (Exception e) {
			return 1;
		}
		return 0;
	}

	/**
	 * One row per sample, x in the first column and y in the second, with no header row; returns 1
	 * if the workbook cannot be written.
	 */
	private int saveSignalToExcel(File file) {
		int n = 0;
		if (signal != null) {
			n = signal.length;
		}
		float x, y;
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet();
		HSSFRow row;
		for (int i=0; i<n; i++) {
			x = deltaX*i - tOffset;
			y = signal[i]*kY;

			row = sheet.createRow(i);
			row.createCell(0).setCellValue(x);
			row.createCell(1).setCellValue(y);
		}
		try (FileOutputStream fos = new FileOutputStream(file)) {
			wb.write(fos);
			fos.close();
		} catch (Exception e) {
			return 1;
		}
		return 0;
	}

	/**
	 * Writes the raw, unscaled samples, with a rate of 1e6/deltaX, so deltaX 2 gives 500000.
	 */
	private int saveSignalToWav(File file) {

		WavFile wf = new WavFile();
		wf.setData(signal);
		int frequency = (int)(1.0e6f/deltaX);
		wf.setFrequency(frequency);
		if (wf.save(file.getAbsolutePath())) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Walks the whole component tree and matches Swing's default English texts, such as labels
	 * starting with "File " or "Files", ending with "In:", or a "Cancel" button; texts in other
	 * wordings are left as they are, and every button loses its tooltip.
	 */
	private void setSaveFileChooserText(Component component) {
		if (component instanceof JLabel) {
			JLabel label = (JLabel)component;
			String text = label.getText();
			if (text != null) {
				if (text.startsWith("File ")) {
					label.setText(Global.getResourceText(1165));
				}
				if (text.startsWith("Files")) {
					label.setText(Global.getResourceText(1166));
				}
				if (text.endsWith("In:")) {
					label.setText(Global.getResourceText(1167));
				}
			}
		} else if (component instanceof JButton) {
			JButton button = (JButton)component;
			String text = button.getText();
			if (text != null) {
				if (text.equalsIgnoreCase("Cancel")) {
					button.setText(Global.getResourceText(1001));
				}
			}
			button.setToolTipText(null);
		} else if (component instanceof Container) {
			Container container = (Container)component;
			for (int i=container.getComponentCount()-1; i>=0; i--) {
				setSaveFileChooserText(container.getComponent(i));
			}
		}
	}

	/**
	 * Toggles one shared frame: a visible frame is hidden, otherwise it is created once at 520x480
	 * if needed, given the current mode value, item, chart index and edit flag, and shown.
	 */
	private void signalFrameButton_actionPerformed(ActionEvent e) {
		if (Global.signalFrame != null && Global.signalFrame.isVisible()) {
			Global.signalFrame.setVisible(false);
		} else {
			if (Global.signalFrame == null) {
				Global.signalFrame = new SignalFrame();
				Global.signalFrame.setSize(new Dimension(520, 480));
			}
			SignalFrame signalFrame = Global.signalFrame;
			signalFrame.setWhat(what);
			signalFrame.setData(item, itemChartIndex);
			signalFrame.setEditEnabled(editEnabled);
			signalFrame.setVisible(true);
		}
	}

	/**
	 * Shows the item's own signal rather than a list entry.
	 */
	public void setData(Data.Item item) {
		setData(item, -1);
	}

	public void setData(Data.Item item, int itemChartIndex) {
		this.item = item;
		this.itemChartIndex = itemChartIndex;

		// Everything is cleared first, so a lookup that finds nothing leaves an empty chart and
		// nothing from the previous item.
		signalLine.removeAllPoints();

		markerLine.removeAllPoints();

		signal = null;

		deltaX = 0.0f;
		tOffset = 0.0f;
		kY = 0.0f;

		float x = 0.0f;
		if (item != null) {
			// With a negative index the four item types with a signal of their own supply it and
			// their time t; any other item, a defect item included, gets no signal but still a
			// marker at x = 0.
			if (itemChartIndex < 0) {
				if (item instanceof Data.RItem) {
					Data.RItem ritem = ((Data.RItem)item);
					signal = ritem.getSignal();
					x = ritem.t;
				} else if (item instanceof Data.RoItem) {
					Data.RoItem roItem = ((Data.RoItem)item);
					signal = roItem.getSignal();
					x = roItem.t;
				} else if (item instanceof Data.EItem) {
					Data.EItem eItem = ((Data.EItem)item);
					signal = eItem.getSignal();
					x = eItem.t;
				} else if (item instanceof Data.CItem) {
					Data.CItem cItem = ((Data.CItem)item);
					signal = cItem.getSignal();
					x = cItem.t;
				}
			} else {
				// With an index, the four list-holding types take that list entry if the list has
				// enough entries; a defect item uses index 0 or 1 for its first or second signal
				// and time, and any other index leaves no signal and the marker at 0.
				Data.XiList xiList = null;
				if (item instanceof Data.RItem) {
					xiList = ((Data.RItem)item).xiList;
				} else if (item instanceof Data.RoItem) {
					xiList = ((Data.RoItem)item).xiList;
				} else if (item instanceof Data.EItem) {
					xiList = ((Data.EItem)item).xiList;
				} else if (item instanceof Data.CItem) {
					xiList = ((Data.CItem)item).xiList;
				} else if (item instanceof Data.DefectItem) {
					Data.DefectItem defectItem = ((Data.DefectItem)item);
					if (itemChartIndex == 0) {
						signal = defectItem.getSignal1();
						x = defectItem.t1;
					} else if (itemChartIndex == 1) {
						signal = defectItem.getSignal2();
						x = defectItem.t2;
					}
				}

				if (xiList != null) {
					if (xiList.getCount() > itemChartIndex) {
						Data.XiItem xiItem = xiList.getItem(itemChartIndex);
						signal = xiItem.getSignal();
						x = xiItem.t;
					}
				}
			}

			// The marker spans the chart's current Y range, which is the fixed -100 to 100.
			markerLine.addPoint(new Point2D.Float(x, signalLineChart.getMinY()));
			markerLine.addPoint(new Point2D.Float(x, signalLineChart.getMaxY()));
		}

		if (signal != null) {
			int n = signal.length;
			// Spacing and scale come from the item's type; for example deltaX 2, tOffset 100 and
			// kY 0.25 plot sample 10 with value 40 at (-80, 10).
			tOffset = item.tOffset;

			if (item instanceof Data.RItem) {
				deltaX = ((Data.RItem)item).signalDeltaX;
				kY = ((Data.RItem)item).signalKY;
			} else if (item instanceof Data.RoItem) {
				deltaX = ((Data.RoItem)item).signalDeltaX;
				kY = ((Data.RoItem)item).signalKY;
			} else if (item instanceof Data.EItem) {
				deltaX = ((Data.EItem)item).signalDeltaX;
				kY = ((Data.EItem)item).signalKY;
			} else if (item instanceof Data.CItem) {
				deltaX = ((Data.CItem)item).signalDeltaX;
				kY = ((Data.CItem)item).signalKY;
			} else if (item instanceof Data.DefectItem) {
				deltaX = ((Data.DefectItem)item).signalDeltaX;
				kY = ((Data.DefectItem)item).signalKY;
			}

			for (int i=0; i<n; i++) {
				signalLine.addPoint(new Point2D.Float(deltaX*i - tOffset, kY*signal[i]));
			}
		}

		// Run even when the item is null, so the X axis always follows the latest call.
		updateXAxis();

		signalLineChart.repaint();
	}

	/**
	 * Stored only to be passed on to the signal frame.
	 */
	public void setEditEnabled(boolean editEnabled) {
		this.editEnabled = editEnabled;
	}

	public void setWhat(int what) {
		this.what = what;
	}

	public int getWhat() {
		return what;
	}
}
