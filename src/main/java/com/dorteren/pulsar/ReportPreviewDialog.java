/*
 * Lays out one of several measurement reports as printable pages, shows one page at a time at an
 * adjustable zoom, and sends the same pages to a printer. The report, picked by an integer type,
 * implements Printable with one layout walk. With a null graphics context the walk only counts
 * pages; otherwise it draws just the requested page, so preview, page count and printout share one
 * pagination. The dialog wraps the report in a Book when the window opens or the page format
 * changes. Toolbar handlers change currentPage or zoom, refresh the controls and repaint. Report
 * data, texts and page format come from Global.
 */
package com.dorteren.pulsar;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Callers construct the dialog, set the three signal and page flags, call setWhat, and then show
 * it. The flags must be set before setWhat because the measurement reports read them in their
 * constructors to size minimalHeight. setWhat must run before the dialog is shown because the book
 * is built in windowOpened from whichever report is selected at that moment.
 */
class ReportPreviewDialog extends JDialog {

	private static final long serialVersionUID = -1635787927573191290L;

	// Графические компоненты.
	private JPanel            mainPanel = new JPanel();
	private JToolBar          toolBar = new JToolBar();
	private JButton           printerSetupButton = new JButton();
	private JButton           printButton = new JButton();
	private JButton           zoomInButton = new JButton();
	private JButton           zoomOutButton = new JButton();
	private JLabel            zoomLabel1 = new JLabel();
	private JLabel            zoomLabel2 = new JLabel();
	private JComboBox<String> zoomComboBox = new JComboBox<String>();
	private JButton           firstPageButton = new JButton();
	private JButton           lastPageButton = new JButton();
	private JButton           prevPageButton = new JButton();
	private JButton           nextPageButton = new JButton();
	private JLabel            pageLabel1 = new JLabel();
	private JLabel            pageLabel2 = new JLabel();
	private JLabel            pageLabel3 = new JLabel();
	private JSpinner          pageSpinner = new JSpinner();
	private JScrollPane       scrollPane = new JScrollPane();
	/**
	 * Viewport content. setViewport recomputes its preferred size from the page size and zoom, and
	 * its paintComponent reads book, currentPage and zoom straight from the enclosing dialog.
	 */
	private PrintPreview      preview = new PrintPreview();

	// Тип отчета.
	private int what = -1;

	// Объект отчета.
	private Report report = new Report();                                   // Объект для отчета
	/**
	 * Stays null until the window opens. getPageCount and the preview treat null as a book with
	 * zero pages, and makeBook replaces it after every page setup change.
	 */
	private Book book = null;                                               // Книга. Необходимо, чтобы показывать предпросмотр.
	/**
	 * Zero-based page index. setControlsState clamps it to pageCount - 1, which makes it -1 when
	 * the book has no pages.
	 */
	private int currentPage = 0;                                            // Текущая страница.
	/**
	 * Every handler that changes it keeps it within ZOOM_MIN..ZOOM_MAX. The toolbar buttons step
	 * by 25, while the combo box accepts any whole number in that range.
	 */
	private int zoom = 100;                                                 // Масштаб предпросмотра (в процентах).

	// Отображать ли сигналы в таблице.
	private boolean signalTableEnabled = false;
	
	// Отображать ли сигналы на графике.
	private boolean signalChartEnabled = false;

	// Начинать ли каждое измерение с новой страницы.
	private boolean newPageEnabled = false;

	/* Минимальное значение зума. */
	private static final int ZOOM_MIN = 25; // %

	/* Максимальное значение зума. */
	private static final int ZOOM_MAX = 200; // %

	/* Высота строки текста. */
	private static final int ROW_HEIGHT = 12; // pixels

	/* Размер шрифта текста отчета. */
	private static final int FONT_SIZE = 10;  // points

	/* Размер шрифта заголовка. */
	private static final int TITLE_FONT_SIZE = 12;  // points

	/* Размер шрифта табличных данных. */
	private static final int TABLE_FONT_SIZE = 10;  // points

	/* Высота зоны заголовка страницы. */
	private static final int HEADER_HEIGHT = 30;  // pixels

	/* Высота зоны нижнего колонтитула страницы. */
	private static final int FOOTER_HEIGHT = 15;  // pixels

	/* Высота разделительной полоски. */
	private static final int SEPARATOR_HEIGHT = 4;  // pixels

	/* Высота заголовка сигнала. */
	private static final int SIGNAL_TITLE_HEIGHT = 18;  // pixels

	/* Высота диаграммы сигнала. */
	private static final int SIGNAL_CHART_HEIGHT = 160;  // pixels

	/* Высота заголовочной строки таблицы. */
	private static final int TABLE_HEADER_HEIGHT = 16;  // pixels

	/* Высота строки в таблице. */
	private static final int TABLE_ROW_HEIGHT = 16;  // pixels

	/* Сдвиг вложенной таблицы вправо. */
	private static final int SUBTABLE_X_OFFSET = 80;  // pixels

	/* Сдвиг таблицы с сигналом вправо. */
	private static final int SIGNAL_TABLE_X_OFFSET = 80;  // pixels

	/* Ширина отдельной ячейки в таблице с сигналами. */
	private static final int SIGNAL_TABLE_CELL_WIDTH = 40;  // pixels


	//============================================================

	/**************************************************************
	 * КОНСТРУКТОР                                                *
	 **************************************************************/

