/*
 * Builds a Swing panel that lists the records of Global.query.eList in a main table. It also shows
 * the selected record's xiList in a second table beside a signal chart, and lets the user edit
 * that record's comments. Selecting a row in the main table calls setCurrentItem, which saves the
 * old record's comments, loads the new record and refreshes the sub-table. Selecting in the
 * sub-table calls refreshSignalChart, which feeds the embedded chart and, while the panel is
 * activated, Global.signalFrame. Both table models read Global state at paint time, including the
 * units index Global.eUnits, so each data change must be followed by a tableChanged call. Edits,
 * deletions and comment typing are reported through the optional Changeable callback.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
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

/**
 * The navigator buttons move or delete records only by changing the main table's selection, so
 * every switch of record passes through xTableSelectionModel_valueChanged.
 */
class EPanel extends JPanel
{
	private static final long serialVersionUID = 7248676251452704756L;

	/**
	 * The indentation of these fields mirrors the component nesting that createPanel and its
	 * helpers build.
	 */
	private JPanel toolBar = new JPanel();
	  private JLabel unitsLabel = new JLabel();
	  private JComboBox unitsComboBox = new JComboBox();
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
	 * Receives changed() calls; setCurrentItem sets it to null for a moment so that loading a
	 * record's comments does not count as an edit.
	 */
	private Changeable onChange = null;
	
	/**
	 * The record whose sub-list fills the sub-table and chart and whose comments are in the text
	 * area; when null, the sub-table reports zero rows.
	 */
	private Data.EItem currentItem = null;
	/**
	 * Set by activated(); refreshSignalChart pushes data to Global.signalFrame only while this is
	 * true.
	 */
	private boolean activated = false;
	
	public EPanel()
	{		
		super();
		// Read before building because the units listener writes the combo box's selected index
		// back into Global.eUnits, and filling the combo box in languageChanged changes that
		// selection.
		int index = Global.eUnits;
		createPanel();
		// Must run after createPanel, since it walks the table columns created there and replaces
		// the empty placeholder items in the combo box.
		languageChanged();
		// Selecting the saved index fires the units listener, which stores it again and repaints
		// both tables.
		unitsComboBox.setSelectedIndex(index);

		// Uses the same value Global.E that this panel passes to setWhat on the chart panel and on
		// the signal frame.
		Global.eFirstLevelEditListener = new FirstLevelEditListener()
		{
			public int getWhat()
			{
				return Global.E;
			}
			
			public void edited(ActionEvent e, double t)
			{
				firstLevelEdited(e, t);
			}
		};
	}
	
	/**
	 * The navigator goes south, the units toolbar north and the nested split panes in the centre;
	 * each region is then filled by its own helper.
	 */
	private void createPanel()
	{
		JPanel panel = this;
		panel.setLayout(new BorderLayout());
		panel.add(navigatorPanel, BorderLayout.SOUTH);
		panel.add(toolBar, BorderLayout.NORTH);
		panel.add(splitPane0, BorderLayout.CENTER);
		
		createNavigatorPanel();
		createToolBar();
		createSplitPane0();
	}
	
	private void createNavigatorPanel()
	{
		JPanel panel = navigatorPanel;
		panel.setLayout(new BorderLayout());
		panel.add(navigator, BorderLayout.WEST);
		createNavigator();
	}
	
