/*
 * Builds a Swing panel for browsing control measurements: a table of the records in
 * Global.query.cList, a table of the selected record's parallel measurements, a signal chart, a
 * comments editor and a navigator bar. Selecting a record row calls setCurrentItem, which stores
 * the old record's comments, loads the new one's, refreshes the parallel table and resets its
 * selection. Selecting a parallel row redraws the chart. Both table models read shared state in
 * Global.query and the currentItem field, so the tables are refreshed by hand after data changes.
 * First-level edits recompute speed and strength and write them back to the record or its selected
 * parallel, and edits are reported through the Changeable given to setOnChange.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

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

/*
 * Контейнер для отображения списка параметров контрольных измерений.
 */
class CPanel extends JPanel {
	private static final long serialVersionUID = -8333886277256256614L;
	private JSplitPane splitPane0 = new JSplitPane(); 
	private JSplitPane splitPane1 = new JSplitPane(); 
	private JSplitPane splitPane2 = new JSplitPane();
	private JScrollPane xScrollPane = new JScrollPane(); 
	private JTable xTable = new JTable();
	private XTableModel xTableModel = new XTableModel();
	private JScrollPane xiScrollPane = new JScrollPane(); 
	private JTable xiTable = new JTable();
	private XiTableModel xiTableModel = new XiTableModel();
	private JPanel commentsPanel = new JPanel();
	private JLabel commentsLabel = new JLabel(); 
	private JScrollPane commentsScrollPane = new JScrollPane(); 
	private JTextArea commentsTextArea = new JTextArea();
	private SignalChartPanel signalChartPanel = new SignalChartPanel();
	private JPanel navigatorPanel = new JPanel();
	private BzNavigator navigator = new BzNavigator();
	/**
	 * Receives changed() notifications; setCurrentItem sets it to null for a moment so that
	 * loading a record's comments into the text area is not reported as a user edit.
	 */
	private Changeable changeable = null;
	//Текущее измерение
	private Data.CItem currentItem = null;	
	//Указывает является ли данное окно активным.
	private boolean activated = false;
	
	/**
	 * Components are built before languageChanged, which sets header text on the columns that
	 * createXTable and createXiTable have made. Assigning Global.cFirstLevelEditListener replaces
	 * any listener stored there, so first-level edits reach the most recently built panel.
	 */
	public CPanel() {
		super();
		createPanel();
		languageChanged();
		/*
		 * 	Подпишемся на события изменения параметров первого этапа обработки.
		 */
		Global.cFirstLevelEditListener = new FirstLevelEditListener() {
			public int getWhat() {
				return Global.C;
			}
			public void edited(ActionEvent e, double _t) {
				firstLevelEdited(e, _t);
			}
		};
	}
	
	/**
	 * The navigator sits at the bottom and the nested split panes fill the rest; each create
	 * method configures its component and then builds its children.
	 */
	public void createPanel() {
		JPanel panel = this;
		panel.setLayout(new BorderLayout());
		panel.add(navigatorPanel, BorderLayout.SOUTH);
		panel.add(splitPane0, BorderLayout.CENTER);
		createNavigatorPanel();
		createSplitPane0();
	}
	
	private void createNavigatorPanel() {
		JPanel panel = navigatorPanel;
		panel.setLayout(new BorderLayout());
		panel.add(navigator, BorderLayout.WEST);
		createNavigator();
	}
	
