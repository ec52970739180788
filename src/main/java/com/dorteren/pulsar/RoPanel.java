/*
 * Shows the records of the current query in a table and lets the user browse, delete and annotate
 * them. The series measurements of the selected record appear in a second table, and that record's
 * signal goes to a chart. Selecting a row in the record table calls setCurrentItem, which saves
 * the comments of the outgoing record and loads those of the incoming one. It then refreshes the
 * series table and selects its first row, whose listener pushes the data to the chart panel and,
 * while the tab is active, to Global.signalFrame. The panel shares state through Global:
 * query.roList is what is shown, data.roList and data.deletedRecordList receive deletions, and
 * roUnits picks the number format. Edits made in the chart arrive through the first-level edit
 * listener this panel registers in Global. They recompute values on the current record, and every
 * change to the data or the comments is reported through the onChange callback.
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
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Swing panel for one tab; its constructor registers a global listener for first-level edits, so
 * creating a second instance replaces the first one's registration.
 */
class RoPanel extends JPanel {
    
    private static final long serialVersionUID = 6829560898415584830L;
    
    //======================================================================================
    //=== Свойства
    //======================================================================================
    private JPanel toolBar = new JPanel();
    /**
     * Label and combo box for choosing the units; the selected index is mirrored in
     * Global.roUnits, which both table models read when formatting values.
     */
    private JLabel unitsLabel = new JLabel();
    private JComboBox unitsComboBox = new JComboBox();

	private JSplitPane splitPane0 = new JSplitPane();
    private JSplitPane splitPane1 = new JSplitPane();
    private JSplitPane splitPane2 = new JSplitPane();
    private JScrollPane xScrollPane = new JScrollPane();
    private JTable xTable = new JTable();
    /**
     * Row model of the record table, read straight from Global.query.roList on every call.
     */
    private XTableModel xTableModel = new XTableModel();
    private JScrollPane xiScrollPane = new JScrollPane();
    private JTable xiTable = new JTable();
    /**
     * Row model of the series table; it reads the series list of currentItem, so it must be
     * refreshed whenever currentItem changes.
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
     * Receives changed() notifications; setCurrentItem sets it to null for a moment so that
     * loading comments text does not count as a user edit.
     */
    private Changeable onChange = null;
    
    /**
     * Record whose comments and series are on screen; null when nothing is selected or the list is
     * empty.
     */
    private Data.RoItem currentItem = null;
    
    /**
     * Set through activated(); while false, refreshSignalChart updates only the embedded chart and
     * leaves Global.signalFrame alone.
     */
    private boolean activated = false;
    
    //======================================================================================
    //=== Конструктор
    //======================================================================================
    public RoPanel() {
        // The saved value is read before the panel is built, because filling the units combo box
        // fires its action listener, which writes the combo's current index into Global.roUnits.
        int u = Global.roUnits;
        createPanel();
        languageChanged();
        // languageChanged refills the combo box and restores the index it found, which is not the
        // saved one, so the saved value has to be applied after it.
        this.unitsComboBox.setSelectedIndex(u); // !!! после languageChanged()
        // Registers this panel globally as the receiver of first-level edits. The value Global.RO
        // matches the one passed to the chart panel and the signal frame.
        Global.roFirstLevelEditListener = new FirstLevelEditListener() {
            public int getWhat() {
                return Global.RO;
            }
            public void edited(ActionEvent e, double t) {
                firstLevelEdited(e, t);
            } 
        };
    }

    //======================================================================================
    //=== Создание панели
    //======================================================================================
    /**
     * Создание панели
     */
    private void createPanel () {
        // Components are placed into their regions first and then configured by the create
        // methods; the same pattern repeats in every create method below.
        JPanel panel0 = this;
        panel0.setLayout (new BorderLayout ());
        panel0.add (this.navigatorPanel, BorderLayout.SOUTH);
        panel0.add (this.toolBar, BorderLayout.NORTH);
        panel0.add (this.splitPane0, BorderLayout.CENTER);
        createNavigatorPanel ();
        createToolBar ();
        createSplitPane0 ();
    }
    
    /**
     * Создание панели навигации
     */
    private void createNavigatorPanel () {
        JPanel panel0 = this.navigatorPanel;
        panel0.setLayout (new BorderLayout ());
        panel0.add (this.navigator, BorderLayout.WEST);
        createNavigator ();
    }

