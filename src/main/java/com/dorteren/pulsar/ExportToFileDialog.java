/*
 * Runs one export of measurement data to a single file behind a modal progress dialog that has
 * only a cancel button. When the dialog opens it starts an ExportThread and a 100 ms Swing timer.
 * The thread calls Exporter.export with the what and fileType values set beforehand. The chosen
 * writer reads a list from Global.query and builds an Excel workbook, a CSV stream or a text file,
 * storing a percentage in progress that the timer copies into the bar. The Excel writers share the
 * rowIndex field with exportSignalToExcel, which appends sample tables below the current row; the
 * CSV writers pass their StringBuffer to exportSignalToCsv instead. Every close, whether from the
 * button, the window frame or the finished thread, goes through one handler: it sets abort, joins
 * the thread, stops the timer and shows an error box if export returned false.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellUtil;

/**
 * Each instance runs one export at most. windowOpened, which starts exportThread, fires only the
 * first time the window is made visible, and a Thread object cannot be started twice.
 */
class ExportToFileDialog extends JDialog {	
	private static final long serialVersionUID = -6633613951220024481L;

	//Типы файлов:
	public static final int EXCEL_FILE = 0;
	/**
	 * These are the values for fileType. export tests only for EXCEL_FILE, so TEXT_FILE, CSV_FILE
	 * or any other value takes the non-Excel branch. That branch writes plain text for the
	 * description and CSV for every table.
	 */
	public static final int TEXT_FILE = 1;
	public static final int CSV_FILE = 2;
	
	//**************************************************
	//Визуальные компоненты
	//**************************************************
	private JPanel mainPanel = new JPanel();
	
	/**
	 * Holds the progress bar in the centre of the content pane, inside a 16-pixel empty margin.
	 */
	private JPanel progressPanel0 = new JPanel(); 
	private JProgressBar progressBar = new JProgressBar();
	
	/**
	 * Sits at the bottom of the content pane and holds the cancel button, which is the dialog's
	 * only button.
	 */
	private JPanel buttonsPanel0 = new JPanel();
	private JButton cancelButton = new JButton();	
		
	//**************************************************
	//Переменные
	//**************************************************
	private int what = -1;
	/**
	 * Exporter is an inner class, so its writers read fileName, fileType, abort and
	 * signalTableEnabled of this dialog directly and update its progress and rowIndex.
	 */
	private Exporter exporter = new Exporter();
	/**
	 * Assigned by createTimer at the end of the constructor. It is started in windowOpened and
	 * stopped in the closing handler.
	 */
	private Timer timer = null;
	/**
	 * Holds a percentage from 0 to 100. The export thread writes it after each list item and once
	 * more when the file is complete, and the timer on the event thread reads it. It matches the
	 * 0..100 range of the bar.
	 */
	private int progress = 0;
	/**
	 * Built while the fields are initialised, with this dialog as the target for the closing event
	 * it posts when done. It does not run until windowOpened calls start.
	 */
	private ExportThread exportThread = new ExportThread(this);
	/**
	 * Starts true, so if the thread never ran, the join in the closing handler returns at once and
	 * no error box appears. Otherwise run overwrites it with export's result, and the join makes
	 * that write visible to the handler.
	 */
	private boolean jobDone = true;
	/**
	 * Written on the event thread by the closing handler and polled by the export loops and by
	 * exportSignalToExcel. Because it is volatile, the worker sees the change without any other
	 * synchronisation.
	 */
	private volatile boolean abort = false;
	/**
	 * When false, both signal exporters return true at once, so the files carry only the
	 * measurement fields and no sample tables.
	 */
	private boolean signalTableEnabled = false;
	/**
	 * The next free sheet row for the Excel writers. It is a field rather than a local because
	 * exportSignalToExcel writes its row pairs at this index and advances it, and the caller then
	 * continues below the table.
	 */
	private int rowIndex = 0;
	
	//**************************************************
	//Публичные свойства
	//**************************************************
	private int fileType = EXCEL_FILE;
	/**
	 * The path handed to new FileOutputStream by every writer. Opening a FileOutputStream this way
	 * truncates an existing file.
	 */
	private String fileName = "";
	
	//**************************************************
	//Конструктор
	//**************************************************
	public ExportToFileDialog(Frame frame) {
		// The frame becomes the owner of the dialog, which keeps the dialog in front of it.
		super(frame);
		
		// A click on the frame's close box then only delivers windowClosing. The handler hides the
		// dialog itself, after the worker has stopped.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// Because the dialog is modal, the caller's setVisible(true) blocks while the export runs.
		setModal(true);
		setResizable(false);
		
		//Добавление главной панели
		setContentPane(mainPanel);
		// Adds the two child panels to mainPanel and configures them, including the bar and the
		// button.
		createMainPanel();
				
		//Вывод надписей на выбранном языке
		useLanguage();
				
		//Назначение кнопки по умолчанию
		getRootPane().setDefaultButton(cancelButton);
		
		//Слушатели событий
		addWindowListener(new WindowAdapter() {
			  // Delivered for the frame's close box, for the cancel button through
			  // processWindowEvent, and for the event posted by ExportThread when it finishes.
			  public void windowClosing(WindowEvent e) {
				  exportToFileDialog_windowClosing(e);
			  }
			  // Fires once, at the first showing, which is when the export thread and the timer
			  // are started.
			  public void windowOpened(WindowEvent e) {
			    exportToFileDialog_windowOpened(e);
			  }
		});
				
		// pack must come before the centring below, because getWidth and getHeight stay 0 until
		// the dialog has been sized.
		pack();
		
		//Расположение окна посередине экрана		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// The cast applies before the division, so the halving is integer division. On a 1920 x
		// 1080 screen with a 281 x 121 dialog, x = 1639 / 2 = 819 and y = 959 / 2 = 479.
		setLocation((int)(screenSize.getWidth() - getWidth()) / 2, (int)(screenSize.getHeight() - getHeight()) / 2);
		
		//Создание таймера для обновления индикатора выполнения 
		createTimer();
	}
	
	//**************************************************
	//Создание основной панели диалога
	//**************************************************
	private void createMainPanel() {
		// panel is only a short alias for mainPanel. The same aliasing pattern is used in each
		// create method.
		JPanel panel = mainPanel;
		panel.setLayout(new BorderLayout());
		
		//Добавление панелей, расположенных на главной панели
		panel.add(progressPanel0, BorderLayout.CENTER);
		// With BorderLayout, the bar panel takes all the space not used by the button strip in the
		// south.
		panel.add(buttonsPanel0, BorderLayout.SOUTH);
		
		//Задание характеристик дочерних панелей
		createProgressPanel0();
		createButtonsPanel0();
	}

	//**************************************************
	//Создание progressPanel0
	//**************************************************
	private void createProgressPanel0() {
		JPanel panel = progressPanel0;
		// Gives the bar a 16-pixel gap on every side, which also sets the minimum size of the
		// dialog after pack.
		panel.setBorder(new EmptyBorder(16, 16, 16, 16));
		panel.setLayout(new BzCenterLayout());
		
		//Размещение компонентов
		panel.add(progressBar);
		
		//Задание характеристик индикатора выполнения
		createProgressBar();
	}

	//**************************************************
	//Установки компонента progressBar
	//**************************************************
	private void createProgressBar() {
		JProgressBar bar = progressBar;
		// The preferred width of 240 pixels decides most of the width of the packed dialog.
		bar.setPreferredSize(new Dimension(240, 20));
		bar.setMinimum(0);
		// A range of 0 to 100 lets the progress percentage go to setValue unchanged.
		bar.setMaximum(100);
		// Paints text over the bar. timer_actionPerformed replaces that text with "N%" each time
		// the value changes.
		bar.setStringPainted(true);
	}
	
	//**************************************************
	//Создание buttonsPanel0
	//**************************************************
	private void createButtonsPanel0() {
		JPanel panel = buttonsPanel0;
		// The compound border puts the BzBorder on the outside and an 8-pixel empty margin inside,
		// between it and the button.
		BzBorder bevel = new BzBorder();
		bevel.setOuterBevelType(2);
		EmptyBorder margin = new EmptyBorder(8, 8, 8, 8);
		// createCompoundBorder takes the outside border first and the inside border second, so the
		// order of the two arguments matters.
		panel.setBorder(BorderFactory.createCompoundBorder(bevel, margin));
		panel.setLayout(new FlowLayout());
		
		//Размещение кнопки
		panel.add(cancelButton);
		
		//Создание кнопки
		createButton(cancelButton);
	}
	