	private void createNavigator() {
		BzNavigator panel = navigator;
		panel.setFirstButtonIcon(loadIcon("firstrecord.gif"));
		panel.setPriorButtonIcon(loadIcon("priorrecord.gif"));
		panel.setNextButtonIcon(loadIcon("nextrecord.gif"));
		panel.setLastButtonIcon(loadIcon("lastrecord.gif"));
		panel.setDeleteButtonIcon(loadIcon("deleterecord.gif"));
		panel.addFirstButtonActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) { 
				navigatorFirstButton_actionPerformed(e); 
			}
		});
		panel.addPriorButtonActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) { 
				navigatorPriorButton_actionPerformed(e); 
			}
		});
		panel.addNextButtonActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) { 
				navigatorNextButton_actionPerformed(e); 
			}
		});
		panel.addLastButtonActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) { 
				navigatorLastButton_actionPerformed(e); 
			}
		});
		panel.addDeleteButtonActionListener(new java.awt.event.ActionListener() { 
			public void actionPerformed(java.awt.event.ActionEvent e) { 
				navigatorDeleteButton_actionPerformed(e); 
			}
		});
	}	
		
	private void createSplitPane0() {
		//Разделитель верхней и нижней частей окна.
		JSplitPane panel = splitPane0;
		panel.setOneTouchExpandable(true);
		panel.setOrientation(JSplitPane.VERTICAL_SPLIT);
		panel.setResizeWeight(0.75);
		panel.setTopComponent(splitPane1);
		panel.setBottomComponent(commentsPanel);
		createSplitPane1();
		createCommentsPanel();
	}

	private void createSplitPane1() {
		//Разделитель левой и правой части окна.
		JSplitPane panel = splitPane1; 
		panel.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		panel.setResizeWeight(0.75);
		panel.setDividerLocation(0.75);
		panel.setOneTouchExpandable(true);
		panel.setBorder(null);
		panel.setLeftComponent(xScrollPane);
		panel.setRightComponent(splitPane2);
		createXScrollPane();
		createSplitPane2();
	}
	
	private void createXScrollPane() {
		//Панель с таблицей для отображения списка контрольных измерений.
		JScrollPane panel = xScrollPane;
		panel.setViewportView(xTable);
		createXTable();
	}
	
	private void createXTable() {
		//Таблица для отображения списка контрольных измерений.
		JTable table = xTable;
		table.setModel(xTableModel);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		//Настроим размеры колонок.
		TableColumnModel model = table.getColumnModel();
		// Column positions here are the model order of XTableModel, since no column has been moved
		// yet.
		model.getColumn(0).setPreferredWidth(80); //Date, [0]	
		model.getColumn(1).setPreferredWidth(80); //Time, [1]
		model.getColumn(2).setPreferredWidth(60); //Number, [2]			
		model.getColumn(3).setPreferredWidth(150); //Material, [3]
		model.getColumn(4).setPreferredWidth(60); //T, [4]			
		model.getColumn(5).setPreferredWidth(60); //V, [5]
		model.getColumn(6).setPreferredWidth(40); //X, [6]
		model.getColumn(7).setPreferredWidth(50); //W, [7]
		model.getColumn(8).setPreferredWidth(50); //Heterogenous, [8]
		model.getColumn(9).setPreferredWidth(130); //Base, [9]
		model.getColumn(10).setPreferredWidth(100); //Mode, [10]
		//Правое выравнивание.	
		DefaultTableCellRenderer r = null;
		r = new DefaultTableCellRenderer();
		r.setHorizontalAlignment(SwingConstants.RIGHT);
		model.getColumn(0).setCellRenderer(r);
		model.getColumn(1).setCellRenderer(r);
		model.getColumn(2).setCellRenderer(r);
		model.getColumn(3).setCellRenderer(r);
		model.getColumn(4).setCellRenderer(r);
		model.getColumn(5).setCellRenderer(r);
		model.getColumn(6).setCellRenderer(r);
		model.getColumn(7).setCellRenderer(r);
		model.getColumn(8).setCellRenderer(r);
		model.getColumn(9).setCellRenderer(r);
		model.getColumn(10).setCellRenderer(r);
		//Средней выравнивание.	
		r = new DefaultTableCellRenderer();
		r.setHorizontalAlignment(SwingConstants.CENTER);
		model.getColumn(10).setCellRenderer(r);
		// Every settled selection change in the record table goes through setCurrentItem, so this
		// listener is the main path for switching records.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() { 
			public void valueChanged(ListSelectionEvent e) { 
				xTableSelectionModel_valueChanged(e); 
			}
		});
	}
	
	private void createSplitPane2() {
		//Разделитель правой половины окна.
		JSplitPane panel = splitPane2;
		panel.setOrientation(JSplitPane.VERTICAL_SPLIT);
		panel.setOneTouchExpandable(true);
		panel.setResizeWeight(0.25);
		panel.setTopComponent(xiScrollPane);
		panel.setBottomComponent(signalChartPanel);
		createXiScrollPane();
		createSignalChartPanel();
	}
	
	private void createXiScrollPane() {
		//Панель с таблицей для отображения списка параллельных измерений.
		JScrollPane panel = xiScrollPane;
		panel.setViewportView(xiTable);
		createXiTable();
	}
	
	private void createXiTable() {
		//Таблица для отображения списка параллельных измерений.
		JTable table = xiTable;
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setModel(xiTableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		//Настроим размеры колонок.
		TableColumnModel model = table.getColumnModel();
		model.getColumn(0).setPreferredWidth(30); 
		model.getColumn(1).setPreferredWidth(60); 
		model.getColumn(2).setPreferredWidth(60); 
		model.getColumn(3).setPreferredWidth(60); 
		model.getColumn(4).setPreferredWidth(60);
		// Column 0 holds row numbers and is centered, columns 1 to 3 are right-aligned and column
		// 4 draws the percentage bar.
		XiTableCellRenderer r = null;
		r = new XiTableCellRenderer();
		r.setHorizontalAlignment(SwingConstants.CENTER);
		model.getColumn(0).setCellRenderer(r);
		//Правое выравнивание.
		r = new XiTableCellRenderer();
		r.setHorizontalAlignment(SwingConstants.RIGHT);
		model.getColumn(1).setCellRenderer(r);
		model.getColumn(2).setCellRenderer(r);
		model.getColumn(3).setCellRenderer(r);
		//Следующая колонка предназначена для графического отображения значения.
		XiTableChartCellRenderer chartRenderer = null;
		chartRenderer = new XiTableChartCellRenderer();
		model.getColumn(4).setCellRenderer(chartRenderer);
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() { 
			public void valueChanged(ListSelectionEvent e) { 
				xiTableSelectionModel_valueChanged(e); 
			}
		});
	}
	
	private void createSignalChartPanel() {
		SignalChartPanel panel = signalChartPanel;
		// Uses the same Global.C tag as the first-level listener and refreshSignalChart, so the
		// chart is set up for control measurements.
		panel.setWhat(Global.C);
	}
	
	private void createCommentsPanel() {
		JPanel panel = commentsPanel;
		panel.setLayout(new BorderLayout());
		panel.add(commentsLabel, BorderLayout.NORTH);
		panel.add(commentsScrollPane, BorderLayout.CENTER);
		createCommentsScrollPane();
	}
	
	private void createCommentsScrollPane() {
		JScrollPane panel = commentsScrollPane;
		panel.setViewportView(commentsTextArea);
		createCommentsTextArea();
	}
	
	private void createCommentsTextArea() {
		JTextArea panel = commentsTextArea;
		panel.setLineWrap(false);
		// Insertions, removals and attribute changes all go to changed(), so any typing marks the
		// data as modified.
		panel.getDocument().addDocumentListener((new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {
				commentsTextArea_changeUpdate(e);
			}
			public void removeUpdate(DocumentEvent e) {
				commentsTextArea_removeUpdate(e);
			}
			public void insertUpdate(DocumentEvent e) {
				commentsTextArea_insertUpdate(e);
			}
		}));
	}
	
	private void commentsTextArea_changeUpdate(DocumentEvent e) {
		changed();
	}
	
	private void commentsTextArea_removeUpdate(DocumentEvent e) {
		changed();
	}
	
	private void commentsTextArea_insertUpdate(DocumentEvent e) {
		changed();
	}
	
	/**
	 * Deletes every record in the current query result from Global.data.cList, walking backwards,
	 * and queues each record id and the ids of its parallel measurements in deletedRecordList.
	 */
	public void delete() {
		commentsTextArea.setText("");
		boolean changed = false;
		for(int i = Global.query.cList.getCount() - 1; i >= 0; --i) {
			Data.XItem item = (Data.XItem) Global.query.cList.getItem(i);
			Global.data.deletedRecordList.add(item.recordId);
			//Не забудем удалить параметры параллельных измерений.
			for(int ii = item.xiList.getCount() - 1; ii >= 0; --ii)
				Global.data.deletedRecordList.add(item.xiList.getItem(ii).recordId);
			//Удалим измерение.
			for(int j = Global.data.cList.getCount() - 1; j >= 0; --j) {
				// Matches by reference, so only the very object held in the query result is
				// removed from Global.data.cList.
				if(Global.data.cList.getItem(j) == item) {
					Global.data.cList.remove(j); --j;
					changed = true;
					break;
				}
			}
		}
		// When no record was found in Global.data.cList, the query list is kept and no change is
		// reported.
		if(!changed)
			return;
		Global.query.cList.clear();
		TableModelEvent event = new TableModelEvent(xTableModel);
		xTable.tableChanged(event);
		changed();
	}
	
	/**
	 * Does nothing until setOnChange has supplied a listener.
	 */
	private void changed() {
		if(changeable != null)
			changeable.changed();
	}
	
	public void setOnChange(Changeable _changeable) {
		changeable = _changeable;
	}
	
	/**
	 * Icons are looked up under /resources/ on the class path; if the lookup or loading throws,
	 * null is returned and the button is given no icon.
	 */
	private Icon loadIcon(String _fileName) {
		ImageIcon icon = null;
		try {
			icon = new ImageIcon(getClass().getResource("/resources/" + _fileName));
		}
		catch(Exception e) {}
		return icon;
	}

	private void navigatorFirstButton_actionPerformed(ActionEvent e) {
		gotoFirstRecord();
	}
	
	private void navigatorPriorButton_actionPerformed(ActionEvent e) {
		int index = xTable.getSelectionModel().getMinSelectionIndex();
		// The comparison uses the index before it is decremented: with row 3 selected, row 2 is
		// selected; with row 0 or no selection (-1), nothing happens.
		if(index-- > 0) {
			ListSelectionModel m = xTable.getSelectionModel();
			m.setSelectionInterval(index, index);
	  }
	}
	
	private void navigatorNextButton_actionPerformed(ActionEvent e) {
		// With no selection the index is -1, so Next selects row 0; at the last row the index
		// reaches the count and nothing happens.
		int index = xTable.getSelectionModel().getMinSelectionIndex();
		++index;
		if(index < Global.query.cList.getCount()) {
			ListSelectionModel m = xTable.getSelectionModel();
			m.setSelectionInterval(index, index);
		}
	}
	
	private void navigatorLastButton_actionPerformed(ActionEvent e) {
		gotoLastRecord();
	}
	
	/**
	 * Removes the selected record from both the query result and Global.data.cList and queues its
	 * id and its parallels' ids for deletion; any exception ends the method silently.
	 */
	private void navigatorDeleteButton_actionPerformed(ActionEvent e) {
		int index = xTable.getSelectionModel().getMinSelectionIndex();
		try {
			//Найдем запись, которую следует удалить из базы данных.
			Data.XItem item = (Data.XItem) Global.query.cList.getItem(index);
			//Удалим данную запись из результатов выборки.
			Global.query.cList.remove(index);
			//Удалим измерение.
			Global.data.cList.remove(item);
			if(item != null) {
				//Запомним ID удаляемой записи.
				Global.data.deletedRecordList.add(item.recordId);
				//Не забудем удалить параметры параллельных измерений.
				for(int i = item.xiList.getCount() - 1; i >= 0; --i)
					Global.data.deletedRecordList.add(item.xiList.getItem(i).recordId);
			}
			dataChanged();
			// If the last row was removed the selection steps back one: with 5 rows and row 4
			// deleted, the count becomes 4 and row 3 is selected; an empty list gives -1 and
			// clears the current item.
			if(index == Global.query.cList.getCount())
				--index;
			if(index < 0) {
				//Открытых записей больше нет.
				setCurrentItem(null);
			}
			else {
				ListSelectionModel m = xTable.getSelectionModel();
				m.setSelectionInterval(index, index);
			}
			changed();
		}
		catch(Exception e1) {}
	}
	
	/**
	 * Re-reads all user-visible text from the resource file: the comments caption, both tables'
	 * headers and the chart labels.
	 */
	public void languageChanged() {
		//Заголовок панели комментариев.
		commentsLabel.setText(' ' + Global.getResourceText(2400));
		//Заголовки выходных колонок.
		for(int i = xTable.getColumnCount() - 1; i >= 0; --i) {
			// Header text is taken by model index, so a column the user has dragged elsewhere
			// still gets its own title.
			int index = xTable.getColumnModel().getColumn(i).getModelIndex();
			xTable.getColumnModel().getColumn(i).setHeaderValue(xTableModel.getColumnName(index));
		}
		for(int i = xiTable.getColumnCount() - 1; i >= 0; --i) {
			int index = xiTable.getColumnModel().getColumn(i).getModelIndex();
			xiTable.getColumnModel().getColumn(i).setHeaderValue(xiTableModel.getColumnName(index));
		}
		// An event built from only the model covers all rows without a structure change, so JTable
		// repaints while keeping the widths and renderers set at creation.
		TableModelEvent event = null;
		event = new TableModelEvent(xTableModel);
		xTable.tableChanged(event);
		event = new TableModelEvent(xiTableModel);
		xiTable.tableChanged(event);
		//Обновим надписи на графике сигнала.
		signalChartPanel.languageChanged();
	}
	
	public void clear() {
		commentsTextArea.setText("");		
	}
	
	//Переходим на первое измерение.
	public void gotoFirstRecord() {
		// With an empty table the current item is cleared, which empties the comments and the
		// parallel table.
		if(xTable.getRowCount() > 0) {
			ListSelectionModel m = xTable.getSelectionModel();
			m.setSelectionInterval(0, 0);
		}
		else
			setCurrentItem(null);		
	}
	
	//Переходим на последнее измерение.
	public void gotoLastRecord() {
		// Uses the query count, which XTableModel also reports as its row count.
		int index = Global.query.cList.getCount() - 1;
		if(index >= 0) {
			ListSelectionModel m = xTable.getSelectionModel();
			m.setSelectionInterval(index, index);
		}
	}
	
	/**
	 * Only repaints the record table; the parallel table and chart keep their state until the
	 * selection changes.
	 */
	public void dataChanged() {
		TableModelEvent event = null;
		event = new TableModelEvent(xTableModel);
		xTable.tableChanged(event);
	}	

	/**
	 * Adjusting events during a mouse drag are skipped, so the record is loaded once the selection
	 * settles. An index of -1 or past the list gives a null item.
	 */
	private void xTableSelectionModel_valueChanged(javax.swing.event.ListSelectionEvent e) {
		if(e.getValueIsAdjusting())
			return;
		ListSelectionModel model = (ListSelectionModel) e.getSource();
		int index = model.getMinSelectionIndex();
		Data.Item item = null;
		if(index >= 0 && index < Global.query.cList.getCount())
			item = Global.query.cList.getItem(index);
		setCurrentItem(item);
		// Keeps the navigator's position display and button states in step with the selected row
		// and the row count.
		navigator.applyPosition(index, Global.query.cList.getCount());
	}
	
	private void xiTableSelectionModel_valueChanged(javax.swing.event.ListSelectionEvent e) {
		if(e.getValueIsAdjusting())
			return;
		refreshSignalChart();
	}

	/**
	 * Saves the comments of the outgoing record first, since text typed into the area is only
	 * copied into a record here and in commitData.
	 */
	public void setCurrentItem(Data.Item item) {
		Changeable bak = changeable;
		changeable = null;
		if(currentItem != null)
			currentItem.comments = commentsTextArea.getText();
		// The item must be a Data.CItem or null, otherwise the cast throws.
		currentItem = (Data.CItem) item;
		commentsTextArea.setText(currentItem == null ? "" : currentItem.comments);
		commentsTextArea.setCaretPosition(0);
		changeable = bak;
		// The parallel table reads currentItem directly, so it is refreshed only after the field
		// is set.
		TableModelEvent event = new TableModelEvent(xiTableModel);
		xiTable.tableChanged(event);
		if(currentItem == null)
			navigator.applyPosition(0, 0);
		// Selecting row 0 of the parallel table fires its listener, which redraws the chart for
		// the new record.
		xiTable.getSelectionModel().setSelectionInterval(0, 0);
		signalChartPanel.setEditEnabled(false);
		// Editing is enabled only when the record has factors, the same condition firstLevelEdited
		// needs before it recalculates.
		if(currentItem != null)
			signalChartPanel.setEditEnabled(currentItem.factors != null);
	}
	
	/**
	 * Copies pending comment text into the current record without switching items; call it before
	 * the data is saved, or the latest typing is lost.
	 */
	public void commitData() {
		if(currentItem != null)
			currentItem.comments = commentsTextArea.getText();
	}
	
	/**
	 * When the panel becomes active and the shared signal frame exists, the frame is switched to
	 * this panel's record.
	 */
	public void activated(boolean _activated) {
		activated = _activated;
		if(activated && Global.signalFrame != null)
			refreshSignalChart();
	}
	
	private void refreshSignalChart() {
		int sindex = -1;
		// The parallel index is passed only for series with more than one measurement; otherwise
		// -1 is sent for the record as a whole.
		if(currentItem != null && currentItem.numberInSerie > 1)
			sindex = xiTable.getSelectionModel().getMinSelectionIndex();
		// The shared signal frame is updated only while this panel is active; the embedded chart
		// below is updated in every case.
		if(activated && Global.signalFrame != null) {
			Global.signalFrame.setWhat(Global.C);
			Global.signalFrame.setData(currentItem, sindex);
			boolean editEnabled = false;
			if(currentItem != null)
				editEnabled = currentItem.factors != null;
			Global.signalFrame.setEditEnabled(editEnabled);
	  }
		signalChartPanel.setData(currentItem, sindex);
	}
	
	/**
	 * Supplies the record table from Global.query.cList; columnIndexes holds the resource ids of
	 * the column titles in the same order as the getValueAt switch.
	 */
	private class XTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 6291052009906780552L;
		//Порядок следования индексов (из ресурсного файла) для колонок в таблице.
		int[] columnIndexes = new int[] {2401, 2402, 2403, 2404, 2406, 2407, 2405, 2409, 2412, 2408, 2410};		
		public int getColumnCount() {
			return columnIndexes.length;
		}
		public int getRowCount() {
			// With no query loaded the table is empty.
			if(Global.query == null)
				return 0;
			return Global.query.cList.getCount();
		}	
		public Object getValueAt(int row, int col) {
			if(Global.query == null)
				return "";
			Data.CList list = Global.query.cList;
			// Rows past the end of the list give an empty string rather than an exception.
			if(list.getCount() <= row)
				return "";
			Data.CItem item = (Data.CItem) list.getItem(row);
			switch(col) {
				case 0: //Date
					return Global.dateToStr(item);
				case 1: //Time
					return Global.timeToStr(item);
				case 2: //Number
					return Global.numberToStr(item);				
				case 3: //Material
					// The material name is chosen by interface language; any language other than
					// English or Russian shows an empty cell.
					if(Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0)
						return Global.query.materialList.getNameById(item.materialEng);
					if(Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0)
						return Global.query.materialList.getNameById(item.materialRus);
					return "";
				case 4: //t
					return Global.tToStr(item.t);
				case 5: //V
					// V and X are truncated toward zero, not rounded: 1523.8 is shown as 1523.
					return (new Integer((int) item.v)).toString();
				case 6: //X	
					return (new Integer((int) item.x)).toString();
				case 7: //W
					// W is left blank for records that are not a series of more than one
					// measurement.
					if(item.numberInSerie <= 1)
						return "";
					return Global.wToStr(item.w);
				case 8: //Heterogenous
					return Global.heterogenousToStr(item);
				case 9: //Base
					return (new Integer(item.measureBaseL)).toString();
				case 10: //Mode					
					return Global.measureModeToStr(item.measureMode);
				default:
					return "";
			}
		}		
		public String getColumnName(int col) {
			return Global.getResourceText(columnIndexes[col]);	
		}
	}
	
	/**
	 * Supplies the parallel table from currentItem.xiList; columns 3 and 4 share one title id
	 * because column 4 shows the same X value as a bar.
	 */
	private class XiTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 8694757627193956055L;
		//Порядок следования индексов (из ресурсного файла) для колонок в таблице.
		int[] columnIndexes = new int[] {2411, 2406, 2407, 2405, 2405};		
		public int getColumnCount() {
			return columnIndexes.length;
		}
		public int getRowCount() {
			if(currentItem == null)
				return 0;
			return currentItem.xiList.getCount();
		}	
		public Object getValueAt(int row, int col) {
			XiValue value = new XiValue();
			// Each call returns a new XiValue; its strikeout flag copies the row's rejected mark
			// for the renderers.
			if(currentItem != null && currentItem.xiList.getCount() > row) {
				value.strikeout = currentItem.xiList.getItem(row).rejected;
				Data.XiItem item = currentItem.xiList.getItem(row);
				switch(col) {
					case 0:
						// Row numbers are shown starting at 1.
						value.valueString = (new Integer(row + 1)).toString();
						break;
					case 1:
						value.valueString = Global.tToStr(item.t);
						break;
					case 2:
						value.valueString = (new Integer((int) item.v)).toString();
						break;
					case 3:
						value.valueString = (new Integer((int) item.x)).toString();
						break;
					case 4: //Доля от максимального значения, в процентах.
						// The bar value is this row's X as a percentage of the largest X in the
						// series: X 45 with maximum 60 gives 75. A maximum of 0 leaves valueFloat
						// at its default.
						float max = currentItem.xiList.getMaxX();
						if(max != 0)
							value.valueFloat = 100 * item.x / max;
						break;
					default:
				}
			}
			return value;
		}		
		public String getColumnName(int col) {
			return Global.getResourceText(columnIndexes[col]);	
		}
	}
	
	/**
	 * Handles a first-level edit that supplies a new measurement time _t. Zero or negative times,
	 * a missing current record or missing factors leave everything unchanged.
	 */
	private void firstLevelEdited(ActionEvent e, double _t) {
		if(currentItem == null) //На всякий случай...
			return;
		//Будем трактовать нулевые времена измеверения как отсутствие измерения.
		if(_t <= 0)
			return;
		//Скорость звука в метал (или в контрольном образце).
		double v = 1e3F * (float) currentItem.measureBaseL / _t;
		//Зависимость поправочного коэффициента от прочности.
		Data.CFactors factors = (Data.CFactors) currentItem.factors;
		if(factors == null) //На всякий случай...
			return;
		// The speed above is 1000 times the base length divided by the time: base 150 and time 50
		// give 3000.
		double x = 0;
		//Откоректируем прочность (целочисленное деление с округлением).
		x = (50 + (int) (v * factors.k)) / 100;
		// A negative factor gives a negative product, which is clamped to zero.
		if(x < 0)
			x = 0;
		// Both selected rows are read before the tables are refreshed so they can be selected
		// again at the end.
		int xIndex = xTable.getSelectedRow(); //На всякий случай.
		int xiIndex = xiTable.getSelectedRow(); //На всякий случай.
		// A record with no parallels takes the new values directly; otherwise they go to the
		// selected parallel row.
		if(currentItem.xiList.getCount() == 0) {
			currentItem.t = (float) _t;
			currentItem.v = (float) v;
			currentItem.x = (float) x;
			currentItem.firstLevelK = Measure.calculateFirstLevelK(currentItem.getSignal(), (float) _t);
		}
		else {
			//Мы работаем с одним из параллельных измерений.
			currentItem.xiList.getItem(xiIndex).t = (float) _t;
			currentItem.xiList.getItem(xiIndex).v = (float) v;
			currentItem.xiList.getItem(xiIndex).x = (float) x;
			//Пересчитаем данные по измерению в целом.
			currentItem.x = Measure.calculateSerieResult(currentItem);
			// W is computed from the series result just stored in currentItem.x, so that line must
			// come first.
			currentItem.w = Measure.calculateW(currentItem, currentItem.x);
			currentItem.heterogenous = Measure.calculateHeterogenous(currentItem);
			// The series time is computed before the speed, which is derived from it and the base
			// length.
			currentItem.t = Measure.calculateT(currentItem);
			currentItem.v = Measure.calculateV(currentItem.measureBaseL, currentItem.t);
			currentItem.xiList.getItem(xiIndex).firstLevelK = Measure.calculateFirstLevelK(currentItem.xiList.getItem(xiIndex).getSignal(), currentItem.xiList.getItem(xiIndex).t);
		}
		// Both tables are repainted so the record row and the parallel row show the new values.
		TableModelEvent event = null;
		event = new TableModelEvent(xTableModel);
		xTable.tableChanged(event);
		event = new TableModelEvent(xiTableModel);
		xiTable.tableChanged(event);
		// The record must be reselected first. setCurrentItem resets the xi selection to row 0, so
		// xiIndex is restored afterwards.
		xTable.getSelectionModel().setSelectionInterval(xIndex, xIndex);
		xiTable.getSelectionModel().setSelectionInterval(xiIndex, xiIndex);
		// Reports the recalculation so the data is marked as modified.
		changed();
	}
}
