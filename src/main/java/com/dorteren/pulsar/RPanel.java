/*
 * Shows the R records of the current query in a main table backed by Global.query.rList. It also
 * shows the selected record's series measurements, a signal chart and a comments editor. Selecting
 * a row in the main table calls setCurrentItem, which saves the previous item's comments and loads
 * the new item's comments. It then refreshes the series table and selects that table's first row,
 * which in turn refreshes the embedded chart and, while the panel is activated, the shared
 * Global.signalFrame. Comment edits, deletions and first-level edits are reported through the
 * single Changeable set by setOnChange. The units box stores its index in Global.rUnits, which the
 * table models read when formatting values.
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
import javax.swing.text.Document;

/**
 * Both tables read their rows straight from global state, so every change to Global.query.rList or
 * to the current item's xiList has to be followed by a tableChanged call on the matching table.
 */
class RPanel extends JPanel {

  private static final long serialVersionUID = 1399606104986845155L;

  private JPanel toolBar = new JPanel();
  private JLabel unitsLabel = new JLabel();
  private JComboBox unitsComboBox = new JComboBox();
  private JSplitPane splitPane0 = new JSplitPane();
  private JSplitPane splitPane1 = new JSplitPane();
  private JSplitPane splitPane2 = new JSplitPane();
  private JScrollPane xScrollPane = new JScrollPane();
  private JTable xTable = new JTable();
  /**
   * Rows come from Global.query.rList at paint time; nothing is copied into the model.
   */
  private XTableModel xTableModel = new XTableModel();
  private JScrollPane xiScrollPane = new JScrollPane();
  private JTable xiTable = new JTable();
  /**
   * Rows come from currentItem.xiList, so the table is refreshed whenever currentItem changes.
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
   * The one listener told about user edits; setCurrentItem detaches it for a moment so that
   * loading text into the comments area is not reported as an edit.
   */
  private Changeable onChange = null;
  /**
   * Item whose comments are shown in the text area; the text is written back into it only by
   * setCurrentItem and commitData.
   */
  private Data.RItem currentItem = null;
  /**
   * Only while this is true does the panel push data to the shared Global.signalFrame.
   */
  private boolean activated = false;

  public RPanel() {
    // The stored unit index is read before the combo box is filled, because filling it selects the
    // first entry and fires the action listener, which overwrites Global.rUnits; the saved index
    // is then restored.
    int index = Global.rUnits;
    // создание панели
    createPanel();
    languageChanged();
    // Selecting the index fires unitsComboBox_actionPerformed, which writes it back to
    // Global.rUnits and refreshes both tables.
    unitsComboBox.setSelectedIndex(index);
    // установка прослушивателя редактирования первого уровня
    Global.rFirstLevelEditListener = new FirstLevelEditListener() {
      @Override
      public int getWhat() {
        return Global.R;
      }

      @Override
      public void edited(ActionEvent e, double firstLevel) {
        firstLevelEdited(e, firstLevel);
      }
    };
  }

  // создание панели
  private void createPanel() {
    // Navigator buttons go at the bottom, the units selector at the top, and the nested split
    // panes fill the centre.
    this.setLayout(new BorderLayout());
    this.add(navigatorPanel, BorderLayout.SOUTH);
    this.add(toolBar, BorderLayout.NORTH);
    this.add(splitPane0, BorderLayout.CENTER);
    createNavigatorPanel();
    createToolBar();
    createSplitPane0();

  }

  // создание панели для кнопок перемещения по листу данных
  private void createNavigatorPanel() {
    navigatorPanel.setLayout(new BorderLayout());
    navigatorPanel.add(navigator, BorderLayout.WEST);
    createNavigator();
  }