	//**************************************************
	//Создание кнопки "Отмена"
	//**************************************************
	private void createButton(JButton button) {
		// The listener forwards to button_actionPerformed, which picks the handler by event
		// source, so more buttons could share this method.
		button.addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent e) {
			    button_actionPerformed(e);
			  }
			});	
	}
	
	//**************************************************
	//Обработчик события нажатия на кнопки
	//**************************************************
	private void button_actionPerformed(ActionEvent e) {
		// Compares by identity against the stored button instance. Events from any other source
		// are ignored.
		Object source = e.getSource();
		if (source == cancelButton) {
			cancelButton_actionPerformed(e);
		}
	}
	
	//**************************************************
	//Обработчик события нажатия на кнопку "Отмена"
	//**************************************************
	private void cancelButton_actionPerformed(ActionEvent e) {
		// Builds a synthetic WINDOW_CLOSING so that cancel takes exactly the same abort, join and
		// error path as the frame's close box.
		WindowEvent windowEvent = 
			new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
		// processWindowEvent dispatches the event synchronously to the registered WindowListener,
		// so the closing handler runs before this method returns.
		processWindowEvent(windowEvent);		
	}
	
	//**************************************************
	//Установка языка
	//**************************************************
	private void useLanguage() {
		// Called before pack, so the title and the button label are in place when the dialog is
		// sized.
		setTitle(Global.getResourceText(2800));
		cancelButton.setText(Global.getResourceText(1001));
	}
	
	//**************************************************
	//Обработчик события закрытия диалога
	//**************************************************
	private void exportToFileDialog_windowClosing(WindowEvent e) {
		// Set before the join so that the worker stops at its next check. Without it, the join
		// would wait for the whole export to finish.
		abort = true;
		
		try {
			// Blocks the event thread until run returns. When the thread itself posted this event,
			// the export has already finished and run returns right after posting. An
			// InterruptedException is swallowed and the close goes on.
			exportThread.join();
		}
		catch (InterruptedException ex) {}
		
		// Stops the timer after the worker has ended, so nothing polls progress after this point.
		timer.stop();
		
		// Hides the dialog before any error box, so the progress dialog is gone when the message
		// appears.
		setVisible(false);
		
		// A true result ends here without a message. Most cancelled runs also end here, because
		// the writers return true when they stop on abort.
		if (jobDone) {
			return;
		}
		
		// The option pane offers a single custom button, whose label comes from the resource text.
		Object[] options = { 
				Global.getResourceText(1006) 
		};
		
		// Builds an error pane from resource texts. DEFAULT_OPTION together with one option gives
		// a one-button dialog.
		JOptionPane optionPane = new JOptionPane(
				Global.getResourceText(2801),
				JOptionPane.ERROR_MESSAGE,
				JOptionPane.DEFAULT_OPTION,
				null,
				options,
				options[0]
		);
		
		// createDialog returns a modal dialog owned by this one, so the setVisible call below
		// blocks until the user dismisses it.
		JDialog dialog = optionPane.createDialog(this, Global.getResourceText(2802));
		dialog.setVisible(true);
	}

	//**************************************************
	//Обработчик события появления диалога
	//**************************************************
	private void exportToFileDialog_windowOpened(WindowEvent e) {
		// The worker starts only once the dialog is on screen, so the progress bar is visible for
		// the whole export.
		exportThread.start();
		// The first timer tick comes 100 ms after this call.
		timer.start();
	}
	
	//**************************************************
	//Создание таймера
	//**************************************************
	private void createTimer() {
		// Fires every 100 ms on the event thread. It is started in windowOpened, together with the
		// export thread, and stopped by the closing handler.
		timer = new Timer(100, new ActionListener() {
			  // Timer events arrive on the event dispatch thread, so the bar can be updated
			  // directly in the handler.
			  public void actionPerformed(ActionEvent e) {
			    timer_actionPerformed(e);
			  }
			});
	}
	
	//**************************************************
	//Обработчик срабатывания таймера
	//**************************************************
	private void timer_actionPerformed(ActionEvent e) {
		JProgressBar bar = progressBar;
		// Only a change is applied. If progress has become 37 while the bar still shows 20, the
		// bar moves to 37 and shows "37%"; an unchanged value returns at once without repainting.
		if (bar.getValue() == progress) {
			return;
		}	
		
		bar.setValue(progress);
		bar.setString(Integer.toString(progress) + "%");
	}
	
	//**************************************************
	//Установить, что экспортировать
	//**************************************************
	public void setWhat(int value) {
		// Selects the data for export. 0 is the description; 1 to 5 are the R, Ro, E, C and Defect
		// lists. Any other value, including the initial -1, makes export return false.
		what = value;
	}
	
	public int getWhat() {
		return what;
	}
	
	//**************************************************
	//Установить тип файла
	//**************************************************
	public void setFileType(int value) {
		// Read by export when the thread runs, so it must be set before the dialog is shown.
		fileType = value;
	}
	
	public int getFileType() {
		return fileType;
	}
	
	//**************************************************
	//Установить имя файла
	//**************************************************
	public void setFileName(String value) {
		// Overwritten without confirmation, because each writer opens the path with a plain
		// FileOutputStream.
		fileName = value;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	//**************************************************
	//Установить признак включения таблицы сигнала
	//**************************************************
	public void setSignalTableEnabled(boolean value) {
		// Decides whether each writer appends sample tables after its measurement rows.
		signalTableEnabled = value;
	}
	
	//**************************************************
	//Экспортирование
	//**************************************************
	private class Exporter {
		
		/**
		 * Dispatches first on what and then on fileType. Every case returns, so nothing falls
		 * through, and run stores the boolean result in jobDone.
		 */
		public boolean export(int what) {
			switch (what) {
			case 0:
				if (fileType == EXCEL_FILE) {
					return exportDescriptionToExcel();
				} else {
					return exportDescriptionToText();
				}
			case 1:
				if (fileType == EXCEL_FILE) {
					return exportRtoExcel();
				} else {
					return exportRtoCsv();
				}
			case 2:
				if (fileType == EXCEL_FILE) {
					return exportRoToExcel();
				} else {
					return exportRoToCsv();
				}	
			case 3:
				if (fileType == EXCEL_FILE) {
					return exportEtoExcel();
				} else {
					return exportEtoCsv();
				}	
			case 4:
				if (fileType == EXCEL_FILE) {
					return exportCtoExcel();
				} else {
					return exportCtoCsv();
				}	
			case 5:
				if (fileType == EXCEL_FILE) {
					return exportDefectToExcel();
				} else {
					return exportDefectToCsv();
				}	
			}
			
			// Reached only when what is outside 0 to 5. The close then shows the error box.
			return false;
		}
		
		//Выгрузить описание результата в Excel
		private boolean exportDescriptionToExcel() {
			//Создание рабочей книги
			HSSFWorkbook wb = new HSSFWorkbook();
			
			//Создание рабочего листа
			HSSFSheet sheet = wb.createSheet();
			
			//Создание строки
			HSSFRow row = sheet.createRow(0);
			
			//Создание и заполнение ячейки
			HSSFCell cell = row.createCell(0);
			// The whole description text goes into cell A1 of a sheet that is otherwise empty.
			cell.setCellValue(new HSSFRichTextString(Global.query.description.text));
			
			//Запись данных в файл
			try (FileOutputStream stream = new FileOutputStream(fileName)) {
				// The workbook exists only in memory until this write. There is no per-row work,
				// so progress jumps straight from 0 to 100.
				wb.write(stream);
				
				progress = 100;
				
				// The explicit close is followed by the close from try-with-resources. Closing a
				// FileOutputStream that is already closed has no effect.
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				// Any exception, including a failure to open fileName, is reported to the dialog
				// only as false.
				return false;
			}
			
			return true;
		}
		
		//Выгрузить описание результата в текстовый файл
		private boolean exportDescriptionToText() {
			try (FileOutputStream stream = new FileOutputStream(fileName)) {
				// getBytes() encodes with the platform default charset, so the bytes in the file
				// depend on the machine running the export.
				byte[] bytes = Global.query.description.text.getBytes();
				stream.write(bytes);
				
				progress = 100;
				
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				return false;
			}
			
			return true;
		}
		
		//Выгрузить таблицу значений сопротивления в Excel
		private boolean exportRtoExcel() {
			//Создание рабочей книги
			HSSFWorkbook wb = new HSSFWorkbook();
			
			//Создание рабочего листа
			HSSFSheet sheet = wb.createSheet();
			
			//Первичное описание столбцов
			int[] columnNames = new int[] {
				2702, 2703, 2704, 2709, 2713, 2716, 2705, 2710, 2711, 2712, 2714
			};
			
			//Вторичное описание столбцов
			int[] xiColumnNames = new int[] {
				2715, 2710, 2711, 2709, -1
			};
			
			//Создание строки
			HSSFRow row = sheet.createRow(0);
			
			//Создание и заполнение ячеек
			for (int i = 0; i < columnNames.length; i++) {
				// Row 0 gets the header texts in columns 0 to 10, one for each data cell of an
				// item row.
				HSSFCell cell = row.createCell(i);
				cell.setCellValue(new HSSFRichTextString(Global.getResourceText(columnNames[i])));
			}
			
			//Настройка ширины столбцов
			int multplier = 250;
			// POI measures column width in 1/256 of a character. 10 * 250 = 2500 is about 9.8
			// characters, and the 25 for column 6, the material column, gives 6250, about 24.4.
			int[] widths = new int[] { 10, 10, 10, 10, 10, 10, 25, 10, 10, 10, 20, 16 };	
			for (int i = 0; i < widths.length; i++) {
				sheet.setColumnWidth(i, widths[i] * multplier); 
			}
			
			//Выравнивание данных
			short[] alignment = new short[] {
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_CENTER
			};
			
			//Выравнивание для вторичных строк
			short[] xiAlignment = new short[] {
					HSSFCellStyle.ALIGN_CENTER,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_CENTER
			};
			
			//Получение списка значений сопротивления
			Data.RList list = Global.query.rList;
			// count is read once. Items added to the list during the export are not exported.
			int count = list.getCount();
			Data.RItem item = null;
			DateFormat dateFormat = null;
			NumberFormat nf = null;
			String text = null;
			
			//Перенос данных таблицы
			rowIndex = 1;
			// The loop checks abort before each item. If it stops that way, the rows built so far
			// are still written to fileName below and the method returns true.
			for (int i = 0; i < count && !abort; i++) {
				//Создание строки
				row = sheet.createRow(rowIndex);
				
				//Получение значения
				item = (Data.RItem) list.getItem(i);
				
				//Создание и заполнение ячейки
				int index = 0;
				
				//Дата
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				// Date and time come from the same item.date. Both use the MEDIUM style of the
				// default locale and go into two separate text cells.
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Время
				dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));				
				index++;
				
				//Номер измерения
				row.createCell(index).setCellValue(item.number);
				// The measurement number set just above is the only numeric cell in the row. Every
				// other value is stored as rich text.
				index++;
				
				//Значение сопротивления
				text = Global.rToStr(item.x, Global.rUnits);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Параметр-вес
				if (item.numberInSerie > 1) {
					// The weight and heterogeneity cells exist only when numberInSerie is above 1.
					// index still advances past them, so the later columns keep their positions.
					text = Global.wToStr(item.w);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
				
				//Разнородные исследования
				if (item.numberInSerie > 1) {
					text = Global.heterogenousToStr(item.heterogenous);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
				
				//Материал
				text = "";
				// The material name is looked up by the English or the Russian id, depending on
				// the current language, compared without case. Under any other language the cell
				// holds an empty string.
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("english") == 0) {
					text = Global.query.materialList.getNameById(item.materialEng); 
				}
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("russian") == 0) {
					text = Global.query.materialList.getNameById(item.materialRus);
				}
				
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Температура
				nf = NumberFormat.getInstance();
				// One fraction digit in the default locale: 20.46 becomes "20.5", or "20,5" where
				// the locale uses a decimal comma.
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
				text = nf.format(item.t);
				
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Скорость ультразвука
				text = Integer.toString((int)item.v);
				// The cast truncates toward zero, so a velocity of 4512.9 is written as "4512".
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//База прозвучивания
				text = String.valueOf(item.measureBaseL);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Вариант измерения
				text = Global.measureModeToStr(item.measureMode);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Установка выравнивания ячеек
				for (int j = 0; j < alignment.length; j++) {
					// getCell returns null for a weight or heterogeneity cell that was not
					// created, and that column is skipped. CellUtil.setAlignment finds or creates
					// a matching style in wb instead of changing a style that other cells share.
					HSSFCell xcell = row.getCell(j);
					if (xcell != null) {
						CellUtil.setAlignment(xcell, wb, alignment[j]);
					}
				}
				
				// Moves past the item row before any signal table, because exportSignalToExcel
				// writes from rowIndex downward.
				rowIndex++;
				
				//Сигнал
				if (item.numberInSerie == 1) {
					// An item with numberInSerie 1 exports its own signal. Other items skip it,
					// and any xi entries below export their own signals.
					SignalData sigData = new SignalData();
					sigData.signal = item.getSignal();
					sigData.kY = item.signalKY;
					sigData.deltaX = item.signalDeltaX;
					
					// A false result abandons the workbook, and fileName is never opened.
					if (!exportSignalToExcel(wb, sheet, sigData, item)) {
						return false;
					}
					// Returning here skips the file write at the end. A cancel during a signal
					// table therefore leaves fileName untouched, while a cancel between items
					// saves the rows built so far.
					if (abort) {
						return true;
					}
				}
				
				//Значения xi...
				if (item.xiList.getCount() > 0) {
					//Создание строки
					row = sheet.createRow(rowIndex);
					
					//Создание ячеек
					for (int j = 0; j < xiColumnNames.length; j++) {
						// The xi columns are shifted one to the right, so column 0 stays empty in
						// the xi header and in every xi row.
						int column = j + 1;
						row.createCell(column).setCellValue(
								new HSSFRichTextString(Global.getResourceText(xiColumnNames[j])));
					}
					// Each xi entry's row follows directly under the xi header row.
					rowIndex++;
					
					//Перечисление xi...
					for (int k = 0; k < item.xiList.getCount(); k++) {
						//Строка
						row = sheet.createRow(rowIndex);
					
						//xi
						Data.XiItem xiItem = item.xiList.getItem(k);
						
						//Номер
						text = Integer.toString(k + 1);
						// The entries are numbered from 1, so the first entry shows "1".
						row.createCell(1).setCellValue(new HSSFRichTextString(text));
						
						//Температура
						nf = NumberFormat.getInstance();
						nf.setMinimumFractionDigits(1);
						nf.setMaximumFractionDigits(1);
						// Uses the same one-decimal formatting as the item row, so both
						// temperatures line up in the sheet.
						text = nf.format(xiItem.t);
						row.createCell(2).setCellValue(new HSSFRichTextString(text));
										
						//Скорость
						text = Integer.toString((int)xiItem.v);
						row.createCell(3).setCellValue(new HSSFRichTextString(text));
						
						//Сопротивление
						text = Global.rToStr(xiItem.x, Global.rUnits);
						row.createCell(4).setCellValue(new HSSFRichTextString(text));
						
						//Удален
						if (xiItem.rejected) {
							text = Global.getResourceText(1179);
							// The rejected mark goes into column 6. In this table column 5 of an
							// xi row stays empty.
							row.createCell(6).setCellValue(new HSSFRichTextString(text));
						}
						
						//Установка выравнивания ячеек
						for (int j = 0; j < xiAlignment.length; j++) {
							// The six xi alignments apply to columns 1 to 6. Cells that were not
							// created, such as column 6 of a kept entry, are skipped.
							HSSFCell xcell = row.getCell(j + 1);
							if (xcell != null) {
								CellUtil.setAlignment(xcell, wb, xiAlignment[j]);
							}
						}
						
						rowIndex++;
						
						//Сигнал
						SignalData sigData = new SignalData();
						sigData.signal = xiItem.getSignal();
						// The xi signal is scaled and timed with the parent item's kY and deltaX,
						// and offset by the parent's tOffset, because item rather than xiItem is
						// passed.
						sigData.kY = item.signalKY;
						sigData.deltaX = item.signalDeltaX;
						
						if (!exportSignalToExcel(wb, sheet, sigData, item)) {
							return false;
						}
						if (abort) {
							return true;
						}
					}
					
					// Leaves one empty row after an item's xi group before the next item row.
					rowIndex++;	
				}
				
				// Uses integer division. With count 8, the third item (i = 2) gives 300 / 8 = 37,
				// and the last item gives exactly 100. An empty list never enters the loop, so
				// there is no division by zero.
				progress = (i + 1) * 100 / count;
			}
			
			//Запись данных в файл
			try (FileOutputStream stream = new FileOutputStream(fileName)) {
				// The file is created only here, after the whole sheet has been built in memory.
				wb.write(stream);
				
				progress = 100;
				
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				// Failing to open or write the file turns the whole export into false, and the
				// close then shows the error box.
				return false;
			}
			
			return true;
		}
		
		//Выгрузить таблицу значений сопротивления в CSV-файл
		private boolean exportRtoCsv() {
			// Starts as null so that the finally block can tell whether opening succeeded before
			// it closes the stream.
			FileOutputStream stream = null;
			
			try {
				stream = new FileOutputStream(fileName);
				// One buffer serves first the header block and then each item block in turn.
				StringBuffer buff = new StringBuffer();
				String text = "";
				
				//Заглавок CSV-файла
				text = toCsvStr(Global.getResourceText(2806));
				// Each CSV line has a label, a comma and a space, then a value. Labels also go
				// through toCsvStr, so a label such as "Base length" becomes "\"Base length\"".
				buff.append(text + ", ");
				text = toCsvStr(Global.getResourceText(2807));
				buff.append(text + "\r\n");
				
				text = toCsvStr(Global.getResourceText(2810));
				buff.append(text + ", ");
				// The values on the second and third header lines are fixed in code and not taken
				// from the data.
				text = toCsvStr(Integer.toString(7714));
				buff.append(text + "\r\n");
				
				text = toCsvStr(Global.getResourceText(2811));
				buff.append(text + ", ");
				// The constant's Float.toString output goes through commaAsDot and toCsvStr, like
				// any other numeric value.
				text = toCsvStr(commaAsDot(Float.toString(0.12962963f)));
				buff.append(text + "\r\n");
				
				//Пустая строка
				buff.append("\r\n");
				
				// The header is written before the loop, so even an empty list or an immediate
				// cancel leaves these lines in the file.
				stream.write(buff.toString().getBytes());
				
				//Получение списка значений сопротивления
				Data.RList list = Global.query.rList;
				int count = list.getCount();
				Data.RItem item = null;
				DateFormat dateFormat = null;
		
				//Перенос данных таблицы
				for (int i = 0; i < count && !abort; i++) {
					//Получение значения
					item = (Data.RItem) list.getItem(i);					
					// Clears the previous item's text, so each item's block is written on its own
					// once it is complete.
					buff.setLength(0);	
					
					//Дата
					text = toCsvStr(Global.getResourceText(2702));
					buff.append(text + ", ");
					
					dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
					text = dateFormat.format(item.date.getTime());
					buff.append(toCsvStr(text) + "\r\n");
					
					//Время
					text = toCsvStr(Global.getResourceText(2703));
					buff.append(text + ", ");
					
					dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
					text = dateFormat.format(item.date.getTime());
					buff.append(toCsvStr(text) + "\r\n");

					//Номер измерения
					text = toCsvStr(Global.getResourceText(2704));
					buff.append(text + ", ");
					
					text = Integer.toString(item.number);
					buff.append(toCsvStr(text) + "\r\n");
					
					//Сопротивление
					text = toCsvStr(Global.getResourceText(2709));
					buff.append(text + ", ");
					
					text = Global.rToStr(item.x, Global.rUnits);
					// commaAsDot turns a decimal comma into a dot so that a number cannot split
					// into two CSV fields. Texts such as dates are only quoted when they contain a
					// comma or a space.
					buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

					//Параметр-вес
					text = toCsvStr(Global.getResourceText(2713));
					buff.append(text + ", ");
					
					// An empty value still produces the labelled line, so every block has the same
					// lines whatever numberInSerie is.
					text = "";
					if (item.numberInSerie > 1) {
						text = Global.wToStr(item.w);
					}
					
					buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
					//Разнородные исследования
					text = toCsvStr(Global.getResourceText(2716));
					buff.append(text + ", ");
					
					text = "";
					if (item.numberInSerie > 1) {
						text = Global.heterogenousToStr(item.heterogenous);
					}
					
					buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
					//Материал
					text = toCsvStr(Global.getResourceText(2705));
					buff.append(text + ", ");
					
					text = "";
					// Uses the same language choice as the Excel writer. Under any other language
					// the value is empty.
					if (Global.languageResource.getLanguage()
							.compareToIgnoreCase("english") == 0) {
						text = Global.query.materialList.getNameById(item.materialEng); 
					}
					if (Global.languageResource.getLanguage()
							.compareToIgnoreCase("russian") == 0) {
						text = Global.query.materialList.getNameById(item.materialRus);
					}
					
					buff.append(toCsvStr(text) + "\r\n");
					
					//Температура
					text = toCsvStr(Global.getResourceText(2710));
					buff.append(text + ", ");
					
					// Here the temperature comes from Global.tToStr rather than from the
					// one-decimal NumberFormat used in the Excel sheet.
					text = Global.tToStr(item.t);
					buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
					//Скорость ультразвука
					text = toCsvStr(Global.getResourceText(2711));
					buff.append(text + ", ");
					
					text = Integer.toString((int)item.v);
					buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
					//База прозвучивания
					text = toCsvStr(Global.getResourceText(2712));
					buff.append(text + ", ");
					
					text = String.valueOf(item.measureBaseL);
					buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
					//Вариант измерения
					text = toCsvStr(Global.getResourceText(2714));
					buff.append(text + ", ");
					
					text = Global.measureModeToStr(item.measureMode);
					buff.append(toCsvStr(text) + "\r\n");
					
					//Сигнал
					if (item.numberInSerie == 1) {
						SignalData sigData = new SignalData();
						sigData.signal = item.getSignal();
						sigData.kY = item.signalKY;
						sigData.deltaX = item.signalDeltaX;
						
						// The signal lines go into the same buffer, so they are written together
						// with the item block.
						if (!exportSignalToCsv(buff, sigData, item)) {
							return false;
						}
						// Returning from inside the try still runs finally, which closes the
						// stream. This item's block is lost, but the blocks already written stay
						// in the file.
						if (abort) {
							return true;
						}
					}
					
					//Значения xi...
					if (item.xiList.getCount() > 0) {
						// Each xi entry starts with a ";---" line and carries its own signal
						// table. A ";==========" line closes the whole item.
						for (int k = 0; k < item.xiList.getCount(); k++) {
							//Разделитель
							buff.append(";---\r\n");
							
							//xi
							Data.XiItem xiItem = item.xiList.getItem(k);
							
							//Номер
							text = toCsvStr(Global.getResourceText(2715));
							buff.append(text + ", ");
							
							text = Integer.toString(k + 1);
							buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
							//Температура
							text = toCsvStr(Global.getResourceText(2710));
							buff.append(text + ", ");
							
							text = Global.tToStr(xiItem.t);
							buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
							//Скорость
							text = toCsvStr(Global.getResourceText(2711));
							buff.append(text + ", ");
							
							text = Integer.toString((int)xiItem.v);
							buff.append(toCsvStr(commaAsDot(text)) + "\r\n");					
							
							//Сопротивление
							text = toCsvStr(Global.getResourceText(2709));
							buff.append(text + ", ");
							
							text = Global.rToStr(xiItem.x, Global.rUnits);
							buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
							//Значение первого уровня
							text = toCsvStr(Global.getResourceText(2717));
							buff.append(text + ", ");
							
							text = Global.firstLevelKtoStr(xiItem.firstLevelK);
							buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
							//Удален
							text = "";
							// The rejected mark is written as a bare value with no label. For a
							// kept entry it is empty, which produces a blank line.
							if (xiItem.rejected) {
								text = Global.getResourceText(1179);
							}
							buff.append(toCsvStr(text) + "\r\n");
							
							//Сигнал
							SignalData sigData = new SignalData();
							sigData.signal = xiItem.getSignal();
							sigData.kY = item.signalKY;
							sigData.deltaX = item.signalDeltaX;
							
							// As in the Excel writer, the xi signal uses the parent item's scale,
							// step and offset.
							if (!exportSignalToCsv(buff, sigData, item)) {
								return false;
							}
							if (abort) {
								return true;
							}
						}
					}
					
					// Ends the item block, so a reader can split the file into items on this line.
					buff.append(";==========\r\n");
					
					//Выгрузка данных в формате CSV
					stream.write(buff.toString().getBytes());
							
					// Updated only after the item's block has been written, so the bar never runs
					// ahead of the file.
					progress = (i + 1) * 100 / count;
				}
				
				// progress reaches 100 here even when the loop stopped early because of abort.
				progress = 100;
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				// Any exception from opening, writing or a helper call gives false. finally still
				// closes the stream if it was opened.
				return false;
			}
			finally {
				// Runs after every return inside the try as well, including the early returns for
				// abort.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e1) {}
				}
			}
			
			return true;
		}
		
		//Выгрузить таблицу значений относительной добротности в Excel
		private boolean exportRoToExcel() {
			//Создание рабочей книги
			HSSFWorkbook wb = new HSSFWorkbook();
			
			//Создание рабочего листа
			HSSFSheet sheet = wb.createSheet();
			
			//Создание строки
			HSSFRow row = sheet.createRow(0);
			
			//Первичное описание столбцов
			int[] columnNames = new int[] {
				2602, 2603, 2604, 2609, 2617, 2613, 2616, 2608, 2610, 2611, 2612, 2614
			};
			
			//Вторичное описание столбцов
			int[] xiColumnNames = new int[] {
				2615, 2610, 2611, 2609, 2617, -1
			};
					
			//Создание и заполнение ячеек
			for (int i = 0; i < columnNames.length; i++) {
				// There are 12 header cells, and widths and alignment have 12 entries too, one per
				// column from 0 to 11.
				HSSFCell cell = row.createCell(i);
				cell.setCellValue(new HSSFRichTextString(Global.getResourceText(columnNames[i])));
			}
		
			//Настройка ширины столбцов
			int multplier = 250;
			int[] widths = new int[] { 10, 10, 10, 10, 10, 10, 10, 20, 10, 10, 20, 16 };		
			for (int i = 0; i < widths.length; i++) {
				sheet.setColumnWidth(i, widths[i] * multplier); 
			}
			
			//Выравнивание данных
			short[] alignment = new short[] {
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_CENTER
			};
			
			//Выравнивание для вторичных строк
			short[] xiAlignment = new short[] {
					HSSFCellStyle.ALIGN_CENTER,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_CENTER
			};
			
			//Получение списка значений относительной добротности
			Data.RoList list = Global.query.roList;
			int count = list.getCount();
			Data.RoItem item = null;
			DateFormat dateFormat = null;
			NumberFormat nf = null;
			String text = null;
			
			//Перенос данных таблицы
			rowIndex = 1;
			// Same loop contract as the R writer: abort stops it before the next item, and the
			// partial sheet is then saved.
			for (int i = 0; i < count && !abort; i++) {
				//Создание строки
				row = sheet.createRow(rowIndex);
				
				//Получение значения
				item = (Data.RoItem) list.getItem(i);
				
				//Создание и заполнение ячейки
				int index = 0;
				
				//Дата
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Время
				dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));				
				index++;
				
				//Номер измерения
				row.createCell(index).setCellValue(item.number);
				index++;
				
				//Значение относительной добротности
				text = Global.roToStr(item.x, Global.roUnits);
				// Formats the value with the current Ro units from Global, the same way as the Ro
				// table column on screen.
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Значение первого уровня
				if (item.numberInSerie == 1) {
					// The first-level cell is filled only when numberInSerie is 1, and weight and
					// heterogeneity only when it is above 1. An item therefore fills one group or
					// the other, never both.
					text = Global.firstLevelKtoStr(item.firstLevelK);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
					
				//Параметр-вес
				if (item.numberInSerie > 1) {
					text = Global.wToStr(item.w);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
				
				//Разнородные исследования
				if (item.numberInSerie > 1) {
					text = Global.heterogenousToStr(item.heterogenous);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
				
				//Материал
				text = "";
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("english") == 0) {
					text = Global.query.materialList.getNameById(item.materialEng); 
				}
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("russian") == 0) {
					text = Global.query.materialList.getNameById(item.materialRus);
				}
				
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Температура
				nf = NumberFormat.getInstance();
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
				text = nf.format(item.t);
				
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Скорость ультразвука
				text = Integer.toString((int)item.v);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//База прозвучивания
				text = String.valueOf(item.measureBaseL);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Вариант измерения
				text = Global.measureModeToStr(item.measureMode);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Установка выравнивания ячеек
				for (int j = 0; j < alignment.length; j++) {
					HSSFCell xcell = row.getCell(j);
					if (xcell != null) {
						CellUtil.setAlignment(xcell, wb, alignment[j]);
					}
				}

				// The item row is complete here. Any signal table or xi group follows from the
				// next row.
				rowIndex++;
				
				//Сигнал
				if (item.numberInSerie == 1) {
					SignalData sigData = new SignalData();
					sigData.signal = item.getSignal();
					sigData.kY = item.signalKY;
					sigData.deltaX = item.signalDeltaX;
					
					// The item's own signal table sits directly under its row, before the xi
					// header.
					if (!exportSignalToExcel(wb, sheet, sigData, item)) {
						return false;
					}
					if (abort) {
						return true;
					}
				}
				
				//Значения xi...
				if (item.xiList.getCount() > 0) {
					//Создание строки
					row = sheet.createRow(rowIndex);
					
					//Создание ячеек
					for (int j = 0; j < xiColumnNames.length; j++) {
						int column = j + 1;
						row.createCell(column).setCellValue(
								new HSSFRichTextString(Global.getResourceText(xiColumnNames[j])));
					}
					rowIndex++;
					
					//Перечисление xi...
					for (int k = 0; k < item.xiList.getCount(); k++) {
						//Строка
						row = sheet.createRow(rowIndex);
					
						//xi
						Data.XiItem xiItem = item.xiList.getItem(k);
						
						//Номер
						text = Integer.toString(k + 1);
						row.createCell(1).setCellValue(new HSSFRichTextString(text));
						
						//Температура
						nf = NumberFormat.getInstance();
						nf.setMinimumFractionDigits(1);
						nf.setMaximumFractionDigits(1);
						text = nf.format(xiItem.t);
						row.createCell(2).setCellValue(new HSSFRichTextString(text));
										
						//Скорость
						text = Integer.toString((int)xiItem.v);
						row.createCell(3).setCellValue(new HSSFRichTextString(text));
						
						//Относительная добротность
						text = Global.roToStr(xiItem.x, Global.roUnits);
						row.createCell(4).setCellValue(new HSSFRichTextString(text));
						
						//Значение первого уровня
						text = Global.firstLevelKtoStr(xiItem.firstLevelK);
						// Unlike the R table, Ro xi rows fill column 5 with the entry's
						// first-level value.
						row.createCell(5).setCellValue(new HSSFRichTextString(text));
						
						//Удален
						if (xiItem.rejected) {
							text = Global.getResourceText(1179);
							row.createCell(6).setCellValue(new HSSFRichTextString(text));
						}
						
						//Установка выравнивания ячеек
						for (int j = 0; j < xiAlignment.length; j++) {
							HSSFCell xcell = row.getCell(j + 1);
							if (xcell != null) {
								CellUtil.setAlignment(xcell, wb, xiAlignment[j]);
							}
						}
						
						rowIndex++;
						
						//Сигнал
						SignalData sigData = new SignalData();
						sigData.signal = xiItem.getSignal();
						sigData.kY = item.signalKY;
						sigData.deltaX = item.signalDeltaX;
						
						if (!exportSignalToExcel(wb, sheet, sigData, item)) {
							return false;
						}
						if (abort) {
							return true;
						}
					}
					
					rowIndex++;	
				}
				
				// Same percentage as in the other writers: (i + 1) * 100 / count, truncated.
				progress = (i + 1) * 100 / count;
			}
			
			//Запись данных в файл
			try (FileOutputStream stream = new FileOutputStream(fileName)) {
				wb.write(stream);
				
				progress = 100;
				
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				return false;
			}
			
			return true;
		}
		
		//Выгрузить таблицу значений относительной добротности в CSV-файл
		private boolean exportRoToCsv() {
			// A failure to open returns false at once. After that point, every failure path closes
			// the stream itself through close().
			FileOutputStream stream = null;
			
			try {
				stream = new FileOutputStream(fileName);
			}
			catch (Exception ex) {
				return false;
			}
			
			// The header block is built exactly as in exportRtoCsv and uses the same resource
			// labels.
			StringBuffer buff = new StringBuffer();
			String text = "";
			
			//Заглавок CSV-файла
			text = toCsvStr(Global.getResourceText(2806));
			buff.append(text + ", ");
			text = toCsvStr(Global.getResourceText(2807));
			buff.append(text + "\r\n");
			
			text = toCsvStr(Global.getResourceText(2810));
			buff.append(text + ", ");
			text = toCsvStr(Integer.toString(7714));
			buff.append(text + "\r\n");
			
			text = toCsvStr(Global.getResourceText(2811));
			buff.append(text + ", ");
			text = toCsvStr(commaAsDot(Float.toString(0.12962963f)));
			buff.append(text + "\r\n");
				
			//Пустая строка
			buff.append("\r\n");
				
			try {
				// Writing the header separately means a later failure still leaves these lines in
				// the file.
				stream.write(buff.toString().getBytes());
			}
			catch (Exception ex) {
				// There is no finally in this method, so each exit after opening has to close the
				// stream explicitly.
				close(stream);
				return false;
			}
			
			//Получение списка значений относительной добротности
			Data.RoList list = Global.query.roList;
			int count = list.getCount();
			Data.RoItem item = null;
			DateFormat dateFormat = null;
		
			//Перенос данных таблицы
			for (int i = 0; i < count && !abort; i++) {
				//Получение значения
				item = (Data.RoItem) list.getItem(i);					
				// The buffer is cleared per item, so a failed write loses only the current item's
				// block.
				buff.setLength(0);	
					
				//Дата
				text = toCsvStr(Global.getResourceText(2602));
				buff.append(text + ", ");
					
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				buff.append(toCsvStr(text) + "\r\n");
					
				//Время
				text = toCsvStr(Global.getResourceText(2603));
				buff.append(text + ", ");
					
				dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				buff.append(toCsvStr(text) + "\r\n");

				//Номер измерения
				text = toCsvStr(Global.getResourceText(2604));
				buff.append(text + ", ");
					
				text = Integer.toString(item.number);
				buff.append(toCsvStr(text) + "\r\n");
					
				//Относиительная добротность
				text = toCsvStr(Global.getResourceText(2609));
				buff.append(text + ", ");
					
				text = Global.roToStr(item.x, Global.roUnits);
				// The Ro value goes through commaAsDot, so a decimal comma cannot create an extra
				// CSV field.
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
				
				//Значение первого уровня
				text = toCsvStr(Global.getResourceText(2617));
				buff.append(text + ", ");
					
				text = "";
				// This is the reverse condition of the weight and heterogeneity lines below,
				// matching the Excel layout.
				if (item.numberInSerie == 1) {
					text = Global.firstLevelKtoStr(item.firstLevelK);
				}
					
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

				//Параметр-вес
				text = toCsvStr(Global.getResourceText(2613));
				buff.append(text + ", ");
					
				text = "";
				if (item.numberInSerie > 1) {
					text = Global.wToStr(item.w);
				}
					
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//Разнородные исследования
				text = toCsvStr(Global.getResourceText(2616));
				buff.append(text + ", ");
					
				text = "";
				if (item.numberInSerie > 1) {
					text = Global.heterogenousToStr(item.heterogenous);
				}
					
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//Материал
				text = toCsvStr(Global.getResourceText(2608));
				buff.append(text + ", ");
					
				text = "";
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("english") == 0) {
					text = Global.query.materialList.getNameById(item.materialEng); 
				}
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("russian") == 0) {
					text = Global.query.materialList.getNameById(item.materialRus);
				}
				
				buff.append(toCsvStr(text) + "\r\n");
					
				//Температура
				text = toCsvStr(Global.getResourceText(2610));
				buff.append(text + ", ");
					
				text = Global.tToStr(item.t);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//Скорость ультразвука
				text = toCsvStr(Global.getResourceText(2611));
				buff.append(text + ", ");
					
				text = Integer.toString((int)item.v);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//База прозвучивания
				text = toCsvStr(Global.getResourceText(2612));
				buff.append(text + ", ");
					
				text = String.valueOf(item.measureBaseL);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//Вариант измерения
				text = toCsvStr(Global.getResourceText(2614));
				buff.append(text + ", ");
					
				text = Global.measureModeToStr(item.measureMode);
				buff.append(toCsvStr(text) + "\r\n");
					
				//Сигнал
				if (item.numberInSerie == 1) {
					SignalData sigData = new SignalData();
					sigData.signal = item.getSignal();
					sigData.kY = item.signalKY;
					sigData.deltaX = item.signalDeltaX;
						
					if (!exportSignalToCsv(buff, sigData, item)) {
						return false;
					}
					// Unlike the single try of exportRtoCsv, this early return must close the
					// stream itself.
					if (abort) {
						close(stream);
						return true;
					}
				}
					
				//Значения xi...
				if (item.xiList.getCount() > 0) {
					for (int k = 0; k < item.xiList.getCount(); k++) {
						//Разделитель
						buff.append(";---\r\n");
							
						//xi
						Data.XiItem xiItem = item.xiList.getItem(k);
							
						//Номер
						text = toCsvStr(Global.getResourceText(2615));
						buff.append(text + ", ");
							
						text = Integer.toString(k + 1);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
						//Температура
						text = toCsvStr(Global.getResourceText(2610));
						buff.append(text + ", ");
							
						text = Global.tToStr(xiItem.t);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
						//Скорость
						text = toCsvStr(Global.getResourceText(2611));
						buff.append(text + ", ");
							
						text = Integer.toString((int)xiItem.v);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");					
							
						//Относительная добротность
						text = toCsvStr(Global.getResourceText(2609));
						buff.append(text + ", ");
							
						text = Global.roToStr(xiItem.x, Global.roUnits);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
						//Значение первого уровня
						text = toCsvStr(Global.getResourceText(2617));
						buff.append(text + ", ");
							
						text = Global.firstLevelKtoStr(xiItem.firstLevelK);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
						//Удален
						text = "";
						if (xiItem.rejected) {
							text = Global.getResourceText(1179);
						}
						buff.append(toCsvStr(text) + "\r\n");
							
						//Сигнал
						SignalData sigData = new SignalData();
						sigData.signal = xiItem.getSignal();
						sigData.kY = item.signalKY;
						sigData.deltaX = item.signalDeltaX;
							
						if (!exportSignalToCsv(buff, sigData, item)) {
							return false;
						}
						if (abort) {
							close(stream);
							return true;
						}
					}
				}
					
				// Ends the item block, as in every CSV writer.
				buff.append(";==========\r\n");
					
				//Выгрузка данных в формате CSV
				try {
					// A failed write closes the stream and reports false. Earlier items stay in
					// the partly written file.
					stream.write(buff.toString().getBytes());
				}
				catch (Exception ex) {
					close(stream);
					return false;
				}
							
				// The percentage is updated after each item has been written to the file.
				progress = (i + 1) * 100 / count;
			}
				
			try {
				// The last step sets progress to 100, then flushes and closes. An error there
				// still tries close() once more.
				progress = 100;
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				close(stream);
				return false;
			}
				
			return true;
		}
		
		//Выгрузить таблицу значений амплитуды в Excel
		private boolean exportEtoExcel() {
			//Создание рабочей книги
			HSSFWorkbook wb = new HSSFWorkbook();
			
			//Создание рабочего листа
			HSSFSheet sheet = wb.createSheet();
			
			//Создание строки
			HSSFRow row = sheet.createRow(0);

			//Первичное описание столбцов
			int[] columnNames = new int[] {
				2502, 2503, 2504, 2509, 2517, 2513, 2516, 2505, 2510, 2511, 2512, 2514
			};
				
			//Вторичное описание столбцов
			int[] xiColumnNames = new int[] {
				2515, 2510, 2511, 2509, 2517, -1
			};
					
			//Создание и заполнение ячеек
			for (int i = 0; i < columnNames.length; i++) {
				// The E header has 12 columns and the same layout as Ro, with E resource texts.
				HSSFCell cell = row.createCell(i);
				cell.setCellValue(new HSSFRichTextString(Global.getResourceText(columnNames[i])));
			}
				
			//Настройка ширины столбцов
			int multplier = 250;
			int[] widths = new int[] { 10, 10, 10, 10, 10, 10, 10, 20, 10, 10, 20, 16 };
					
			for (int i = 0; i < widths.length; i++) {
				sheet.setColumnWidth(i, widths[i] * multplier); 
			}
					
			//Выравнивание данных
			short[] alignment = new short[] {
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_CENTER
			};
					
			//Выравнивание для вторичных строк
			short[] xiAlignment = new short[] {
					HSSFCellStyle.ALIGN_CENTER,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_CENTER
			};
					
			//Получение списка значений амплитуды
			Data.EList list = Global.query.eList;
			int count = list.getCount();
			Data.EItem item = null;
			DateFormat dateFormat = null;
			NumberFormat nf = null;
			String text = null;
					
			//Перенос данных таблицы
			rowIndex = 1;
			// abort is checked per item, with a partial save afterwards, as in the other Excel
			// writers.
			for (int i = 0; i < count && !abort; i++) {
				//Создание строки
				row = sheet.createRow(rowIndex);
					
				//Получение значения
				item = (Data.EItem) list.getItem(i);
					
				//Создание и заполнение ячейки
				int index = 0;
					
				//Дата
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
					
				//Время
				dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));				
				index++;
					
				//Номер измерения
				row.createCell(index).setCellValue(item.number);
				index++;
					
				//Значение амплитуды
				text = Global.eToStr(item.x, Global.eUnits);
				// The value is formatted with the current E units from Global.
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
					
				//Значение первого уровня
				if (item.numberInSerie == 1) {
					// As in Ro, single items carry a first-level value and series items carry
					// weight and heterogeneity.
					text = Global.firstLevelKtoStr(item.firstLevelK);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
						
				//Параметр-вес
				if (item.numberInSerie > 1) {
					text = Global.wToStr(item.w);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
					
				//Разнородные исследования
				if (item.numberInSerie > 1) {
					text = Global.heterogenousToStr(item.heterogenous);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
					
				//Материал
				text = "";
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("english") == 0) {
					text = Global.query.materialList.getNameById(item.materialEng); 
				}
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("russian") == 0) {
					text = Global.query.materialList.getNameById(item.materialRus);
				}
					
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
					
				//Температура
				nf = NumberFormat.getInstance();
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
				text = nf.format(item.t);
					
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
					
				//Скорость ультразвука
				text = Integer.toString((int)item.v);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
					
				//База прозвучивания
				text = String.valueOf(item.measureBaseL);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
					
				//Вариант измерения
				text = Global.measureModeToStr(item.measureMode);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
					
				//Установка выравнивания ячеек
				for (int j = 0; j < alignment.length; j++) {
					HSSFCell xcell = row.getCell(j);
					if (xcell != null) {
						CellUtil.setAlignment(xcell, wb, alignment[j]);
					}
				}

				rowIndex++;
					
				//Сигнал
				if (item.numberInSerie == 1) {
					SignalData sigData = new SignalData();
					sigData.signal = item.getSignal();
					sigData.kY = item.signalKY;
					sigData.deltaX = item.signalDeltaX;
						
					// A false result drops the workbook without creating fileName.
					if (!exportSignalToExcel(wb, sheet, sigData, item)) {
						return false;
					}
					if (abort) {
						return true;
					}
				}
					
				//Значения xi...
				if (item.xiList.getCount() > 0) {
					//Создание строки
					row = sheet.createRow(rowIndex);
						
					//Создание ячеек
					for (int j = 0; j < xiColumnNames.length; j++) {
						int column = j + 1;
						row.createCell(column).setCellValue(
								new HSSFRichTextString(Global.getResourceText(xiColumnNames[j])));
					}
					rowIndex++;
						
					//Перечисление xi...
					for (int k = 0; k < item.xiList.getCount(); k++) {
						//Строка
						row = sheet.createRow(rowIndex);
						
						//xi
						Data.XiItem xiItem = item.xiList.getItem(k);
							
						//Номер
						text = Integer.toString(k + 1);
						row.createCell(1).setCellValue(new HSSFRichTextString(text));
							
						//Температура
						nf = NumberFormat.getInstance();
						nf.setMinimumFractionDigits(1);
						nf.setMaximumFractionDigits(1);
						text = nf.format(xiItem.t);
						row.createCell(2).setCellValue(new HSSFRichTextString(text));
											
						//Скорость
						text = Integer.toString((int)xiItem.v);
						row.createCell(3).setCellValue(new HSSFRichTextString(text));
							
						//Амплитуда
						text = Global.eToStr(xiItem.x, Global.eUnits);
						// The xi amplitude uses the same units as the item row above it.
						row.createCell(4).setCellValue(new HSSFRichTextString(text));
						
						//Значение первого уровня
						text = Global.firstLevelKtoStr(xiItem.firstLevelK);
						row.createCell(5).setCellValue(new HSSFRichTextString(text));
												
						//Удален
						if (xiItem.rejected) {
							text = Global.getResourceText(1179);
							row.createCell(6).setCellValue(new HSSFRichTextString(text));
						}
							
						//Установка выравнивания ячеек
						for (int j = 0; j < xiAlignment.length; j++) {
							HSSFCell xcell = row.getCell(j + 1);
							if (xcell != null) {
								CellUtil.setAlignment(xcell, wb, xiAlignment[j]);
							}
						}
							
						rowIndex++;
							
						//Сигнал
						SignalData sigData = new SignalData();
						sigData.signal = xiItem.getSignal();
						sigData.kY = item.signalKY;
						sigData.deltaX = item.signalDeltaX;
							
						if (!exportSignalToExcel(wb, sheet, sigData, item)) {
							return false;
						}
						if (abort) {
							return true;
						}
					}
						
					rowIndex++;	
				}
					
				// Integer percentage of the items processed so far.
				progress = (i + 1) * 100 / count;
			}
					
			//Запись данных в файл
			try (FileOutputStream stream = new FileOutputStream(fileName)) {
				wb.write(stream);
					
				progress = 100;
					
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				return false;
			}
				
			return true;
		}
		
		//Выгрузить таблицу значений амплитуды в CSV-файл
		private boolean exportEtoCsv() {
			FileOutputStream stream = null;
				
			try {
				// Opening fails fast, and nothing else is done when the path cannot be created.
				stream = new FileOutputStream(fileName);
			}
			catch (Exception ex) {
				return false;
			}
				
			StringBuffer buff = new StringBuffer();
			String text = "";
				
			//Заглавок CSV-файла
			text = toCsvStr(Global.getResourceText(2806));
			buff.append(text + ", ");
			text = toCsvStr(Global.getResourceText(2807));
			buff.append(text + "\r\n");
				
			text = toCsvStr(Global.getResourceText(2810));
			buff.append(text + ", ");
			text = toCsvStr(Integer.toString(7714));
			buff.append(text + "\r\n");
				
			text = toCsvStr(Global.getResourceText(2811));
			buff.append(text + ", ");
			text = toCsvStr(commaAsDot(Float.toString(0.12962963f)));
			buff.append(text + "\r\n");
					
			//Пустая строка
			buff.append("\r\n");
					
			try {
				// The header lines are identical in every CSV writer.
				stream.write(buff.toString().getBytes());
			}
			catch (Exception ex) {
				close(stream);
				return false;
			}
				
			//Получение списка значений амплитуды
			Data.EList list = Global.query.eList;
			int count = list.getCount();
			Data.EItem item = null;
			DateFormat dateFormat = null;
			
			//Перенос данных таблицы
			for (int i = 0; i < count && !abort; i++) {
				//Получение значения
				item = (Data.EItem) list.getItem(i);					
				// The per-item block starts empty for each item.
				buff.setLength(0);	
					
				//Дата
				text = toCsvStr(Global.getResourceText(2502));
				buff.append(text + ", ");
					
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				buff.append(toCsvStr(text) + "\r\n");
					
				//Время
				text = toCsvStr(Global.getResourceText(2503));
				buff.append(text + ", ");
					
				dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				buff.append(toCsvStr(text) + "\r\n");

				//Номер измерения
				text = toCsvStr(Global.getResourceText(2504));
				buff.append(text + ", ");
					
				text = Integer.toString(item.number);
				buff.append(toCsvStr(text) + "\r\n");
					
				//Амплитуда
				text = toCsvStr(Global.getResourceText(2509));
				buff.append(text + ", ");
					
				text = Global.eToStr(item.x, Global.eUnits);
				// The E value goes through commaAsDot before being quoted if needed.
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
				
				//Значение первого уровня
				text = toCsvStr(Global.getResourceText(2517));
				buff.append(text + ", ");
					
				text = "";
				if (item.numberInSerie == 1) {
					// Empty for series items, but the labelled line is always present.
					text = Global.firstLevelKtoStr(item.firstLevelK);
				}
					
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

				//Параметр-вес
				text = toCsvStr(Global.getResourceText(2513));
				buff.append(text + ", ");
					
				text = "";
				if (item.numberInSerie > 1) {
					text = Global.wToStr(item.w);
				}
					
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//Разнородные исследования
				text = toCsvStr(Global.getResourceText(2516));
				buff.append(text + ", ");
					
				text = "";
				if (item.numberInSerie > 1) {
					text = Global.heterogenousToStr(item.heterogenous);
				}
					
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//Материал
				text = toCsvStr(Global.getResourceText(2505));
				buff.append(text + ", ");
					
				text = "";
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("english") == 0) {
					text = Global.query.materialList.getNameById(item.materialEng); 
				}
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("russian") == 0) {
					text = Global.query.materialList.getNameById(item.materialRus);
				}
					
				buff.append(toCsvStr(text) + "\r\n");
					
				//Температура
				text = toCsvStr(Global.getResourceText(2510));
				buff.append(text + ", ");
					
				text = Global.tToStr(item.t);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//Скорость ультразвука
				text = toCsvStr(Global.getResourceText(2511));
				buff.append(text + ", ");
					
				text = Integer.toString((int)item.v);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//База прозвучивания
				text = toCsvStr(Global.getResourceText(2512));
				buff.append(text + ", ");
					
				text = String.valueOf(item.measureBaseL);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
					
				//Вариант измерения
				text = toCsvStr(Global.getResourceText(2514));
				buff.append(text + ", ");
					
				text = Global.measureModeToStr(item.measureMode);
				buff.append(toCsvStr(text) + "\r\n");
					
				//Сигнал
				if (item.numberInSerie == 1) {
					SignalData sigData = new SignalData();
					sigData.signal = item.getSignal();
					sigData.kY = item.signalKY;
					sigData.deltaX = item.signalDeltaX;
						
					if (!exportSignalToCsv(buff, sigData, item)) {
						return false;
					}
					// A cancel during the signal closes the file and returns true. The current
					// item's block is not written.
					if (abort) {
						close(stream);
						return true;
					}
				}
					
				//Значения xi...
				if (item.xiList.getCount() > 0) {
					for (int k = 0; k < item.xiList.getCount(); k++) {
						//Разделитель
						buff.append(";---\r\n");
							
						//xi
						Data.XiItem xiItem = item.xiList.getItem(k);
							
						//Номер
						text = toCsvStr(Global.getResourceText(2515));
						buff.append(text + ", ");
							
						text = Integer.toString(k + 1);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
						//Температура
						text = toCsvStr(Global.getResourceText(2510));
						buff.append(text + ", ");
							
						text = Global.tToStr(xiItem.t);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
						//Скорость
						text = toCsvStr(Global.getResourceText(2511));
						buff.append(text + ", ");
							
						text = Integer.toString((int)xiItem.v);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");					
							
						//Амплитуда
						text = toCsvStr(Global.getResourceText(2509));
						buff.append(text + ", ");
							
						text = Global.eToStr(xiItem.x, Global.eUnits);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
						//Значение первого уровня
						text = toCsvStr(Global.getResourceText(2517));
						buff.append(text + ", ");
						
						text = Global.firstLevelKtoStr(xiItem.firstLevelK);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
						
						//Удален
						text = "";
						if (xiItem.rejected) {
							text = Global.getResourceText(1179);
						}
						buff.append(toCsvStr(text) + "\r\n");
							
						//Сигнал
						SignalData sigData = new SignalData();
						sigData.signal = xiItem.getSignal();
						sigData.kY = item.signalKY;
						sigData.deltaX = item.signalDeltaX;
							
						if (!exportSignalToCsv(buff, sigData, item)) {
							return false;
						}
						if (abort) {
							close(stream);
							return true;
						}
					}
				}
					
				buff.append(";==========\r\n");
					
				//Выгрузка данных в формате CSV
				try {
					// The whole item block, xi entries and signals included, goes out in one
					// write.
					stream.write(buff.toString().getBytes());
				}
				catch (Exception ex) {
					close(stream);
					return false;
				}
							
				// Progress updates only after a successful write.
				progress = (i + 1) * 100 / count;
			}
				
			try {
				// progress shows 100 even if abort ended the loop early.
				progress = 100;
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				close(stream);
				return false;
			}
				
			return true;
		}
		
		//Выгрузить таблицу значений затухания в Excel
		private boolean exportCtoExcel() {
			//Создание рабочей книги
			HSSFWorkbook wb = new HSSFWorkbook();
					
			//Создание рабочего листа
			HSSFSheet sheet = wb.createSheet();
					
			//Создание строки
			HSSFRow row = sheet.createRow(0);
					
			//Первичное описание столбцов
			int[] columnNames = new int[] {
				2401, 2402, 2403, 2405, 2413, 2409, 2412, 2404, 2406, 2407, 2408, 2410
			};
						
			//Вторичное описание столбцов
			int[] xiColumnNames = new int[] {
				2411, 2406, 2407, 2405, 2413, -1
			};
							
			//Создание и заполнение ячеек
			for (int i = 0; i < columnNames.length; i++) {
				// The C header has 12 columns, like the Ro and E tables.
				HSSFCell cell = row.createCell(i);
				cell.setCellValue(new HSSFRichTextString(Global.getResourceText(columnNames[i])));
			}
						
			//Настройка ширины столбцов
			int multplier = 250;
			int[] widths = new int[] { 10, 10, 10, 10, 10, 10, 10, 20, 10, 10, 20, 16 };
							
			for (int i = 0; i < widths.length; i++) {
				sheet.setColumnWidth(i, widths[i] * multplier); 
			}
							
			//Выравнивание данных
			short[] alignment = new short[] {
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_CENTER
			};
							
			//Выравнивание для вторичных строк
			short[] xiAlignment = new short[] {
					HSSFCellStyle.ALIGN_CENTER,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_CENTER
			};
							
			//Получение списка значений затухания
			Data.CList list = Global.query.cList;
			int count = list.getCount();
			Data.CItem item = null;
			DateFormat dateFormat = null;
			NumberFormat nf = null;
			String text = null;
							
			//Перенос данных таблицы
			rowIndex = 1;
			// The same abort rule applies: it is checked before each item, and the partial sheet
			// is saved afterwards.
			for (int i = 0; i < count && !abort; i++) {
				//Создание строки
				row = sheet.createRow(rowIndex);
							
				//Получение значения
				item = (Data.CItem) list.getItem(i);
							
				//Создание и заполнение ячейки
				int index = 0;
							
				//Дата
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
							
				//Время
				dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));				
				index++;
							
				//Номер измерения
				row.createCell(index).setCellValue(item.number);
				index++;
							
				//Значение затухания
				text = Integer.toString((int)item.x);
				// The C value is truncated to an int rather than formatted with units, so 12.8 is
				// written as "12".
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
							
				//Значение первого уровня
				if (item.numberInSerie == 1) {
					// Single items get a first-level value in column 4. Series items leave it
					// empty and fill the next two columns.
					text = Global.firstLevelKtoStr(item.firstLevelK);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
									
				//Параметр-вес
				if (item.numberInSerie > 1) {
					text = Global.wToStr(item.w);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
							
				//Разнородные исследования
				if (item.numberInSerie > 1) {
					text = Global.heterogenousToStr(item.heterogenous);
					row.createCell(index).setCellValue(new HSSFRichTextString(text));
				}
				index++;
							
				//Материал
				text = "";
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("english") == 0) {
					text = Global.query.materialList.getNameById(item.materialEng); 
				}
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("russian") == 0) {
					text = Global.query.materialList.getNameById(item.materialRus);
				}
							
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
							
				//Температура
				nf = NumberFormat.getInstance();
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
				text = nf.format(item.t);
							
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
							
				//Скорость ультразвука
				text = Integer.toString((int)item.v);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
							
				//База прозвучивания
				text = String.valueOf(item.measureBaseL);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
							
				//Вариант измерения
				text = Global.measureModeToStr(item.measureMode);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
							
				//Установка выравнивания ячеек
				for (int j = 0; j < alignment.length; j++) {
					HSSFCell xcell = row.getCell(j);
					if (xcell != null) {
						CellUtil.setAlignment(xcell, wb, alignment[j]);
					}
				}
		
				rowIndex++;
							
				//Сигнал
				if (item.numberInSerie == 1) {
					SignalData sigData = new SignalData();
					sigData.signal = item.getSignal();
					sigData.kY = item.signalKY;
					sigData.deltaX = item.signalDeltaX;
						
					// The item's signal table sits between its row and its xi group.
					if (!exportSignalToExcel(wb, sheet, sigData, item)) {
						return false;
					}
					if (abort) {
						return true;
					}
				}
							
				//Значения xi...
				if (item.xiList.getCount() > 0) {
					//Создание строки
					row = sheet.createRow(rowIndex);
								
					//Создание ячеек
					for (int j = 0; j < xiColumnNames.length; j++) {
						int column = j + 1;
						row.createCell(column).setCellValue(
								new HSSFRichTextString(Global.getResourceText(xiColumnNames[j])));
					}
					rowIndex++;
								
					//Перечисление xi...
					for (int k = 0; k < item.xiList.getCount(); k++) {
						//Строка
						row = sheet.createRow(rowIndex);
								
						//xi
						Data.XiItem xiItem = item.xiList.getItem(k);
								
						//Номер
						text = Integer.toString(k + 1);
						row.createCell(1).setCellValue(new HSSFRichTextString(text));
									
						//Температура
						nf = NumberFormat.getInstance();
						nf.setMinimumFractionDigits(1);
						nf.setMaximumFractionDigits(1);
						text = nf.format(xiItem.t);
						row.createCell(2).setCellValue(new HSSFRichTextString(text));
														
						//Скорость
						text = Integer.toString((int)xiItem.v);
						row.createCell(3).setCellValue(new HSSFRichTextString(text));
										
						//Затухание
						text = Integer.toString((int)xiItem.x);
						// The xi value is truncated the same way as the item's value.
						row.createCell(4).setCellValue(new HSSFRichTextString(text));
						
						//Значение первого уровня
						text = Global.firstLevelKtoStr(xiItem.firstLevelK);
						row.createCell(5).setCellValue(new HSSFRichTextString(text));
												
						//Удален
						if (xiItem.rejected) {
							text = Global.getResourceText(1179);
							row.createCell(6).setCellValue(new HSSFRichTextString(text));
						}
									
						//Установка выравнивания ячеек
						for (int j = 0; j < xiAlignment.length; j++) {
							HSSFCell xcell = row.getCell(j + 1);
							if (xcell != null) {
								CellUtil.setAlignment(xcell, wb, xiAlignment[j]);
							}
						}
								
						rowIndex++;
								
						//Сигнал
						SignalData sigData = new SignalData();
						sigData.signal = xiItem.getSignal();
						sigData.kY = item.signalKY;
						sigData.deltaX = item.signalDeltaX;
								
						if (!exportSignalToExcel(wb, sheet, sigData, item)) {
							return false;
						}
						if (abort) {
							return true;
						}
					}
							
					rowIndex++;	
				}
							
				// Integer percentage of the items processed so far.
				progress = (i + 1) * 100 / count;
			}
							
			//Запись данных в файл
			try (FileOutputStream stream = new FileOutputStream(fileName)) {
				wb.write(stream);
							
				progress = 100;
							
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				return false;
			}
						
			return true;
		}
		
		//Выгрузить таблицу значений затухания в CSV-файл
		private boolean exportCtoCsv() {
			FileOutputStream stream = null;
						
			try {
				// On success the stream stays open for the header and every item block until the
				// end.
				stream = new FileOutputStream(fileName);
			}
			catch (Exception ex) {
				return false;
			}
						
			StringBuffer buff = new StringBuffer();
			String text = "";
						
			//Заглавок CSV-файла
			text = toCsvStr(Global.getResourceText(2806));
			buff.append(text + ", ");
			text = toCsvStr(Global.getResourceText(2807));
			buff.append(text + "\r\n");
						
			text = toCsvStr(Global.getResourceText(2810));
			buff.append(text + ", ");
			text = toCsvStr(Integer.toString(7714));
			buff.append(text + "\r\n");
						
			text = toCsvStr(Global.getResourceText(2811));
			buff.append(text + ", ");
			text = toCsvStr(commaAsDot(Float.toString(0.12962963f)));
			buff.append(text + "\r\n");
							
			//Пустая строка
			buff.append("\r\n");
							
			try {
				// The header is written once, before any item.
				stream.write(buff.toString().getBytes());
			}
			catch (Exception ex) {
				close(stream);
				return false;
			}
						
			//Получение списка значений затухания
			Data.CList list = Global.query.cList;
			int count = list.getCount();
			Data.CItem item = null;
			DateFormat dateFormat = null;
					
			//Перенос данных таблицы
			for (int i = 0; i < count && !abort; i++) {
				//Получение значения
				item = (Data.CItem) list.getItem(i);					
				buff.setLength(0);	
							
				//Дата
				text = toCsvStr(Global.getResourceText(2401));
				buff.append(text + ", ");
							
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				buff.append(toCsvStr(text) + "\r\n");
							
				//Время
				text = toCsvStr(Global.getResourceText(2402));
				buff.append(text + ", ");
							
				dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				buff.append(toCsvStr(text) + "\r\n");

				//Номер измерения
				text = toCsvStr(Global.getResourceText(2403));
				buff.append(text + ", ");
							
				text = Integer.toString(item.number);
				buff.append(toCsvStr(text) + "\r\n");
							
				//Затухание
				text = toCsvStr(Global.getResourceText(2405));
				buff.append(text + ", ");
							
				// The value is truncated to an int here as well. commaAsDot then has no decimal
				// comma left to change.
				text = Integer.toString((int)item.x);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
				
				//Значение первого уровня
				text = toCsvStr(Global.getResourceText(2413));
				buff.append(text + ", ");
							
				text = "";
				if (item.numberInSerie == 1) {
					// Left empty unless numberInSerie is 1.
					text = Global.firstLevelKtoStr(item.firstLevelK);
				}
							
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

				//Параметр-вес
				text = toCsvStr(Global.getResourceText(2409));
				buff.append(text + ", ");
							
				text = "";
				if (item.numberInSerie > 1) {
					text = Global.wToStr(item.w);
				}
							
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
				//Разнородные исследования
				text = toCsvStr(Global.getResourceText(2412));
				buff.append(text + ", ");
							
				text = "";
				if (item.numberInSerie > 1) {
					text = Global.heterogenousToStr(item.heterogenous);
				}
							
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
				//Материал
				text = toCsvStr(Global.getResourceText(2404));
				buff.append(text + ", ");
							
				text = "";
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("english") == 0) {
					text = Global.query.materialList.getNameById(item.materialEng); 
				}
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("russian") == 0) {
					text = Global.query.materialList.getNameById(item.materialRus);
				}
							
				buff.append(toCsvStr(text) + "\r\n");
							
				//Температура
				text = toCsvStr(Global.getResourceText(2406));
				buff.append(text + ", ");
						
				text = Global.tToStr(item.t);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
				//Скорость ультразвука
				text = toCsvStr(Global.getResourceText(2407));
				buff.append(text + ", ");
							
				text = Integer.toString((int)item.v);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
				//База прозвучивания
				text = toCsvStr(Global.getResourceText(2408));
				buff.append(text + ", ");
							
				text = String.valueOf(item.measureBaseL);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
							
				//Вариант измерения
				text = toCsvStr(Global.getResourceText(2410));
				buff.append(text + ", ");
							
				text = Global.measureModeToStr(item.measureMode);
				buff.append(toCsvStr(text) + "\r\n");
							
				//Сигнал
				if (item.numberInSerie == 1) {
					SignalData sigData = new SignalData();
					sigData.signal = item.getSignal();
					sigData.kY = item.signalKY;
					sigData.deltaX = item.signalDeltaX;
								
					if (!exportSignalToCsv(buff, sigData, item)) {
						return false;
					}
					if (abort) {
						// The stream is closed before the early return on abort.
						close(stream);
						return true;
					}
				}
							
				//Значения xi...
				if (item.xiList.getCount() > 0) {
					for (int k = 0; k < item.xiList.getCount(); k++) {
						//Разделитель
						buff.append(";---\r\n");
									
						//xi
						Data.XiItem xiItem = item.xiList.getItem(k);
									
						//Номер
						text = toCsvStr(Global.getResourceText(2411));
						buff.append(text + ", ");
									
						text = Integer.toString(k + 1);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
									
						//Температура
						text = toCsvStr(Global.getResourceText(2406));
						buff.append(text + ", ");
									
						text = Global.tToStr(xiItem.t);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
									
						//Скорость
						text = toCsvStr(Global.getResourceText(2407));
						buff.append(text + ", ");
									
						text = Integer.toString((int)xiItem.v);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");					
									
						//Затухание
						text = toCsvStr(Global.getResourceText(2405));
						buff.append(text + ", ");
									
						// Truncated like the item's value above.
						text = Integer.toString((int)xiItem.x);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
						
						//Значение первого уровня
						text = toCsvStr(Global.getResourceText(2413));
						buff.append(text + ", ");
									
						text = Global.firstLevelKtoStr(xiItem.firstLevelK);
						buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
						
						//Удален
						text = "";
						if (xiItem.rejected) {
							text = Global.getResourceText(1179);
						}
						buff.append(toCsvStr(text) + "\r\n");
									
						//Сигнал
						SignalData sigData = new SignalData();
						sigData.signal = xiItem.getSignal();
						sigData.kY = item.signalKY;
						sigData.deltaX = item.signalDeltaX;
									
						if (!exportSignalToCsv(buff, sigData, item)) {
							return false;
						}
						if (abort) {
							close(stream);
							return true;
						}
					}
				}
							
				buff.append(";==========\r\n");
							
				//Выгрузка данных в формате CSV
				try {
					// A failed write closes the stream and ends the export with false.
					stream.write(buff.toString().getBytes());
				}
				catch (Exception ex) {
					close(stream);
					return false;
				}
									
				// Percentage of the items processed so far.
				progress = (i + 1) * 100 / count;
			}
						
			try {
				progress = 100;
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				close(stream);
				return false;
			}
						
			return true;
		}
		
		//Выгрузить таблицу брака Excel
		private boolean exportDefectToExcel() {
			//Создание рабочей книги
			HSSFWorkbook wb = new HSSFWorkbook();
			
			//Создание рабочего листа
			HSSFSheet sheet = wb.createSheet();
			
			//Создание строки
			HSSFRow row = sheet.createRow(0);
			
			//Первичное описание колонок
			int[] columnNames = new int[] {
				2301, 2302, 2303, 2304, 2305, 2306, 2307, 2311, 2312
			};
			
			//Создание и заполнение ячеек
			for (int i = 0; i < columnNames.length; i++) {
				// There are 9 header cells. widths and alignment have 11 entries, and the null
				// check in the alignment loop skips columns 9 and 10, which a defect row never
				// fills.
				HSSFCell cell = row.createCell(i);
				cell.setCellValue(new HSSFRichTextString(Global.getResourceText(columnNames[i])));
			}
			
			//Настройка ширины столбцов
			int multplier = 250;
			int[] widths = new int[] { 10, 10, 10, 20, 20, 20, 16, 10, 10, 10, 10 };		
			for (int i = 0; i < widths.length; i++) {
				sheet.setColumnWidth(i, widths[i] * multplier); 
			}
			
			//Выравнивание данных
			short[] alignment = new short[] {
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_LEFT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_CENTER,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT,
					HSSFCellStyle.ALIGN_RIGHT
			};
			
			//Получение списка экземпляров брака
			Data.DefectList list = Global.query.defectList;
			int count = list.getCount();
			Data.DefectItem item = null;
			DateFormat dateFormat = null;
			NumberFormat nf = null;
			String text = null;
			
			//Перенос данных таблицы
			rowIndex = 1;
			// Each defect item produces one data row followed by up to two signal tables.
			for (int i = 0; i < count && !abort; i++) {
				//Создание строки
				row = sheet.createRow(rowIndex);
				
				//Значение бракоизмерителя
				item = (Data.DefectItem) list.getItem(i);
				
				//Создание и заполнение ячеек
				int index = 0;
				
				//Дата
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Время
				dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				row.createCell(index).setCellValue(new HSSFRichTextString(text));				
				index++;
				
				//Номер измерения
				row.createCell(index).setCellValue(item.number);
				index++;
				
				//Глубина трещины
				text = Integer.toString((int)item.deepOfCrack);
				// The crack depth is truncated to an int, so 7.9 is written as "7".
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Материал
				text = "";
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("english") == 0) {
					text = Global.query.materialList.getNameById(item.materialEng); 
				}
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("russian") == 0) {
					text = Global.query.materialList.getNameById(item.materialRus);
				}
				
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				// Unlike the other tables, the material is in column 4 here, right after the crack
				// depth.
				index++;
				
				//Глубина контроля
				text = String.valueOf(item.measureBaseL);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;
				
				//Метод контроля
				text = Global.defectMethodToStr(item.method);
				// The method text comes from Global.defectMethodToStr.
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;

				//Температура 1
				nf = NumberFormat.getInstance();
				// One formatter serves both temperatures, with one fraction digit in the default
				// locale.
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
				text = nf.format(item.t1);
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				index++;

				//Температура 2
				text = nf.format(item.t2);
				// The last cell of the row is column 8, so index does not need to advance after
				// it.
				row.createCell(index).setCellValue(new HSSFRichTextString(text));
				
				//Установка выравнивания ячеек
				for (int j = 0; j < alignment.length; j++) {
					HSSFCell xcell = row.getCell(j);
					if (xcell != null) {
						CellUtil.setAlignment(xcell, wb, alignment[j]);
					}
				}
				
				// The row is finished, and the first signal table starts on the next row.
				rowIndex++;
				
				//Сигналы
				SignalData data = new SignalData();
				// One SignalData is reused for both signals. Only signal changes between the two
				// calls, because both tables use the item's deltaX and kY.
				data.signal = item.getSignal1();
				data.deltaX = item.signalDeltaX;
				data.kY = item.signalKY;
				
				if (!exportSignalToExcel(wb, sheet, data, item)) {
					return false;
				}
				if (abort) {
					return true;
				}
				
				// The second table starts at the rowIndex where the first one ended, so the two
				// tables are stacked without a gap.
				data.signal = item.getSignal2();
				if (!exportSignalToExcel(wb, sheet, data, item)) {
					return false;
				}
				if (abort) {
					return true;
				}
				
				// Same integer percentage as the other writers.
				progress = (i + 1) * 100 / count;
			}
			
			//Запись данных в файл
			FileOutputStream stream = null;
			
			try {
				// Opened only after the sheet is complete, so a cancel inside a signal table
				// leaves fileName untouched.
				stream = new FileOutputStream(fileName);
				wb.write(stream);
				
				progress = 100;
				
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				return false;
			}
			finally {
				// Closes the stream again after a failure that happened between opening and the
				// explicit close.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e1) {}
				}
			}
	
			return true;
		}
		
		//Выгрузить таблицу брака в CSV-файл
		private boolean exportDefectToCsv() {
			FileOutputStream stream = null;
			
			try {
				// Opening failure gives false before anything is buffered.
				stream = new FileOutputStream(fileName);
			}
			catch (Exception ex) {
				return false;
			}
			
			StringBuffer buff = new StringBuffer();
			String text = "";
			
			//Заглавок CSV-файла
			text = toCsvStr(Global.getResourceText(2806));
			buff.append(text + ", ");
			text = toCsvStr(Global.getResourceText(2807));
			buff.append(text + "\r\n");
			
			text = toCsvStr(Global.getResourceText(2810));
			buff.append(text + ", ");
			text = toCsvStr(Integer.toString(7714));
			buff.append(text + "\r\n");
			
			text = toCsvStr(Global.getResourceText(2811));
			buff.append(text + ", ");
			text = toCsvStr(commaAsDot(Float.toString(0.12962963f)));
			buff.append(text + "\r\n");
				
			//Пустая строка
			buff.append("\r\n");
				
			try {
				// The header is written once; later failures close the stream through close().
				stream.write(buff.toString().getBytes());
			}
			catch (Exception ex) {
				close(stream);
				return false;
			}
			
			//Получение списка брака
			Data.DefectList list = Global.query.defectList;
			int count = list.getCount();
			Data.DefectItem item = null;
			DateFormat dateFormat = null;
	
			//Перенос данных таблицы
			rowIndex = 1;
			for (int i = 0; i < count && !abort; i++) {
				//Получение значения
				item = (Data.DefectItem) list.getItem(i);					
				// Each defect item builds its block from an empty buffer.
				buff.setLength(0);	
				
				//Дата
				text = toCsvStr(Global.getResourceText(2301));
				buff.append(text + ", ");
				
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				buff.append(toCsvStr(text) + "\r\n");
				
				//Время
				text = toCsvStr(Global.getResourceText(2302));
				buff.append(text + ", ");
				
				dateFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
				text = dateFormat.format(item.date.getTime());
				buff.append(toCsvStr(text) + "\r\n");

				//Номер измерения
				text = toCsvStr(Global.getResourceText(2303));
				buff.append(text + ", ");
				
				text = Integer.toString(item.number);
				buff.append(toCsvStr(text) + "\r\n");
				
				//Глубина трещины
				text = toCsvStr(Global.getResourceText(2304));
				buff.append(text + ", ");
				
				text = Integer.toString((int)item.deepOfCrack);
				// The crack depth is truncated as in the Excel writer.
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");

				//Материал
				text = toCsvStr(Global.getResourceText(2305));
				buff.append(text + ", ");
				
				text = "";
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("english") == 0) {
					text = Global.query.materialList.getNameById(item.materialEng); 
				}
				if (Global.languageResource.getLanguage()
						.compareToIgnoreCase("russian") == 0) {
					text = Global.query.materialList.getNameById(item.materialRus);
				}
				
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
				
				//Глубина контроля
				text = toCsvStr(Global.getResourceText(2306));
				buff.append(text + ", ");
				
				text = String.valueOf(item.measureBaseL);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
				
				//Метод контроля
				text = toCsvStr(Global.getResourceText(2307));
				buff.append(text + ", ");
				
				text = Global.defectMethodToStr(item.method);
				buff.append(toCsvStr(text) + "\r\n");
				
				//Температура 1
				text = toCsvStr(Global.getResourceText(2311));
				buff.append(text + ", ");
				
				// Both temperatures use Global.tToStr here, not the one-decimal NumberFormat of
				// the Excel writer.
				text = Global.tToStr(item.t1);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
				
				//Температура 2
				text = toCsvStr(Global.getResourceText(2312));
				buff.append(text + ", ");
				
				text = Global.tToStr(item.t2);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
				
				//Значение первого уровня 1
				text = toCsvStr(Global.getResourceText(2313));
				buff.append(text + ", ");
				
				// Unlike the other tables, both first-level values are always written, with no
				// numberInSerie condition.
				text = Global.firstLevelKtoStr(item.firstLevelK1);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
				
				//Значение первого уровня 2
				text = toCsvStr(Global.getResourceText(2314));
				buff.append(text + ", ");
				
				text = Global.firstLevelKtoStr(item.firstLevelK2);
				buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
				
				//Сигналы
				SignalData data = new SignalData();
				data.signal = item.getSignal1();
				data.deltaX = item.signalDeltaX;
				data.kY = item.signalKY;
				
				// A ";---" line comes before each of the two signals. With signal tables disabled,
				// the two markers are written with nothing between them.
				buff.append(";---\r\n");
				if (!exportSignalToCsv(buff, data, item)) {
					return false;
				}
				if (abort) {
					// The stream is closed before the early return on abort.
					close(stream);
					return true;
				}
				
				buff.append(";---\r\n");
				// Only the sample array changes. The scale and step from the first signal stay in
				// place.
				data.signal = item.getSignal2();
				if (!exportSignalToCsv(buff, data, item)) {
					return false;
				}
				if (abort) {
					close(stream);
					return true;
				}
				
				buff.append(";==========\r\n");
				
				//Выгрузка данных в формате CSV
				try {
					// The whole defect block goes to the file in one write.
					stream.write(buff.toString().getBytes());
				}
				catch (Exception ex) {
					close(stream);
					return false;
				}
									
				progress = (i + 1) * 100 / count;
			}
			
			try {
				// Final flush and close. An error here is reported as false after one more close
				// attempt.
				progress = 100;
				stream.flush();
				stream.close();
			}
			catch (Exception ex) {
				close(stream);
				return false;
			}
			
			return true;
		}
	}
	
	//**************************************************
	//Экспортирование таблицы сигнала в Excel
	//**************************************************
	public boolean exportSignalToExcel(HSSFWorkbook wb, HSSFSheet sheet, SignalData data, Data.Item item) {
		//Проверка признака необходимости выгрузки сигнала
		if (!signalTableEnabled) {
			// A disabled table, a missing SignalData or a null sample array all count as success.
			// The caller then carries on without a table, and rowIndex does not change.
			return true; 
		}
		if (data == null) {
			return true;
		}
		short[] signal = data.signal;
		if (signal == null) {
			return true;
		}
		
		// Data columns start at 5. Column 4 holds the row labels, and column 3 holds the caption,
		// which appears only on the first row pair.
		int colIdx = 5;
		HSSFRow row1 = null;
		HSSFRow row2 = null;
		// Each row pair holds up to 100 samples, in columns 5 to 104.
		int samplesOnLine = 100;
		// i walks the whole sample array, while index counts only the samples actually written
		// after the time offset.
		int n = signal.length;
		int index = 0; 

		//Коэффициент преобразования отсчетов в значения амплитуды
		float k = data.kY;
		
		//Шаг отсчетов по времени
		float xStep = data.deltaX;
		
		//Каждая строка таблицы состоит из 2 строк листа:
		//первая содержит значения времени,
		//вторая содержит значения сигнала
		NumberFormat nf1 = NumberFormat.getInstance();
		// Times are written with 6 fraction digits and values with 3, both in the default locale
		// and stored as text cells.
		nf1.setMinimumFractionDigits(6);
		nf1.setMaximumFractionDigits(6);
		NumberFormat nf2 = NumberFormat.getInstance();
		nf2.setMinimumFractionDigits(3);
		nf2.setMaximumFractionDigits(3);
		
		for (int i = 0; i < n; i++) {
			// abort is checked on every sample. Returning here leaves rowIndex pointing at the
			// unfinished pair, but every caller then returns without writing the file.
			if (abort) {
				return true;
			}
			
			//В файл записывается сигнал со сдвигом на задержку излучения 
			float timeIndent = xStep * i - item.tOffset;
			// Samples are skipped before any row is created, so a signal that lies entirely before
			// tOffset adds no rows.
			if (timeIndent < 0.0f) {
				continue;
			}
			
			//Создание строк таблицы
			if (row1 == null) {
				//Строка времени
				row1 = sheet.createRow(rowIndex);
				
				//Строка отсчетов
				row2 = sheet.createRow(rowIndex + 1);
			}
			
			//Шапка
			if (index == 0) {
				// The caption is written only with the very first kept sample of the table.
				row1.createCell(colIdx - 2).setCellValue(new HSSFRichTextString(
						Global.getResourceText(2803)));
			}
			
			// Every 100th written sample opens a new pair. colIdx returns to 5 and both rows get
			// their labels in column 4.
			if (index % samplesOnLine == 0) {
				colIdx = 5;
				
				row1.createCell(colIdx - 1).setCellValue(new HSSFRichTextString(
						Global.getResourceText(2804)));
				row2.createCell(colIdx - 1).setCellValue(new HSSFRichTextString(
						Global.getResourceText(2805)));
			}
			
			//Значение времени
			row1.createCell(colIdx).setCellValue(new HSSFRichTextString(nf1
					.format(timeIndent)));
			
			//Значение сигнала
			row2.createCell(colIdx).setCellValue(new HSSFRichTextString(nf2
					.format(((float) signal[i]) * k)));
			
			// Moves to the next column for the next sample. The reset above starts it again at 5
			// for each pair.
			colIdx++;
			
			//Создание новой пары строк каждый раз,
			//когда была заполнена очередная строка таблицы
			//или записано значение отсчета последним
			if (i == n - 1 || index % samplesOnLine == samplesOnLine - 1) {
				// The pair is closed after its 100th sample or after the last array element. 250
				// kept samples fill 100, 100 and 50 columns and advance rowIndex by 6; when both
				// conditions hold at once, rowIndex still advances only once.
				rowIndex += 2;
				
				row1 = null;
				row2 = null;
			}
			
			// index advances only for written samples, which keeps the 100-per-pair count
			// independent of the skipped prefix.
			index++;
		}
		
		// The method returns true on every path, so callers continue with rowIndex pointing below
		// the table.
		return true;
	}
	
	//**************************************************
	//Экспортирование таблицы сигнала в CSV
	//**************************************************
	public boolean exportSignalToCsv(StringBuffer buff, SignalData data, Data.Item item) {
		//Проверка признака необходимости выгрузки сигнала
		if (!signalTableEnabled) {
			// Returns true without adding even the header line, so the buffer carries no table.
			return true; 
		}
		if (data == null) {
			return true;
		}
		short[] signal = data.signal;
		if (signal == null) {
			return true;
		}
		
		//Заголовок таблицы
		String text = Global.getResourceText(2808);
		// One header line with the two column labels, separated like every other CSV line.
		buff.append(toCsvStr(text) + ", ");
		text = Global.getResourceText(2809);
		buff.append(toCsvStr(text) + "\r\n");
		
		// All samples are appended to the caller's buffer, so a long signal stays in memory until
		// the caller writes its block.
		int n = signal.length;

		//Коэффициент преобразования отсчетов в значения амплитуды
		float k = data.kY;
		
		//Шаг отсчетов по времени
		float xStep = data.deltaX;
		
		NumberFormat nf1 = NumberFormat.getInstance();
		nf1.setMinimumFractionDigits(6);
		nf1.setMaximumFractionDigits(6);
		NumberFormat nf2 = NumberFormat.getInstance();
		nf2.setMinimumFractionDigits(3);
		nf2.setMaximumFractionDigits(3);
		
		//Получение данных сигнала
		for (int i = 0; i < n; i++) {
			//В файл записывается сигнал со сдвигом на задержку излучения 
			float timeIndent = xStep * i - item.tOffset;
			// The same offset rule as the Excel table: samples before tOffset are dropped, and
			// times start from the first kept sample.
			if (timeIndent < 0.0f) {
				continue;
			}
			
			//Строка: время, значение сигнала
			text = nf1.format(timeIndent);
			// Writes one line per kept sample, with the time, then the scaled value. In a locale
			// with '.' grouping and ',' decimals, "1.234,500000" becomes "1234.500000" after
			// commaAsDot.
			buff.append(toCsvStr(commaAsDot(text)) + ", ");
			text = nf2.format(((float) signal[i]) * k);
			buff.append(toCsvStr(commaAsDot(text)) + "\r\n");
		}
		
		// There is no abort check inside the loop. The callers test abort right after this method
		// returns.
		return true;
	}
	
	//**************************************************
	//Экспортирующий поток
	//**************************************************
	private class ExportThread extends Thread {
		//**************************************************
		//Диалог для завершения при окончании исполнения потока
		//**************************************************
		private JDialog dialog = null;
		
		//**************************************************
		//Конструктор
		//**************************************************
		public ExportThread(JDialog dlg) {
			// The dialog receives the WINDOW_CLOSING event that run posts when the export finishes
			// without being cancelled.
			dialog = dlg;
		}
		
		//**************************************************
		//Функция исполнения потока
		//**************************************************
		public void run() {
			//Экспортирование данных
			jobDone = exporter.export(what);
			
			// A cancelled run posts nothing, because the closing handler that set abort is already
			// running and waiting in join.
			if (abort) {
				return;
			}
			
			//При завершении работы отправить сообщение диалогу о необходимости закрытия
			if (dialog != null) {
				// The closing work runs on the event dispatch thread. Posting to the system queue
				// hands it over there instead of touching Swing from this thread.
				WindowEvent windowEvent = 
					new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING);
				
				EventQueue eventQueue = Toolkit.getDefaultToolkit()
					.getSystemEventQueue();
				
				// postEvent returns at once, and run then ends, which releases the join in the
				// closing handler.
				eventQueue.postEvent(windowEvent);
			}
		}
	}
	
	//**************************************************
	//Данные сигнала для выгрузки 
	//**************************************************
	private static class SignalData {
		/**
		 * Holds the raw samples. A null array makes both signal exporters return true without
		 * writing anything.
		 */
		public short[] signal = null;
		/**
		 * The time step between samples. Sample i is placed at deltaX * i minus the item's
		 * tOffset.
		 */
		public float deltaX = 0.0f;
		/**
		 * The scale factor for the samples. The exported value is signal[i] * kY, written with 3
		 * fraction digits.
		 */
		public float kY = 0.0f;
	}
	
	//**************************************************
	//Утилитарные методы
	//**************************************************
	private static String toCsvStr(String text) {
		// Quotes the field when it contains a comma or a space. "20.5" passes through unchanged
		// and "12 mm" becomes "\"12 mm\"". text must not be null.
		if ((text.indexOf(",") >= 0) || (text.indexOf(" ") >= 0)) {
			text = '"' + text + '"';
		}
		return text;
	}
	
	/**
	 * Drops the locale's grouping separator, then replaces every comma: "20,5" becomes "20.5",
	 * and "2,415" becomes "2415" under an English locale. text must not be null.
	 */
	private static String commaAsDot(String text) {
		// new DecimalFormatSymbols() and NumberFormat.getInstance() both use the default format
		// locale, so the separator removed here is the one the formatters inserted.
		char grouping = new DecimalFormatSymbols().getGroupingSeparator();
		StringBuffer buff = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// The grouping check comes first, so in a locale whose grouping separator is ',' the
			// comma is dropped instead of becoming a dot.
			if (ch == grouping) {
				continue;
			}
			if (ch == ',') {
				ch = '.';
			}
			buff.append(ch);
		}
		return buff.toString();
	}
	
	/**
	 * Pads text on the right with spaces up to length, so ("ab", 5) gives "ab   ". Text that is
	 * already length characters or longer is returned unchanged.
	 */
	private static String formatField(String text, int length) {
		StringBuffer buff = new StringBuffer(text);
		for (int i = text.length(); i < length; i++) {
			buff.append(' ');
		}
		return buff.toString();
	}
	
	/**
	 * Closes the stream of a CSV export cancelled inside its loop or stopped by a failed write. A
	 * failure to close is ignored, because the export ends there anyway.
	 */
	private static void close(FileOutputStream stream) {
		// stream must not be null. Every caller passes a stream that was opened successfully
		// earlier in the same method.
		try {
			stream.close();
		} catch (IOException e1) {}
	}
}