	private void createNavigator()
	{
		BzNavigator navigator = this.navigator;
		navigator.setFirstButtonIcon(loadIcon("firstrecord.gif"));
		navigator.setPriorButtonIcon(loadIcon("priorrecord.gif"));
		navigator.setNextButtonIcon(loadIcon("nextrecord.gif"));
		navigator.setLastButtonIcon(loadIcon("lastrecord.gif"));
		navigator.setDeleteButtonIcon(loadIcon("deleterecord.gif"));
		navigator.addFirstButtonActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { navigatorFirstButton_actionPerformed(e); } } );
		navigator.addPriorButtonActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { navigatorPriorButton_actionPerformed(e); } } );
		navigator.addNextButtonActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { navigatorNextButton_actionPerformed(e); } } );
		navigator.addLastButtonActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { navigatorLastButton_actionPerformed(e); } } );
		navigator.addDeleteButtonActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { navigatorDeleteButton_actionPerformed(e); } } );
	}
		
	/**
	 * Returns null when the resource is missing, because ImageIcon throws on a null URL and the
	 * exception is swallowed here.
	 */
	private Icon loadIcon(String fileName)
	{ 
		ImageIcon icon = null;
		try
		{
			icon = new ImageIcon(getClass().getResource("/resources/" + fileName));
		}
		catch(Exception ex)
		{ 
		}
		return icon;
	}
	
	private void createToolBar()
	{
		JPanel toolbar = toolBar;
		toolbar.setLayout(new BoxLayout(toolbar, BoxLayout.X_AXIS));

		// Glue placed before the label pushes the label and the combo box to the right end of the
		// toolbar.
		toolbar.add(Box.createGlue());
		
		toolbar.add(unitsLabel);
		toolbar.add(Box.createHorizontalStrut(4));
		toolbar.add(unitsComboBox);
		createUnitsComboBox();
	}
	
	private void createUnitsComboBox()
	{
		JComboBox combobox = unitsComboBox;
		// The 100-pixel width is also set as the maximum so that BoxLayout does not stretch the
		// combo box across the toolbar.
		Dimension size = combobox.getPreferredSize();
		size.width = 100;
		combobox.setPreferredSize(size);					
		combobox.setMaximumSize(size);					
		// Three empty placeholders hold the index positions; languageChanged replaces them with
		// texts from the resources.
		combobox.addItem("");
		combobox.addItem("");
		combobox.addItem("");
		combobox.setRenderer(new IndexedTextComboBoxRenderer());
		combobox.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { unitsComboBox_actionPerformed(e); } } );
	}
	
	private void unitsComboBox_actionPerformed(ActionEvent e)
	{
		// Both table models pass Global.eUnits to Global.eToStr, so full-table events follow to
		// redraw the value columns in the new units.
		int index = unitsComboBox.getSelectedIndex();
		Global.eUnits = index;
		
		TableModelEvent event = null;
		event = new TableModelEvent(xTableModel);
		xTable.tableChanged(event); 
		event = new TableModelEvent(xiTableModel);
		xiTable.tableChanged(event);
	}
	
	private void createSplitPane0()
	{
		JSplitPane pane = splitPane0;
		pane.setOneTouchExpandable(true);
		pane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// Gives three quarters of any extra height to the tables and chart, and the rest to the
		// comments panel.
		pane.setResizeWeight(.75);					
		pane.setTopComponent(splitPane1);
		pane.setBottomComponent(commentsPanel);
		createSplitPane1();
		createCommentsPanel();
	}
	
	private void createSplitPane1()
	{
		JSplitPane pane = splitPane1;
		pane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		pane.setResizeWeight(.75);					
		pane.setDividerLocation(.75);					
		pane.setOneTouchExpandable(true);
		pane.setBorder(null);
		pane.setLeftComponent(xScrollPane);
		pane.setRightComponent(splitPane2);
		createXScrollPane();
		createSplitPane2();
	}
	
	private void createXScrollPane()
	{
		JScrollPane pane = xScrollPane;
		pane.setViewportView(xTable);
		createXTable();
	}
	
	private void createXTable()
	{
		JTable table = xTable;
		// The model is set first because the column model is built from its eleven columns;
		// indexes 0 to 10 here must match columnIndexes in XTableModel.
		table.setModel(xTableModel);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); 
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		TableColumnModel columnModel = table.getColumnModel();
		columnModel.getColumn(0).setPreferredWidth(80);
		columnModel.getColumn(1).setPreferredWidth(80);
		columnModel.getColumn(2).setPreferredWidth(60);
		columnModel.getColumn(3).setPreferredWidth(150);
		columnModel.getColumn(4).setPreferredWidth(60);
		columnModel.getColumn(5).setPreferredWidth(60);
		columnModel.getColumn(6).setPreferredWidth(40);
		columnModel.getColumn(7).setPreferredWidth(50);
		columnModel.getColumn(8).setPreferredWidth(50);
		columnModel.getColumn(9).setPreferredWidth(130);
		columnModel.getColumn(10).setPreferredWidth(100);

		// One right-aligned renderer is shared by all columns; column 10 is then given its own
		// centred renderer, which replaces the shared one.
		DefaultTableCellRenderer cellRenderer = null;
		cellRenderer = new DefaultTableCellRenderer();
		cellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
		columnModel.getColumn(0).setCellRenderer(cellRenderer);
		columnModel.getColumn(1).setCellRenderer(cellRenderer);
		columnModel.getColumn(2).setCellRenderer(cellRenderer);
		columnModel.getColumn(3).setCellRenderer(cellRenderer);
		columnModel.getColumn(4).setCellRenderer(cellRenderer);
		columnModel.getColumn(5).setCellRenderer(cellRenderer);
		columnModel.getColumn(6).setCellRenderer(cellRenderer);
		columnModel.getColumn(7).setCellRenderer(cellRenderer);
		columnModel.getColumn(8).setCellRenderer(cellRenderer);
		columnModel.getColumn(9).setCellRenderer(cellRenderer);
		columnModel.getColumn(10).setCellRenderer(cellRenderer);
		cellRenderer = new DefaultTableCellRenderer();
		cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		columnModel.getColumn(10).setCellRenderer(cellRenderer);
		// This listener is the only place where a change of main-table selection reaches
		// setCurrentItem.
		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() { public void valueChanged(ListSelectionEvent e) { xTableSelectionModel_valueChanged(e); } } );
	}
	
	private void createSplitPane2()
	{
		JSplitPane pane = splitPane2;
		pane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		pane.setOneTouchExpandable(true);
		// Gives most of the extra height to the chart below the sub-table.
		pane.setResizeWeight(.25);
		pane.setTopComponent(xiScrollPane);
		pane.setBottomComponent(signalChartPanel);
		createXiScrollPane();
		createSignalChartPanel();
	}

	private void createXiScrollPane()
	{
		JScrollPane pane = xiScrollPane;
		pane.setViewportView(xiTable);
		createXiTable();
	}
	
	private void createXiTable()
	{
		JTable table = xiTable;
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); 
		table.setModel(xiTableModel);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		TableColumnModel columnModel = table.getColumnModel();
		columnModel.getColumn(0).setPreferredWidth(30);
		columnModel.getColumn(1).setPreferredWidth(80);
		columnModel.getColumn(2).setPreferredWidth(60);
		columnModel.getColumn(3).setPreferredWidth(60);
		columnModel.getColumn(4).setPreferredWidth(60);

		// These renderers receive the XiValue objects from XiTableModel: column 0 centred, columns
		// 1 to 3 right-aligned, and column 4 drawn by the chart renderer from the value's float.
		XiTableCellRenderer renderer = null;
		renderer = new XiTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.CENTER);
		columnModel.getColumn(0).setCellRenderer(renderer);

		renderer = new XiTableCellRenderer();
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		columnModel.getColumn(1).setCellRenderer(renderer);
		columnModel.getColumn(2).setCellRenderer(renderer);
		columnModel.getColumn(3).setCellRenderer(renderer);

		XiTableChartCellRenderer chartRenderer = null; 
		chartRenderer = new XiTableChartCellRenderer();
		columnModel.getColumn(4).setCellRenderer(chartRenderer);

		table.getSelectionModel().addListSelectionListener(new ListSelectionListener() { public void valueChanged(ListSelectionEvent e) { xiTableSelectionModel_valueChanged(e); } } );
	}
	
	private void createSignalChartPanel()
	{
		SignalChartPanel panel = signalChartPanel;
		// The same Global.E value is passed to Global.signalFrame in refreshSignalChart.
		panel.setWhat(Global.E);
	}
	
	private void createCommentsPanel()
	{
  	JPanel panel = commentsPanel;
  	panel.setLayout(new BorderLayout());
  	panel.add(commentsLabel, BorderLayout.NORTH);
  	panel.add(commentsScrollPane, BorderLayout.CENTER);
  	createCommentsScrollPane();
	}
	
	private void createCommentsScrollPane()
	{
  	JScrollPane pane = commentsScrollPane;
  	pane.setViewportView(commentsTextArea);
  	createCommentsTextArea();
	}
	
	private void createCommentsTextArea()
	{
	  JTextArea area = commentsTextArea;
	  area.setLineWrap(false);
	  // Any change to the comments text calls changed(). Calls to setText also pass through these
	  // listeners, which is why setCurrentItem detaches onChange while it loads text.
	  area.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent e) { commentsTextArea_changeUpdate(e); }
			public void removeUpdate(DocumentEvent e) { commentsTextArea_removeUpdate(e); }
			public void insertUpdate(DocumentEvent e) { commentsTextArea_insertUpdate(e); }
		});
	}
	
	private void commentsTextArea_changeUpdate(DocumentEvent e)
	{
		changed();
	}
	
	private void commentsTextArea_removeUpdate(DocumentEvent e)
	{
		changed();
	}

	private void commentsTextArea_insertUpdate(DocumentEvent e)
	{
		changed();
	}

	public void delete()
	{
		// Walks the query list from its end. It queues the record id of each record and of each of
		// its sub-items into deletedRecordList, then removes that same record from
		// Global.data.eList by identity. For example, two query records with three sub-items each
		// queue eight ids and drop two entries from the data list.
		commentsTextArea.setText("");
		boolean found = false; 
		int i;
		for(i = Global.query.eList.getCount() - 1; i >= 0; i--)
		{
			Data.XItem item = (Data.XItem)Global.query.eList.getItem(i);
			Global.data.deletedRecordList.add(item.recordId);
			int j;
			for(j = item.xiList.getCount() - 1; j >= 0; j--)
				Global.data.deletedRecordList.add(item.xiList.getItem(j).recordId);
			for(j = Global.data.eList.getCount() - 1; j >= 0; j--)
			{
				// Compares by reference and stops after the first match, so each query record
				// removes at most one entry from the data list.
				if (Global.data.eList.getItem(j) == item)
				{
					Global.data.eList.remove(j--);
					found = true;
					break;
				}
			}
		}
		// Returns without clearing the query list, refreshing the table or notifying when no query
		// record was found in Global.data.eList.
		if (!found) return;
		Global.query.eList.clear();
		TableModelEvent tableModelEvent = new TableModelEvent(xTableModel);
		xTable.tableChanged(tableModelEvent);
		changed();
	}
	
	private void changed()
	{
		if (onChange != null) onChange.changed();
	}
	
	public void setOnChange(Changeable onChange)
	{
		this.onChange = onChange;
	}

	/**
	 * Reads rows straight from Global.query.eList on every call, with no cached copy; with no
	 * query it reports zero rows and empty cells.
	 */
	private class XTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = 1102956131862372942L;

		/**
		 * Resource text keys for the headers, in column order. Its length sets the column count,
		 * so adding a column needs a key here, a case in getValueAt, and width and renderer setup
		 * in createXTable.
		 */
		int[] columnIndexes = { 2502, 2503, 2504, 2505, 2510, 2511, 2509, 2513, 2516, 2512, 2514 };
  	
  	public Object getValueAt(int row, int col)
		{
  		if (Global.query == null) return "";
  		Data.EList list = Global.query.eList;
  		// A row at or beyond the list's count yields empty text instead of reading past the list.
  		if (list.getCount() <= row) return "";
  		Data.EItem item = (Data.EItem)list.getItem(row);

  		switch(col)
  		{
  			case 0: return Global.dateToStr(item);
  			case 1: return Global.timeToStr(item);
  			case 2: return Global.numberToStr(item);
  			case 3:
  				// Picks the material id by interface language, ignoring case: english uses
  				// materialEng and russian uses materialRus; any other language shows an empty
  				// cell.
  				if (Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0)
  					return Global.query.materialList.getNameById(item.materialEng);
  				else if (Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0)
  					return Global.query.materialList.getNameById(item.materialRus);
  				else
  					return "";
  			case 4: return Global.tToStr(item.t);
  			// The int cast drops the fraction, so 12.9 shows as 12.
  			case 5: return ((int)item.v) + "";
  			case 6: return Global.eToStr(item.x, Global.eUnits);
  			// Blank for records whose numberInSerie is 0 or 1.
  			case 7: return item.numberInSerie <= 1 ? "" : Global.wToStr(item.w);
  			case 8: return Global.heterogenousToStr(item);
  			case 9: return item.measureBaseL + "";
  			case 10: return Global.measureModeToStr(item.measureMode);
  			default: return "";
  		}
		}
  	
  	public int getColumnCount()
  	{
  		return columnIndexes.length;
  	}
  	
  	public int getRowCount()
  	{
  		if (Global.query == null) return 0;
  		return Global.query.eList.getCount(); 
  	}
  	
  	public String getColumnName(int col)
  	{
  		return Global.getResourceText(columnIndexes[col]);
  	}
	}
	
	/**
	 * Rows come from currentItem.xiList. Each cell is an XiValue that carries the sub-item's
	 * rejected flag as strikeout, plus either a text or a float for the renderers.
	 */
	private class XiTableModel extends AbstractTableModel
	{
		private static final long serialVersionUID = -6304450348084851955L;
		int[] columnIndexes = { 2515, 2510, 2511, 2509, 2509 };
  	
  	public Object getValueAt(int row, int col)
		{
  		XiValue value = new XiValue();
  		if (currentItem != null && currentItem.xiList.getCount() > row)
  		{
  			value.strikeout = currentItem.xiList.getItem(row).rejected;
  			Data.XiItem item = currentItem.xiList.getItem(row);
  			switch(col)
  			{
    			case 0:
    				// Shows one-based numbering, so row 0 displays 1.
    				value.valueString = (row + 1) + "";
    				break;
    				
    			case 1:
    				value.valueString = Global.tToStr(item.t);
    				break; 

    			case 2:
    				value.valueString = ((int)item.v) + "";
    				break; 

    			case 3:
    				value.valueString = Global.eToStr(item.x, Global.eUnits);
    				break; 

    			case 4:
    				float max = currentItem.xiList.getMaxX();
    				// Column 4 is this sub-item's x as a percentage of the list maximum; for
    				// example, x 3 with maximum 12 gives 25. When the maximum is 0, valueFloat
    				// stays at its default.
    				if (max != 0) value.valueFloat = item.x * 100 / max;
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
  		if (currentItem == null) return 0;
   		return currentItem.xiList.getCount();
  	}
  	
  	public String getColumnName(int col)
  	{
  		return Global.getResourceText(columnIndexes[col]);
  	}
	}
	
	private void navigatorFirstButton_actionPerformed(ActionEvent e)
	{
		gotoFirstRecord();
	}

	private void navigatorPriorButton_actionPerformed(ActionEvent e)
	{
		// With no selection the index is -1. The post-decrement tests the old row, so from row 0
		// or no selection nothing happens, while from row 3 row 2 is selected.
		int row = xTable.getSelectionModel().getMinSelectionIndex();
		if (row-- > 0)
			xTable.getSelectionModel().setSelectionInterval(row, row);
	}

	private void navigatorNextButton_actionPerformed(ActionEvent e)
	{
		// The pre-increment turns -1 into 0, so Next with no selection picks the first row when
		// the list is not empty.
		int row = xTable.getSelectionModel().getMinSelectionIndex();
		if (++row < Global.query.eList.getCount())
			xTable.getSelectionModel().setSelectionInterval(row, row);
	}

	private void navigatorLastButton_actionPerformed(ActionEvent e)
	{
		gotoLastRecord();
	}

	private void navigatorDeleteButton_actionPerformed(ActionEvent e)
	{
		// Any exception along the way is swallowed, and the action ends at the point where it was
		// thrown.
		int row = xTable.getSelectionModel().getMinSelectionIndex();
		try
		{
			Data.XItem item = (Data.XItem)Global.query.eList.getItem(row);
			Global.query.eList.remove(row);
	    Global.data.eList.remove(item);
	    if (item != null)
				{
				Global.data.deletedRecordList.add(item.recordId);
				for(int j = item.xiList.getCount() - 1; j >= 0; j--)
					Global.data.deletedRecordList.add(item.xiList.getItem(j).recordId);
				}
	    // Refreshes the table before reselecting, so the new row count is in place. After deleting
	    // the last of three rows, row 2 equals the new count 2 and becomes 1; an emptied list
	    // clears the current item.
	    dataChanged();
	    if (row == Global.query.eList.getCount()) row--;
	    if (row < 0) setCurrentItem(null); else
	      xTable.getSelectionModel().setSelectionInterval(row, row);
	    changed();
		}
		catch(Exception exc)
		{
		}
	}
	
	public void languageChanged()
	{
		commentsLabel.setText(" " + Global.getResourceText(2500));
		unitsLabel.setText(Global.getResourceText(2501));

		// Обновляем заголовок таблицы, не пересоздавая ее и не теряя таким образом размеры столбцов и т.п.
		int col;
		// The model index is looked up for each view column because columns may have been dragged
		// into another order.
		for(col = xTable.getColumnCount() - 1; col >= 0; col--)
		{
			int index = xTable.getColumnModel().getColumn(col).getModelIndex();			
			xTable.getColumnModel().getColumn(col).setHeaderValue(xTableModel.getColumnName(index));
		}

		for(col = xiTable.getColumnCount() - 1; col >= 0; col--)
		{
			int index = xiTable.getColumnModel().getColumn(col).getModelIndex();			
			xiTable.getColumnModel().getColumn(col).setHeaderValue(xiTableModel.getColumnName(index));
		}
		
		// Removing the items clears the selection, so the index is kept and restored. Restoring
		// fires the units listener.
		int index = unitsComboBox.getSelectedIndex();
		unitsComboBox.removeAllItems();
		unitsComboBox.addItem(Global.getResourceText(2506));
		unitsComboBox.addItem(Global.getResourceText(2507));
		unitsComboBox.addItem(Global.getResourceText(2508));
		unitsComboBox.setSelectedIndex(index);
		
		// Cell texts such as material names depend on the language, so both tables are fully
		// refreshed.
		TableModelEvent tableModelEvent = null;
		tableModelEvent = new TableModelEvent(xTableModel);
		xTable.tableChanged(tableModelEvent);
		tableModelEvent = new TableModelEvent(xiTableModel);
		xiTable.tableChanged(tableModelEvent);
		signalChartPanel.languageChanged();		
	}
	
	public void clear()
	{
		// Only the text area is emptied; the empty text reaches currentItem on the next
		// setCurrentItem or commitData while that record is still current.
		commentsTextArea.setText("");
	}
	
	public void gotoFirstRecord()
	{
		// Selecting row 0 reaches setCurrentItem through the selection listener; an empty table
		// produces no selection event, so the current item is cleared directly.
		if (xTable.getRowCount() > 0)	
			xTable.getSelectionModel().setSelectionInterval(0, 0);
		else
			setCurrentItem(null);
	}

	public void gotoLastRecord()
	{
		// Does nothing when the query list is empty.
		int row = Global.query.eList.getCount() - 1;
		if (row >= 0)
			xTable.getSelectionModel().setSelectionInterval(row, row);
	}
	
	public void dataChanged()
	{
		// Refreshes only the main table; the sub-table follows when the selection changes.
		TableModelEvent tableModelEvent = null;
		tableModelEvent = new TableModelEvent(xTableModel);
		xTable.tableChanged(tableModelEvent);
	}
	
	private void xTableSelectionModel_valueChanged(ListSelectionEvent e)
	{
		// Waits until the selection stops adjusting. An index of -1, or one past the list, gives a
		// null item, and the navigator receives that index with the list count.
		if (e.getValueIsAdjusting()) return;
		ListSelectionModel model = (ListSelectionModel)e.getSource();
		int index = model.getMinSelectionIndex();
		Data.Item item = null;
		if (index >= 0 && index < Global.query.eList.getCount())
			item = Global.query.eList.getItem(index);
		setCurrentItem(item);
		navigator.applyPosition(index,  Global.query.eList.getCount());
	}
	
	private void xiTableSelectionModel_valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting()) return;
		refreshSignalChart();
	}
	
	public void setCurrentItem(Data.Item item)
	{
		// Отключаем уведомление об изменениях, пока в поле загружается комментарий новой записи
		Changeable onChange = this.onChange;		
		this.onChange = null;
		
		// The old record's comments must be saved before currentItem is replaced, or the text
		// would be stored into the wrong record.
		if (currentItem != null) currentItem.comments = commentsTextArea.getText();
		currentItem = (Data.EItem)item;
		commentsTextArea.setText(currentItem == null ? "" : currentItem.comments);
		commentsTextArea.setCaretPosition(0);
		this.onChange = onChange;
		
		// A full refresh clears the sub-table's selection, so selecting row 0 afterwards fires its
		// listener and refreshes the chart, even if row 0 was selected before.
		TableModelEvent tableModelEvent = new TableModelEvent(xiTableModel);
		xiTable.tableChanged(tableModelEvent);
		if (currentItem == null) navigator.applyPosition(0, 0);
		xiTable.getSelectionModel().setSelectionInterval(0, 0);
		// Chart editing is allowed only for a record that has factors.
		signalChartPanel.setEditEnabled(false);
		if (currentItem != null) signalChartPanel.setEditEnabled(currentItem.factors != null);
	}
	
	public void commitData()
	{
		// Lets callers store the typed comments into the current record without switching records.
		if (currentItem != null) currentItem.comments = commentsTextArea.getText();
	}
	
	public void activated(boolean activated)
	{
		this.activated = activated;
		// Activating the panel resends the current data to the signal frame; deactivating only
		// stops further updates to it.
		if (activated && Global.signalFrame != null) refreshSignalChart();
	}

	private void refreshSignalChart()
	{
		// The index stays -1 for single-measurement records or when nothing is current. For a
		// series, the selected sub-row is sent so that one sub-item is shown.
		int index = -1;
		if (currentItem != null && currentItem.numberInSerie > 1)
			index = xiTable.getSelectionModel().getMinSelectionIndex();
		if (activated && Global.signalFrame != null)
		{		
		  Global.signalFrame.setWhat(Global.E);
		  Global.signalFrame.setData(currentItem, index);
		  boolean editEnabled = false;
		  if (currentItem != null) editEnabled = currentItem.factors != null;
      Global.signalFrame.setEditEnabled(editEnabled);
		}
		signalChartPanel.setData(currentItem, index);
	}
	
	/**
	 * Редактирование сигнала при ручном определении первого энергетического уровня.
	 */
	private void firstLevelEdited(ActionEvent e, double t)
	{
		if (currentItem == null) return;

		// Nonpositive times are ignored, which also avoids dividing by zero below.
		if (t <= 0) return;
		// For example, measureBaseL 100 and t 50 give v = 1000 * 100 / 50 = 2000.
		double v = 1000.0F * currentItem.measureBaseL / t;
		Data.EFactors factors = (Data.EFactors)currentItem.factors; 
		if (factors == null) return;
		double x = 0;
		// x = 0.00001 * v² * gamma / (9.81 * phi), and it is 0 when phi is 0. With v 2000, gamma 1
		// and phi 1: 0.00001 * 4000000 / 9.81 ≈ 4.08. Negative results are clamped to 0.
		if (factors.phi == 0)
			x = 0;
		else
			x = 0.00001F * (float)Math.pow(v, 2) * factors.gamma / (9.81F * factors.phi);
		if (x < 0) x = 0;
		
	  // Both selections are read now because the full refreshes below clear them; they are
	  // restored afterwards.
	  int xIndex = xTable.getSelectedRow();
	  int xiIndex = xiTable.getSelectedRow();

		// A record without sub-items takes t, v, x and firstLevelK directly. Otherwise the
		// selected sub-item is updated and the record's totals are recomputed from the series.
		if (currentItem.xiList.getCount() == 0)
		{
		  currentItem.t = (float)t;
		  currentItem.v = (float)v;
		  currentItem.x = (float)x;
		  currentItem.firstLevelK = Measure.calculateFirstLevelK(currentItem.getSignal(), (float)t);
		}
		else
		{
		  currentItem.xiList.getItem(xiIndex).t = (float)t;
		  currentItem.xiList.getItem(xiIndex).v = (float)v;
		  currentItem.xiList.getItem(xiIndex).x = (float)x;
		  // The order matters: x is recomputed first, because calculateW receives the new x.
		  currentItem.x = Measure.calculateSerieResult(currentItem);
		  currentItem.w = Measure.calculateW(currentItem, currentItem.x);
		  currentItem.heterogenous = Measure.calculateHeterogenous(currentItem);

		  // The record's t and v are then derived from the series, and v follows from measureBaseL
		  // and that t.
		  currentItem.t = Measure.calculateT(currentItem);
		  currentItem.v = Measure.calculateV(currentItem.measureBaseL, currentItem.t);

		  currentItem.xiList.getItem(xiIndex).firstLevelK = Measure.calculateFirstLevelK(currentItem.xiList.getItem(xiIndex).getSignal(), currentItem.xiList.getItem(xiIndex).t);
		}
	  TableModelEvent tableModelEvent = new TableModelEvent(xTableModel);
	  xTable.tableChanged(tableModelEvent);
	  tableModelEvent = new TableModelEvent(xiTableModel);
	  xiTable.tableChanged(tableModelEvent);
		xTable.getSelectionModel().setSelectionInterval(xIndex, xIndex);
		xiTable.getSelectionModel().setSelectionInterval(xiIndex, xiIndex);
		// Reports the edit so that the owner of onChange sees the changed values.
		changed();
	}
}