    /**
     * Создание навигатора для перемещения по списку результатов измерений
     */
    private void createNavigator () {
        BzNavigator navigator0 = this.navigator;
        // loadIcon yields null when a resource cannot be loaded, so a missing image leaves that
        // button without an icon instead of failing construction.
        navigator0.setFirstButtonIcon(loadIcon("firstrecord.gif"));
        navigator0.setPriorButtonIcon(loadIcon("priorrecord.gif"));
        navigator0.setNextButtonIcon(loadIcon("nextrecord.gif"));
        navigator0.setLastButtonIcon(loadIcon("lastrecord.gif"));
        navigator0.setDeleteButtonIcon(loadIcon("deleterecord.gif"));
        // Each navigator button forwards to a handler method below, keeping the navigation logic
        // in one place.
        navigator0.addFirstButtonActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                navigatorFirstButton_actionPerformed (e);
            }
        });
        navigator0.addPriorButtonActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                navigatorPriorButton_actionPerformed (e);
            }
        });
        navigator0.addNextButtonActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                navigatorNextButton_actionPerformed (e);
            }
        });
        navigator0.addLastButtonActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                navigatorLastButton_actionPerformed (e);
            }
        });
        navigator0.addDeleteButtonActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                navigatorDeleteButton_actionPerformed (e);
            }
        });
    }
    
    /**
     * Загрузка иконки из ресурсов
     */
    private Icon loadIcon (String name) {
        ImageIcon icon = null;
        // Icons are looked up under /resources on the class path; if the resource is absent the
        // ImageIcon constructor fails, the exception is swallowed and null is returned.
        try { icon = new ImageIcon (getClass().getResource("/resources/" + name)); }
        catch (Exception e) {}
        return icon;
    }
    
    private void createToolBar () {
        JPanel panel0 = this.toolBar;
        // The leading glue takes up the free width, which pushes the label and the combo box to
        // the right edge of the bar.
        panel0.setLayout (new BoxLayout (panel0, BoxLayout.X_AXIS));
        panel0.add (Box.createGlue ());
        panel0.add (this.unitsLabel);
        panel0.add (Box.createHorizontalStrut (4));
        panel0.add (this.unitsComboBox);
        createUnitsComboBox ();
    }

    /**
     * Создание списка для выбора единиц измерения
     */
    private void createUnitsComboBox () {
        JComboBox comboBox0 = this.unitsComboBox;
        Dimension dimension = comboBox0.getPreferredSize();
        // Setting both the preferred and the maximum size to the same 100-pixel width stops
        // BoxLayout from stretching the combo box across the bar.
        dimension.width = 100;
        comboBox0.setPreferredSize(dimension);
        comboBox0.setMaximumSize(dimension);
        // Three empty placeholders; languageChanged replaces them with resource texts and must add
        // the same number of items so that saved indexes stay valid.
        comboBox0.addItem("");
        comboBox0.addItem("");
        comboBox0.addItem("");
        comboBox0.setRenderer(new IndexedTextComboBoxRenderer());
        comboBox0.addActionListener (new ActionListener () {
            public void actionPerformed (ActionEvent e) {
                unitsComboBox_actionPerformed (e);
            }
        });
    }

    /**
     * Called on every selection change, including those caused by languageChanged: removeAllItems
     * passes through index -1 and the first addItem through 0, and each of these lands here before
     * the saved index is restored.
     */
    private void unitsComboBox_actionPerformed (ActionEvent e) {
        int u = this.unitsComboBox.getSelectedIndex();
        Global.roUnits = u;
        TableModelEvent tableEvent = null;
        // A TableModelEvent built with only a source means all rows changed while the columns stay
        // the same. The tables therefore redraw every cell with the new units, and the widths and
        // renderers are kept.
        tableEvent = new TableModelEvent(this.xTableModel);
        this.xTable.tableChanged(tableEvent);
        tableEvent = new TableModelEvent(this.xiTableModel);
        this.xiTable.tableChanged(tableEvent);
    }

    /**
     * Создание разделительной линии
     */
    private void createSplitPane0 () {
        JSplitPane splitPane0 = this.splitPane0;
		splitPane0.setOrientation (JSplitPane.VERTICAL_SPLIT);
        // The resize weight gives the upper part three quarters of any extra height, with the
        // comments area taking the rest.
        splitPane0.setDividerLocation (0.75d);
        splitPane0.setResizeWeight (0.75d);
        splitPane0.setOneTouchExpandable (true);
        splitPane0.setTopComponent (this.splitPane1);
        splitPane0.setBottomComponent (this.commentsPanel);
        createSplitPane1 ();
        createCommentsPanel ();
	}
    
    /**
     * Создание разделительной линии
     */
	private void createSplitPane1 () {
        JSplitPane splitPane1 = this.splitPane1;
		splitPane1.setOrientation (JSplitPane.HORIZONTAL_SPLIT);
        // The record table on the left receives three quarters of any extra width; the series
        // table and chart share the rest.
        splitPane1.setResizeWeight (0.75d);
        splitPane1.setDividerLocation (0.75d);
        splitPane1.setOneTouchExpandable (true);
        splitPane1.setBorder (null);
        splitPane1.setLeftComponent (this.xScrollPane);
        splitPane1.setRightComponent (this.splitPane2);
        createXScrollPane ();
        createSplitPane2 ();
	}

    /**
     * Создание области с таблицей записей
     */
    private void createXScrollPane () {
        JScrollPane xScrollPane0 = this.xScrollPane;
        xScrollPane0.setViewportView (this.xTable);
        createXTable ();
    }

    /**
     * Создание таблицы записей
     */
    private void createXTable () {
        JTable xTable0 = this.xTable;
        xTable0.setModel(this.xTableModel);
        // With automatic resizing off, the preferred widths below are kept as they are, and the
        // scroll pane scrolls horizontally when the columns are wider than the view.
        xTable0.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        xTable0.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumnModel columnModel;
        columnModel = xTable0.getColumnModel();
        // The column positions here must match the switch cases in XTableModel.getValueAt, which
        // use the same order 0 to 10.
        columnModel.getColumn( 0).setPreferredWidth( 80); // Date
        columnModel.getColumn( 1).setPreferredWidth( 80); // Time
        columnModel.getColumn( 2).setPreferredWidth( 60); // Num
        columnModel.getColumn( 3).setPreferredWidth(150); // Substance
        columnModel.getColumn( 4).setPreferredWidth( 60); // T
        columnModel.getColumn( 5).setPreferredWidth( 60); // V
        columnModel.getColumn( 6).setPreferredWidth( 40); // X    
        columnModel.getColumn( 7).setPreferredWidth( 50); // W    
        columnModel.getColumn( 8).setPreferredWidth( 50); // K
        columnModel.getColumn( 9).setPreferredWidth(130); // Base length         
        columnModel.getColumn(10).setPreferredWidth(100); // Measure Method
        // A single right-aligned renderer is shared by every column; column 10 is then given its
        // own centred renderer, which replaces the shared one for that column only.
        DefaultTableCellRenderer cellRenderer = null; 
        cellRenderer = new DefaultTableCellRenderer();
        cellRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
        columnModel.getColumn( 0).setCellRenderer(cellRenderer); // Date
        columnModel.getColumn( 1).setCellRenderer(cellRenderer); // Time
        columnModel.getColumn( 2).setCellRenderer(cellRenderer); // Num
        columnModel.getColumn( 3).setCellRenderer(cellRenderer); // Substance
        columnModel.getColumn( 4).setCellRenderer(cellRenderer); // T
        columnModel.getColumn( 5).setCellRenderer(cellRenderer); // V
        columnModel.getColumn( 6).setCellRenderer(cellRenderer); // X    
        columnModel.getColumn( 7).setCellRenderer(cellRenderer); // W    
        columnModel.getColumn( 8).setCellRenderer(cellRenderer); // K
        columnModel.getColumn( 9).setCellRenderer(cellRenderer); // Base length         
        columnModel.getColumn(10).setCellRenderer(cellRenderer); // Measure Method
        cellRenderer = new DefaultTableCellRenderer();
        cellRenderer.setHorizontalAlignment(SwingConstants.CENTER);
        columnModel.getColumn(10).setCellRenderer(cellRenderer); // Measure Method
        // The selection listener is what drives currentItem, so every selection change, including
        // one made by code, reloads the comments, the series table and the chart.
        xTable0.getSelectionModel().addListSelectionListener (new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                xTableSelectionModel_valueChanged (event);
            }
        });
    }

    /**
     * Создание разделительной линии панели
     */
    private void createSplitPane2 () {
        JSplitPane splitPane2 = this.splitPane2;
		splitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        splitPane2.setOneTouchExpandable (true);
        // The series table gets a quarter of any extra height and the chart below it the remaining
        // three quarters.
        splitPane2.setResizeWeight (0.25d);
        splitPane2.setTopComponent(this.xiScrollPane);
        splitPane2.setBottomComponent(this.signalChartPanel);
        createXiScrollPane ();
        createSignalChartPanel ();
	}

    /**
     * Создание области с таблицей измерений серии
     */
    private void createXiScrollPane () {
        JScrollPane xiScrollPane0 = this.xiScrollPane;
        xiScrollPane0.setViewportView(this.xiTable);
        createXiTable ();
    }

    /**
     * Создание таблицы измерений серии
     */
    private void createXiTable () {
        JTable xiTable0 = this.xiTable;
        xiTable0.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        xiTable0.setModel(this.xiTableModel);
        xiTable0.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableColumnModel model;
        TableColumn column;
        model = xiTable0.getColumnModel();
        // Widths follow the XiTableModel column order: series number, then the three value
        // columns, then the bar column.
        column = model.getColumn(0); column.setPreferredWidth( 30);
        column = model.getColumn(1); column.setPreferredWidth( 60);
        column = model.getColumn(2); column.setPreferredWidth( 60);
        column = model.getColumn(3); column.setPreferredWidth(100);
        column = model.getColumn(4); column.setPreferredWidth(100);
        XiTableCellRenderer renderer;
        // Separate renderer instances are used for the centred column and for the right-aligned
        // columns because the alignment is set on the instance.
        renderer = new XiTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.CENTER);
        model.getColumn(0).setCellRenderer(renderer);
        renderer = new XiTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);
        model.getColumn(1).setCellRenderer(renderer); // T
        model.getColumn(2).setCellRenderer(renderer); // V
        model.getColumn(3).setCellRenderer(renderer); // X
        XiTableChartCellRenderer chartCellRenderer;
        chartCellRenderer = new XiTableChartCellRenderer();
        // The last column gets a chart renderer; its cells carry valueFloat, the value as a
        // percentage of the series maximum.
        model.getColumn(4).setCellRenderer(chartCellRenderer);
        xiTable0.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                xiTableSelectionModel_valueChanged (event);
            }
        });
    }
    
    /**
     * Создание панели графика сигнала
     */
    private void createSignalChartPanel () {
        SignalChartPanel signalChartPanel0 = this.signalChartPanel;
        // The chart is tagged with Global.RO, the same value that refreshSignalChart gives to
        // Global.signalFrame and that the registered first-level edit listener reports.
        signalChartPanel0.setWhat(Global.RO);
    }

    /**
     * Создание панели комментариев к записи
     */
    private void createCommentsPanel () {
        JPanel commentsPanel0 = this.commentsPanel;
        commentsPanel0.setLayout (new BorderLayout ());
        commentsPanel0.add (this.commentsLabel, BorderLayout.NORTH);
        commentsPanel0.add (this.commentsScrollPane, BorderLayout.CENTER);
        createCommentsScrollPane ();
    }

    /**
     * Создание области с полем редактирования
     */
    private void createCommentsScrollPane () {
        JScrollPane scrollPane0 = this.commentsScrollPane;
        scrollPane0.setViewportView (this.commentsTextArea);
        createCommentsTextArea ();
    }

    /**
     * Создание поля редактирования
     */
    private void createCommentsTextArea () {
        JTextArea textArea0 = this.commentsTextArea;
        // Lines are not wrapped, so long comment lines scroll horizontally inside the scroll pane.
        textArea0.setLineWrap (false);
        // Every document change, whether typed or set by code, ends in changed(); setCurrentItem
        // suppresses this by clearing onChange, but clear() and delete() do not.
        textArea0.getDocument().addDocumentListener (new DocumentListener () {
            public void changedUpdate (DocumentEvent e) {
                commentsTextArea_changeUpdate (e);
            }
            public void removeUpdate (DocumentEvent e) {
                commentsTextArea_removeUpdate (e);
            }
            public void insertUpdate (DocumentEvent e) {
                commentsTextArea_insertUpdate (e);
            }
        });
    }

    /**
     * All three document callbacks only report that the form changed; what was edited is not
     * inspected.
     */
    private void commentsTextArea_changeUpdate (DocumentEvent e) {
        changed ();
    }

    private void commentsTextArea_removeUpdate (DocumentEvent e) {
        changed ();
    }

    private void commentsTextArea_insertUpdate (DocumentEvent e) {
        changed ();
    }
    
    //======================================================================================
    //=== Методы
    //======================================================================================
    public void delete () {
        // Clearing the text first keeps the comments of the outgoing record from being saved back
        // when the selection disappears; with onChange set this also fires changed().
        this.commentsTextArea.setText("");
        boolean deleted = false;
        for (int k = Global.query.roList.getCount() - 1; k >= 0; k--) {
            Data.XItem ro = (Data.XItem)Global.query.roList.getItem(k);
            Global.data.deletedRecordList.add(ro.recordId);
            for (int i = ro.xiList.getCount() - 1; i >= 0; i--) {
                Global.data.deletedRecordList.add(ro.xiList.getItem(i).recordId);
            }
            for (int i = Global.data.roList.getCount() - 1; i >= 0; i--) {
                if (Global.data.roList.getItem(i) == ro) {
                    Global.data.roList.remove(i--); deleted = true;
                    break;
                }
            }
        }
        if (deleted) {
            Global.query.roList.clear();
            TableModelEvent tableEvent = new TableModelEvent(this.xTableModel);
            this.xTable.tableChanged(tableEvent);
            changed();
        }
    }

    /**
     * Вызов обработчика изменения данных формы
     */
    private void changed () {
        // A null callback makes this a no-op, which is what lets setCurrentItem load text without
        // marking the form as changed.
        if (this.onChange != null) this.onChange.changed();
    }
    
    /**
     * Установка обработчика изменения данных формы
     */
    public void setOnChange(Changeable value) {
        this.onChange = value;
    }
    
    //======================================================================================
    //=== Навигатор
    private void navigatorFirstButton_actionPerformed (ActionEvent e) {
        gotoFirstRecord();
    }

    private void navigatorPriorButton_actionPerformed (ActionEvent e) {
        // getMinSelectionIndex returns -1 when nothing is selected. The post-decrement compares
        // the old value, so row 0 or no selection does nothing, while a selection on row 3 moves
        // to row 2.
        int i = this.xTable.getSelectionModel().getMinSelectionIndex();
        if (i-- > 0) this.xTable.getSelectionModel().setSelectionInterval(i, i);        
    }

    private void navigatorNextButton_actionPerformed (ActionEvent e) {
        // With no selection i is -1 and the pre-increment makes it 0, so Next selects the first
        // row; on the last row, for example i = 4 with 5 rows, 5 is not less than 5 and nothing
        // happens.
        int i = this.xTable.getSelectionModel().getMinSelectionIndex();
        if (++i < Global.query.roList.getCount())
            this.xTable.getSelectionModel().setSelectionInterval(i, i);
    }

    private void navigatorLastButton_actionPerformed (ActionEvent e) {
        gotoLastRecord();
    }

    private void navigatorDeleteButton_actionPerformed (ActionEvent e) {
    	// Deletes only the selected record: it is removed from both lists and its id and series
    	// ids are queued. Any exception, for instance from a missing selection, ends the handler
    	// silently.
    	int i = this.xTable.getSelectionModel().getMinSelectionIndex();
    	try {
    		Data.XItem ro = (Data.XItem)Global.query.roList.getItem(i);
    		Global.query.roList.remove(i);
    		Global.data.roList.remove(ro);
    		if (ro != null) {
	    		Global.data.deletedRecordList.add(ro.recordId);
	            for (int k = ro.xiList.getCount() - 1; k >= 0; k--) {
	                Global.data.deletedRecordList.add(ro.xiList.getItem(k).recordId);
	            }
    		}
            // The table must learn the new row count before a row is selected; the full refresh
            // also clears the old selection.
            dataChanged();
    		// Keeps the same row index so the next record moves into view, or steps back when the
    		// last row was removed. With 3 rows, deleting row 2 leaves 2 rows and selects row 1;
    		// deleting the only row gives -1 and clears the current item.
    		if (i == Global.query.roList.getCount()) i--;
    		if (i < 0) {
    			setCurrentItem(null);
    		} else {
    			this.xTable.getSelectionModel().setSelectionInterval(i, i);
    		}
            changed();
    	} catch (Exception e1) {}
    }

    //======================================================================================
    //=== Обновление данных на форме в соответствии с изменениями в языковой версии ресурсов
    //======================================================================================
    public void languageChanged () {
        // Labels and headers are read from the resource texts under fixed ids, so switching the
        // language only requires calling this method again.
        this.commentsLabel.setText(" " + Global.getResourceText(2600)); // Comments
        this.unitsLabel.setText(Global.getResourceText(2601)); // Units
        int i, j;
        // getModelIndex maps each view column back to its model column, so headers stay correct
        // even after the user drags columns into a different order.
        for (i = xTable.getColumnCount() - 1; i >= 0; i--) {
	    	j = xTable.getColumnModel().getColumn(i).getModelIndex();
	    	TableColumn column = xTable.getColumnModel().getColumn(i);
	    	column.setHeaderValue(this.xTableModel.getColumnName(j));
		}
        for (i = xiTable.getColumnCount() - 1; i >= 0; i--) {
	    	j = xiTable.getColumnModel().getColumn(i).getModelIndex();
	    	TableColumn column = xiTable.getColumnModel().getColumn(i);
	    	column.setHeaderValue(this.xiTableModel.getColumnName(j));
		}
        // UnitsComboBox
        int u = this.unitsComboBox.getSelectedIndex();
        this.unitsComboBox.removeAllItems();
        this.unitsComboBox.addItem(Global.getResourceText(2605));
        this.unitsComboBox.addItem(Global.getResourceText(2606));
        this.unitsComboBox.addItem(Global.getResourceText(2607));
        this.unitsComboBox.setSelectedIndex(u);
        // Update Tables
        TableModelEvent tableEvent = null;
        // Cell texts depend on the language as well, since the substance column picks a name by
        // language, so both tables are redrawn completely.
        tableEvent = new TableModelEvent(this.xTableModel);
        this.xTable.tableChanged(tableEvent);
        tableEvent = new TableModelEvent(this.xiTableModel);
        this.xiTable.tableChanged(tableEvent);
        // SignalChartPanel
        this.signalChartPanel.languageChanged ();
    }

    //======================================================================================
    //=== Очистка формы
    //======================================================================================
    public void clear() {
        // Only the comments text is cleared; the tables keep showing whatever Global.query holds.
        this.commentsTextArea.setText("");
    }
    
    //======================================================================================
    //=== Выделение первой записи
    //======================================================================================
    public void gotoFirstRecord () {
        // On an empty table the current item is cleared explicitly, because selecting nothing
        // would not fire the selection listener.
        if (this.xTable.getRowCount() > 0) 
            this.xTable.getSelectionModel().setSelectionInterval(0, 0);
        else
            setCurrentItem(null);
    }
    
    //======================================================================================
    //=== Выделение последней записи
    //======================================================================================
    public void gotoLastRecord () {
        // Unlike gotoFirstRecord, this does nothing on an empty list and leaves the current item
        // as it is.
        int i = Global.query.roList.getCount() - 1;
        if (i >= 0) this.xTable.getSelectionModel().setSelectionInterval(i, i);        
    }
    
    //======================================================================================
    //=== Обновление таблицы записей
    //======================================================================================
    public void dataChanged () {
        // Redraws only the record table. A full-table event also makes JTable clear its selection,
        // so callers that need a row selected must select it again afterwards.
        TableModelEvent tableEvent = null;
        tableEvent = new TableModelEvent(this.xTableModel);
        this.xTable.tableChanged(tableEvent);
    }
    
    //======================================================================================
    //=== Обработчик события изменения активной записи
    //======================================================================================
    private void xTableSelectionModel_valueChanged (ListSelectionEvent event) { 
        // Intermediate events during a drag are skipped; only the final selection loads a record.
        if (event.getValueIsAdjusting()) return;
        ListSelectionModel selectionModel = (ListSelectionModel) event.getSource();
        // -1 when the selection is empty, in which case ro stays null and the panel shows no
        // record; the navigator still receives -1 together with the row count.
        int i = selectionModel.getMinSelectionIndex();
        Data.Item ro = null;
        if (i >= 0 && i < Global.query.roList.getCount()) 
            ro = Global.query.roList.getItem(i);
        setCurrentItem (ro);
        this.navigator.applyPosition (i, Global.query.roList.getCount());
    }

    //======================================================================================
    //=== Обработчик события изменения выделенного измерения серии
    //======================================================================================
    private void xiTableSelectionModel_valueChanged (ListSelectionEvent event) { 
        // Like the record table, the chart is refreshed only once the selection has settled.
        if (!event.getValueIsAdjusting()) refreshSignalChart();
    }
    
    //======================================================================================
    //=== Текущая запись
    //======================================================================================
    public void setCurrentItem (Data.Item value) {
        // The order matters: the outgoing record must take the text area's contents before the
        // area is overwritten with the incoming record's comments. onChange is held aside for the
        // swap so that neither setText counts as an edit, and it is restored before the table
        // refresh.
        Changeable tmpChangeable = this.onChange;
        this.onChange = null;
        if (this.currentItem != null) this.currentItem.comments = commentsTextArea.getText();
        // The parameter is typed as Data.Item, but every value passed here must be a Data.RoItem
        // or the cast fails.
        this.currentItem = (Data.RoItem)value;
        this.commentsTextArea.setText((this.currentItem == null)? "": this.currentItem.comments);
        this.commentsTextArea.setCaretPosition(0);
        this.onChange = tmpChangeable;
        TableModelEvent tableEvent = null;
        tableEvent = new TableModelEvent(this.xiTableModel);
        this.xiTable.tableChanged(tableEvent);
        if (this.currentItem == null) this.navigator.applyPosition(0, 0);
        // The refresh above has cleared the series selection, so selecting row 0 always changes
        // it; this fires the series listener, which refreshes the chart even when the series list
        // is empty.
        this.xiTable.getSelectionModel().setSelectionInterval(0, 0);
        // Chart editing is turned off first and turned back on only for a record that has factors,
        // because firstLevelEdited cannot compute without them.
        this.signalChartPanel.setEditEnabled(false);
        if (this.currentItem != null) {
            this.signalChartPanel.setEditEnabled(this.currentItem.factors != null);
        }
    }
    
    /**
     * Перенос данных с формы в память
     */
    public void commitData () {
        // Comments are otherwise copied into the record only when the selection changes, so this
        // must be called before the data is saved while a record is still selected.
        if (this.currentItem != null) this.currentItem.comments = this.commentsTextArea.getText();
    }
    
    /**
     * Сообщение о том,что активирована вкладка
     */
    public void activated (boolean value) {
        this.activated = value;
        // Activation pushes the current data to the shared signal frame right away, because
        // updates made while the tab was inactive skipped it.
        if (this.activated && Global.signalFrame != null) this.refreshSignalChart();
    }

    /**
     * Обновление графика
     */
    private void refreshSignalChart () {
        // Index -1 means the whole record. A selected series row is passed only when the record
        // belongs to a series of more than one measurement.
        int i = -1;
        if (this.currentItem != null && this.currentItem.numberInSerie > 1) {
            i = this.xiTable.getSelectionModel().getMinSelectionIndex();
        }
        // The shared frame is shown for several tabs, so it is retargeted to this panel and its
        // edit state is reset on each refresh, but only while this tab is active.
        if (this.activated && Global.signalFrame != null) {
            Global.signalFrame.setWhat(Global.RO);
            Global.signalFrame.setData(this.currentItem, i);
            boolean editEnabled = false;
            if (this.currentItem != null) {
                editEnabled = (this.currentItem.factors != null);
            }
            Global.signalFrame.setEditEnabled(editEnabled);
        }
        this.signalChartPanel.setData(this.currentItem, i);
    }
    
    /**
     * Ввод данных первого уровня
     */
    private void firstLevelEdited (ActionEvent e, double t) {
        // Without a record or with a non-positive t nothing is computed, which also keeps the
        // division below from dividing by zero or giving a negative v.
        if (this.currentItem == null) return;
        if (t <= 0) return;
        // For example, measureBaseL 50 and t 10 give v = 1000 * 50 / 10 = 5000.
        double v = 1000f * this.currentItem.measureBaseL / t;
        Data.RoFactors factors = (Data.RoFactors)this.currentItem.factors;
        if (factors == null) return;
        double x = 0d;
        // Second-degree polynomial in v evaluated in Horner form: b = {2, 0.1, 0} with v = 5000
        // gives x = 0.1 * 5000 + 2 = 502. Negative results are clamped to zero.
        x = (factors.b[2] * v + factors.b[1]) * v + factors.b[0];
        if (x < 0) x = 0;
        // The selected rows are captured now, because the full-table refreshes below clear both
        // selections.
        int xIndex = this.xTable.getSelectedRow();
        int xiIndex = this.xiTable.getSelectedRow();
        // A record without series measurements takes the values directly. Otherwise the selected
        // series row xiIndex is updated and the record's totals are recomputed.
        if (this.currentItem.xiList.getCount() == 0) { 
            this.currentItem.t = (float)t; 
            this.currentItem.v = (float)v;
            this.currentItem.x = (float)x;
            this.currentItem.firstLevelK = Measure.calculateFirstLevelK(this.currentItem.getSignal(), (float)t);
        } else {
            this.currentItem.xiList.getItem(xiIndex).t = (float)t; 
            this.currentItem.xiList.getItem(xiIndex).v = (float)v;
            this.currentItem.xiList.getItem(xiIndex).x = (float)x; 
            // The order matters: w is computed from the freshly computed x, and v is derived from
            // the freshly computed t, so these lines cannot be reordered.
            this.currentItem.x = Measure.calculateSerieResult(this.currentItem);
            this.currentItem.w = Measure.calculateW(this.currentItem, this.currentItem.x);
            this.currentItem.heterogenous = Measure.calculateHeterogenous(this.currentItem);
            this.currentItem.t = Measure.calculateT(this.currentItem);
            this.currentItem.v = Measure.calculateV(this.currentItem.measureBaseL, this.currentItem.t);
            // The first-level K of the edited series item uses that item's new t, stored as a
            // float just above.
            this.currentItem.xiList.getItem(xiIndex).firstLevelK = Measure.calculateFirstLevelK(this.currentItem.xiList.getItem(xiIndex).getSignal(), this.currentItem.xiList.getItem(xiIndex).t);
        }
        TableModelEvent tableEvent;
        tableEvent = new TableModelEvent(this.xTableModel);
        this.xTable.tableChanged(tableEvent);
        tableEvent = new TableModelEvent(this.xiTableModel);
        this.xiTable.tableChanged(tableEvent);
        // Reselecting the record row runs setCurrentItem again, and reselecting the series row
        // refreshes the chart with the edited values.
        this.xTable.getSelectionModel().setSelectionInterval(xIndex, xIndex);
        this.xiTable.getSelectionModel().setSelectionInterval(xiIndex, xiIndex);
        changed();
    }
    
    //======================================================================================
    //=== TABLE MODEL XTableModel
    //======================================================================================
    private class XTableModel extends AbstractTableModel {
        
        private static final long serialVersionUID = -4769530234635034950L;

        /**
         * One resource id per column supplies the header text; the array length sets the column
         * count, which must equal the 11 cases in getValueAt and the 11 columns set up in
         * createXTable.
         */
        int[] columnIndexes = {
                2602, // Date
                2603, // Time
                2604, // Num.
                2608, // Substance 
                2610, // T
                2611, // V
                2618, // X
                2613, // W
                2616, // K
                2612, // Base length
                2614, // Measure mode
        }; 

        public Object getValueAt(int row, int col) {
            // Before any query exists, and for rows past the end of the list, cells show empty
            // strings instead of failing.
            if (Global.query == null) return "";
            Data.RoList roList = Global.query.roList;
            if (roList.getCount() <= row) return "";
            Data.RoItem ro = (Data.RoItem)roList.getItem(row);
            switch (col) {
                case 0: return Global.dateToStr (ro);
                case 1: return Global.timeToStr (ro);
                case 2: return Global.numberToStr(ro);
                case 3: 
                    // The substance name is chosen by comparing the language name without regard
                    // to case; any other language gets an empty cell.
                    if (Global.languageResource.getLanguage ().compareToIgnoreCase ("english") == 0)
                        return Global.query.materialList.getNameById(ro.materialEng);
                    if (Global.languageResource.getLanguage ().compareToIgnoreCase ("russian") == 0)
                        return Global.query.materialList.getNameById(ro.materialRus);
                    return "";    
                case 4: return Global.tToStr(ro.t);
                // The cast truncates, so 1234.9 is shown as "1234".
                case 5: return ((int)ro.v) + "";
                case 6: return Global.roToStr(ro.x, Global.roUnits); 
                // W is left blank for records with at most one measurement in the series.
                case 7: return (ro.numberInSerie <= 1)?"":Global.wToStr(ro.w);
                case 8: return Global.heterogenousToStr(ro);
                case 9: return ro.measureBaseL + "";
                case 10: return Global.measureModeToStr(ro.measureMode);
                default: return "";
            } 
        }

        public int getColumnCount() {
            return this.columnIndexes.length;
        }

        public int getRowCount() {
            if (Global.query == null) return 0;
            return Global.query.roList.getCount();
        }

        public String getColumnName(int col) {
            return Global.getResourceText(columnIndexes[col]);
        }
    }

    //======================================================================================
    //=== TABLE MODEL XiTableModel
    //======================================================================================
    private class XiTableModel extends AbstractTableModel {
        
        private static final long serialVersionUID = -8326237241329579117L;

        /**
         * One resource id per series column; the last two columns use the same id, so they show
         * the same header text.
         */
        int[] columnIndexes = {
                2615, // Number in series
                2610, // T
                2611, // V
                2609, // X
                2609, // Chart
        };

        /**
         * Always returns an XiValue, never null; an empty one for rows past the end of the list or
         * when no record is current, so the cell renderers must accept empty values.
         */
        public Object getValueAt (int row, int col) {
            XiValue result = new XiValue();
            if (currentItem == null || currentItem.xiList.getCount() <= row) return result;
            // Rejected measurements are flagged for drawing with strikeout in every column of
            // their row.
            result.strikeout = currentItem.xiList.getItem(row).rejected;
            Data.XiItem xi = currentItem.xiList.getItem(row);
            switch (col) {
                case 0: result.valueString = (row + 1) + ""; break; 
                case 1: result.valueString = Global.tToStr(xi.t); break;
                case 2: result.valueString = ((int)xi.v) + ""; break;
                case 3: result.valueString = Global.roToStr(xi.x, Global.roUnits); break;
                case 4:
                    // The bar length is the percentage of the largest value in the series: x 2
                    // with max 8 gives 25. With max 0, valueFloat keeps its default.
                    float max = currentItem.xiList.getMaxX();
                    if (max != 0) result.valueFloat = 100f * xi.x / max;
                    break;
                default: break;
            } 
            return result;
        }

        public int getColumnCount() {
            return this.columnIndexes.length;
        }

        public int getRowCount() {
            // The row count follows currentItem, so the table must be refreshed each time
            // currentItem is replaced, which setCurrentItem does.
            if (currentItem == null) return 0;
            return currentItem.xiList.getCount();
        }

        public String getColumnName(int col) {
            return Global.getResourceText(columnIndexes[col]);
        }
    }
}