	public ReportPreviewDialog(Frame parent) {
		// Modal, so setVisible blocks the caller until the dialog closes. The components are wired
		// before useLanguage sets their texts, and the 600x600 size is set before the position is
		// computed from it, so the window appears centred on the screen.
		super(parent);
		setModal(true);
		setContentPane(mainPanel);
		createMainPanel();
		useLanguage();
		validate();
		setSize(new Dimension(600, 600));
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((int)(screenSize.getWidth() - getWidth()) / 2, (int)(screenSize.getHeight() - getWidth()) / 2);
		// The book is built on the windowOpened event rather than in the constructor. Because of
		// this, setWhat and the flag setters called after construction are reflected in the first
		// layout.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				dialog_windowOpened(e);
			}
		});
	}
	//------------------------------------------------------------
	private void dialog_windowOpened(WindowEvent e) {
		// Order matters here. The book must exist before setControlsState reads its page count,
		// and setViewport sizes the preview panel for the current page format before the first
		// paint.
		book = makeBook();
		setViewport();
		setControlsState();
	}

	//============================================================

	/**************************************************************
     *              СОЗДАНИЕ ГРАФИЧЕСКИХ КОМПОНЕНТ.
     *************************************************************/

	/**
	 * Создаем главную панель.
	 */
	public void createMainPanel() {
		// Puts the toolbar on the north edge and the scroll pane in the centre of a BorderLayout,
		// then fills each one with its controls.
		JPanel panel = mainPanel;
		panel.setLayout(new BorderLayout());
		panel.add(toolBar, BorderLayout.NORTH);
		panel.add(scrollPane, BorderLayout.CENTER);
		createToolBar();
		createScrollPane();
	}
	//------------------------------------------------------------
	/**
	 * Создаем панель с кнопками.
	 */
	private void createToolBar() {
		// Non-floatable bar with print, zoom and navigation groups. The glue before pageLabel1
		// takes up the spare width, so the page group sits at the right end. pageLabel3 is the
		// label that later shows the total page count.
		JToolBar bar = toolBar;
		bar.setFloatable(false);
		bar.add(printerSetupButton);
		bar.add(printButton);
		bar.addSeparator();
		bar.add(zoomInButton);
		bar.add(zoomOutButton);
		bar.addSeparator();
		bar.add(zoomLabel1);
		bar.addSeparator();
		bar.add(zoomComboBox);
		bar.addSeparator(new Dimension(2, 0));
		bar.add(zoomLabel2);
		bar.addSeparator();
		bar.add(firstPageButton);
		bar.add(prevPageButton);
		bar.add(nextPageButton);
		bar.add(lastPageButton);
		bar.addSeparator();
		bar.add(Box.createGlue());
		bar.add(pageLabel1);
		bar.addSeparator();
		bar.add(pageSpinner);
		bar.addSeparator();
		bar.add(pageLabel2);
		bar.addSeparator();
		bar.add(pageLabel3);
		bar.addSeparator();
		// Icons and listeners are attached only after every control is in place. All eight buttons
		// send their events to the one dispatcher, button_actionPerformed.
		createToolBarButton(printerSetupButton, "printersetup.gif");
		createToolBarButton(printButton, "print.gif");
		createToolBarButton(zoomInButton, "zoomin.gif");
		createToolBarButton(zoomOutButton, "zoomout.gif");
		createToolBarButton(firstPageButton, "firstpage.gif");
		createToolBarButton(prevPageButton, "prevpage.gif");
		createToolBarButton(nextPageButton, "nextpage.gif");
		createToolBarButton(lastPageButton, "lastpage.gif");
		createZoomComboBox();
		createPageSpinner();
	}
	//------------------------------------------------------------
	/**
	 * Создаем одну кнопку с иконкой.
	 * @param button - Кнопка.
	 * @param fileName - Имя файла иконки.
	 */
	private void createToolBarButton(JButton button, String fileName) {
		// Loads the icon by file name from the /resources folder on the classpath. Every button
		// gets the same listener, which tells the buttons apart by event source.
		button.setIcon(new ImageIcon(getClass().getResource("/resources/" + fileName)));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				button_actionPerformed(e);
			}
		});
	}
	//------------------------------------------------------------
	/**
	 * Нажатие на кнопку на тулбаре.
	 * @param e
	 */
	private void button_actionPerformed(ActionEvent e) {
		// Compares the event source with each button by identity. Each button matches exactly one
		// branch, so one click runs exactly one handler.
		Object source = e.getSource();
		if (source == firstPageButton) {
			firstPageButton_actionPerformed(e);
		}
		if (source == prevPageButton) {
			prevPageButton_actionPerformed(e);
		}
		if (source == nextPageButton) {
			nextPageButton_actionPerformed(e);
		}
		if (source == lastPageButton) {
			lastPageButton_actionPerformed(e);
		}
		if (source == zoomInButton) {
			zoomInButton_actionPerformed(e);
		}
		if (source == zoomOutButton) {
			zoomOutButton_actionPerformed(e);
		}
		if (source == printButton) {
			printButton_actionPerformed(e);
		}
		if (source == printerSetupButton) {
			printerSetupButton_actionPerformed(e);
		}
	}
	//------------------------------------------------------------
	/* Кнопка "Первая страница". */
	private void firstPageButton_actionPerformed(ActionEvent e) {
		// Jumps to page zero. When the book is empty this button is disabled, and updatePreview
		// would clamp the index in any case.
		currentPage = 0;
		updatePreview();
	}
	//------------------------------------------------------------
	/* Кнопка "Предыдущая страница". */
	private void prevPageButton_actionPerformed(ActionEvent e) {
		// Does nothing on the first page, so this handler never moves the index below zero.
		if (currentPage > 0) {
			currentPage--;
			updatePreview();
		}
	}
	//------------------------------------------------------------
	/* Кнопка "Следующая страница". */
	private void nextPageButton_actionPerformed(ActionEvent e) {
		// Moves forward only while a later page exists. With 5 pages it stops at index 4.
		if (currentPage < getPageCount() - 1) {
			currentPage++;
			updatePreview();
		}
	}
	//------------------------------------------------------------
	/* Кнопка "Последняя страница". */
	private void lastPageButton_actionPerformed(ActionEvent e) {
		// With 0 pages this yields -1, but the button is disabled in that state.
		currentPage = getPageCount() - 1;
		updatePreview();
	}
	//------------------------------------------------------------
	/* Кнопка "Увеличить масштаб". */
	private void zoomInButton_actionPerformed(ActionEvent e) {
		// Steps by 25 and clamps at ZOOM_MAX, so 175 becomes 200 and 200 stays at 200. A typed
		// zoom of 110 steps to 135, which is not on the combo list. setViewport runs before the
		// repaint so the panel already has the size that matches the new scale.
		zoom += 25;
		if (zoom > ZOOM_MAX) {
			zoom = ZOOM_MAX;
		}
		setViewport();
		updatePreview();
	}
	//------------------------------------------------------------
	/* Кнопка "Уменьшить масштаб". */
	private void zoomOutButton_actionPerformed(ActionEvent e) {
		// Mirror of zoom in: 50 becomes 25, and 25 stays at ZOOM_MIN.
		zoom -= 25;
		if (zoom < ZOOM_MIN) {
			zoom = ZOOM_MIN;
		}
		setViewport();
		updatePreview();
	}
	//------------------------------------------------------------
	/* Кнопка "Печать". */
	private void printButton_actionPerformed(ActionEvent e) {
		// Uses the book built for the preview as the Pageable, so the printer gets the same pages,
		// page format and page count. No print dialog is shown before print() is called.
		PrinterJob job = PrinterJob.getPrinterJob();
		try {
			job.setPageable(book);
			job.print();
		}
		catch (Exception e1) {
			// Any exception, not only a printer error, shows one error box with a single option
			// button. All three texts are looked up by id through Global.
			Object[] options = {Global.getResourceText(1006)};
			JOptionPane pane = new JOptionPane(Global.getResourceText(2923), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
			pane.createDialog(this, Global.getResourceText(2910)).setVisible(true);
		}
	}
	//------------------------------------------------------------
	/* Кнопка "Параметры страницы". */
	private void printerSetupButton_actionPerformed(ActionEvent e) {
		PrinterJob job = PrinterJob.getPrinterJob();
		// pageDialog returns the object it was given when the user cancels, so this identity test
		// detects a real change. Only then is the new format stored and saved in Global and the
		// book rebuilt. Rebuilding is needed because the imageable area, and therefore every page
		// break and the page count, depends on the format.
		PageFormat pf = job.pageDialog(getPageFormat());
		if (pf != getPageFormat()) {
			Global.setPageFormat(pf);
			Global.save();
			book = makeBook();
			setViewport();
			updatePreview();
		}
	}
	//------------------------------------------------------------
	/* Обновляем предпросмотр. */
	private void updatePreview() {
		// setControlsState runs first so currentPage is clamped into range, and the toolbar
		// matches it, before the panel repaints that page.
		setControlsState();
		preview.repaint();
	}
	//------------------------------------------------------------
	/**
	 * Создаем выпадающий список уровней зума.
	 */
	private void createZoomComboBox() {
		// Editable, so any zoom can be typed. The fixed 80-unit width stops the toolbar from
		// stretching the box. The items run from 25 to 200 in steps of 25, and index 3 selects
		// 100, which matches the initial zoom. The listener is added afterwards, so this initial
		// selection runs no handler.
		JComboBox comboBox = zoomComboBox;
		comboBox.setEditable(true);
		Dimension size = comboBox.getPreferredSize();
		size.width = 80;
		comboBox.setPreferredSize(size);
		comboBox.setMinimumSize(size);
		comboBox.setMaximumSize(size);
		comboBox.addItem("25");
		comboBox.addItem("50");
		comboBox.addItem("75");
		comboBox.addItem("100");
		comboBox.addItem("125");
		comboBox.addItem("150");
		comboBox.addItem("175");
		comboBox.addItem("200");
		comboBox.setSelectedIndex(3);
		comboBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				zoomComboBox_actionPerformed(e);
			}
		});
	}
	//------------------------------------------------------------
	/* Обработка событий на выпадающем списке зума. */
	private void zoomComboBox_actionPerformed(ActionEvent e) {
		JComboBox comboBox = zoomComboBox;
		// Reads the editor text rather than the selected item, so typed values are picked up. It
		// returns early when the text already shows the current zoom, so a repeated event causes
		// no relayout.
		String text = comboBox.getEditor().getItem().toString();
		if (text.trim().equals(Integer.toString(zoom))) {
			return;
		}
		try {
			// The text is parsed as a float and then truncated, so 87.5 gives 87. A value of 300
			// clamps to 200, and 10 clamps to 25. Text that does not parse leaves zoom unchanged,
			// and the editor is then reset to the old value.
			int newZoom = (int)Float.parseFloat(text);
			if (newZoom < ZOOM_MIN) newZoom = ZOOM_MIN;
			if (newZoom > ZOOM_MAX) newZoom = ZOOM_MAX;
			zoom = newZoom;
		}
		catch (Exception e1) {
		}
		// Writes the clamped value back, so the box always shows the zoom actually in use.
		comboBox.getEditor().setItem(Integer.toString(zoom));
		setViewport();
		updatePreview();
	}
	//------------------------------------------------------------
	/**
	 * Создаем счетчик страниц.
	 */
	private void createPageSpinner() {
		// Fixed 48-unit width. No model is set here, because setControlsState installs a new
		// SpinnerNumberModel bounded by the page count on every update.
		JSpinner spinner = pageSpinner;
		Dimension size = spinner.getPreferredSize();
		size.width = 48;
		spinner.setPreferredSize(size);
		spinner.setMinimumSize(size);
		spinner.setMaximumSize(size);
		spinner.setBorder(null);
		spinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e)
			{
				pageSpinner_stateChanged(e);
			}
		});
	}
	//------------------------------------------------------------
	/* Обработка событий на счетчике страниц. */
	public void pageSpinner_stateChanged(ChangeEvent e) {
		JSpinner spinner = pageSpinner;
		try {
			// Spinner values are one-based page numbers, so 3 selects index 2. A value that fails
			// to parse leaves currentPage unchanged.
			currentPage = Integer.parseInt(spinner.getValue().toString()) - 1;
		}
		catch (Exception e1) {
		}
		updatePreview();
	}
	//------------------------------------------------------------
	/**
	 * Создаем область прокрутки.
	 */
	private void createScrollPane() {
		JScrollPane pane = scrollPane;
		pane.getVerticalScrollBar().setUnitIncrement(5); // Задаем шаг смещения скроллера во время скролинга при нажатии мышью на области стрелочек.
		// The preview panel is the scroll pane's view, so whenever its preferred size exceeds the
		// viewport the scroll bars appear.
		pane.setViewportView(preview);
		createPreview();
	}
	//------------------------------------------------------------
	/**
	 * Создаем превью страницы.
	 */
	private void createPreview() {
		// Placeholder size, used only until setViewport computes the real one when the window
		// opens.
		preview.setPreferredSize(new Dimension(400, 400));
	}

	//============================================================

	/**************************************************************
	 *                  УПРАВЛЕНИЕ ТИПОМ ОТЧЕТА                   *
	 **************************************************************/

	/**
	 * Устанавливаем тип отчета.
	 * @param what Тип отчета.
	 */
	public void setWhat(int what) {
		// Each call replaces the report with a new instance built now. The description report
		// copies the description text into its lines at construction, and the measurement reports
		// size minimalHeight from the signal flags at construction. Values 0 to 5 select a report.
		// Any other value falls back to the base Report, whose print gives zero pages, so the
		// dialog then opens with every control disabled.
		this.what = what;
		switch (what) {
			case 0: report = new DescriptionReport();
				    break;
			case 1: report = new RReport();
					break;
			case 2: report = new RoReport();
	                break;
			case 3: report = new EReport();
	                break;
			case 4: report = new CReport();
					break;
			case 5: report = new DefectReport();
					break;
			default: report = new Report();
			         break;
		}
	}

	/**
	 * Возвращает тип отчета.
	 * @return Тип отчета.
	 */
	public int getWhat() {
		return what;
	}

	/**
	 * Управлением показом данных сигналов.
	 * @param flag Если true, то данные отобразятся в отчете в виде таблицы.
	 *             Если false, то таблица с данными сигналов отображаться не будет.
	 */
	public void setSignalTableEnabled(boolean flag) {
		// Read once when a measurement report is constructed and again on every layout pass.
		// Turning it on also forces a table header above every main-table row.
		signalTableEnabled = flag;
	}

	/**
	 * Управление показом сигналов на диаграммах.
	 * @param flag Если true, то сигналы отобразятся в отчете в виде диаграмм.
	 */
	public void setSignalChartEnabled(boolean flag) {
		// Besides drawing the charts, this flag raises minimalHeight so that one chart fits on a
		// page, but only for reports constructed after it is set.
		signalChartEnabled = flag;
	}

	/**
	 * Включает/выключает режим, при котором каждое измерение начинается с новой страницы.
	 * @param flag Если true, то каждое новое измерение начинается с новой страницы.
	 */
	public void setNewPageEnabled(boolean flag) {
		// In the measurement reports, every main-table row after the first then starts a new page,
		// and each of those pages gets its own table header.
		newPageEnabled = flag;
	}

	//============================================================

	/**************************************************************
     *             ВЫБОР ЯЗЫКА ЛОКАЛИЗАЦИИ ИНТЕРФЕЙСА             *
	 **************************************************************/

	/**
	 * Применяем выбранный язык локализации в данной форме.
	 */
	private void useLanguage() {
		// Every visible text is looked up by numeric resource id in Global, so the dialog uses
		// whichever language is selected there when it is built.
		setTitle(Global.getResourceText(2900));
		lastPageButton.setToolTipText(Global.getResourceText(2901));
		prevPageButton.setToolTipText(Global.getResourceText(2902));
		nextPageButton.setToolTipText(Global.getResourceText(2903));
		firstPageButton.setToolTipText(Global.getResourceText(2904));
		zoomInButton.setToolTipText(Global.getResourceText(2905));
		zoomOutButton.setToolTipText(Global.getResourceText(2906));
		pageLabel1.setText(Global.getResourceText(2907));
		pageLabel2.setText(Global.getResourceText(2909));
		zoomLabel1.setText(Global.getResourceText(2908));
		zoomLabel2.setText(Global.getResourceText(2912));
		printButton.setToolTipText(Global.getResourceText(2910));
		printerSetupButton.setToolTipText(Global.getResourceText(2911));
	}

	//============================================================

	/**************************************************************
	 *                    КНИГА И ПРЕДПРОСМОТР                    *
	 **************************************************************/

	/**
	 * Создаем книгу для печати и предпросмотра.
	 */
	public Book makeBook() {
		// Counts pages once with a layout pass in counting mode, then appends the report as the
		// painter for that many pages, all sharing one PageFormat. A count of zero gives an empty
		// book, which the preview and the controls treat as nothing to show.
		Book book = new Book();
		PageFormat pf = getPageFormat();
		int pageCount = report.getPageCount(pf);
		book.append(report, pf, pageCount);
		return book;
	}
	//------------------------------------------------------------
	/* Количество страниц в книге. */
	private int getPageCount() {
		// Returns zero before the window opens, because the book is only built in windowOpened.
		if (book == null) {
			return 0;
		}
		return book.getNumberOfPages();
	}
	//------------------------------------------------------------
	/* Устанавливаем состояние элементов управления. */
	private void setControlsState() {
		// Pulls currentPage back to the last page if the book has shrunk, for example after a page
		// setup change: index 7 in a 4-page book becomes 3. With zero pages the index becomes -1,
		// every control is disabled and the preview paints nothing.
		int pageCount = getPageCount();
		if (currentPage >= pageCount) {
			currentPage = pageCount - 1;
		}
		pageLabel3.setText(Integer.toString(pageCount));
		if (pageCount == 0) {
			printButton.setEnabled(false);
			printerSetupButton.setEnabled(false);
			lastPageButton.setEnabled(false);
			prevPageButton.setEnabled(false);
			nextPageButton.setEnabled(false);
			firstPageButton.setEnabled(false);
			zoomInButton.setEnabled(false);
			zoomOutButton.setEnabled(false);
			pageSpinner.setEnabled(false);
			zoomComboBox.setEnabled(false);
			return;
		}
		printButton.setEnabled(true);
		printerSetupButton.setEnabled(true);
		// On a middle page all four navigation buttons are enabled. On page 1 of 3, only next and
		// last are enabled. Next and prev copy the state of last and first.
		lastPageButton.setEnabled(currentPage < pageCount - 1);
		nextPageButton.setEnabled(lastPageButton.isEnabled());
		firstPageButton.setEnabled(currentPage > 0);
		prevPageButton.setEnabled(firstPageButton.isEnabled());
		pageSpinner.setEnabled(true);
		// A new model is created each time. It carries the current page as its value and the page
		// count as its maximum, so the spinner cannot select a page outside the book.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(currentPage + 1, 1, pageCount, 1);
		pageSpinner.setModel(spinnerModel);
		zoomInButton.setEnabled(zoom < ZOOM_MAX);
		zoomOutButton.setEnabled(zoom > ZOOM_MIN);
		// Re-syncs the combo editor only when its text differs from the zoom, which keeps it in
		// step after the zoom buttons change the zoom.
		String text = zoomComboBox.getEditor().getItem().toString();
		if (!text.equals(Integer.toString(zoom))) {
			zoomComboBox.getEditor().setItem(Integer.toString(zoom));
		}
	}
	//------------------------------------------------------------
	/* Устанавливаем размер превью в соответствии с масштабом. */
	private void setViewport() {
		// Scale k converts page units of 1/72 inch into screen pixels at the current zoom. At 96
		// dpi and 100 percent, k is 96/72 = 1.333, so a 612-unit-wide page becomes 816 pixels. The
		// extra 20 pixels give a 10-pixel border on each side, matching the translate in
		// paintComponent.
		PageFormat pf = getPageFormat();
		double k = (Toolkit.getDefaultToolkit().getScreenResolution() / 72.0) * (zoom / 100.0);
		double w = k * pf.getWidth() + 20.0;
		double h = k * pf.getHeight() + 20.0;
		preview.setPreferredSize(new Dimension((int)w, (int)h));
		// Removing and re-adding the view makes the viewport take up the new preferred size.
		scrollPane.setViewportView(null);
		scrollPane.setViewportView(preview);
	}
	//------------------------------------------------------------
	/* Текущие параметры страницы. */
	private PageFormat getPageFormat() {
		return Global.getPageFormat();
	}

	//============================================================

	/**************************************************************
	 *                         ПРЕВЬЮ                             *
	 **************************************************************/

	/**
	 * Панель с превью.
	 */
	private class PrintPreview extends JPanel {

		private static final long serialVersionUID = -8119241223327128067L;

		/**
		 * Shadow offset in screen pixels at 100 percent zoom. drawPageShadow divides it by the
		 * zoom factor because the shadow is drawn after the graphics have been scaled.
		 */
		private int shadow = 4;

		//------------------------------------------------------------
		/**
		 * Метод перерисовки.
		 */
		@Override
		public void paintComponent(Graphics g) {
			// Super.
			super.paintComponent(g);
			// Only the background is painted until the book exists and has at least one page. This
			// check also keeps an index of -1 from reaching getPageFormat.
			if (book == null) {
				return;
			}
			Graphics2D g2 = (Graphics2D)g;
			int pageCount = book.getNumberOfPages();
			if (pageCount < 1) {
				return;
			}
			// Размер страницы.
			PageFormat pf = book.getPageFormat(currentPage);
			double x = 0;
			double y = 0;
			double w = pf.getWidth();
			double h = pf.getHeight();
			// The translate is applied before the scale, so the 10-pixel margin stays 10 pixels at
			// every zoom. The scale then equals setViewport's k, so the page exactly fills the
			// size reserved there.
			g2.translate(10, 10); // Отступ.
			int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
			double k = (screenResolution / 72.0) * (zoom / 100.0);
			g2.scale(k, k); // Зум.
			drawPageShadow(g2, x, y, w, h);
			drawPage(g2, x, y, w, h);
			drawPageBorder(g2, x, y, w, h);
			// Clips to the imageable area, so anything the report draws past the margins is cut
			// off. The clip coordinates come from the same PageFormat the report uses when it lays
			// out the page.
			Rectangle2D clip = new Rectangle2D.Double(pf.getImageableX(), pf.getImageableY(), pf.getImageableWidth(), pf.getImageableHeight());
			g2.clip(clip);
			// Renders the current page through the same Printable the printer receives. Exceptions
			// from the report are swallowed, so a failing page leaves an empty sheet instead of
			// breaking the repaint.
			Printable p = book.getPrintable(currentPage);
			try {
				p.print(g2, pf, currentPage);
			}
			catch (Exception e) {
			}
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка тени страницы.
		 * @param g2 Графический контекст.
		 * @param x X-координата верхнего левого угла страницы.
		 * @param y Y-координата верхнего левого угла страницы.
		 * @param w Ширина страницы.
		 * @param h Высота страницы.
		 */
		private void drawPageShadow(Graphics2D g2, double x, double y, double w, double h) {
			if (w < 1) return;
			if (h < 1) return;
			// Divides the offset by the zoom factor and truncates it. At 50 percent the offset is
			// 8 page units and at 200 percent it is 2, so after scaling the shadow stays about the
			// same size on screen. At 75 percent, 5.33 truncates to 5. Pages smaller than one unit
			// in either direction get no shadow.
			Rectangle2D rect = new Rectangle2D.Double(x + (int)(shadow / (zoom / 100.0)),
                                                      y + (int)(shadow / (zoom / 100.0)), w, h);
			g2.setPaint(Color.DARK_GRAY);
			g2.fill(rect);
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка страницы.
		 * @param g2 Графический контекст.
		 * @param x X-координата верхнего левого угла страницы.
		 * @param y Y-координата верхнего левого угла страницы.
		 * @param w Ширина страницы.
		 * @param h Высота страницы.
		 */
		private void drawPage(Graphics2D g2, double x, double y, double w, double h) {
			if (w < 1) return;
			if (h < 1) return;
			// White sheet at full page size, painted over the shadow, which then shows only along
			// the right and bottom edges.
			Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
			g2.setPaint(Color.WHITE);
			g2.fill(rect);
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка границы страницы.
		 * @param g2 Графический контекст.
		 * @param x X-координата верхнего левого угла страницы.
		 * @param y Y-координата верхнего левого угла страницы.
		 * @param w Ширина страницы.
		 * @param h Высота страницы.
		 */
		private void drawPageBorder(Graphics2D g2, double x, double y, double w, double h) {
			if (w < 1) return;
			if (h < 1) return;
			Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
			// Dividing the stroke width by the zoom keeps the border about one unit thick on
			// screen: 0.5 at 200 percent and 4 at 25 percent. The border is drawn after the sheet
			// so the outline lies on top of it.
			g2.setStroke(new BasicStroke(1f / (zoom / 100f)));
			g2.setPaint(Color.BLACK);
			g2.draw(rect);
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка рамки ячейки.
		 * @param g Графический контекст.
		 * @param x X-координата верхнего левого угла ячейки.
		 * @param y Y-координата верхнего левого угла ячейки.
		 * @param w Ширина ячейки.
		 * @param h Высота ячейки.
		 * @param lineWidth Ширина линий в ячейке.
		 * @param color Цвет линий в ячейке.
		 */
		protected void printCell(Graphics2D g, double x, double y, double w, double h, float lineWidth, Color color) {
			// Outlines one cell in the given colour and line width, then restores the previous
			// paint and stroke so later drawing is unaffected.
			Paint paint = g.getPaint();
			Stroke stroke = g.getStroke();
			g.setPaint(color);
			g.setStroke(new BasicStroke(lineWidth));
			Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
			g.draw(rect);
			g.setStroke(stroke);
			g.setPaint(paint);
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка выровненного текста в ячейке.
		 * @param g2 Графический контекст.
		 * @param x X-координата верхнего левого угла ячейки.
		 * @param y Y-координата верхнего левого угла ячейки.
		 * @param w Ширина ячейки.
		 * @param h Высота ячейки.
		 * @param s Отрисовываемый текст.
		 * @param font Шрифт текста.
		 * @param alignment Выравнивание. 0 - по центру, > 0 - по правому краю, < 0 - по левому.
		 * @param color Цвет текста.
		 */
		protected void printAlignedText(Graphics2D g2, double x, double y, double w, double h, String s, Font font, int alignment, Color color) {
			// Puts the text so its descent ends at the cell's bottom edge: the baseline is y + h
			// minus (bounds height minus ascent). For a 16-unit cell at y = 100 with a descent of
			// 3, the baseline lands at 113. Alignment 0 centres the text, a positive value
			// right-aligns it and a negative value left-aligns it. Font and paint are restored
			// afterwards, and this method does not clip text wider than the cell.
			Font f = g2.getFont();
			Paint p = g2.getPaint();
			g2.setFont(font);
			g2.setPaint(color);
			FontRenderContext context;
			context = g2.getFontRenderContext();
			Rectangle2D bounds = font.getStringBounds(s, context);
			double sw = bounds.getWidth();
			double sh = bounds.getHeight();
			double ascent = -bounds.getY();
			double yy = y + h - (sh - ascent);
			if (alignment == 0) {
				g2.drawString(s, (float)(x + (w - sw) / 2.0), (float)yy);
			}
			if (alignment > 0) {
				g2.drawString(s, (float)(x + w - sw), (float)yy);
			}
			if (alignment < 0) {
				g2.drawString(s, (float)x, (float)yy);
			}
			g2.setFont(f);
			g2.setPaint(p);
		}
		
	} // End of ReportPreviewDialog.PrintPreview.


	//============================================================

	/**************************************************************
	 *                      РАБОТА С ОТЧЕТОМ                      *
	 **************************************************************/

	/**
	 * Базовый класс отчета. Содержит общие методы печати:
	 * колонтитулы, рамки ячеек и выровненный текст.
	 */
	private class Report implements Printable {

		/**
		 * Taken when the report object is created, so every page, and any later printout from the
		 * same dialog, shows the same timestamp.
		 */
		private GregorianCalendar date = new GregorianCalendar(); // Дата создания отчета.
		private String dateText = null;                           // Дата в виде текста.
		private String manufacturer = null;                       // Строка с именем производителя.
		private String pageText = null;                           // Строка с номером страницы.
		private String device = null;                             // Строка с именем используемого прибора.

		//------------------------------------------------------------
		private Report() {
		}
		//------------------------------------------------------------
		/**
		 * Получить дату создания отчета.
		 */
		public GregorianCalendar getDate() {
			return date;
		}
		//------------------------------------------------------------
		/**
		 * Получить текстовое представление даты.
		 */
		public String getDateText() {
			// Formatted once, in the default locale's medium date and time style, then reused, so
			// every page prints identical text.
			if (dateText != null) {
				return dateText;
			}
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			dateText = df.format(date.getTime());
			return dateText;
		}
		//------------------------------------------------------------
		/**
		 * Получение строки с именем производителя.
		 */
		public String getManufacturer() {
			if (manufacturer == null) {
				manufacturer = Global.getResourceText(2913);
			}
			return manufacturer;
		}
		//------------------------------------------------------------
		/**
		 * Получение строки с номером страницы.
		 */
		public String getPageText(int page) {
			// The resource prefix is fetched once per report. The page number is appended
			// directly, with no separator added here.
			if (pageText == null) {
				pageText = Global.getResourceText(2914);
			}
			return pageText + page;
		}
		//------------------------------------------------------------
		/**
		 * Получение строки с названием используемого прибора.
		 */
		public String getDevice() {
			if (device == null) {
				device = Global.getResourceText(2915);
			}
			return device;
		}
		//------------------------------------------------------------
		/**
		 * Получить количество строк текста, вмещающихся на одной странице.<br>
		 * @param pf Параметры принтера.
		 * @return Количество строк текста, вмещающихся на одной странице.
		 */
		protected int getRowsPerPage(PageFormat pf) {
			// Вычисляем количество строк на странице.
			double h = pf.getImageableHeight() - HEADER_HEIGHT - FOOTER_HEIGHT;
			// Usable height is the imageable height minus the header and footer zones; the double
			// is cast to int before dividing by the row height. For 648 imageable units: 648 - 30
			// - 15 = 603, and 603 / 12 = 50 rows. A page too small for the header and footer gives
			// 0.
			if (h < 0) return 0;
			return (int)h / ROW_HEIGHT;
		}
		//------------------------------------------------------------
		/**
		 * Получить количество страниц, которое содержит отчет.<br>
		 * Метод вызывает print() в режиме "только подсчет страниц".
		 */
		public int getPageCount(PageFormat pf) {
			// A null graphics context together with the counting flag makes the subclass walk its
			// whole layout without drawing. It is the same walk that later draws, so the count
			// matches what print produces.
			return print(null, pf, 0, true);
		}
		//------------------------------------------------------------
		/**
		 * Печать страницы отчета.
		 * @return Общее количество страниц отчета.
		 */
		protected int print(Graphics g, PageFormat pf, int pageIndex, boolean justCalculateCount) {
			// Base layout with no content, so zero pages. Subclasses override this with a single
			// pass that counts every page and, unless only counting, draws just the page at
			// pageIndex. They return the total in both modes.
			return 0;
		}
		//------------------------------------------------------------
		/**
		 * Событие "Печать".
		 */
		@Override
		public int print(Graphics g, PageFormat pf, int pageIndex) {
			// Printable entry point. It lays out the whole report, drawing only pageIndex, and
			// reports the page as existing while its index is below the total. With 3 pages,
			// indexes 0 to 2 give PAGE_EXISTS and 3 gives NO_SUCH_PAGE.
			if (pageIndex < print(g, pf, pageIndex, false)) {
				return Printable.PAGE_EXISTS;
			}
			return Printable.NO_SUCH_PAGE;
		}
		//------------------------------------------------------------
		/* Верхний колонтитул.
		 * @param g
		 * @param x X-координата левого верхнего угла зоны.
		 * @param y Y-координата левого верхнего угла зоны.
		 * @param w Ширина зоны колонтитула.
		 * @param h Высота зоны колонтитула.
		 * @param leftString Текст, выводимый в колонтитуле у левого края.
		 */
		protected void printHeader(Graphics g, int x, int y, int w, int h, String leftString) {
			Graphics2D g2 = (Graphics2D)g;
			// Сначала линии.
			g2.setPaint(Color.BLACK);
			Stroke oldStroke = g2.getStroke();
			g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
			Line2D line = new Line2D.Double(x , y + h - 1, x + w, y + h - 1);
			g2.draw(line);
			g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
			line = new Line2D.Double(x, y + h - 4, x + w, y + h - 4);
			g2.draw(line);
			g2.setStroke(oldStroke);
			// Потом текст.
			Font font = new Font("Serif", Font.BOLD, 18);
			g2.setFont(font);
			FontRenderContext context = g2.getFontRenderContext();
			int x1 = x;
			// Subtracting getY adds the ascent back, so the baseline ends up at the zone bottom
			// minus 6 minus the descent, and the 18-point bold text sits just above the rules. The
			// left text and the device string share this baseline; the device string is
			// right-aligned to x + w.
			int y1 = y + h - 6 - (int)font.getStringBounds("Wg", context).getHeight() - (int)font.getStringBounds("Wg", context).getY();
			String text = leftString;
			g2.drawString(text, x1, y1);
			text = getDevice();
			x1 = x + w - (int)font.getStringBounds(text, context).getWidth();
			g2.drawString(text, x1, y1);
		}
		//------------------------------------------------------------
		/**
		 * Нижний колонтитул.
		 * @param g
		 * @param x X-координата левого верхнего угла зоны.
		 * @param y Y-координата левого верхнего угла зоны.
		 * @param w Ширина зоны колонтитула.
		 * @param h Высота зоны колонтитула.
		 * @param page Номер текущей страницы.
		 */
		protected void printFooter(Graphics g, int x, int y, int w, int h, int page) {
			Graphics2D g2 = (Graphics2D)g;
			// Сначала линии.
			g2.setPaint(Color.BLACK);
			Stroke oldStroke = g2.getStroke();
			g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            // Mirrors the header: the thin rule lies 1 unit below the zone top and the thick rule
            // 4 units below it, so both run along the edge that faces the page body.
            Line2D line = new Line2D.Double(x, y + 1, x + w, y + 1);
            g2.draw(line);
			g2.setStroke(new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            line = new Line2D.Double(x, y + 4, x + w, y + 4);
            g2.draw(line);
			g2.setStroke(oldStroke);
			// Потом текст.
			Font font = new Font("Serif", Font.PLAIN, 8);
			g2.setFont(font);
			FontRenderContext context = g2.getFontRenderContext();
			// The baseline is 6 units below the zone top plus the ascent, so the tops of the
			// 8-point glyphs start just below the rules.
			int y1 = y + 6 - (int)font.getStringBounds("Wg", context).getY();
			// Дата.
			int x1 = x;
			String text = getDateText();
			g2.drawString(text, x1, y1);
			// Производитель.
			text = getManufacturer();
			// Centred by subtracting half the measured width from the middle of the zone. The page
			// text is then right-aligned against x + w in the same way.
			x1 = x + w / 2 - (int)font.getStringBounds(text, context).getWidth() / 2;
			g2.drawString(text, x1, y1);
			// Страница.
			text = getPageText(page);
			x1 = x + w - (int)font.getStringBounds(text, context).getWidth();
			g2.drawString(text, x1, y1);
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка рамки ячейки.
		 * @param g Графический контекст.
		 * @param x X-координата верхнего левого угла ячейки.
		 * @param y Y-координата верхнего левого угла ячейки.
		 * @param w Ширина ячейки.
		 * @param h Высота ячейки.
		 * @param lineWidth Ширина линий в ячейке.
		 * @param color Цвет линий в ячейке.
		 */
		protected void printCell(Graphics2D g, double x, double y, double w, double h, float lineWidth, Color color) {
			// Draws every table border in the reports. It saves and restores paint and stroke, so
			// the caller's graphics state survives each cell.
			Paint paint = g.getPaint();
			Stroke stroke = g.getStroke();
			g.setPaint(color);
			g.setStroke(new BasicStroke(lineWidth));
			Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
			g.draw(rect);
			g.setStroke(stroke);
			g.setPaint(paint);
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка выровненного текста в ячейке.
		 * @param g2 Графический контекст.
		 * @param x X-координата верхнего левого угла ячейки.
		 * @param y Y-координата верхнего левого угла ячейки.
		 * @param w Ширина ячейки.
		 * @param h Высота ячейки.
		 * @param s Отрисовываемый текст.
		 * @param font Шрифт текста.
		 * @param alignment Выравнивание. 0 - по центру, > 0 - по правому краю, < 0 - по левому.
		 * @param color Цвет текста.
		 */
		protected void printAlignedText(Graphics2D g2, double x, double y, double w, double h, String s, Font font, int alignment, Color color) {
			Font f = g2.getFont();
			Paint p = g2.getPaint();
			g2.setFont(font);
			g2.setPaint(color);
			FontRenderContext context;
			context = g2.getFontRenderContext();
			// The text ends at the cell's bottom edge. Table callers pass y - 1 to lift it one
			// unit off the lower border. The three alignment tests exclude each other, so exactly
			// one draw happens.
			Rectangle2D bounds = font.getStringBounds(s, context);
			double sw = bounds.getWidth();
			double sh = bounds.getHeight();
			// getY is minus the ascent, so sh - ascent is the descent.
			double ascent = -bounds.getY();
			double yy = y + h - (sh - ascent);
			if (alignment == 0) {
				g2.drawString(s, (float)(x + (w - sw) / 2.0), (float)yy);
			}
			if (alignment > 0) {
				g2.drawString(s, (float)(x + w - sw), (float)yy);
			}
			if (alignment < 0) {
				g2.drawString(s, (float)x, (float)yy);
			}
			g2.setFont(f);
			g2.setPaint(p);
		}

	} // End of ReportPreviewDialog.Report.


	//============================================================

	/**************************************************************
	 *                    ОТЧЕТ "Описание"                        *
	 **************************************************************/

	/**
	 * Класс отчета для описания.<br>
	 * Текст (Global.query.description.text) разбивается на строки.
	 */
	private class DescriptionReport extends Report {

		/**
		 * Lines of the description text as split at construction. Each line becomes one printed
		 * row, and long lines are not wrapped.
		 */
		private ArrayList<String> list = new ArrayList<String>();
		
		//------------------------------------------------------------
		public DescriptionReport() {
			super();
			// Takes a snapshot of Global.query.description.text at construction; later edits are
			// not seen until setWhat builds a new report. readLine splits on line terminators and
			// drops them. A read error keeps the lines already read.
			BufferedReader br = new BufferedReader(new StringReader(Global.query.description.text));
			String s;
			try {
				while (true) {
					s = br.readLine();
					if (s == null) {
						break;
					}
					add(s);
				}
			}
			catch (Exception e) {
			}
		}
		//------------------------------------------------------------
		/**
		 * Добавление строки.
		 * @param line Строка.
		 */
		private void add(String line) {
			list.add(line);
		}
		//------------------------------------------------------------
		/**
		 * Возврат строки с заданным номером.
		 * @param index Номер строки.
		 */
		private String get(int index) {
			return list.get(index);
		}
		//------------------------------------------------------------
		/**
		 * Количество строк.
		 */
		private int getCount() {
			return list.size();
		}
		//------------------------------------------------------------
		@Override
		protected int print(Graphics g, PageFormat pf, int pageIndex, boolean justCalculateCount) {

			// Проверить, что на странице есть место для текста.
			double h = pf.getImageableHeight();
			// Returns zero pages unless the page can hold the header, the footer, two separators
			// and one title-size line. The test also guarantees that each page fits at least one
			// row. One row needs h of at least 30 + 4 + 12 + 15 + 4 = 65, and passing the test
			// means h > 65, so the outer loop always advances.
			if (h - HEADER_HEIGHT - FOOTER_HEIGHT - SEPARATOR_HEIGHT * 2 - TITLE_FONT_SIZE <= 0) {
				return 0;
			}
			Graphics2D g2 = (Graphics2D)g;
			int count = getCount();

			// Счетчик страниц.
			int numberOfPage = 0;

			// Counting mode has no graphics context, so tableY stays 0; it is only needed when
			// drawing. There it moves the baseline down by the ascent so each line sits inside its
			// 12-unit row.
			Font tableFont = new Font("Serif", Font.PLAIN, FONT_SIZE);
			// Отступ базовой линии текста от верхней грани строки.
			double tableY = 0;
			if (g2 != null) {
				FontRenderContext context = g2.getFontRenderContext();
				tableY = -tableFont.getStringBounds("Wg", context).getY();
			}

			// Проходим по списку строк.
			double y;
			String s;
			int i = 0;
			// Each pass of the outer loop lays out one page. y restarts below the header, rows are
			// taken until the next one would cross the footer limit, and then the page counter
			// moves on. Drawing happens only when the counter equals pageIndex. Example: with room
			// for 50 rows, 120 lines give pages of 50, 50 and 20 and the method returns 3; empty
			// text returns 0.
			while (i < count) {
				// Начало текста на странице.
				y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
				// Если страница должна быть напечатана, то печатаем вначале колонтитулы.
				if (numberOfPage == pageIndex) {
					if (justCalculateCount == false) {
						printDecoration(g2, pf, pageIndex);
					}
				}
				// Строки, помещающиеся на страницу.
				while (i < count) {
					if (y + ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
						break;
					}
					if (numberOfPage == pageIndex) {
						if (justCalculateCount == false) {
							s = get(i);
							g2.setFont(tableFont);
							g2.setPaint(Color.BLACK);
							g2.drawString(s, (float)pf.getImageableX(), (float)(y + tableY));
						}
					}
					y += ROW_HEIGHT;
					i++;
				}
				// Обновляем счетчик страниц.
				numberOfPage++;
			}

			// The counter is incremented after each filled page, so at this point it already holds
			// the count. The measurement reports instead add one at the end.
			return numberOfPage;
			
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка колонтитулов.
		 * @param g Графический контекст.
		 * @param pf Описатель параметров печати страницы.
		 * @param page Номер страницы по счету.
		 */
		private void printDecoration(Graphics2D g, PageFormat pf, int page) {
			int x = (int)pf.getImageableX();
			int y = (int)pf.getImageableY();
			int w = (int)pf.getImageableWidth();
			int h = (int)pf.getImageableHeight();
			// The header shows this report's title on the left and the device name on the right.
			// The footer gets the one-based page number, page + 1.
			printHeader(g, x, y, w, HEADER_HEIGHT, Global.getResourceText(2916));
			printFooter(g, x, y + h - FOOTER_HEIGHT, w, FOOTER_HEIGHT, page + 1);
		}
		
	} // End of ReportPreviewDialog.DescriptionReport.

	
	//============================================================
	/**
	 * Общие свойства отчетов с измерениями и сигналами.
	 */
	private class XReport extends Report {

		/**
		 * Smallest imageable height that can hold the header, the footer, two separators, a table
		 * header and one row: 30 + 15 + 8 + 16 + 16 = 85. Below this height, print returns zero
		 * pages.
		 */
		protected int minimalHeight = HEADER_HEIGHT + FOOTER_HEIGHT + SEPARATOR_HEIGHT * 2 + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT;
		/**
		 * One chart and two lines are shared by every chart the report draws. Each drawing step
		 * clears the points and resets the X axis before painting, so nothing carries over from
		 * one measurement to the next.
		 */
		protected LineChart signalChart = new LineChart();
		protected LineChart.Line signalLine = new LineChart.Line();
		protected LineChart.Line markerLine = new LineChart.Line();

		//------------------------------------------------------------
		public XReport() {
			super();
			// Если включена печать диаграмм, то увеличиваем минимальную высоту для печати.
			if (signalChartEnabled) {
				// With charts on, the minimum rises to 30 + 15 + 18 + 160 + 8 = 231, so one chart
				// fits on an otherwise empty page.
				minimalHeight = Math.max(minimalHeight, HEADER_HEIGHT + FOOTER_HEIGHT + SIGNAL_TITLE_HEIGHT + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT * 2);
			}
			// Если включена печать таблиц, то увеличиваем минимальную высоту для печати.
			if (signalTableEnabled) {
				// With signal tables on, the minimum is at least 30 + 15 + 18 + 32 + 8 = 103,
				// enough for a title and one two-line table row. Both flags are read only here, so
				// changing them later does not update this value.
				minimalHeight = Math.max(minimalHeight, HEADER_HEIGHT + FOOTER_HEIGHT + SIGNAL_TITLE_HEIGHT + TABLE_ROW_HEIGHT * 2 + SEPARATOR_HEIGHT * 2);
			}
			// Настройка графика.
			signalChart.setMargins(40, 1, 1, SIGNAL_TITLE_HEIGHT);
			signalChart.setBackground(Color.WHITE);
			signalChart.setCanvasColor(Color.WHITE);
			signalChart.setFont(new Font("Serif", Font.PLAIN, 9));
			// Настройка линии сигнала.
			signalLine.setColor(Color.BLUE);
			// The signal line is added first and the marker line second. The marker line always
			// gets exactly two points, forming a vertical stroke at the measured time.
			signalChart.getLines().add(signalLine);
			markerLine.setColor(Color.RED);
			signalChart.getLines().add(markerLine);
			// Шаг Х.
			signalChart.setAutoMarksX(false);
			signalChart.marksX.removeAll();
			signalChart.setAutoMaxX(false);
			signalChart.setAutoMinX(false);
			// Fixed X maximum of 1000 with marks at 100, 200 and so on up to 900. setXAxis later
			// replaces both the maximum and the marks for each measurement.
			signalChart.setMaxX(1000);
			for (int i = 100; i < 1000; i += 100) {
				Chart.Mark mark = new Chart.Mark();
				mark.setValue(i);
				mark.setText(Integer.toString(i));
				signalChart.marksX.add(mark);
			}
			// Шаг Y.
			signalChart.setAutoMarksY(false);
			signalChart.marksY.removeAll();
			signalChart.setAutoMinY(false);
			signalChart.setAutoMaxY(false);
			// The Y range is fixed at -100 to 100, with nine marks every 20 from -80 to 80. The
			// chart is not rescaled here to fit larger signal values.
			signalChart.setMinY(-100);
			signalChart.setMaxY(100);
			for (int i = -80; i <= 80; i += 20) {
				Chart.Mark mark = new Chart.Mark();
				mark.setValue(i);
				mark.setText(Integer.toString(i));
				signalChart.marksY.add(mark);
			}
		}
		//------------------------------------------------------------
		/* Установить ось X таким образом, чтобы она имела максимальное значение x_max.
		 * @param x_max Новое максимальное значение.
		 */
		void setXAxis(int x_max) {
			// Sets the new maximum and rebuilds the X marks for five known maxima: marks every 100
			// for 1000, every 500 for 3000, every 1000 for 5000, every 2000 for 10000 and every
			// 5000 for 20000, each stopping before the maximum. For example, 3000 gives 500, 1000,
			// 1500, 2000 and 2500. Any other value still sets the maximum but leaves the axis with
			// no marks.
			LineChart chart = signalChart;
			// Шаг Х.
			chart.setMaxX(x_max);
			chart.marksX.removeAll();
			if (x_max == 1000) {
				for (int i = 100; i < 1000; i += 100) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue(i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);
				}
				return;
			}
			if (x_max == 3000) {
				for (int i = 500; i < 3000; i += 500) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue(i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);
				}
				return;
			}
			if (x_max == 5000) {
				for (int i = 1000; i < 5000; i += 1000) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue(i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);
				}
				return;
			}
			if (x_max == 10000) {
				for (int i = 2000; i < 10000; i += 2000) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue(i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);
				}
				return;
			}
			if (x_max == 20000) {
				for (int i = 5000; i < 20000; i += 5000) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue(i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);
				}
				return;
			}
		}

	} // End of ReportPreviewDialog.XReport.


	//============================================================

	/**************************************************************
	 *                      РАБОТА С ОТЧЕТОМ "R"                  *
	 **************************************************************/

	private class RReport extends XReport {

		//------------------------------------------------------------
		private RReport() {
			super();
		}
		//------------------------------------------------------------
		@Override
		protected int print(Graphics g, PageFormat pf, int pageIndex, boolean justCalculateCount) {

			// Счетчик страниц.
			int numberOfPage = 0;
			// Без графического контекста только считаем страницы.
			if (g == null) {
				// Counting mode is forced whenever g is null, so a caller without graphics never
				// reaches any drawing call.
				justCalculateCount = true;
			}
			// Размеры зоны печати.
			double w = pf.getImageableWidth();
			double h = pf.getImageableHeight();
			// Проверить, что страница достаточно высокая.
			if (h < minimalHeight) {
				// A page shorter than minimalHeight gives zero pages instead of an attempt to fit
				// content. An empty list likewise gives zero pages.
				return 0;
			}
			// Основные данные.
			Data.RList data = Global.query.rList;
			// Проверить, что вообще есть таблица.
			if (data.getCount() == 0) {
				return 0;
			}
			Data.RItem item = null;
			Graphics2D g2 = (Graphics2D)g;

			// Шрифты для табличных данных.
			FontRenderContext context = null;
			if (g2 != null) {
				context = g2.getFontRenderContext();
			}
			Font titleFont = new Font("Serif", Font.BOLD, TITLE_FONT_SIZE);
			Font tableFont = new Font("Serif", Font.PLAIN, TABLE_FONT_SIZE);
			double tableFontLetterWidth = 0;
			if (g2 != null) {
				// Column widths are multiples of the width of X in the bold title font. In
				// counting mode this width stays 0, which does not matter, because page breaks
				// depend only on vertical sizes and so the count and the drawn pages agree. The
				// widths here add up to 78 letters, so with an X 7 units wide the table is 546
				// units wide.
				tableFontLetterWidth = titleFont.getStringBounds("X", context).getWidth();
			}
			String s = null;

			// Основная таблица: ширины столбцов в символах.
			int[] columnWidth = {5, 5, 4, 4, 6, 4, 4, 16, 4, 4, 12, 10};
			// Идентификаторы текстов заголовков столбцов в ресурсах приложения.
			int[] columnHeader = {2702, 2703, 2704, 2709, 2717, 2713, 2716, 2705, 2710, 2711, 2712, 2714};

			// Вложенная таблица.
			int[] subColumnWidth = {6, 6, 6, 6, 6};
			// Widths in letters and header ids for the nested table, which has one row per
			// measurement of a series.
			int[] subColumnHeader = {2715, 2710, 2711, 2709, 2717};

			// Отступ основной таблицы от левого края.
			double tableX0 = 10;
			// y is the running top of the next block, in page coordinates. Before placing itself,
			// every block checks the bottom limit of imageable Y + h - FOOTER_HEIGHT -
			// SEPARATOR_HEIGHT. A page break resets y to just below the page header.
			double y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
			// Формат числа.
			NumberFormat nf = null;

			// Основные данные.
			for (int i = 0; i < data.getCount(); i++) {
				// numberOfPage counts from zero and is the index of the page the walk is on.
				// Content is drawn only when it equals pageIndex and counting is off, but every
				// block advances y in both modes, so the layout is identical in both.
				item = (Data.RItem)data.getItem(i);  // i-ая строка в основной таблице.
				// Для первой страницы рисуем колонтитулы.
				if (i == 0 && pageIndex == 0 && numberOfPage == pageIndex && justCalculateCount == false) {
					// Page 0 gets its header and footer here, because no page break ever leads to
					// it. Every other page is decorated at the break that enters it.
					printDecoration(g2, pf, pageIndex);
				}

				// Нужно ли рисовать шапку таблицы.
				boolean needTableHeader = true;
				// A table header goes above every main row when charts or signal tables are on,
				// above the first row, and in new-page mode. Otherwise rows stack directly under
				// the previous row.
				if (signalTableEnabled || signalChartEnabled) {
					needTableHeader = true;
				} else if (i == 0) {
					needTableHeader = true;
				} else if (newPageEnabled == true) {
					needTableHeader = true;
				} else {
					needTableHeader = false;
				}
				// Если строка не помещается или каждое измерение с новой страницы - переходим на новую страницу.
				if (y + (needTableHeader == true ? TABLE_HEADER_HEIGHT : 0)
					+ TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT
					|| (newPageEnabled && i != 0)) {
					// Taken when the header plus the row would cross the limit, or in new-page
					// mode for any row after the first; the new page always gets a table header.
					// Example: with imageable Y 36 and h 720 the limit is 737, so a headerless row
					// at y 725 needs 16 units, reaches 741 and breaks.
					numberOfPage++;
					needTableHeader = true;
					y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						printDecoration(g2, pf, pageIndex);
					}
				}
				// Шапка таблицы.
				if (needTableHeader == true) {
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						double x = pf.getImageableX() + tableX0;
						// Header cells are bordered boxes with centred localized titles, raised
						// one unit by passing y - 1.
						for (int j = 0; j < columnHeader.length; j++) {
							double cellWidth = tableFontLetterWidth * columnWidth[j];
							printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x, y - 1, cellWidth, TABLE_HEADER_HEIGHT, Global.getResourceText(columnHeader[j]), tableFont, 0, Color.BLACK);
							x += cellWidth;
						}
					}
					y += TABLE_HEADER_HEIGHT;
				}
				// Ячейки таблицы.
				if (numberOfPage == pageIndex && justCalculateCount == false) {
					double x = pf.getImageableX() + tableX0;
					for (int j = 0; j < columnHeader.length; j++) {
						double cellWidth = tableFontLetterWidth * columnWidth[j];
						printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
						s = "";
						int alignment = 0;
						// Cell text per column. Date, time and number come from Global formatters
						// applied to the item. Alignment 1 right-aligns numbers and 0 centres
						// text. Column 4 is filled only for a single measurement and column 5 only
						// for a series, so at most one of the two has text.
						switch (j) {
						   case 0: s = Global.dateToStr(item);
								   break;
						   case 1: s = Global.timeToStr(item);
								   break;
						   case 2: s = Global.numberToStr(item);
						 		   alignment = 1;
								   break;
						   case 3: s = Global.rToStr(item);
						 		   alignment = 1;
								   break;
						   case 4: if (item.numberInSerie == 1) {
							           s = Global.firstLevelKtoStr(item.firstLevelK);
						           }
						 		   alignment = 1;
								   break;
						   case 5: if (item.numberInSerie > 1) {
							           s = Global.wToStr(item.w);
						           }
		                           alignment = 1;
								   break;
						   case 6: s = Global.heterogenousToStr(item);
						 		   alignment = 1;
								   break;
						   // The material name is looked up by the id for the current language.
						   // Any language other than english or russian leaves this cell empty.
						   case 7: if (Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0) {
		                               s = Global.query.materialList.getNameById(item.materialEng);
						           }
								   if (Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0) {
		                               s = Global.query.materialList.getNameById(item.materialRus);
							       }
								   break;
						   case 8: s = Global.tToStr(item.t);
						 		   alignment = 1;
								   break;
						   case 9: s = Integer.toString((int)item.v);
						 		   alignment = 1;
								   break;
						   case 10: s = String.valueOf(item.measureBaseL);
		                            alignment = 1;
								    break;
						   case 11: s = Global.measureModeToStr(item.measureMode);
								    break;
						   default: break;
						}
						// The text box is inset 2 units from each side of the cell and raised one
						// unit.
						printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, s, tableFont, alignment, Color.BLACK);
						x += cellWidth;
					}
				}
				y += TABLE_ROW_HEIGHT;

				// Серия измерений: вложенная таблица.
				if (item.numberInSerie > 1) {
					// The nested table starts on this page only if its header and first row fit.
					// Otherwise it moves to a new page as a whole.
					if (y + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
						numberOfPage++;
						needTableHeader = true;
						y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							printDecoration(g2, pf, pageIndex);
						}
					}
					// Шапка вложенной таблицы.
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						double x = pf.getImageableX() + SUBTABLE_X_OFFSET + tableX0;
						for (int j = 0; j < subColumnHeader.length; j++) {
							double cellWidth = tableFontLetterWidth * subColumnWidth[j];
							printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x, y - 1, cellWidth, TABLE_HEADER_HEIGHT, Global.getResourceText(subColumnHeader[j]), tableFont, 0, Color.BLACK);
							x += cellWidth;
						}
					}
					y += TABLE_HEADER_HEIGHT;
					// Строки вложенной таблицы.
					for (int k = 0; k < item.xiList.getCount(); k++) {
						// Nested rows break one at a time. A nested table continued on a new page
						// does not get its header again.
						if (y + TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						Data.XiItem xiitem = item.xiList.getItem(k);
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							double x = pf.getImageableX() + SUBTABLE_X_OFFSET + tableX0;
							// Remembered so that a rejected measurement can be struck through
							// across all five of its cells.
							double xStartRow = x;
							for (int j = 0; j < subColumnHeader.length; j++) {
								s = "";
								int alignment = 0;
								switch (j) {
								   case 0: s = Integer.toString(k + 1);
								           break;
								   case 1: s = Global.tToStr(xiitem.t);
								           alignment = 1;
								           break;
								   case 2: s = Integer.toString((int)xiitem.v);
								           alignment = 1;
								           break;
								   case 3: s = Global.rToStr(xiitem.x, Global.rUnits);
								           alignment = 1;
								           break;
								   case 4: s = Global.firstLevelKtoStr(xiitem.firstLevelK);
								           alignment = 1;
								           break;
								   default: break;
								}
								double cellWidth = tableFontLetterWidth * subColumnWidth[j];
								printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, s, tableFont, alignment, Color.BLACK);
								x += cellWidth;
							}
							// Зачеркиваем отбракованное значение.
							if (xiitem.rejected == true) {
								// The strike line runs 6 units above the row bottom, from the
								// start of the row to x, which by now points past the last cell.
								g2.drawLine((int)xStartRow, (int)(y + TABLE_ROW_HEIGHT - 6), (int)x, (int)(y + TABLE_ROW_HEIGHT - 6));
							}
						}
						y += TABLE_ROW_HEIGHT;
					}
				}

				// Диаграммы сигналов.
				if (signalChartEnabled == true) {
					// Одиночное измерение.
					if (item.numberInSerie == 1) {
						// A single measurement's chart moves to a new page if the chart plus one
						// separator would cross the bottom limit.
						if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						y += SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							signalLine.removeAllPoints();
							markerLine.removeAllPoints();
							// Points are rebuilt only for the page being drawn. The X axis maximum
							// comes from Data.getMeasureDurationInMcs for the item, passed through
							// setXAxis.
							setXAxis(Data.getMeasureDurationInMcs(item));
							short[] signal = item.getSignal();
							if (signal != null) {
								float xDelta = item.signalDeltaX;
								float yK = item.signalKY;
								for (int z = 0, size = signal.length; z < size; z++) {
									// Sample z is placed at time deltaX * z - tOffset, with value
									// KY times the raw sample. With deltaX 0.1 and tOffset 2,
									// sample 30 lands at 1.0 and sample 0 at -2.0. A null signal
									// leaves the line empty, but the marker is still drawn.
									signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
								}
							}
							// Черта для отметки времени Т.
							markerLine.addPoint(new Point2D.Float(item.t, signalChart.getMinY()));
							markerLine.addPoint(new Point2D.Float(item.t, signalChart.getMaxY()));
							// Painted across the full imageable width at y, with the fixed height
							// of 160. Afterwards y moves past the chart and one separator in both
							// modes.
							signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
						}
						y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
					}
					// Серия измерений.
					if (item.numberInSerie > 1) {
						for (int k = 0; k < item.xiList.getCount(); k++) {
							Data.XiItem xiitem = item.xiList.getItem(k);
							// Each series member needs a title, a chart and two separators. If
							// these do not fit, the whole block moves to a new page.
							if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT * 2 + SIGNAL_TITLE_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							// Заголовок с номером измерения.
							y += SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								// The title shows the member's one-based position in the series,
								// centred across the imageable width in the bold title font.
								s = "№ " + (k + 1);
								printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, s, titleFont, 0, Color.BLACK);
							}
							y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								signalLine.removeAllPoints();
								markerLine.removeAllPoints();
								setXAxis(Data.getMeasureDurationInMcs(item));
								short[] signal = xiitem.getSignal();
								if (signal != null) {
									// A series member uses its own samples but the parent item's
									// step, scale and offset. Its marker is placed at the member's
									// own time.
									float xDelta = item.signalDeltaX;
									float yK = item.signalKY;
									for (int z = 0, size = signal.length; z < size; z++) {
										signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
									}
								}
								markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMinY()));
								markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMaxY()));
								signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
							}
							y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
						}
					}
				}

				// Таблицы данных сигналов.
				if (signalTableEnabled == true) {
					// Одиночное измерение.
					if (item.numberInSerie == 1) {
						// Each table row holds up to ten samples, so rowCount is the ceiling of
						// length / 10; for example, 25 samples give 3 rows. For a null signal
						// rowCount stays 0, and row < rowCount then fails before signal.length is
						// ever read.
						y += SEPARATOR_HEIGHT;
						short[] signal = item.getSignal();
						int rowCount = 0;
						if (signal != null) {
							rowCount = signal.length / 10;
							if (signal.length % 10 != 0) {
								rowCount++;
							}
						}
						int index = 0; // Текущее значение сигнала.
						// Each table row takes two lines, with times above values. The loop also
						// stops once all samples are used. Negative-time samples are skipped
						// without taking a column, so one row may consume more than ten indexes.
						// Example: 25 samples, the first 5 negative. Row 0 uses indexes 0 to 14
						// and shows 10, row 1 uses 15 to 24 and shows 10, and a third row never
						// starts.
						for (int row = 0; row < rowCount && index != signal.length; row++) {
							// Each two-line row moves to a new page as a unit, so 32 units must
							// remain above the limit.
							if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
							// The label column is 1.5 cells wide, 60 units, followed by up to ten
							// cells of 40 units. A full row therefore spans 460 units, starting 80
							// units to the right of the imageable X.
							double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
							// Левая ячейка с подписями строк.
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
								printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
							}
							x += cellWidth;
							cellWidth = SIGNAL_TABLE_CELL_WIDTH;
							// В строке до 10 значений с неотрицательным временем.
							for (int z = 0; z < 10 && index != signal.length; index++) {
								// Time of the sample at index. z counts only the columns actually
								// shown, while index advances on every pass of the loop.
								float t = item.signalDeltaX * index - item.tOffset;
								if (t >= 0) {
									if (numberOfPage == pageIndex && justCalculateCount == false) {
										printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
										printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
										// Times are printed with exactly three decimals in the
										// default locale's number format. Values are the raw
										// sample times KY, formatted by Global.
										nf = NumberFormat.getInstance();
										nf.setMaximumFractionDigits(3);
										nf.setMinimumFractionDigits(3);
										printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
										printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
									}
									x += cellWidth;
									z++;
								}
							}
							y += TABLE_ROW_HEIGHT * 2;
						}
					}
					// Серия измерений.
					if (item.numberInSerie > 1) {
						for (int k = 0; k < item.xiList.getCount(); k++) {
							Data.XiItem xiitem = item.xiList.getItem(k);
							// Series member block: its title, separators and first two-line row
							// must fit, or the block starts on a new page. Later rows break one at
							// a time, as for a single measurement.
							if (y + TABLE_ROW_HEIGHT * 2 + SEPARATOR_HEIGHT * 2 + SIGNAL_TITLE_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							// Заголовок с номером измерения.
							y += SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								s = "№ " + (k + 1);
								printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, s, titleFont, 0, Color.BLACK);
							}
							y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
							short[] signal = xiitem.getSignal();
							int rowCount = 0;
							if (signal != null) {
								rowCount = signal.length / 10;
								if (signal.length % 10 != 0) {
									rowCount++;
								}
							}
							int index = 0; // Текущее значение сигнала.
							for (int row = 0; row < rowCount && index != signal.length; row++) {
								if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
									numberOfPage++;
									needTableHeader = true;
									y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
									if (numberOfPage == pageIndex && justCalculateCount == false) {
										printDecoration(g2, pf, pageIndex);
									}
								}
								double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
								double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
									printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
								}
								x += cellWidth;
								cellWidth = SIGNAL_TABLE_CELL_WIDTH;
								for (int z = 0; z < 10 && index != signal.length; index++) {
									float t = item.signalDeltaX * index - item.tOffset;
									if (t >= 0) {
										if (numberOfPage == pageIndex && justCalculateCount == false) {
											printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
											printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
											nf = NumberFormat.getInstance();
											nf.setMaximumFractionDigits(3);
											nf.setMinimumFractionDigits(3);
											printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
											printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
										}
										x += cellWidth;
										z++;
									}
								}
								y += TABLE_ROW_HEIGHT * 2;
							}
						}
					}
				}

				// One extra separator after each measurement that had charts or tables, so
				// consecutive blocks do not touch.
				if (signalTableEnabled == true || signalChartEnabled == true) {
					y += SEPARATOR_HEIGHT;
				}
			}

			// numberOfPage is the zero-based index of the last page reached, so one is added to
			// turn it into a count. A list that fits entirely on the first page returns 1.
			return numberOfPage + 1;
			
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка колонтитулов.
		 * @param g Графический контекст.
		 * @param pf Описатель параметров печати страницы.
		 * @param page Номер страницы по счету.
		 */
		private void printDecoration(Graphics2D g, PageFormat pf, int page) {
			int x = (int)pf.getImageableX();
			int y = (int)pf.getImageableY();
			int w = (int)pf.getImageableWidth();
			int h = (int)pf.getImageableHeight();
			// The header uses this report's title id. The footer prints pageIndex + 1, the number
			// of the page being drawn.
			printHeader(g, x, y, w, HEADER_HEIGHT, Global.getResourceText(2921));
			printFooter(g, x, y + h - FOOTER_HEIGHT, w, FOOTER_HEIGHT, page + 1);
		}
	
	} // End of ReportPreviewDialog.RReport.


	//============================================================

	/**************************************************************
	 *                      РАБОТА С ОТЧЕТОМ "R/o"                *
	 **************************************************************/

	private class RoReport extends XReport {

		//------------------------------------------------------------
		private RoReport() {
			super();
		}
		//------------------------------------------------------------
		@Override
		protected int print(Graphics g, PageFormat pf, int pageIndex, boolean justCalculateCount) {

			// Счетчик страниц.
			int numberOfPage = 0;
			// Без графического контекста только считаем страницы.
			if (g == null) {
				// Same single-pass walk as RReport's print: a null context means only counting,
				// and the result is the last page index plus one.
				justCalculateCount = true;
			}
			// Размеры зоны печати.
			double w = pf.getImageableWidth();
			double h = pf.getImageableHeight();
			// Проверить, что страница достаточно высокая.
			if (h < minimalHeight) {
				// Zero pages when the imageable height is below minimalHeight, which the
				// constructor raised for any signal output that was enabled.
				return 0;
			}
			// Основные данные.
			Data.RoList data = Global.query.roList;
			// Проверить, что вообще есть таблица.
			if (data.getCount() == 0) {
				return 0;
			}
			Data.RoItem item = null;
			Graphics2D g2 = (Graphics2D)g;

			// Шрифты для табличных данных.
			FontRenderContext context = null;
			if (g2 != null) {
				context = g2.getFontRenderContext();
			}
			Font titleFont = new Font("Serif", Font.BOLD, TITLE_FONT_SIZE);
			Font tableFont = new Font("Serif", Font.PLAIN, TABLE_FONT_SIZE);
			double tableFontLetterWidth = 0;
			if (g2 != null) {
				tableFontLetterWidth = titleFont.getStringBounds("X", context).getWidth();
			}
			String s = null;

			// Основная таблица: ширины столбцов в символах.
			int[] columnWidth = {5, 5, 4, 8, 6, 4, 4, 16, 4, 4, 12, 10};
			// Идентификаторы текстов заголовков столбцов в ресурсах приложения.
			int[] columnHeader = {2602, 2603, 2604, 2609, 2617, 2613, 2616, 2608, 2610, 2611, 2612, 2614};

			// Вложенная таблица.
			int[] subColumnWidth = {6, 6, 6, 6, 6};
			// Unlike RReport's table, column 3 here is eight letters wide, so the main table is 82
			// letters wide in all. The nested table keeps five columns of 6 letters.
			int[] subColumnHeader = {2615, 2610, 2611, 2609, 2617};

			// Отступ основной таблицы от левого края.
			double tableX0 = 10;
			double y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
			// Формат числа.
			NumberFormat nf = null;

			// Основные данные.
			for (int i = 0; i < data.getCount(); i++) {
				// Rows come from Global.query.roList and are cast to RoItem. Breaks, headers and
				// signal blocks follow the same rules as in RReport.
				item = (Data.RoItem)data.getItem(i);  // i-ая строка в основной таблице.
				// Для первой страницы рисуем колонтитулы.
				if (i == 0 && pageIndex == 0 && numberOfPage == pageIndex && justCalculateCount == false) {
					printDecoration(g2, pf, pageIndex);
				}

				// Нужно ли рисовать шапку таблицы.
				boolean needTableHeader = true;
				if (signalTableEnabled || signalChartEnabled) {
					needTableHeader = true;
				} else if (i == 0) {
					needTableHeader = true;
				} else if (newPageEnabled == true) {
					needTableHeader = true;
				} else {
					needTableHeader = false;
				}
				// Если строка не помещается или каждое измерение с новой страницы - переходим на новую страницу.
				if (y + (needTableHeader == true ? TABLE_HEADER_HEIGHT : 0)
					+ TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT
					|| (newPageEnabled && i != 0)) {
					// A new page starts when the header plus the row would cross the footer limit,
					// or for every row after the first in new-page mode. The page is decorated
					// only if it is the one being drawn.
					numberOfPage++;
					needTableHeader = true;
					y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						printDecoration(g2, pf, pageIndex);
					}
				}
				// Шапка таблицы.
				if (needTableHeader == true) {
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						double x = pf.getImageableX() + tableX0;
						for (int j = 0; j < columnHeader.length; j++) {
							double cellWidth = tableFontLetterWidth * columnWidth[j];
							printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x, y - 1, cellWidth, TABLE_HEADER_HEIGHT, Global.getResourceText(columnHeader[j]), tableFont, 0, Color.BLACK);
							x += cellWidth;
						}
					}
					y += TABLE_HEADER_HEIGHT;
				}
				// Ячейки таблицы.
				if (numberOfPage == pageIndex && justCalculateCount == false) {
					double x = pf.getImageableX() + tableX0;
					for (int j = 0; j < columnHeader.length; j++) {
						double cellWidth = tableFontLetterWidth * columnWidth[j];
						printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
						s = "";
						int alignment = 0;
						switch (j) {
						   case 0: s = Global.dateToStr(item);
								   break;
						   case 1: s = Global.timeToStr(item);
								   break;
						   case 2: s = Global.numberToStr(item);
						 		   alignment = 1;
								   break;
						   // Column 3 shows the item's x through Global.roToStr, in the units
						   // currently selected in Global.roUnits. The nested table formats each
						   // member's x the same way.
						   case 3: s = Global.roToStr(item.x, Global.roUnits);
						 		   alignment = 1;
								   break;
						   case 4: if (item.numberInSerie == 1) {
							           s = Global.firstLevelKtoStr(item.firstLevelK);
						           }
						 		   alignment = 1;
								   break;
						   case 5: if (item.numberInSerie > 1) {
							           s = Global.wToStr(item.w);
						           }
		                           alignment = 1;
								   break;
						   case 6: s = Global.heterogenousToStr(item);
						 		   alignment = 1;
								   break;
						   case 7: if (Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0) {
		                               s = Global.query.materialList.getNameById(item.materialEng);
						           }
								   if (Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0) {
			                           s = Global.query.materialList.getNameById(item.materialRus);
								   }
		                           alignment = 0;
								   break;
						   case 8: s = Global.tToStr(item.t);
						 		   alignment = 1;
								   break;
						   case 9: s = Integer.toString((int)item.v);
						 		   alignment = 1;
								   break;
						   case 10: s = String.valueOf(item.measureBaseL);
		                            alignment = 1;
								    break;
						   case 11: s = Global.measureModeToStr(item.measureMode);
								    break;
						   default: break;
						}
						printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, s, tableFont, alignment, Color.BLACK);
						x += cellWidth;
					}
				}
				y += TABLE_ROW_HEIGHT;

				// Серия измерений: вложенная таблица.
				if (item.numberInSerie > 1) {
					// The nested header plus one row, 32 units, must fit, or the nested table
					// starts on a fresh page.
					if (y + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
						numberOfPage++;
						needTableHeader = true;
						y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							printDecoration(g2, pf, pageIndex);
						}
					}
					// Шапка вложенной таблицы.
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						double x = pf.getImageableX() + SUBTABLE_X_OFFSET + tableX0;
						for (int j = 0; j < subColumnHeader.length; j++) {
							double cellWidth = tableFontLetterWidth * subColumnWidth[j];
							printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x, y - 1, cellWidth, TABLE_HEADER_HEIGHT, Global.getResourceText(subColumnHeader[j]), tableFont, 0, Color.BLACK);
							x += cellWidth;
						}
					}
					y += TABLE_HEADER_HEIGHT;
					// Строки вложенной таблицы.
					for (int k = 0; k < item.xiList.getCount(); k++) {
						if (y + TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						Data.XiItem xiitem = item.xiList.getItem(k);
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							double x = pf.getImageableX() + SUBTABLE_X_OFFSET + tableX0;
							double xStartRow = x;
							for (int j = 0; j < subColumnHeader.length; j++) {
								s = "";
								int alignment = 0;
								switch (j) {
								    case 0: s = Integer.toString(k + 1);
								            break;
								    case 1: s = Global.tToStr(xiitem.t);
								            alignment = 1;
								            break;
								    case 2: s = Integer.toString((int)xiitem.v);
								            alignment = 1;
								            break;
								    // Same formatter and units as the main row's column 3, applied
								    // to the member's x.
								    case 3: s = Global.roToStr(xiitem.x, Global.roUnits);
								            alignment = 1;
								            break;
								    case 4: s = Global.firstLevelKtoStr(xiitem.firstLevelK);
								            alignment = 1;
								            break;
								    default: break;
							    }
								double cellWidth = tableFontLetterWidth * subColumnWidth[j];
								printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, s, tableFont, alignment, Color.BLACK);
								x += cellWidth;
							}
							// Зачеркиваем отбракованное значение.
							if (xiitem.rejected == true) {
								g2.drawLine((int)xStartRow, (int)(y + TABLE_ROW_HEIGHT - 6), (int)x, (int)(y + TABLE_ROW_HEIGHT - 6));
							}
						}
						y += TABLE_ROW_HEIGHT;
					}
				}

				// Диаграммы сигналов.
				if (signalChartEnabled == true) {
					// Одиночное измерение.
					if (item.numberInSerie == 1) {
						// The chart for a single measurement, 160 units plus a separator, moves
						// whole to the next page if it would cross the limit.
						if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						y += SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							signalLine.removeAllPoints();
							markerLine.removeAllPoints();
							setXAxis(Data.getMeasureDurationInMcs(item));
							short[] signal = item.getSignal();
							if (signal != null) {
								float xDelta = item.signalDeltaX;
								float yK = item.signalKY;
								for (int z = 0, size = signal.length; z < size; z++) {
									signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
								}
							}
							// Черта для отметки времени Т.
							markerLine.addPoint(new Point2D.Float(item.t, signalChart.getMinY()));
							markerLine.addPoint(new Point2D.Float(item.t, signalChart.getMaxY()));
							// The chart is painted only for the requested page. In counting mode
							// only y advances by the chart height and separator.
							signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
						}
						y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
					}
					// Серия измерений.
					if (item.numberInSerie > 1) {
						for (int k = 0; k < item.xiList.getCount(); k++) {
							Data.XiItem xiitem = item.xiList.getItem(k);
							if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT * 2 + SIGNAL_TITLE_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							// Заголовок с номером измерения.
							y += SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								s = "№ " + (k + 1);
								printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, s, titleFont, 0, Color.BLACK);
							}
							y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								signalLine.removeAllPoints();
								markerLine.removeAllPoints();
								setXAxis(Data.getMeasureDurationInMcs(item));
								short[] signal = xiitem.getSignal();
								if (signal != null) {
									float xDelta = item.signalDeltaX;
									float yK = item.signalKY;
									for (int z = 0, size = signal.length; z < size; z++) {
										signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
									}
								}
								markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMinY()));
								markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMaxY()));
								signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
							}
							y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
						}
					}
				}

				// Таблицы данных сигналов.
				if (signalTableEnabled == true) {
					// Одиночное измерение.
					if (item.numberInSerie == 1) {
						y += SEPARATOR_HEIGHT;
						short[] signal = item.getSignal();
						int rowCount = 0;
						if (signal != null) {
							rowCount = signal.length / 10;
							if (signal.length % 10 != 0) {
								rowCount++;
							}
						}
						int index = 0; // Текущее значение сигнала.
						// Same guard as in RReport: with a null signal rowCount is 0, so
						// signal.length is never read. The loop also ends early once every sample
						// index has been visited.
						for (int row = 0; row < rowCount && index != signal.length; row++) {
							if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
							double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
							// Левая ячейка с подписями строк.
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
								printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
							}
							x += cellWidth;
							cellWidth = SIGNAL_TABLE_CELL_WIDTH;
							// В строке до 10 значений с неотрицательным временем.
							for (int z = 0; z < 10 && index != signal.length; index++) {
								float t = item.signalDeltaX * index - item.tOffset;
								if (t >= 0) {
									if (numberOfPage == pageIndex && justCalculateCount == false) {
										printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
										printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
										nf = NumberFormat.getInstance();
										nf.setMaximumFractionDigits(3);
										nf.setMinimumFractionDigits(3);
										printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
										printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
									}
									x += cellWidth;
									z++;
								}
							}
							y += TABLE_ROW_HEIGHT * 2;
						}
					}
					// Серия измерений.
					if (item.numberInSerie > 1) {
						for (int k = 0; k < item.xiList.getCount(); k++) {
							Data.XiItem xiitem = item.xiList.getItem(k);
							if (y + TABLE_ROW_HEIGHT * 2 + SEPARATOR_HEIGHT * 2 + SIGNAL_TITLE_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							// Заголовок с номером измерения.
							y += SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								s = "№ " + (k + 1);
								printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, s, titleFont, 0, Color.BLACK);
							}
							y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
							short[] signal = xiitem.getSignal();
							int rowCount = 0;
							if (signal != null) {
								rowCount = signal.length / 10;
								if (signal.length % 10 != 0) {
									rowCount++;
								}
							}
							int index = 0; // Текущее значение сигнала.
							for (int row = 0; row < rowCount && index != signal.length; row++) {
								if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
									numberOfPage++;
									needTableHeader = true;
									y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
									if (numberOfPage == pageIndex && justCalculateCount == false) {
										printDecoration(g2, pf, pageIndex);
									}
								}
								double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
								double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
									printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
								}
								x += cellWidth;
								cellWidth = SIGNAL_TABLE_CELL_WIDTH;
								for (int z = 0; z < 10 && index != signal.length; index++) {
									float t = item.signalDeltaX * index - item.tOffset;
									if (t >= 0) {
										if (numberOfPage == pageIndex && justCalculateCount == false) {
											printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
											printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
											nf = NumberFormat.getInstance();
											nf.setMaximumFractionDigits(3);
											nf.setMinimumFractionDigits(3);
											printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
											printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
										}
										x += cellWidth;
										z++;
									}
								}
								y += TABLE_ROW_HEIGHT * 2;
							}
						}
					}
				}

				// Adds a separator after any measurement that had a chart or signal table, before
				// the next main row.
				if (signalTableEnabled == true || signalChartEnabled == true) {
					y += SEPARATOR_HEIGHT;
				}
			}

			// Converts the zero-based index of the last page into a page count.
			return numberOfPage + 1;
			
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка колонтитулов.
		 * @param g Графический контекст.
		 * @param pf Описатель параметров печати страницы.
		 * @param page Номер страницы по счету.
		 */
		private void printDecoration(Graphics2D g, PageFormat pf, int page) {
			int x = (int)pf.getImageableX();
			int y = (int)pf.getImageableY();
			int w = (int)pf.getImageableWidth();
			int h = (int)pf.getImageableHeight();
			// Header text for this report comes from its own resource id. The footer page number
			// is one-based.
			printHeader(g, x, y, w, HEADER_HEIGHT, Global.getResourceText(2920));
			printFooter(g, x, y + h - FOOTER_HEIGHT, w, FOOTER_HEIGHT, page + 1);
		}

	} // End of ReportPreviewDialog.RoReport.


	//============================================================

	/**************************************************************
     *                      РАБОТА С ОТЧЕТОМ "Е"                  *
	 **************************************************************/

	private class EReport extends XReport {

		//------------------------------------------------------------
		private EReport() {
			super();
		}
		//------------------------------------------------------------
		@Override
		protected int print(Graphics g, PageFormat pf, int pageIndex, boolean justCalculateCount) {

			// Счетчик страниц.
			int numberOfPage = 0;
			// Без графического контекста только считаем страницы.
			if (g == null) {
				// Same layout walk as RReport, fed by Global.query.eList. Without graphics it only
				// counts pages.
				justCalculateCount = true;
			}
			// Размеры зоны печати.
			double w = pf.getImageableWidth();
			double h = pf.getImageableHeight();
			// Проверить, что страница достаточно высокая.
			if (h < minimalHeight) {
				// A page shorter than minimalHeight gives zero pages, as does an empty list just
				// below.
				return 0;
			}
			// Основные данные.
			Data.EList data = Global.query.eList;
			// Проверить, что вообще есть таблица.
			if (data.getCount() == 0) {
				return 0;
			}
			Data.EItem item = null;
			Graphics2D g2 = (Graphics2D)g;

			// Шрифты для табличных данных.
			FontRenderContext context = null;
			if (g2 != null) {
				context = g2.getFontRenderContext();
			}
			Font titleFont = new Font("Serif", Font.BOLD, TITLE_FONT_SIZE);
			Font tableFont = new Font("Serif", Font.PLAIN, TABLE_FONT_SIZE);
			double tableFontLetterWidth = 0;
			if (g2 != null) {
				tableFontLetterWidth = titleFont.getStringBounds("X", context).getWidth();
			}
			String s = null;

			// Основная таблица: ширины столбцов в символах.
			int[] columnWidth  = {5, 5, 4, 4, 6, 4, 4, 16, 4, 4, 12, 10};
			// Идентификаторы текстов заголовков столбцов в ресурсах приложения.
			int[] columnHeader = {2502, 2503, 2504, 2509, 2517, 2513, 2516, 2505, 2510, 2511, 2512, 2514};

			// Вложенная таблица.
			int[] subColumnWidth  = {6, 6, 6, 6, 6};
			// Column widths match RReport's. Only the header ids, the data list and the formatting
			// of column 3 differ.
			int[] subColumnHeader = {2515, 2510, 2511, 2509, 2517};

			// Отступ основной таблицы от левого края.
			double tableX0 = 10;
			double y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
			// Формат числа.
			NumberFormat nf = null;

			// Основные данные.
			for (int i = 0; i < data.getCount(); i++) {
				// Each item produces a main row, then for a series a nested table, then charts and
				// signal tables if enabled, in that order.
				item = (Data.EItem)data.getItem(i); // i-ая строка в основной таблице.
				// Для первой страницы рисуем колонтитулы.
				if (i == 0 && pageIndex == 0 && numberOfPage == pageIndex && justCalculateCount == false) {
					printDecoration(g2, pf, pageIndex);
				}

				// Нужно ли рисовать шапку таблицы.
				boolean needTableHeader = true;
				if (signalTableEnabled || signalChartEnabled) {
					needTableHeader = true;
				} else if (i == 0) {
					needTableHeader = true;
				} else if (newPageEnabled == true) {
					needTableHeader = true;
				} else {
					needTableHeader = false;
				}
				// Если строка не помещается или каждое измерение с новой страницы - переходим на новую страницу.
				if (y + (needTableHeader == true ? TABLE_HEADER_HEIGHT : 0)
					+ TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT
					|| (newPageEnabled && i != 0)) {
					// Page break when the row, with its header if any, would cross the limit, or
					// for each later row in new-page mode.
					numberOfPage++;
					needTableHeader = true;
					y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						printDecoration(g2, pf, pageIndex);
					}
				}
				// Шапка таблицы.
				if (needTableHeader == true) {
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						double x = pf.getImageableX() + tableX0;
						for (int j = 0; j < columnHeader.length; j++) {
							double cellWidth = tableFontLetterWidth * columnWidth[j];
							printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x, y - 1, cellWidth, TABLE_HEADER_HEIGHT, Global.getResourceText(columnHeader[j]), tableFont, 0, Color.BLACK);
							x += cellWidth;
						}
					}
					y += TABLE_HEADER_HEIGHT;
				}
				// Ячейки таблицы.
				if (numberOfPage == pageIndex && justCalculateCount == false) {
					double x = pf.getImageableX() + tableX0;
					for (int j = 0; j < columnHeader.length; j++) {
						double cellWidth = tableFontLetterWidth * columnWidth[j];
						printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
						s = "";
						int alignment = 0;
						switch (j) {
						   case 0: s = Global.dateToStr(item);
								   break;
						   case 1: s = Global.timeToStr(item);
								   break;
						   case 2: s = Global.numberToStr(item);
						 		   alignment = 1;
								   break;
						   // Column 3 shows the item's x through Global.eToStr, in the units held
						   // in Global.eUnits.
						   case 3: s = Global.eToStr(item.x, Global.eUnits);
						 		   alignment = 1;
								   break;
						   case 4: if (item.numberInSerie == 1) {
							           s = Global.firstLevelKtoStr(item.firstLevelK);
						           }
						 		   alignment = 1;
								   break;
						   case 5: if (item.numberInSerie > 1) {
							           s = Global.wToStr(item.w);
						           }
		                           alignment = 1;
								   break;
						   case 6: s = Global.heterogenousToStr(item);
						 		   alignment = 1;
								   break;
						   case 7: if (Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0) {
		                               s = Global.query.materialList.getNameById(item.materialEng);
						           }
								   if (Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0) {
		                               s = Global.query.materialList.getNameById(item.materialRus);
							       }
		                           alignment = 0;
								   break;
						   case 8: s = Global.tToStr(item.t);
						 		   alignment = 1;
								   break;
						   case 9: s = Integer.toString((int)item.v);
						 		   alignment = 1;
								   break;
						   case 10: s = String.valueOf(item.measureBaseL);
		                            alignment = 1;
								    break;
						   case 11: s = Global.measureModeToStr(item.measureMode);
								    break;
						   default: break;
						}
						printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, s, tableFont, alignment, Color.BLACK);
						x += cellWidth;
					}
				}
				y += TABLE_ROW_HEIGHT;

				// Серия измерений: вложенная таблица.
				if (item.numberInSerie > 1) {
					if (y + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
						numberOfPage++;
						needTableHeader = true;
						y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							printDecoration(g2, pf, pageIndex);
						}
					}
					// Шапка вложенной таблицы.
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						double x = pf.getImageableX() + SUBTABLE_X_OFFSET + tableX0;
						for (int j = 0; j < subColumnHeader.length; j++) {
							double cellWidth = tableFontLetterWidth * subColumnWidth[j];
							printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x, y - 1, cellWidth, TABLE_HEADER_HEIGHT, Global.getResourceText(subColumnHeader[j]), tableFont, 0, Color.BLACK);
							x += cellWidth;
						}
					}
					y += TABLE_HEADER_HEIGHT;
					// Строки вложенной таблицы.
					for (int k = 0; k < item.xiList.getCount(); k++) {
						// Nested rows break one at a time, and a continued nested table gets no
						// repeated header.
						if (y + TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						Data.XiItem xiitem = item.xiList.getItem(k);
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							double x = pf.getImageableX() + SUBTABLE_X_OFFSET + tableX0;
							double xStartRow = x;
							for (int j = 0; j < subColumnHeader.length; j++) {
								s = "";
								int alignment = 0;
								switch (j) {
								    case 0: s = Integer.toString(k + 1);
								            break;
								    case 1: s = Global.tToStr(xiitem.t);
								            alignment = 1;
								            break;
								    case 2: s = Integer.toString((int)xiitem.v);
								            alignment = 1;
								            break;
								    // Member values use the same E formatter and units as the main
								    // row's column 3.
								    case 3: s = Global.eToStr(xiitem.x, Global.eUnits);
									        alignment = 1;
								            break;
								    case 4: s = Global.firstLevelKtoStr(xiitem.firstLevelK);
								            alignment = 1;
								            break;
								    default: break;
							    }
								double cellWidth = tableFontLetterWidth * subColumnWidth[j];
								printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, s, tableFont, alignment, Color.BLACK);
								x += cellWidth;
							}
							// Зачеркиваем отбракованное значение.
							if (xiitem.rejected == true) {
								g2.drawLine((int)xStartRow, (int)(y + TABLE_ROW_HEIGHT - 6), (int)x, (int)(y + TABLE_ROW_HEIGHT - 6));
							}
						}
						y += TABLE_ROW_HEIGHT;
					}
				}

				// Диаграммы сигналов.
				if (signalChartEnabled == true) {
					// Одиночное измерение.
					if (item.numberInSerie == 1) {
						// The single-measurement chart needs its height plus one separator before
						// the limit, or it starts on a new page.
						if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						y += SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							signalLine.removeAllPoints();
							markerLine.removeAllPoints();
							setXAxis(Data.getMeasureDurationInMcs(item));
							short[] signal = item.getSignal();
							if (signal != null) {
								float xDelta = item.signalDeltaX;
								float yK = item.signalKY;
								for (int z = 0, size = signal.length; z < size; z++) {
									signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
								}
							}
							// Черта для отметки времени Т.
							markerLine.addPoint(new Point2D.Float(item.t, signalChart.getMinY()));
							markerLine.addPoint(new Point2D.Float(item.t, signalChart.getMaxY()));
							signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
						}
						y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
					}
					// Серия измерений.
					if (item.numberInSerie > 1) {
						for (int k = 0; k < item.xiList.getCount(); k++) {
							Data.XiItem xiitem = item.xiList.getItem(k);
							// Each series member's block of title, chart and two separators moves
							// whole to a new page if it does not fit.
							if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT * 2 + SIGNAL_TITLE_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							// Заголовок с номером измерения.
							y += SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								s = "№ " + (k + 1);
								printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, s, titleFont, 0, Color.BLACK);
							}
							y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								signalLine.removeAllPoints();
								markerLine.removeAllPoints();
								setXAxis(Data.getMeasureDurationInMcs(item));
								short[] signal = xiitem.getSignal();
								if (signal != null) {
									float xDelta = item.signalDeltaX;
									float yK = item.signalKY;
									for (int z = 0, size = signal.length; z < size; z++) {
										signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
									}
								}
								markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMinY()));
								markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMaxY()));
								signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
							}
							y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
						}
					}
				}

				// Таблицы данных сигналов.
				if (signalTableEnabled == true) {
					// Одиночное измерение.
					if (item.numberInSerie == 1) {
						y += SEPARATOR_HEIGHT;
						short[] signal = item.getSignal();
						int rowCount = 0;
						if (signal != null) {
							rowCount = signal.length / 10;
							if (signal.length % 10 != 0) {
								rowCount++;
							}
						}
						int index = 0; // Текущее значение сигнала.
						// Each pass emits one two-line table row. The row is moved to a new page
						// if 32 units no longer fit.
						for (int row = 0; row < rowCount && index != signal.length; row++) {
							if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
							double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
							// Левая ячейка с подписями строк.
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
								printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
							}
							x += cellWidth;
							cellWidth = SIGNAL_TABLE_CELL_WIDTH;
							// В строке до 10 значений с неотрицательным временем.
							for (int z = 0; z < 10 && index != signal.length; index++) {
								float t = item.signalDeltaX * index - item.tOffset;
								if (t >= 0) {
									if (numberOfPage == pageIndex && justCalculateCount == false) {
										printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
										printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
										nf = NumberFormat.getInstance();
										nf.setMaximumFractionDigits(3);
										nf.setMinimumFractionDigits(3);
										printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
										printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
									}
									x += cellWidth;
									z++;
								}
							}
							y += TABLE_ROW_HEIGHT * 2;
						}
					}
					// Серия измерений.
					if (item.numberInSerie > 1) {
						for (int k = 0; k < item.xiList.getCount(); k++) {
							Data.XiItem xiitem = item.xiList.getItem(k);
							// A member's table starts with a title. The title, its separators and
							// the first row must fit, or the block begins on a new page.
							if (y + TABLE_ROW_HEIGHT * 2 + SEPARATOR_HEIGHT * 2 + SIGNAL_TITLE_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							// Заголовок с номером измерения.
							y += SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								s = "№ " + (k + 1);
								printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, s, titleFont, 0, Color.BLACK);
							}
							y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
							short[] signal = xiitem.getSignal();
							int rowCount = 0;
							if (signal != null) {
								rowCount = signal.length / 10;
								if (signal.length % 10 != 0) {
									rowCount++;
								}
							}
							int index = 0; // Текущее значение сигнала.
							for (int row = 0; row < rowCount && index != signal.length; row++) {
								if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
									numberOfPage++;
									needTableHeader = true;
									y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
									if (numberOfPage == pageIndex && justCalculateCount == false) {
										printDecoration(g2, pf, pageIndex);
									}
								}
								double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
								double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
									printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
								}
								x += cellWidth;
								cellWidth = SIGNAL_TABLE_CELL_WIDTH;
								for (int z = 0; z < 10 && index != signal.length; index++) {
									float t = item.signalDeltaX * index - item.tOffset;
									if (t >= 0) {
										if (numberOfPage == pageIndex && justCalculateCount == false) {
											printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
											printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
											nf = NumberFormat.getInstance();
											nf.setMaximumFractionDigits(3);
											nf.setMinimumFractionDigits(3);
											printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
											printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
										}
										x += cellWidth;
										z++;
									}
								}
								y += TABLE_ROW_HEIGHT * 2;
							}
						}
					}
				}

				if (signalTableEnabled == true || signalChartEnabled == true) {
					y += SEPARATOR_HEIGHT;
				}
			}

			// The walk ends on the zero-based index of the last page, so one is added to give the
			// count.
			return numberOfPage + 1;
			
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка колонтитулов.
		 * @param g Графический контекст.
		 * @param pf Описатель параметров печати страницы.
		 * @param page Номер страницы по счету.
		 */
		private void printDecoration(Graphics2D g, PageFormat pf, int page) {
			int x = (int)pf.getImageableX();
			int y = (int)pf.getImageableY();
			int w = (int)pf.getImageableWidth();
			int h = (int)pf.getImageableHeight();
			// Header title id for this report. The footer shows page + 1.
			printHeader(g, x, y, w, HEADER_HEIGHT, Global.getResourceText(2919));
			printFooter(g, x, y + h - FOOTER_HEIGHT, w, FOOTER_HEIGHT, page + 1);
		}

	} // End of ReportPreviewDialog.EReport.


	//============================================================

	/**************************************************************
     *                      РАБОТА С ОТЧЕТОМ "C"                  *
	 **************************************************************/

	private class CReport extends XReport {

		//------------------------------------------------------------
		private CReport() {
			super();
		}
		//------------------------------------------------------------
		@Override
		protected int print(Graphics g, PageFormat pf, int pageIndex, boolean justCalculateCount) {

			// Счетчик страниц.
			int numberOfPage = 0;
			// Без графического контекста только считаем страницы.
			if (g == null) {
				// Same layout walk as RReport over Global.query.cList. A null context means only
				// counting.
				justCalculateCount = true;
			}
			// Размеры зоны печати.
			double w = pf.getImageableWidth();
			double h = pf.getImageableHeight();
			// Проверить, что страница достаточно высокая.
			if (h < minimalHeight) {
				return 0;
			}
			// Основные данные.
			Data.CList data = Global.query.cList;
			// Проверить, что вообще есть таблица.
			if (data.getCount() == 0) {
				return 0;
			}
			Data.CItem item = null;
			Graphics2D g2 = (Graphics2D)g;

			// Шрифты для табличных данных.
			FontRenderContext context = null;
			if (g2 != null) {
				context = g2.getFontRenderContext();
			}
			Font titleFont = new Font("Serif", Font.BOLD, TITLE_FONT_SIZE);
			Font tableFont = new Font("Serif", Font.PLAIN, TABLE_FONT_SIZE);
			double tableFontLetterWidth = 0;
			if (g2 != null) {
				tableFontLetterWidth = titleFont.getStringBounds("X", context).getWidth();
			}
			String s = null;

			// Основная таблица: ширины столбцов в символах.
			int[] columnWidth  = {5, 5, 4, 4, 6, 4, 4, 16, 4, 4, 12, 10};
			// Идентификаторы текстов заголовков столбцов в ресурсах приложения.
			int[] columnHeader = {2401, 2402, 2403, 2405, 2413, 2409, 2412, 2404, 2406, 2407, 2408, 2410};

			// Вложенная таблица.
			int[] subColumnWidth  = {6, 6, 6, 6, 6};
			// Nested table widths and ids, laid out exactly as in RReport but with this report's
			// header ids.
			int[] subColumnHeader = {2411, 2406, 2407, 2405, 2413};

			// Отступ основной таблицы от левого края.
			double tableX0 = 10;
			double y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
			// Формат числа.
			NumberFormat nf = null;

			// Основные данные.
			for (int i = 0; i < data.getCount(); i++) {
				item = (Data.CItem)data.getItem(i); // i-ая строка в основной таблице.
				// Для первой страницы рисуем колонтитулы.
				if (i == 0 && pageIndex == 0 && numberOfPage == pageIndex && justCalculateCount == false) {
					printDecoration(g2, pf, pageIndex);
				}

				// Нужно ли рисовать шапку таблицы.
				boolean needTableHeader = true;
				if (signalTableEnabled || signalChartEnabled) {
					needTableHeader = true;
				} else if (i == 0) {
					needTableHeader = true;
				} else if (newPageEnabled == true) {
					needTableHeader = true;
				} else {
					needTableHeader = false;
				}
				// Если строка не помещается или каждое измерение с новой страницы - переходим на новую страницу.
				if (y + (needTableHeader == true ? TABLE_HEADER_HEIGHT : 0)
					+ TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT
					|| (newPageEnabled && i != 0)) {
					// Breaks to a new page when the row and its optional header would cross the
					// limit, or for every later row in new-page mode.
					numberOfPage++;
					needTableHeader = true;
					y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						printDecoration(g2, pf, pageIndex);
					}
				}
				// Шапка таблицы.
				if (needTableHeader == true) {
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						double x = pf.getImageableX() + tableX0;
						for (int j = 0; j < columnHeader.length; j++) {
							double cellWidth = tableFontLetterWidth * columnWidth[j];
							printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x, y - 1, cellWidth, TABLE_HEADER_HEIGHT, Global.getResourceText(columnHeader[j]), tableFont, 0, Color.BLACK);
							x += cellWidth;
						}
					}
					y += TABLE_HEADER_HEIGHT;
				}
				// Ячейки таблицы.
				if (numberOfPage == pageIndex && justCalculateCount == false) {
					double x = pf.getImageableX() + tableX0;
					for (int j = 0; j < columnHeader.length; j++) {
						double cellWidth = tableFontLetterWidth * columnWidth[j];
						printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
						s = "";
						int alignment = 0;
						switch (j) {
						   case 0: s = Global.dateToStr(item);
								   break;
						   case 1: s = Global.timeToStr(item);
								   break;
						   case 2: s = Global.numberToStr(item);
						 		   alignment = 1;
								   break;
						   // Column 3 here is x truncated to an integer by the cast, so 1234.9
						   // prints as 1234. The nested table does the same for each member.
						   case 3: s = Integer.toString((int)item.x);
						           alignment = 1;
								   break;
						   case 4: if (item.numberInSerie == 1) {
							           s = Global.firstLevelKtoStr(item.firstLevelK);
						           }
						 		   alignment = 1;
								   break;
						   case 5: if (item.numberInSerie > 1) {
							           s = Global.wToStr(item.w);
						           }
		                           alignment = 1;
								   break;
						   case 6: s = Global.heterogenousToStr(item);
						 		   alignment = 1;
								   break;
						   case 7: if (Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0) {
		                               s = Global.query.materialList.getNameById(item.materialEng);
						           }
								   if (Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0) {
		                               s = Global.query.materialList.getNameById(item.materialRus);
							       }
		                           alignment = 0;
								   break;
						   case 8: s = Global.tToStr(item.t);
						 		   alignment = 1;
								   break;
						   case 9: s = Integer.toString((int)item.v);
						 		   alignment = 1;
								   break;
						   case 10: s = String.valueOf(item.measureBaseL);
		                            alignment = 1;
								    break;
						   case 11: s = Global.measureModeToStr(item.measureMode);
								    break;
						   default: break;
						}
						printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, s, tableFont, alignment, Color.BLACK);
						x += cellWidth;
					}
				}
				y += TABLE_ROW_HEIGHT;

				// Серия измерений: вложенная таблица.
				if (item.numberInSerie > 1) {
					// The nested table's header and first row must fit together, or the nested
					// table starts on the next page.
					if (y + TABLE_HEADER_HEIGHT + TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
						numberOfPage++;
						needTableHeader = true;
						y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							printDecoration(g2, pf, pageIndex);
						}
					}
					// Шапка вложенной таблицы.
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						double x = pf.getImageableX() + SUBTABLE_X_OFFSET + tableX0;
						for (int j = 0; j < subColumnHeader.length; j++) {
							double cellWidth = tableFontLetterWidth * subColumnWidth[j];
							printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x, y - 1, cellWidth, TABLE_HEADER_HEIGHT, Global.getResourceText(subColumnHeader[j]), tableFont, 0, Color.BLACK);
							x += cellWidth;
						}
					}
					y += TABLE_HEADER_HEIGHT;
					// Строки вложенной таблицы.
					for (int k = 0; k < item.xiList.getCount(); k++) {
						if (y + TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						Data.XiItem xiitem = item.xiList.getItem(k);
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							double x = pf.getImageableX() + SUBTABLE_X_OFFSET + tableX0;
							double xStartRow = x;
							for (int j = 0; j < subColumnHeader.length; j++) {
								s = "";
								int alignment = 0;
								switch (j) {
								    case 0: s = Integer.toString(k + 1);
								            break;
								    case 1: s = Global.tToStr(xiitem.t);
								            alignment = 1;
								            break;
								    case 2: s = Integer.toString((int)xiitem.v);
								            alignment = 1;
								            break;
								    // Member x is truncated to an integer, as in the main row.
								    case 3: s = Integer.toString((int)xiitem.x);
								            alignment = 1;
								            break;
								    case 4: s = Global.firstLevelKtoStr(xiitem.firstLevelK);
								            alignment = 1;
								            break;
								    default: break;
								}
								double cellWidth = tableFontLetterWidth * subColumnWidth[j];
								printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, s, tableFont, alignment, Color.BLACK);
								x += cellWidth;
							}
							// Зачеркиваем отбракованное значение.
							if (xiitem.rejected == true) {
								g2.drawLine((int)xStartRow, (int)(y + TABLE_ROW_HEIGHT - 6), (int)x, (int)(y + TABLE_ROW_HEIGHT - 6));
							}
						}
						y += TABLE_ROW_HEIGHT;
					}
				}

				// Диаграммы сигналов.
				if (signalChartEnabled == true) {
					// Одиночное измерение.
					if (item.numberInSerie == 1) {
						// The chart for a single measurement moves to the next page if its height
						// plus a separator would cross the limit.
						if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						y += SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							signalLine.removeAllPoints();
							markerLine.removeAllPoints();
							setXAxis(Data.getMeasureDurationInMcs(item));
							short[] signal = item.getSignal();
							if (signal != null) {
								float xDelta = item.signalDeltaX;
								float yK = item.signalKY;
								for (int z = 0, size = signal.length; z < size; z++) {
									signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
								}
							}
							// Черта для отметки времени Т.
							markerLine.addPoint(new Point2D.Float(item.t, signalChart.getMinY()));
							markerLine.addPoint(new Point2D.Float(item.t, signalChart.getMaxY()));
							signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
						}
						y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
					}
					// Серия измерений.
				    if (item.numberInSerie > 1) {
						for (int k = 0; k < item.xiList.getCount(); k++) {
							Data.XiItem xiitem = item.xiList.getItem(k);
							// Each series member's title, chart and separators move whole to a new
							// page when they would not fit.
							if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT * 2 + SIGNAL_TITLE_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							// Заголовок с номером измерения.
							y += SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								s = "№ " + (k + 1);
								printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, s, titleFont, 0, Color.BLACK);
							}
							y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								signalLine.removeAllPoints();
								markerLine.removeAllPoints();
								setXAxis(Data.getMeasureDurationInMcs(item));
								short[] signal = xiitem.getSignal();
								if (signal != null) {
									float xDelta = item.signalDeltaX;
									float yK = item.signalKY;
									for (int z = 0, size = signal.length; z < size; z++) {
										signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
									}
								}
								markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMinY()));
								markerLine.addPoint(new Point2D.Float(xiitem.t, signalChart.getMaxY()));
								signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
							}
							y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
						}
					}
				}

				// Таблицы данных сигналов.
				if (signalTableEnabled == true) {
					// Одиночное измерение.
					if (item.numberInSerie == 1) {
						y += SEPARATOR_HEIGHT;
						short[] signal = item.getSignal();
						int rowCount = 0;
						if (signal != null) {
							rowCount = signal.length / 10;
							if (signal.length % 10 != 0) {
								rowCount++;
							}
						}
						int index = 0; // Текущее значение сигнала.
						// A null signal gives rowCount 0, so the loop ends before signal.length is
						// read. Rows of up to ten non-negative-time samples follow, two lines
						// each.
						for (int row = 0; row < rowCount && index != signal.length; row++) {
							if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
							double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
							// Левая ячейка с подписями строк.
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
								printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
								printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
							}
							x += cellWidth;
							cellWidth = SIGNAL_TABLE_CELL_WIDTH;
							// В строке до 10 значений с неотрицательным временем.
							for (int z = 0; z < 10 && index != signal.length; index++) {
								float t = item.signalDeltaX * index - item.tOffset;
								if (t >= 0) {
									if (numberOfPage == pageIndex && justCalculateCount == false) {
										printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
										printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
										nf = NumberFormat.getInstance();
										nf.setMaximumFractionDigits(3);
										nf.setMinimumFractionDigits(3);
										printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
										printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
									}
									x += cellWidth;
									z++;
								}
							}
							y += TABLE_ROW_HEIGHT * 2;
						}
					}
					// Серия измерений.
				    if (item.numberInSerie > 1) {
						for (int k = 0; k < item.xiList.getCount(); k++) {
							Data.XiItem xiitem = item.xiList.getItem(k);
							// A member table's title plus its first row and separators must fit,
							// or the block starts on the next page.
							if (y + TABLE_ROW_HEIGHT * 2 + SEPARATOR_HEIGHT * 2 + SIGNAL_TITLE_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
								numberOfPage++;
								needTableHeader = true;
								y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printDecoration(g2, pf, pageIndex);
								}
							}
							// Заголовок с номером измерения.
							y += SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								s = "№ " + (k + 1);
								printAlignedText(g2, pf.getImageableX(), y, w, SIGNAL_TITLE_HEIGHT, s, titleFont, 0, Color.BLACK);
							}
							y += SIGNAL_TITLE_HEIGHT + SEPARATOR_HEIGHT;
							short[] signal = xiitem.getSignal();
							int rowCount = 0;
							if (signal != null) {
								rowCount = signal.length / 10;
								if (signal.length % 10 != 0) {
									rowCount++;
								}
							}
							int index = 0; // Текущее значение сигнала.
							for (int row = 0; row < rowCount && index != signal.length; row++) {
								if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
									numberOfPage++;
									needTableHeader = true;
									y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
									if (numberOfPage == pageIndex && justCalculateCount == false) {
										printDecoration(g2, pf, pageIndex);
									}
								}
								double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
								double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
									printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
								}
								x += cellWidth;
								cellWidth = SIGNAL_TABLE_CELL_WIDTH;
								for (int z = 0; z < 10 && index != signal.length; index++) {
									float t = item.signalDeltaX * index - item.tOffset;
									if (t >= 0) {
										if (numberOfPage == pageIndex && justCalculateCount == false) {
											printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
											printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
											nf = NumberFormat.getInstance();
											nf.setMaximumFractionDigits(3);
											nf.setMinimumFractionDigits(3);
											printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
											printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
										}
										x += cellWidth;
										z++;
									}
								}
								y += TABLE_ROW_HEIGHT * 2;
							}
						}
					}
				}

				if (signalTableEnabled == true || signalChartEnabled == true) {
					y += SEPARATOR_HEIGHT;
				}
			}

			// Last zero-based page index plus one is the page count.
			return numberOfPage + 1;
			
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка колонтитулов.
		 * @param g Графический контекст.
		 * @param pf Описатель параметров печати страницы.
		 * @param page Номер страницы по счету.
		 */
		private void printDecoration(Graphics2D g, PageFormat pf, int page) {
			int x = (int)pf.getImageableX();
			int y = (int)pf.getImageableY();
			int w = (int)pf.getImageableWidth();
			int h = (int)pf.getImageableHeight();
			// Header title id for this report. The footer shows page + 1.
			printHeader(g, x, y, w, HEADER_HEIGHT, Global.getResourceText(2918));
			printFooter(g, x, y + h - FOOTER_HEIGHT, w, FOOTER_HEIGHT, page + 1);
		}

	} // End of ReportPreviewDialog.CReport.


	//============================================================

	/**************************************************************
	 *                   РАБОТА С ОТЧЕТОМ "Дефект"                *
	 **************************************************************/

	private class DefectReport extends XReport {

		//------------------------------------------------------------
		private DefectReport() {
			super();
		}
		//------------------------------------------------------------
		@Override
		protected int print(Graphics g, PageFormat pf, int pageIndex, boolean justCalculateCount) {

			// Счетчик страниц.
			int numberOfPage = 0;
			// Без графического контекста только считаем страницы.
			if (g == null) {
				// Same layout walk as the other measurement reports over Global.query.defectList,
				// but every item is a single row: there is no nested table, and each item has two
				// signals.
				justCalculateCount = true;
			}
			// Размеры зоны печати.
			double w = pf.getImageableWidth();
			double h = pf.getImageableHeight();
			// Проверить, что страница достаточно высокая.
			if (h < minimalHeight) {
				// Zero pages below minimalHeight or for an empty list.
				return 0;
			}
			// Основные данные.
			Data.DefectList data = Global.query.defectList;
			// Проверить, что вообще есть таблица.
			if (data.getCount() == 0) {
				return 0;
			}
			Data.DefectItem item = null;
			Graphics2D g2 = (Graphics2D)g;

			// Шрифты для табличных данных.
			FontRenderContext context = null;
			if (g2 != null) {
				context = g2.getFontRenderContext();
			}
			Font titleFont = new Font("Serif", Font.BOLD, TITLE_FONT_SIZE);
			Font tableFont = new Font("Serif", Font.PLAIN, TABLE_FONT_SIZE);
			double tableFontLetterWidth = 0;
			if (g2 != null) {
				tableFontLetterWidth = titleFont.getStringBounds("X", context).getWidth();
			}
			String s = null;

			// Основная таблица: ширины столбцов в символах.
			int[] columnWidth = {5, 5, 4, 16, 12, 12, 10, 6, 6, 6, 6};
			// Идентификаторы текстов заголовков столбцов в ресурсах приложения.
			int[] columnHeader = {2301, 2302, 2303, 2305, 2304, 2306, 2307, 2308, 2310, 2308, 2310};

			// Отступ основной таблицы от левого края.
			double tableX0 = 10;
			// Eleven columns, 88 letters wide. The last four header ids repeat the pair 2308 and
			// 2310, so the last two pairs of columns share their titles.
			double y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
			// Формат числа.
			NumberFormat nf = null;

			// Основные данные.
			for (int i = 0; i < data.getCount(); i++) {
				// Each item gives a main row, then two charts and two signal tables when those are
				// enabled.
				item = (Data.DefectItem)data.getItem(i); // i-ая строка в основной таблице.
				// Для первой страницы рисуем колонтитулы.
				if (i == 0 && pageIndex == 0 && numberOfPage == pageIndex && justCalculateCount == false) {
					printDecoration(g2, pf, pageIndex);
				}

				// Нужно ли рисовать шапку таблицы.
				boolean needTableHeader = true;
				// Header rule as in the other reports: always shown when signal output is on, on
				// the first row and in new-page mode.
				if (signalTableEnabled || signalChartEnabled) {
					needTableHeader = true;
				} else if (i == 0) {
					needTableHeader = true;
				} else if (newPageEnabled == true) {
					needTableHeader = true;
				} else {
					needTableHeader = false;
				}
				// Если строка не помещается или каждое измерение с новой страницы - переходим на новую страницу.
				if (y + (needTableHeader == true ? TABLE_HEADER_HEIGHT : 0)
					+ TABLE_ROW_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT
					|| (newPageEnabled && i != 0)) {
					// New page when header and row would cross the limit, or for every later row
					// in new-page mode.
					numberOfPage++;
					needTableHeader = true;
					y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						printDecoration(g2, pf, pageIndex);
					}
				}
				// Шапка таблицы.
				if (needTableHeader == true) {
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						double x = pf.getImageableX() + tableX0;
						for (int j = 0; j < columnHeader.length; j++) {
							double cellWidth = tableFontLetterWidth * columnWidth[j];
							printCell(g2, x, y, cellWidth, TABLE_HEADER_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x, y - 1, cellWidth, TABLE_HEADER_HEIGHT, Global.getResourceText(columnHeader[j]), tableFont, 0, Color.BLACK);
							x += cellWidth;
						}
					}
					y += TABLE_HEADER_HEIGHT;
				}
				// Ячейки таблицы.
				if (numberOfPage == pageIndex && justCalculateCount == false) {
					double x = pf.getImageableX() + tableX0;
					for (int j = 0; j < columnHeader.length; j++) {
						double cellWidth = tableFontLetterWidth * columnWidth[j];
						printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
						s = "";
						int alignment = 0;
						// Columns 7 to 10 hold the times and level values for the first and second
						// signals.
						switch (j) {
						   case 0: s = Global.dateToStr(item);
								   break;
						   case 1: s = Global.timeToStr(item);
								   break;
						   case 2: s = Global.numberToStr(item);
						 		   alignment = 1;
								   break;
						   case 3: if (Global.languageResource.getLanguage().compareToIgnoreCase("english") == 0) {
			                           s = Global.query.materialList.getNameById(item.materialEng);
							       }
								   if (Global.languageResource.getLanguage().compareToIgnoreCase("russian") == 0) {
			                           s = Global.query.materialList.getNameById(item.materialRus);
								   }
								   break;
						   // Depth is truncated to an integer by the cast.
						   case 4: s = Integer.toString((int)item.deepOfCrack);
			                       alignment = 1;
								   break;
						   case 5: s = String.valueOf(item.measureBaseL);
						 		   alignment = 1;
								   break;
						   case 6: s = Global.defectMethodToStr(item.method); // Метод.
								   break;
						   case 7: s = Global.tToStr(item.t1); // Время для первого сигнала: T1.
		                           alignment = 1;
					               break;
						   case 8: s = Global.firstLevelKtoStr(item.firstLevelK1); // Первый коэффициент усиления: K1.
						 		   alignment = 1;
						 		   break;
						   case 9: s = Global.tToStr(item.t2); // Время для второго сигнала: T2.
								   alignment = 1;
								   break;
						   case 10: s = Global.firstLevelKtoStr(item.firstLevelK2); // Второй коэффициент усиления: K2.
		                            alignment = 1;
		                            break;
						   default: break;
						}
						printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, s, tableFont, alignment, Color.BLACK);
						x += cellWidth;
					}
				}
				y += TABLE_ROW_HEIGHT;

			    // Диаграммы первого и второго сигналов.
			    if (signalChartEnabled == true) {
					// Two charts per item: the first signal with a marker at t1, then the second
					// with a marker at t2. Each chart is checked against the limit on its own, so
					// the two may land on different pages.
					if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
						numberOfPage++;
						needTableHeader = true;
						y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							printDecoration(g2, pf, pageIndex);
						}
					}
					y += SEPARATOR_HEIGHT;
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						signalLine.removeAllPoints();
						markerLine.removeAllPoints();
						setXAxis(Data.getMeasureDurationInMcs(item));
						short[] signal = item.getSignal1();
						if (signal != null) {
							float xDelta = item.signalDeltaX;
							float yK = item.signalKY;
							for (int z = 0, size = signal.length; z < size; z++) {
								signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
							}
						}
						// Черта для отметки времени Т1.
						markerLine.addPoint(new Point2D.Float(item.t1, signalChart.getMinY()));
						markerLine.addPoint(new Point2D.Float(item.t1, signalChart.getMaxY()));
						signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
					}
					// Only the chart height is added here. The separator between the two charts
					// comes after the next fit check.
					y += SIGNAL_CHART_HEIGHT;
					// The second chart is checked separately and may start a new page even when
					// the first chart fitted.
					if (y + SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
						numberOfPage++;
						needTableHeader = true;
						y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							printDecoration(g2, pf, pageIndex);
						}
					}
					y += SEPARATOR_HEIGHT;
					if (numberOfPage == pageIndex && justCalculateCount == false) {
						signalLine.removeAllPoints();
						markerLine.removeAllPoints();
						setXAxis(Data.getMeasureDurationInMcs(item));
						short[] signal = item.getSignal2();
						if (signal != null) {
							float xDelta = item.signalDeltaX;
							float yK = item.signalKY;
							for (int z = 0, size = signal.length; z < size; z++) {
								signalLine.addPoint(new Point2D.Float(xDelta * z - item.tOffset, yK * signal[z]));
							}
						}
						// Черта для отметки времени Т2.
						markerLine.addPoint(new Point2D.Float(item.t2, signalChart.getMinY()));
						markerLine.addPoint(new Point2D.Float(item.t2, signalChart.getMaxY()));
						signalChart.paint(g2, (int)pf.getImageableX(), (int)y, (int)w, SIGNAL_CHART_HEIGHT);
					}
					y += SIGNAL_CHART_HEIGHT + SEPARATOR_HEIGHT;
			    }

				// Таблицы данных первого и второго сигналов.
				if (signalTableEnabled == true) {
					// A table for the first signal and then one for the second follow. Each is
					// preceded by a separator and laid out like the single-measurement table in
					// RReport, using the item's step, offset and scale.
					y += SEPARATOR_HEIGHT;
					short[] signal = item.getSignal1();
					int rowCount = 0;
					if (signal != null) {
						rowCount = signal.length / 10;
						if (signal.length % 10 != 0) {
							rowCount++;
						}
					}
					int index = 0; // Текущее значение сигнала.
					// With a null first signal rowCount is 0 and the loop never reads
					// signal.length.
					for (int row = 0; row < rowCount && index != signal.length; row++) {
						if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
						double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
						// Левая ячейка с подписями строк.
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
							printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
							printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
						}
						x += cellWidth;
						cellWidth = SIGNAL_TABLE_CELL_WIDTH;
						// В строке до 10 значений с неотрицательным временем.
						for (int z = 0; z < 10 && index != signal.length; index++) {
							float t = item.signalDeltaX * index - item.tOffset;
							if (t >= 0) {
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									nf = NumberFormat.getInstance();
									nf.setMaximumFractionDigits(3);
									nf.setMinimumFractionDigits(3);
									printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
									printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
								}
								x += cellWidth;
								z++;
							}
						}
						y += TABLE_ROW_HEIGHT * 2;
					}

					y += SEPARATOR_HEIGHT;
					// The second table reuses signal, rowCount and index, all reset here. A null
					// second signal again yields zero rows.
					signal = item.getSignal2();
					rowCount = 0;
					if (signal != null) {
						rowCount = signal.length / 10;
						if (signal.length % 10 != 0) {
							rowCount++;
						}
					}
					index = 0;
					for (int row = 0; row < rowCount && index != signal.length; row++) {
						if (y + TABLE_ROW_HEIGHT * 2 > pf.getImageableY() + h - FOOTER_HEIGHT - SEPARATOR_HEIGHT) {
							numberOfPage++;
							needTableHeader = true;
							y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
							if (numberOfPage == pageIndex && justCalculateCount == false) {
								printDecoration(g2, pf, pageIndex);
							}
						}
						double x = pf.getImageableX() + SIGNAL_TABLE_X_OFFSET;
						double cellWidth = SIGNAL_TABLE_CELL_WIDTH * 1.5;
						if (numberOfPage == pageIndex && justCalculateCount == false) {
							printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
							printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
							printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2804), tableFont, 0, Color.BLACK);
							printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.getResourceText(2805), tableFont, 0, Color.BLACK);
						}
						x += cellWidth;
						cellWidth = SIGNAL_TABLE_CELL_WIDTH;
						for (int z = 0; z < 10 && index != signal.length; index++) {
							float t = item.signalDeltaX * index - item.tOffset;
							if (t >= 0) {
								if (numberOfPage == pageIndex && justCalculateCount == false) {
									printCell(g2, x, y, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									printCell(g2, x, y + TABLE_ROW_HEIGHT, cellWidth, TABLE_ROW_HEIGHT, 1f, Color.BLACK);
									nf = NumberFormat.getInstance();
									nf.setMaximumFractionDigits(3);
									nf.setMinimumFractionDigits(3);
									printAlignedText(g2, x + 2, y - 1, cellWidth - 4, TABLE_ROW_HEIGHT, nf.format(t), tableFont, 1, Color.BLACK);
									printAlignedText(g2, x + 2, y + TABLE_ROW_HEIGHT - 1, cellWidth - 4, TABLE_ROW_HEIGHT, Global.signalToStr(signal[index] * item.signalKY), tableFont, 1, Color.BLACK);
								}
								x += cellWidth;
								z++;
							}
						}
						y += TABLE_ROW_HEIGHT * 2;
					}
			    }

			    // One extra separator after an item that had charts or tables, before the next
			    // main row.
			    if (signalTableEnabled == true || signalChartEnabled == true) {
			    	y += SEPARATOR_HEIGHT;
				}
			}

			// Adds one to the last zero-based page index to give the page count.
			return numberOfPage + 1;
			
		}
		//------------------------------------------------------------
		/**
		 * Отрисовка колонтитулов.
		 * @param g Графический контекст.
		 * @param pf Описатель параметров печати страницы.
		 * @param page Номер страницы по счету.
		 */
		private void printDecoration(Graphics2D g, PageFormat pf, int page) {
			int x = (int)pf.getImageableX();
			int y = (int)pf.getImageableY();
			int w = (int)pf.getImageableWidth();
			int h = (int)pf.getImageableHeight();
			// Header title id for this report. The footer shows page + 1.
			printHeader(g, x, y, w, HEADER_HEIGHT, Global.getResourceText(2917));
			printFooter(g, x, y + h - FOOTER_HEIGHT, w, FOOTER_HEIGHT, page + 1);
		}

	} // End of ReportPreviewDialog.DefectReport.

}