  // создание кнопок перемещения по листу данных
  private void createNavigator() {
    // The five icons are loaded from classpath resources; loadIcon returns null when loading
    // fails.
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

  // загрузка иконки
  private Icon loadIcon(String name) {
    // The image is looked up under /resources/ on the classpath; any exception while loading is
    // swallowed and null is returned.
    ImageIcon icon = null;
    try {
      icon = new ImageIcon(this.getClass().getResource("/resources/" + name));
    }
    catch (Exception e) {
    }
    return icon;
  }

  // создание панели
  private void createToolBar() {
    // The leading glue pushes the units label and combo box to the right edge of the bar.
    toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
    toolBar.add(Box.createGlue());
    toolBar.add(unitsLabel);
    toolBar.add(Box.createHorizontalStrut(4));
    toolBar.add(unitsComboBox);
    createUnitsComboBox();
  }

  // создание вплывающего списка
  private void createUnitsComboBox() {
    // The width is fixed at 100 and also set as the maximum, so BoxLayout cannot stretch the combo
    // box across the bar; the height stays at its preferred value.
    Dimension size = unitsComboBox.getPreferredSize();
    size.width = 100;
    unitsComboBox.setPreferredSize(size);
    unitsComboBox.setMaximumSize(size);
    // Three placeholder entries reserve the three unit positions; languageChanged replaces them
    // with localized texts in the same order.
    unitsComboBox.addItem("");
    unitsComboBox.addItem("");
    unitsComboBox.addItem("");
    unitsComboBox.setRenderer(new IndexedTextComboBoxRenderer());
    // The listener is attached after the placeholders are added, so filling them here does not
    // reach unitsComboBox_actionPerformed.
    unitsComboBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        unitsComboBox_actionPerformed(e);
      }
    });
  }

  // выбрана единица измерения
  private void unitsComboBox_actionPerformed(ActionEvent e) {
    // Global.rUnits is the shared unit choice read when values are formatted; a TableModelEvent
    // built from the source alone marks every row as changed, so each table re-reads all its
    // cells.
    int index = unitsComboBox.getSelectedIndex();
    Global.rUnits = index;
    TableModelEvent event = null;
    event = new TableModelEvent(xTableModel);
    xTable.tableChanged(event);
    event = new TableModelEvent(xiTableModel);
    xiTable.tableChanged(event);
  }

  // создание панели для разделения панели таблицы pезультатов и примечаний
  private void createSplitPane0() {
    // The top three quarters hold the tables and chart and the bottom quarter holds the comments;
    // a resize weight of .75 keeps the same share of any extra height.
    splitPane0.setOrientation(JSplitPane.VERTICAL_SPLIT);
    splitPane0.setDividerLocation(.75);
    splitPane0.setResizeWeight(.75);
    splitPane0.setOneTouchExpandable(true);
    splitPane0.setTopComponent(splitPane1);
    splitPane0.setBottomComponent(commentsPanel);
    createSplitPane1();
    createCommentsPanel();
  }

  // создание панели для разделения двух панелей1
  private void createSplitPane1() {
    splitPane1.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    // The main table gets three quarters of the width, and the series table with the chart gets
    // the rest.
    splitPane1.setResizeWeight(.75);
    splitPane1.setDividerLocation(.75);
    splitPane1.setOneTouchExpandable(true);
    splitPane1.setBorder(null);
    splitPane1.setLeftComponent(xScrollPane);
    splitPane1.setRightComponent(splitPane2);
    createXScrollPane();
    createSplitPane2();
  }

  // создание панели прокрутки
  private void createXScrollPane() {
    xScrollPane.setViewportView(xTable);
    createXTable();

  }

  // создание таблицы
  private void createXTable() {
    // The model is set first because the column model, and so columns 0 to 10, is built from it.
    xTable.setModel(xTableModel);
    xTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    xTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    TableColumnModel columnModel = xTable.getColumnModel();
    // 2702 2703 2704 2705 2710 2711 2709 2713 2716 2712 2714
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
    DefaultTableCellRenderer cellRenderer = null;
    cellRenderer = new DefaultTableCellRenderer();
    // One right-aligned renderer is shared by all eleven columns; column 10 is then given a
    // centred renderer, and the later call replaces the earlier one.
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
    // Selection in this table is what changes the current item for the whole panel.
    xTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        xTableSelectionModel_valueChanged(e);
      }
    });

  }

  // создание панели для разделения второго уровня
  private void createSplitPane2() {
    // The series table sits above the chart; a resize weight of .25 gives the table a quarter of
    // any extra height.
    splitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
    splitPane2.setOneTouchExpandable(true);
    splitPane2.setResizeWeight(.25);
    splitPane2.setTopComponent(xiScrollPane);
    splitPane2.setBottomComponent(signalChartPanel);
    createXiScrollPane();
    createSignalChartPanel();
  }

  // создание панели прокрутки
  private void createXiScrollPane() {
    xiScrollPane.setViewportView(xiTable);
    createXiTable();

  }

  // создание таблицы
  private void createXiTable() {
    xiTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    xiTable.setModel(xiTableModel);
    xiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    TableColumnModel columnModel = xiTable.getColumnModel();
    // The five columns show the row number, t, v, the converted x value and a bar, matching the
    // cases in XiTableModel.getValueAt.
    columnModel.getColumn(0).setPreferredWidth(30);
    columnModel.getColumn(1).setPreferredWidth(60);
    columnModel.getColumn(2).setPreferredWidth(60);
    columnModel.getColumn(3).setPreferredWidth(60);
    columnModel.getColumn(4).setPreferredWidth(60);
    // Column 0 gets a centred renderer and columns 1 to 3 share a right-aligned one; each receives
    // the XiValue built by the model.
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
    // Column 4 is drawn by the chart renderer from the percentage that the model puts in
    // valueFloat.
    chartRenderer = new XiTableChartCellRenderer();
    columnModel.getColumn(4).setCellRenderer(chartRenderer);
    // Choosing a series row selects which signal the chart shows.
    xiTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        xiTableSelectionModel_valueChanged(e);
      }
    });

  }

  // создание панели с осциллограммой
  private void createSignalChartPanel() {
    // Global.R is the same value the first-level listener returns from getWhat.
    signalChartPanel.setWhat(Global.R);
  }

  // создание панели примечаний
  private void createCommentsPanel() {
    commentsPanel.setLayout(new BorderLayout());
    commentsPanel.add(commentsLabel, BorderLayout.NORTH);
    commentsPanel.add(commentsScrollPane, BorderLayout.CENTER);
    createCommentsScrollPane();
  }

  // создание панели с прокруткой
  private void createCommentsScrollPane() {
    commentsScrollPane.setViewportView(commentsTextArea);
    createCommentsTextArea();
  }

  // создание текстового поля для примечаний
  private void createCommentsTextArea() {
    // Lines are not wrapped, so long lines scroll sideways inside the scroll pane.
    commentsTextArea.setLineWrap(false);
    Document doc = commentsTextArea.getDocument();
    // All three document events go to changed(), so any text change, typed or set in code, is
    // reported unless onChange is null at that moment.
    doc.addDocumentListener(new DocumentListener() {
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

  // изменены примечания
  private void commentsTextArea_changeUpdate(DocumentEvent e) {
    changed();
  }

  // удалены примечания
  private void commentsTextArea_removeUpdate(DocumentEvent e) {
    changed();
  }

  // добавлен примечания
  private void commentsTextArea_insertUpdate(DocumentEvent e) {
    changed();
  }

  // удаление всех записей запроса
  public void delete() {
    // удаление данных
    commentsTextArea.setText("");
    boolean found = false;
    // Walks the query list from the end; the record id of each item and of each of its series
    // entries is queued in deletedRecordList.
    for (int i = Global.query.rList.getCount() - 1; i >= 0; i--) {
      Data.XItem xItem = (Data.XItem)Global.query.rList.getItem(i);
      Global.data.deletedRecordList.add(xItem.recordId);
      for (int j = xItem.xiList.getCount() - 1; j >= 0; j--) {
        Global.data.deletedRecordList.add(xItem.xiList.getItem(j).recordId);
      }
      // The data list is searched by object identity and only the first match is removed. found
      // turns true once any query item was present in Global.data.rList; if none was, the method
      // returns before clearing the query list.
      for (int j = Global.data.rList.getCount() - 1; j >= 0; j--) {
        if (Global.data.rList.getItem(j) == xItem) {
          Global.data.rList.remove(j--);
          found = true;
          break;
        }
      }
    }
    if (!found) return;
    Global.query.rList.clear();
    // A full-table refresh after clearing leaves the main table empty.
    TableModelEvent tableModelEvent = new TableModelEvent(xTableModel);
    xTable.tableChanged(tableModelEvent);
    changed();
  }

  // уведомить прослушивателей о изменении
  private void changed() {
    // With no listener set, a change is simply not reported.
    if (onChange != null) {
      onChange.changed();
    }
  }

  // прослушиватель события изменение данных
  public void setOnChange(Changeable onChange) {
    // Only one listener is kept; a new call replaces the previous one.
    this.onChange = onChange;
  }

  // обработчик события нажатие кнопки первого пункта навигатора
  private void navigatorFirstButton_actionPerformed(ActionEvent e) {
    gotoFirstRecord();
  }

  // обработчик события нажатие кнопки предыдущего пункта навигатора
  private void navigatorPriorButton_actionPerformed(ActionEvent e) {
    // With nothing selected the index is -1 and nothing happens. From row 3 the test 3 > 0 passes,
    // index becomes 2 and row 2 is selected; from row 0 the test fails.
    int index = xTable.getSelectionModel().getMinSelectionIndex();
    if (index-- > 0) {
      xTable.getSelectionModel().setSelectionInterval(index, index);
    }
  }

  // обработчик события нажатие кнопки следующего пункта навигатора
  private void navigatorNextButton_actionPerformed(ActionEvent e) {
    // With nothing selected, -1 becomes 0, so the first row is chosen; on the last row the bound
    // check stops the move.
    int index = xTable.getSelectionModel().getMinSelectionIndex();
    index++;
    if (index < Global.query.rList.getCount()) {
      xTable.getSelectionModel().setSelectionInterval(index, index);
    }
  }

  // обработчик события нажатие кнопки последнего пункта навигатора
  private void navigatorLastButton_actionPerformed(ActionEvent e) {
    gotoLastRecord();
  }

  // обработчик события нажатия кнопки "удалить" навигатора
  private void navigatorDeleteButton_actionPerformed(ActionEvent e) {
    // The row is removed from the query list by index and from the data list by object. Then the
    // record ids of the row and of its series entries are queued for deletion.
    int index = xTable.getSelectionModel().getMinSelectionIndex();
    // Any exception thrown in this block is swallowed, and the steps after it are skipped.
    try {
      Data.XItem xItem = (Data.XItem)Global.query.rList.getItem(index);
      Global.query.rList.remove(index);
      Global.data.rList.remove(xItem);
      if (xItem != null) {
        Global.data.deletedRecordList.add(xItem.recordId);
        for (int i = xItem.xiList.getCount() - 1; i >= 0; i--) {
          Global.data.deletedRecordList.add(xItem.xiList.getItem(i).recordId);
        }
      }
      // The full refresh runs before a new row is selected, so that selection is made against the
      // shortened list.
      dataChanged();
      // Deleting the last of 3 rows (index 2) leaves 2 rows, so index becomes 1 and the new last
      // row is selected. Deleting the only row gives index 0 == count 0, so index becomes -1 and
      // the current item is cleared.
      if (index == Global.query.rList.getCount()) {
        index--;
      }
      if (index < 0) {
        setCurrentItem(null);
      }
      else {
        xTable.getSelectionModel().setSelectionInterval(index, index);
      }
      changed();
    }
    catch (Exception e1) {
    }
  }

  // локализация надписей для смены языка
  public void languageChanged() {
    // 2700 2701 2702 2703 2704 2705 2710 2711 2709 2713 2716 2712 2714 2706 2707 2708 2715
    commentsLabel.setText(' ' + Global.getResourceText(2700));
    unitsLabel.setText(Global.getResourceText(2701));
    // Headers are looked up through each column's model index, so they stay correct even if
    // columns were dragged into another order.
    for (int i = xTable.getColumnCount() - 1; i >= 0; i--){
      int modelIndex = xTable.getColumnModel().getColumn(i).getModelIndex();
      xTable.getColumnModel().getColumn(i).setHeaderValue(xTableModel.getColumnName(modelIndex));
    }
    for (int i = xiTable.getColumnCount() - 1; i >= 0; i--){
      int modelIndex = xiTable.getColumnModel().getColumn(i).getModelIndex();
      xiTable.getColumnModel().getColumn(i).setHeaderValue(xiTableModel.getColumnName(modelIndex));
    }
    // Removing and re-adding the items fires the action listener, which resets Global.rUnits.
    // Re-selecting the saved index puts the same unit back and stores it again.
    int index = unitsComboBox.getSelectedIndex();
    unitsComboBox.removeAllItems();
    unitsComboBox.addItem(Global.getResourceText(2706));
    unitsComboBox.addItem(Global.getResourceText(2707));
    unitsComboBox.addItem(Global.getResourceText(2708));
    unitsComboBox.setSelectedIndex(index);
    TableModelEvent tableModelEvent = null;
    // Both tables are refreshed because cell texts depend on language, for example the material
    // name in column 3.
    tableModelEvent = new TableModelEvent(xTableModel);
    xTable.tableChanged(tableModelEvent);
    tableModelEvent = new TableModelEvent(xiTableModel);
    xiTable.tableChanged(tableModelEvent);
    signalChartPanel.languageChanged();
  }

  // очистка примечаний
  public void clear() {
    commentsTextArea.setText("");
  }

  // переход к первой записи
  public void gotoFirstRecord() {
    // When there are no rows, no selection event would follow, so the current item is cleared
    // directly.
    if (xTable.getRowCount() > 0) {
      xTable.getSelectionModel().setSelectionInterval(0, 0);
    }
    else {
      setCurrentItem(null);
    }
  }

  // переход к последней записи
  public void gotoLastRecord() {
    // On an empty list nothing is selected and the current item is left as it is.
    int index = Global.query.rList.getCount() - 1;
    if (index >= 0) {
      xTable.getSelectionModel().setSelectionInterval(index, index);
    }
  }

  // обновление данных таблицы
  public void dataChanged() {
    TableModelEvent tableModelEvent = null;
    tableModelEvent = new TableModelEvent(xTableModel);
    xTable.tableChanged(tableModelEvent);
  }

  // изменился выбор в таблице
  private void xTableSelectionModel_valueChanged(ListSelectionEvent e) {
    // Only the final event of a selection gesture is handled.
    if (e.getValueIsAdjusting()) return;
    ListSelectionModel model = (ListSelectionModel)e.getSource();
    int index = model.getMinSelectionIndex();
    Data.Item item = null;
    // An index of -1 (no selection) or one past the list end gives a null current item.
    if (index >= 0 && index < Global.query.rList.getCount()) {
      item = Global.query.rList.getItem(index);
    }
    setCurrentItem(item);
    navigator.applyPosition(index, Global.query.rList.getCount());
  }

  // обновленить осциллограмму при изменений выбора элемента
  private void xiTableSelectionModel_valueChanged(ListSelectionEvent e) {
    // Intermediate events during a drag are ignored, so the chart is refreshed once per selection.
    if (!e.getValueIsAdjusting()) {
      refreshSignalChart();
    }
  }

  // установка текущей записи
  public void setCurrentItem(Data.Item item) {
    // The listener is detached so that setText below, which fires document events, is not reported
    // as a user edit. The previous item's comments are saved first.
    Changeable lastOnChange = onChange;
    onChange = null;
    if (currentItem != null) {
      currentItem.comments = commentsTextArea.getText();
    }
    // The cast means the item passed in must be a Data.RItem or null.
    currentItem = (Data.RItem)item;
    commentsTextArea.setText((currentItem == null)?"":currentItem.comments);
    // The caret is placed at the start so a long comment is shown from its first line.
    commentsTextArea.setCaretPosition(0);
    onChange = lastOnChange;
    // The full refresh clears the series selection. Selecting row 0 afterwards fires the series
    // selection listener, which refreshes the chart for the new item.
    TableModelEvent tableModelEvent = new TableModelEvent(xiTableModel);
    xiTable.tableChanged(tableModelEvent);
    if (currentItem == null) {
      navigator.applyPosition(0, 0);
    }
    xiTable.getSelectionModel().setSelectionInterval(0, 0);
    // Chart editing is allowed only when the item has factors to recompute x from.
    signalChartPanel.setEditEnabled(false);
    if (currentItem != null) signalChartPanel.setEditEnabled(currentItem.factors != null);
  }

  // фиксация изменений данных текущего уровня
  public void commitData() {
    // Text typed into the comments area reaches the item only here or on the next setCurrentItem,
    // so callers must commit before saving data.
    if (currentItem != null) {
      currentItem.comments = commentsTextArea.getText();
    }
  }

  // изменено состояние активации панели
  public void activated(boolean value) {
    // Activation pushes the current item to the shared signal frame at once; deactivation leaves
    // the frame untouched.
    activated = value;
    if (activated && Global.signalFrame != null) {
      refreshSignalChart();
    }
  }

  // обновить осциллограмму
  private void refreshSignalChart() {
    // Single-measurement items (numberInSerie of 1 or less) use -1 as the signal index; series
    // items use the selected series row.
    int signalIndex = -1;
    if (currentItem != null && currentItem.numberInSerie > 1) {
      signalIndex = xiTable.getSelectionModel().getMinSelectionIndex();
    }
    // The shared frame is updated only while this panel is active; the embedded chart is always
    // updated.
    if (activated && Global.signalFrame != null) {
      Global.signalFrame.setWhat(Global.R);
      Global.signalFrame.setData(currentItem, signalIndex);
      boolean editEnabled = false;
      if (currentItem != null) editEnabled = currentItem.factors != null;
      Global.signalFrame.setEditEnabled(editEnabled);
    }
    signalChartPanel.setData(currentItem, signalIndex);
  }

  // обработка изменения первого уровня измерений
  private void firstLevelEdited(ActionEvent e, double firstLevel) {
    // Nothing is done without a current item or with a non-positive level, which would divide by
    // zero or give a negative speed.
    if (currentItem == null) return;
    if (firstLevel <= 0) return;
    // пересчитать значение скорости
    double v = 1000.0f*currentItem.measureBaseL/firstLevel;
    Data.Factors basicFactors = currentItem.factors;
    if (basicFactors == null) return;
    double x = 0;
    if (basicFactors instanceof Data.RFactors1) {
      Data.RFactors1 factors = (Data.RFactors1)basicFactors;
      // With v = 5000 and k = 1 this gives 0.098 * 5^3.75, about 0.098 * 418, so x is about 41.
      x = 0.098*factors.k*Math.pow(0.001*v, 3.75);
    }
    else {
      // Any factors that are not RFactors1 are read as RFactors2, whose x is the cubic a0 + a1 v +
      // a2 v² + a3 v³ in nested form.
      Data.RFactors2 factors = (Data.RFactors2)basicFactors;
      x = ((factors.a[3]*v + factors.a[2])*v + factors.a[1])*v + factors.a[0];
    }
    // Negative results from the polynomial are clamped to zero.
    if (x < 0) x = 0;
    // Selected rows are saved first because the full-table refreshes below clear both selections.
    int xIndex = xTable.getSelectedRow();
    int xiIndex = xiTable.getSelectedRow();
    // An item without series entries stores the values on itself. Otherwise the selected series
    // entry is updated and the item's totals are recomputed from the series: x before w, which
    // uses it, and t before v, which uses it.
    if (currentItem.xiList.getCount() == 0) {
      currentItem.t = (float)firstLevel; 
      currentItem.v = (float)v;
      currentItem.x = (float)x; 
      currentItem.firstLevelK = Measure.calculateFirstLevelK(currentItem.getSignal(), (float)firstLevel);
    }
    else {
      currentItem.xiList.getItem(xiIndex).t = (float)firstLevel; 
      currentItem.xiList.getItem(xiIndex).v = (float)v;
      currentItem.xiList.getItem(xiIndex).x = (float)x; 
      currentItem.x = Measure.calculateSerieResult(currentItem);
      currentItem.w = Measure.calculateW(currentItem, currentItem.x);
      currentItem.heterogenous = Measure.calculateHeterogenous(currentItem);
      currentItem.t = Measure.calculateT(currentItem);
      currentItem.v = Measure.calculateV(currentItem.measureBaseL, currentItem.t);
      currentItem.xiList.getItem(xiIndex).firstLevelK = Measure.calculateFirstLevelK(currentItem.xiList.getItem(xiIndex).getSignal(), currentItem.xiList.getItem(xiIndex).t);
    }
    TableModelEvent tableModelEvent = new TableModelEvent(xTableModel);
    xTable.tableChanged(tableModelEvent);
    tableModelEvent = new TableModelEvent(xiTableModel);
    xiTable.tableChanged(tableModelEvent);
    // Restoring the main row fires its listener, which calls setCurrentItem and resets the series
    // selection to row 0, so the series row has to be restored after it.
    xTable.getSelectionModel().setSelectionInterval(xIndex, xIndex);
    xiTable.getSelectionModel().setSelectionInterval(xiIndex, xiIndex);
    changed();
  }

  /**
   * Cell values are read live from Global.query.rList; columnIndexes holds one header resource id
   * per column, and its length sets the column count.
   */
  private class XTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 7374041909812762156L;
    // 2702 2703 2704 2705 2710 2711 2709 2713 2716 2712 2714
    int[] columnIndexes = {2702, 2703, 2704, 2705, 2710, 2711, 2709, 2713, 2716, 2712, 2714,};

    // возврат значения ячейки
    public Object getValueAt(int rowIndex, int columnIndex) {
      // With no query, or a row past the end of the list, the cell is empty.
      if (Global.query == null) return "";
      Data.RList rList = Global.query.rList;
      if (rList.getCount() <= rowIndex) return "";
      Data.RItem item = (Data.RItem)rList.getItem(rowIndex);
      switch (columnIndex) {
        case 0:
          return Global.dateToStr(item);
        case 1:
          return Global.timeToStr(item);
        case 2:
          return Global.numberToStr(item);
        case 3:
          // The material name is chosen by the current language; languages other than english and
          // russian get an empty cell.
          if (Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0) {
            return Global.query.materialList.getNameById(item.materialEng);
          }
          else if (Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0) {
            return Global.query.materialList.getNameById(item.materialRus);
          }
          else {
            return "";
          }
        case 4:
          return Global.tToStr(item.t);
        case 5:
          // Speed is truncated to a whole number.
          return ""+(int)item.v;
        case 6:
          return Global.rToStr(item);
        case 7:
          // W is shown only for series with more than one measurement.
          if (item.numberInSerie <= 1) return "";
          return Global.wToStr(item.w);
        case 8:
          return Global.heterogenousToStr(item);
        case 9:
          return ""+item.measureBaseL;
        case 10:
          return Global.measureModeToStr(item.measureMode);
      }
      return "";
    }

    // количество столбцов
    public int getColumnCount() {
      return columnIndexes.length;
    }

    // количество строк
    public int getRowCount() {
      if (Global.query == null) return 0;
      return Global.query.rList.getCount();
    }

    // имя столбца
    public String getColumnName(int index) {
      return Global.getResourceText(columnIndexes[index]);
    }

  }

  /**
   * Cells are XiValue objects rather than strings, so the renderers can strike out rejected
   * measurements and draw the bar column.
   */
  private class XiTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 6929253269114523078L;
    // 2715 2710 2711 2709 2709
    int[] columnIndexes = {2715, 2710, 2711, 2709, 2709};

    // возврат значения ячейки
    public Object getValueAt(int rowIndex, int columnIndex) {
        XiValue value = new XiValue();
      // With no current item or a row past the end, an empty XiValue is returned.
      if (currentItem == null || currentItem.xiList.getCount() <= rowIndex) return value;
      value.strikeout = currentItem.xiList.getItem(rowIndex).rejected;
      Data.XiItem item = currentItem.xiList.getItem(rowIndex);
      switch (columnIndex) {
        case 0:
          value.valueString = "" + (rowIndex + 1);
          break;
        case 1:
          value.valueString = Global.tToStr(item.t);
          break;
        case 2:
          value.valueString = "" + (int)item.v;
          break;
        case 3:
          // x is converted with the unit chosen in the units combo box.
          value.valueString = Global.rToStr(item.x, Global.rUnits);
          break;
        case 4:
          // The bar length is x as a percentage of the largest x in the series. With x = 20 and a
          // maximum of 80 the value is 25. When the maximum is 0, valueFloat keeps its default.
          float maxX = currentItem.xiList.getMaxX();
          if (maxX != 0) {
            value.valueFloat = 100*item.x/maxX;
          }
          break;
      }
      return value;
    }

    // количество столбцов
    public int getColumnCount() {
      return columnIndexes.length;
    }

    // количество строк
    public int getRowCount() {
      // With no current item the table has no rows.
      if (currentItem == null) return 0;
      return currentItem.xiList.getCount();
    }

    // имя столбца
    public String getColumnName(int index) {
      return Global.getResourceText(columnIndexes[index]);
    }

  }

}
