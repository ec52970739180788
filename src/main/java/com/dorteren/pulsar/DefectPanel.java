/*
 * Shows the defect records of Global.query.defectList in a main table. For the selected record it
 * also shows the two times t1 and t2 in a small table, its signal in an embedded chart and its
 * comments in a text area. Selecting a main-table row calls setCurrentItem, which stores the
 * previous record's comment text, loads the new record, refreshes the time table and selects its
 * row 0. That selection in turn refreshes the chart. The navigator only moves the main-table
 * selection or deletes the selected record. Comment edits, deletions and first-level edits
 * arriving through Global.defectFirstLevelEditListener are reported through onChange, and
 * first-level edits also recompute the record's times and crack depth.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

class DefectPanel extends JPanel {

	private static final long serialVersionUID = 1638758575740336824L;
	private JSplitPane splitPane0 = new JSplitPane();
	private JSplitPane splitPane1 = new JSplitPane();
	private JSplitPane splitPane2 = new JSplitPane();
	private JScrollPane xScrollPane = new JScrollPane();
	private JTable xTable = new JTable();
	/**
	 * Reads rows straight from Global.query.defectList on every call, so a change to that list
	 * shows only after a TableModelEvent is sent to xTable.
	 */
	private XTableModel xTableModel = new XTableModel();
	private JScrollPane xiScrollPane = new JScrollPane();
	private JTable xiTable = new JTable();
	/**
	 * Holds no data of its own and reads currentItem on every call, so it must be refreshed
	 * whenever currentItem changes.
	 */
	private XiTableModel xiTableModel = new XiTableModel();
	
	private JPanel commentsPanel = new JPanel();
	private JLabel commentsLabel = new JLabel();
	private JScrollPane commentsScrollPane = new JScrollPane();
	private JTextArea commentsTextArea = new JTextArea();

	private SignalChartPanel signalChartPanel = new SignalChartPanel();
	
	private JPanel navigatorPanel = new JPanel();
	private BzNavigator navigator = new BzNavigator();

	/**
	 * Told of every comment edit and deletion; null means nobody listens.
	 */
	private Changeable onChange = null;
	
	/**
	 * Record whose comments are in the text area; its comments field is updated only when another
	 * record is set or commitData runs.
	 */
	private Data.DefectItem currentItem = null;
	/**
	 * Set by activated(); only while true does the shared Global.signalFrame receive the current
	 * record.
	 */
	private boolean activated = false;
	
	public DefectPanel() {
		// The tables must exist before languageChanged sets their column headers.
		createPanel();
		languageChanged();
		// Registers this panel for first-level edits. The value Global.DEFECT matches the one passed
		// to both signal chart views.
		Global.defectFirstLevelEditListener = 
			new FirstLevelEditListener(){
				public int getWhat(){return Global.DEFECT;}
				public void edited(ActionEvent e, double t){
					firstLevelEdited( e, t);
				}
		};
	}

	public void createPanel(){
		this.setLayout(new BorderLayout());
		this.add(navigatorPanel,BorderLayout.SOUTH);
		this.add(splitPane0, BorderLayout.CENTER);
		
		createNavigatorPanel();
		
		createSplitPane0();
	}
	
	private void createNavigatorPanel(){
		navigatorPanel.setLayout(new BorderLayout());
		navigatorPanel.add(navigator, BorderLayout.WEST);
		createNavigator();
	}
	
	private void createNavigator(){
		navigator.setFirstButtonIcon(loadIcon("firstrecord.gif"));
		navigator.setPriorButtonIcon(loadIcon("priorrecord.gif"));
		navigator.setNextButtonIcon(loadIcon("nextrecord.gif"));
		navigator.setLastButtonIcon(loadIcon("lastrecord.gif"));
		navigator.setDeleteButtonIcon(loadIcon("deleterecord.gif"));
		navigator.addFirstButtonActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 navigatorFirstButton_actionPerformed(e);
			 }
		});
		navigator.addPriorButtonActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 navigatorPriorButton_actionPerformed(e);
			 }
		});
		navigator.addNextButtonActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 navigatorNextButton_actionPerformed(e);
			 }
		});
		navigator.addLastButtonActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 navigatorLastButton_actionPerformed(e);
			 }
		});
		navigator.addDeleteButtonActionListener(new ActionListener() {
			 public void actionPerformed(ActionEvent e) {
				 navigatorDeleteButton_actionPerformed(e);
			 }
		});		
	}
	
	/**
	 * Looks the file up under /resources/ on the class path; any failure is swallowed and null is
	 * returned, so the button gets no icon.
	 */
	private Icon loadIcon(String fileName){
		ImageIcon icon = null;
		try {
		    icon = new ImageIcon(getClass().getResource("/resources/"+fileName));
		}
		catch(Exception e){
		}
		return icon;
	}
	
	private void createSplitPane0(){
		splitPane0.setOneTouchExpandable(true);
		splitPane0.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// The top area gets three quarters of any extra height.
		splitPane0.setResizeWeight(0.75);
		splitPane0.setTopComponent(splitPane1);
		splitPane0.setBottomComponent(commentsPanel);
				
		createSplitPane1();
		
		createCommentsPanel();
	}

	private void createSplitPane1(){
		splitPane1.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		splitPane1.setResizeWeight(0.75);
		splitPane1.setDividerLocation(0.75);
		splitPane1.setOneTouchExpandable(true);
		splitPane1.setBorder(null);
		
		splitPane1.setLeftComponent(xScrollPane);
		splitPane1.setRightComponent(splitPane2);
		
		createXScrollPane();
		createSplitPane2();
	}
	
	private void createXScrollPane(){
		xScrollPane.setViewportView(xTable);
		createXTable();
	}
	
	private void createXTable(){
		// The model is set first because the columns read below come from it.
		xTable.setModel(xTableModel);
		xTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		xTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// set column parameters
		TableColumnModel cm = xTable.getColumnModel();

		// Widths follow the model's column order: date, time, number, material, depth, base,
		// method.
		cm.getColumn(0).setPreferredWidth(80);
		cm.getColumn(1).setPreferredWidth(80);
		cm.getColumn(2).setPreferredWidth(60);
		cm.getColumn(3).setPreferredWidth(120);
		cm.getColumn(4).setPreferredWidth(140);
		cm.getColumn(5).setPreferredWidth(140);
		cm.getColumn(6).setPreferredWidth(100);

		DefaultTableCellRenderer renderer = null;
		renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		// Date, time and the numeric columns are right-aligned; column 3, the material name, keeps
		// the default alignment.
		cm.getColumn(0).setCellRenderer(renderer);
		cm.getColumn(1).setCellRenderer(renderer);
		cm.getColumn(2).setCellRenderer(renderer);
		cm.getColumn(4).setCellRenderer(renderer);
		cm.getColumn(5).setCellRenderer(renderer);
		
		renderer = new DefaultTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		cm.getColumn(6).setCellRenderer(renderer);
		
		// Every settled selection change in the main table switches the current record.
		ListSelectionModel rowSM = xTable.getSelectionModel();
		rowSM.addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					xTableSelectionModel_valueChanged(e);
				}
			});
		
	}

	private void createSplitPane2(){
		splitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
		splitPane2.setOneTouchExpandable(true);
		splitPane2.setResizeWeight(0.25);
		splitPane2.setTopComponent(xiScrollPane);
		splitPane2.setBottomComponent(signalChartPanel);
		
		createXiScrollPane();
		createSignalChartPanel();
	}
	
	private void createXiScrollPane(){
		xiScrollPane.setViewportView(xiTable);
		createXiTable();
	}
	
	private void createXiTable(){
		xiTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		xiTable.setModel(xiTableModel);
		xiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		// Column 0 holds the row number, column 1 the time value.
		TableColumnModel cm = xiTable.getColumnModel();
		cm.getColumn(0).setPreferredWidth(30);
		cm.getColumn(1).setPreferredWidth(60);

		XiTableCellRenderer renderer = null;
		renderer = new XiTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		cm.getColumn(0).setCellRenderer(renderer);
		renderer = new XiTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		cm.getColumn(1).setCellRenderer(renderer);

		ListSelectionModel rowSM = xiTable.getSelectionModel();
		rowSM.addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					xiTableSelectionModel_valueChanged(e);
				}
			});
	}
	
	private void createSignalChartPanel(){
		// Same value as the edit listener's getWhat, so the chart works with defect records.
		signalChartPanel.setWhat(Global.DEFECT);
	}
	
	private void createCommentsPanel(){
		commentsPanel.setLayout(new BorderLayout());
		commentsPanel.add(commentsLabel,BorderLayout.NORTH);
		commentsPanel.add(commentsScrollPane,BorderLayout.CENTER);
		createCommentsScrollPane();
	}
	
	private void createCommentsScrollPane(){
		commentsScrollPane.setViewportView(commentsTextArea);
		createCommentsTextArea();
	}

	private void createCommentsTextArea(){
	    commentsTextArea.setLineWrap(false);
	    // Every document change, including text set by code, reaches changed(); code that loads
	    // text detaches onChange first so a record switch is not reported as an edit.
	    commentsTextArea.getDocument().addDocumentListener(
	      	new DocumentListener() {
	      		public void changedUpdate(DocumentEvent e) {
	      			commentsTextArea_changeUpdate(e);
	      		}

	      		public void removeUpdate(DocumentEvent e) {
	      			commentsTextArea_removeUpdate(e);
	      		}
		
	      		public void insertUpdate(DocumentEvent e) {
	      			commentsTextArea_insertUpdate(e);
	      		}
	      	});
	}
	
	private void commentsTextArea_changeUpdate(DocumentEvent e){
		changed();
	}
	
	private void commentsTextArea_removeUpdate(DocumentEvent e){
		changed();
	}

	private void commentsTextArea_insertUpdate(DocumentEvent e){
		changed();
	}
	
	/**
	 * Removes every record in the query list from Global.data.defectList, matching by identity,
	 * and adds both record ids of each to deletedRecordList, even for records not found there.
	 */
	public void delete(){
		// Emptying the text goes through the document listener, so a change can be reported even
		// when nothing is deleted below.
		commentsTextArea.setText("");
		
		boolean found = false;
		for(int i = Global.query.defectList.getCount()-1; i >= 0; i--){
			Data.DefectItem di = 
				(Data.DefectItem)Global.query.defectList.getItem(i);
			Global.data.deletedRecordList.add(di.recordId1);
			Global.data.deletedRecordList.add(di.recordId2);
			// Searches from the end and stops at the first identical object, so at most one data
			// entry is removed per query record.
			for(int j = Global.data.defectList.getCount()-1; j >= 0; j--){
				if (Global.data.defectList.getItem(j) == di){
					Global.data.defectList.remove(j--);
					found = true;
					break;
				}
			}
		}
		// If no query record was in the data list, the query list and table stay as they were and
		// no further change is reported.
		if (found == false) return;
		
		Global.query.defectList.clear();

		TableModelEvent tme = new TableModelEvent(xTableModel);
		xTable.tableChanged(tme);
		
		changed();
	}
	
	private void changed(){
		if (this.onChange != null)
			this.onChange.changed();
	}
	
	public void setOnChange(Changeable onChange){
		this.onChange = onChange;
	}
	
	private void navigatorFirstButton_actionPerformed(ActionEvent e){
		gotoFirstRecord();
	}

	private void navigatorPriorButton_actionPerformed(ActionEvent e){
		// getMinSelectionIndex gives -1 with no selection. The test uses the value before
		// decrementing: from row 3 it selects row 2; from row 0 or -1 it does nothing.
		int row = xTable.getSelectionModel().getMinSelectionIndex();
		if (row-- > 0)
			xTable.getSelectionModel().setSelectionInterval(row, row);
	}

	private void navigatorNextButton_actionPerformed(ActionEvent e){
		// With no selection row starts at -1, so this selects row 0 when the list is not empty; at
		// the last row it does nothing.
		int row = xTable.getSelectionModel().getMinSelectionIndex();
		row++;
		if (row < Global.query.defectList.getCount())
			xTable.getSelectionModel().setSelectionInterval(row, row);
	}

	private void navigatorLastButton_actionPerformed(ActionEvent e){
		gotoLastRecord();
	}

	private void navigatorDeleteButton_actionPerformed(ActionEvent e){
		// Removes by index from the query list but by object from the data list; any exception in
		// these steps is swallowed and the steps after it are skipped.
		int row = xTable.getSelectionModel().getMinSelectionIndex();
		try{
			Data.DefectItem di = 
				(Data.DefectItem)Global.query.defectList.getItem(row);
			Global.query.defectList.remove(row);
			Global.data.defectList.remove(di);

			if (di != null){
				Global.data.deletedRecordList.add(di.recordId1);
				Global.data.deletedRecordList.add(di.recordId2);
			}
			
			// The whole-table event clears xTable's selection, so a row is selected again below
			// even when its index is unchanged.
			dataChanged();
			
			int rowCount = Global.query.defectList.getCount();
			// After deleting the last of 5 rows, row 4 equals the new count 4 and moves to 3;
			// deleting the only row gives -1.
			if (row == rowCount) row--;
			
			if (row < 0) setCurrentItem(null);
			else		 xTable.getSelectionModel().setSelectionInterval(row, row);			
			
			changed();
		} catch(Exception ex){
		}
	}
	
	public void languageChanged(){
		commentsLabel.setText(" " + Global.getResourceText(2300));
		
		// Headers are set on the view columns, each mapped to its model index, so moved columns
		// keep the right title.
		for(int i = xTable.getColumnCount()-1; i >= 0; i--){
			int index = xTable.getColumnModel().getColumn(i).getModelIndex();
			xTable.getColumnModel().getColumn(i).setHeaderValue(xTableModel.getColumnName(index));
		}
		for(int i = xiTable.getColumnCount()-1; i >= 0; i--){
			int index = xiTable.getColumnModel().getColumn(i).getModelIndex();
			xiTable.getColumnModel().getColumn(i).setHeaderValue(
					xiTableModel.getColumnName(index));
		}

		// Whole-table events make both tables read every cell again, so language-dependent cells
		// such as the material name are refreshed.
		TableModelEvent tme = null;
		tme = new TableModelEvent(xTableModel);
		xTable.tableChanged(tme);
		tme = new TableModelEvent(xiTableModel);
		xiTable.tableChanged(tme);
		
		signalChartPanel.languageChanged();
	}

	public void clear(){
		commentsTextArea.setText("");
	}
	
	/**
	 * Selecting row 0 loads the record through the selection listener; with an empty table the
	 * record is cleared instead.
	 */
	public void gotoFirstRecord(){
		if (xTable.getRowCount() > 0)
			xTable.getSelectionModel().setSelectionInterval(0, 0);
		else setCurrentItem(null);
	}

	/**
	 * Does nothing when the list is empty.
	 */
	public void gotoLastRecord(){
		int row = Global.query.defectList.getCount() - 1;
		if (row >= 0)
			xTable.getSelectionModel().setSelectionInterval(row, row);
	}

	public void dataChanged(){
		TableModelEvent tme = null;
		tme = new TableModelEvent(xTableModel);
		xTable.tableChanged(tme);
	}

	private void xTableSelectionModel_valueChanged(ListSelectionEvent e){
		// Ignores intermediate events while the user is still dragging the selection.
		if (e.getValueIsAdjusting()) return;

		 ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		 int index = lsm.getMinSelectionIndex();
		 
		 Data.Item item = null;
		 // An index of -1 or past the list gives no record, and the navigator is told that same
		 // index.
		 if ((index >= 0)&&(index < Global.query.defectList.getCount()))
			 item = Global.query.defectList.getItem(index);
		 
		 setCurrentItem(item);
		 
		 navigator.applyPosition(index,Global.query.defectList.getCount());
	}
	
	private void xiTableSelectionModel_valueChanged(ListSelectionEvent e){
		if (e.getValueIsAdjusting()) return;
		 
		 refreshSignalChart();
	}
	
	public void setCurrentItem(Data.Item item){
		// Detaching onChange keeps the text swap below from being reported as a user edit.
		Changeable onChange = this.onChange;
		this.onChange = null;
		
		// Writes the edited text back into the record being left before it is replaced.
		if (currentItem != null)
			currentItem.comments = commentsTextArea.getText();
		
		// item must be a DefectItem or null, or the cast throws.
		currentItem = (Data.DefectItem)item;
		commentsTextArea.setText(currentItem == null ? "" : currentItem.comments);
		commentsTextArea.setCaretPosition(0);
		
		this.onChange = onChange;

		// This whole-table event also clears the time table's selection.
		TableModelEvent tme = new TableModelEvent(xiTableModel);
		xiTable.tableChanged(tme);
		
		// For a real record the caller sets the navigator position.
		if (currentItem == null)	navigator.applyPosition(0,0);
		// Row 0 is selected even when the table is empty, so the selection listener still fires
		// and refreshes the chart; with no record refreshSignalChart passes index -1.
		xiTable.getSelectionModel().setSelectionInterval(0, 0);
		
		signalChartPanel.setEditEnabled(currentItem != null);
	}
	
	/**
	 * Must run before currentItem's comments are read elsewhere, since typing only changes the
	 * text area.
	 */
	public void commitData(){
		if (currentItem != null)
			currentItem.comments = commentsTextArea.getText();
	}
	
	public void activated(boolean activated){
		this.activated = activated;
		if (activated && (Global.signalFrame != null))
			refreshSignalChart();
	}
	
	private void refreshSignalChart(){
		// Index -1 tells both charts there is no time row; it is always used when there is no
		// record.
		int index = -1;
		if (currentItem != null)
			index = xiTable.getSelectionModel().getMinSelectionIndex();
		// The separate signal frame is updated only while this panel is active; the embedded chart
		// is updated in every case.
		if (activated && (Global.signalFrame != null)){
			Global.signalFrame.setWhat(Global.DEFECT);
			Global.signalFrame.setData(currentItem, index);
		}
		
		signalChartPanel.setData(currentItem, index);
		
	}
	
	private void firstLevelEdited(ActionEvent e,double t){
		if (currentItem == null) return;
		// Times of zero or below are ignored, as is an edit with no record shown.
		if (t <= 0.0d) return;
		
		// Both selections are read before the tables are refreshed below, since that clears them.
		int xIndex = xTable.getSelectedRow();
		int xiIndex = xiTable.getSelectedRow();
		
		double h = 0.0d;
		
		// Method 0: h = 0.5*L*sqrt((t1/t2)^2 - 1), clamped at 0, and 0 when t2 is 0. With t1 = 5,
		// t2 = 4, L = 100: 1.5625 - 1 = 0.5625, sqrt 0.75, h = 37.5.
		if (currentItem.method == 0){
			// The selected time row decides which stored time the edit replaces: row 0 is t1, row
			// 1 is t2; with no row selected both stored values are used.
			double t1 = xiIndex == 0 ? t : currentItem.t1;
			double t2 = xiIndex == 1 ? t : currentItem.t2;
			
			if (t2 > 0.0d) 
				h = Math.pow(t1/t2, 2.0d) - 1.0d;
			if (h < 0.0d) h = 0.0d;
			
			h = 0.5d * currentItem.measureBaseL * Math.pow(h, 0.5d);
		} else {
			double t1 = xiIndex == 0 ? t : currentItem.t1;
			double t2 = xiIndex == 1 ? t : currentItem.t2;
			
			// Other methods: h = 0.5*L*sqrt((4*t1^2 - t2^2)/(t2^2 - t1^2)), and 0 unless t2 > t1
			// and the ratio is positive. With t1 = 3, t2 = 5, L = 100: 11/16 = 0.6875, sqrt about
			// 0.829, h about 41.5.
			h = Math.pow(t2,2.0d) - Math.pow(t1,2.0d);
			if (h > 0.0d)
				h = (4.0d * Math.pow(t1, 2.0d) - Math.pow(t2, 2.0d))/h;
			if (h < 0.0d) h = 0.0d;
			
			h = 0.5d * currentItem.measureBaseL * Math.pow(h, 0.5d);
		}
		
		if (xiIndex == 0) currentItem.t1 = (float)t;
		if (xiIndex == 1) currentItem.t2 = (float)t;
		
		// The first-level coefficient is recomputed only for the signal whose time changed, after
		// the new time is stored.
		if (xiIndex == 0) 
			currentItem.firstLevelK1 = 
				Measure.calculateFirstLevelK(currentItem.getSignal1(), currentItem.t1);
		if (xiIndex == 1) 
			currentItem.firstLevelK2 = 
				Measure.calculateFirstLevelK(currentItem.getSignal2(), currentItem.t2);
		
		// Stored as float; the main table shows it truncated to an int, so 37.5 appears as 37.
		currentItem.deepOfCrack = (float)h;
		
		TableModelEvent tme = new TableModelEvent(xTableModel);
		xTable.tableChanged(tme);
		tme = new TableModelEvent(xiTableModel);
		xiTable.tableChanged(tme);
		
		// The main table is reselected first because that reloads the record and resets the time
		// table to row 0; the time row is restored after it.
		xTable.getSelectionModel().setSelectionInterval(xIndex, xIndex);
		xiTable.getSelectionModel().setSelectionInterval(xiIndex, xiIndex);

		changed();
	}
	
	private class XTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = -856088738763244815L;

		/**
		 * Resource ids for the seven headers, in model column order; the column count is this
		 * array's length.
		 */
		int columnIndexes[] = 
			{2301, 2302, 2303, 2305, 2304, 2306, 2307};
		
		public Object getValueAt(int row, int col)
		{
			// Cells are blank when no query is loaded or the row is past the end of the list.
			if (Global.query == null) return "";
			
			Data.DefectList list = Global.query.defectList;
			if (list.getCount() <= row) return "";

			Data.DefectItem item = (Data.DefectItem)list.getItem(row);
			DateFormat df = null;
			
			switch (col)
			{
				case 0://date
					// Date and time use the default locale's short date and medium time formats.
					df = DateFormat.getDateInstance(DateFormat.SHORT);
					return df.format(item.date.getTime());
				case 1://time
					df = DateFormat.getTimeInstance(DateFormat.MEDIUM);
					return df.format(item.date.getTime());
				case 2:
					return String.valueOf(item.number);
				case 6:
					return Global.defectMethodToStr(item.method);
				case 3:
					// The material name is looked up with the id for the current language; any
					// language other than English or Russian shows a blank cell.
					if (Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0)
						return Global.query.materialList.getNameById(item.materialEng);
					if (Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0)
						return Global.query.materialList.getNameById(item.materialRus);
					return "";
				case 4:
					return Integer.toString((int)item.deepOfCrack);
				case 5:
					return String.valueOf(item.measureBaseL);
			}
			return "";
		}

		public int getColumnCount()
		{
			return columnIndexes.length;
		}

		public int getRowCount()
		{
			if (Global.query == null) return 0;
			return Global.query.defectList.getCount();
		}
		public String getColumnName(int col)
		{
			return Global.getResourceText(columnIndexes[col]);
		}
	}	
	
	private class XiTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 8266581544897963081L;

		/**
		 * Header resource ids for the row number and time columns.
		 */
		int columnIndexes[] = 
			{2309, 2308};
		
		/**
		 * Row 0 shows t1 and row 1 shows t2. The order must match the xiIndex checks in
		 * firstLevelEdited. A value object is returned even when no item is shown.
		 */
		public Object getValueAt(int row, int col)
		{
			XiValue value = new XiValue();
			if (currentItem != null){
				Data.DefectItem item = currentItem;
				
				switch (col)
				{
				case 0://xi
					// Rows are numbered from 1.
					value.valueString = new Integer(row+1).toString();
					break;
				case 1://T
					if (row == 0) value.valueString = Global.tToStr(item.t1);
					else if (row == 1) value.valueString = Global.tToStr(item.t2);
					break;
				}
			}
			return value;
		}

		public int getColumnCount()
		{
			return columnIndexes.length;
		}

		public int getRowCount()
		{
			// Exactly two rows, t1 and t2, while a record is shown; none otherwise.
			if (currentItem == null) return 0;
			return 2;
		}
		public String getColumnName(int col)
		{
			return Global.getResourceText(columnIndexes[col]);
		}
	}

}
