/*
 * Shows a modal print preview of a signal report of at most one page and sends it to the printer.
 * When the window opens, makeBook asks SignalReport for its page count under the page format held
 * by Global and wraps the report in a Book. The PrintPreview panel then draws that page scaled
 * from printer points to screen pixels at the current zoom, and the Print button hands the same
 * Book to a PrinterJob. Every zoom change, whether from the buttons or the editable combo box,
 * goes through setViewport, which resizes the preview, and updatePreview, which syncs the controls
 * and repaints. The report reads the LocalData given by setData each time a page is drawn, so data
 * set later appears on the next repaint or print.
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
import java.text.DateFormat;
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
import javax.swing.JToolBar;

/**
 * Диалоговое окно для просмотра отчета по сигналу. 
 *
 */
public class SignalReportPreviewDialog extends JDialog {
	private static final long serialVersionUID = 2743834254403909656L;
	
    // Panels and Controls
	private JPanel mainPanel = new JPanel();
	private JToolBar toolBar = new JToolBar();
	private JButton printerSetupButton = new JButton(); 
	private JButton printButton = new JButton();
	private JButton zoomInButton = new JButton();
	private JButton zoomOutButton = new JButton();
	private JLabel zoomLabel1 = new JLabel();
	private JLabel zoomLabel2 = new JLabel();
	private JComboBox zoomComboBox = new JComboBox();
	private JScrollPane scrollPane = new JScrollPane();
	/**
	 * Canvas inside the scroll pane that paints the current page; setViewport sets its preferred
	 * size.
	 */
	private PrintPreview preview = new PrintPreview();

	// report 
	private SignalReport report = new SignalReport();
	/**
	 * Stays null until the window opens, so until then the preview paints nothing and getPageCount
	 * returns 0.
	 */
	private Book book = null;	
	
	/**
	 * Zoom percentage kept within ZOOM_MIN..ZOOM_MAX; the buttons move it in steps of 25, while
	 * the combo box accepts any whole value in that range.
	 */
	private int zoom = 100;			// %
	/**
	 * Page index painted by the preview and passed to the report's print method.
	 */
	private int currentPage = 0;
	
	private final static int ZOOM_MIN = 25;      // %
	private final static int ZOOM_MAX = 200;     // %

	/**
	 * The sizes below are in page units of 1/72 inch, the same units PageFormat uses.
	 */
	private final static int ROW_HEIGHT = 12;		// points 
	private final static int FONT_SIZE = 10;		// Size of font 
	private final static int HEADER_HEIGHT = 30;		// Height of header on page 
	private final static int FOOTER_HEIGHT = 15;		// Height of footer on page
	private final static int SEPARATOR_HEIGHT = 4;	// Height of separator line between header and table
    
	// data
	private LocalData data = null;

    /**
     * Constructor for dialog
     * 
     * @param parent parent frame
     */
    public SignalReportPreviewDialog(Frame parent) {
        super(parent);
        this.setModal(true);
        setContentPane(mainPanel);
        // Lays out the toolbar and scroll pane before useLanguage fills in the titles and
        // tooltips.
        createMainPanel();
    	useLanguage();
    	validate();

        // Установка размеров и позиции окна
        Dimension size = new Dimension(600,600);
    	setSize(size);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The position is computed from the screen size and the window's width.
        setLocation(
    			(int)(screenSize.getWidth() - this.getWidth())/2,
                (int)(screenSize.getHeight() - this.getWidth())/2
                );
        
        // The Book is built when the window opens, not in the constructor, so the page format in
        // effect at that moment is the one used.
        this.addWindowListener(new WindowAdapter(){
			@Override
			public void windowOpened(WindowEvent e) {
				dialog_windowOpened(e);
			}
        });
    }
    
    private void dialog_windowOpened(WindowEvent e) {
    	// Builds the book first, because setViewport and the preview's paint both rely on it.
    	book = makeBook(); 
        setViewport();
    	setControlsState();
    }
    
    /**
     * Method for creation of main panel
     */
    public void createMainPanel() {
        JPanel panel = mainPanel;

        // Разметка основной панели (BorderLayout в contentPane по умолчанию у Dialog) 
        panel.setLayout(new BorderLayout());

        // Добавляем панели
        panel.add(toolBar, BorderLayout.NORTH);
        // The scroll pane takes all space left below the toolbar.
        panel.add(scrollPane, BorderLayout.CENTER);
        
        // создание панелей 
        createToolBar();
        createScrollPane();
    }
    
    private void createToolBar() {
    	JToolBar bar = toolBar;
    	bar.setFloatable(false);

    	// добавление кнопок на панель инструментов 
    	bar.add(printerSetupButton);
    	bar.add(printButton);
    	bar.addSeparator();
    	bar.add(zoomInButton);
    	bar.add(zoomOutButton);
    	bar.addSeparator();
    	bar.add(zoomLabel1);
    	bar.addSeparator();
    	bar.add(zoomComboBox);
    	bar.addSeparator(new Dimension(2,0));
    	bar.add(zoomLabel2);
    	bar.addSeparator();
    	// The glue absorbs spare toolbar width, so the buttons and zoom controls stay packed at
    	// the left.
    	bar.add(Box.createGlue());
    	
    	// создание кнопок
    	createToolBarButton(printerSetupButton, "printersetup.gif");
    	createToolBarButton(printButton,        "print.gif");
    	createToolBarButton(zoomInButton,       "zoomin.gif");
    	createToolBarButton(zoomOutButton,      "zoomout.gif");
    	
    	createZoomComboBox();
    }
    
    /**
     * Loads the icon from the classpath under /resources/ and routes clicks to the shared
     * dispatcher.
     */
    private void createToolBarButton(JButton button, String fileName) {
    	// image 
    	button.setIcon(new ImageIcon(getClass().getResource("/resources/"+fileName)));
    	
    	// listener
        button.addActionListener(new ActionListener(){
        	@Override
    		public void actionPerformed(ActionEvent e) {
    			button_actionPerformed(e);
    		}
        });
    }
    
	/**
	 * All four toolbar buttons share one listener, which picks the handler by comparing the event
	 * source with each button.
	 */
	private void button_actionPerformed(ActionEvent e) {
    	Object source = e.getSource();
    	if (source == zoomInButton)       zoomInButton_actionPerformed(e);
    	if (source == zoomOutButton)      zoomOutButton_actionPerformed(e);
    	if (source == printButton)        printButton_actionPerformed(e);
    	if (source == printerSetupButton) printerSetupButton_actionPerformed(e);
    }
    
    /**
     * Обработка события увеличения масштаба отображения страницы 
     * @param e событие
     */
    private void zoomInButton_actionPerformed(ActionEvent e) {
    	// For example, a zoom of 190 typed in the combo box plus 25 gives 215, which is clamped to
    	// 200.
    	zoom += 25;
    	if (zoom > ZOOM_MAX) zoom = ZOOM_MAX;
        setViewport();
        updatePreview();
    }

    /**
     * Обработка события уменьшения масштаба отображения страницы 
     * @param e событие
     */
    private void zoomOutButton_actionPerformed(ActionEvent e) {
    	// For example, a zoom of 40 minus 25 gives 15, which is clamped to 25.
    	zoom -= 25;
    	if (zoom < ZOOM_MIN) zoom = ZOOM_MIN;
        setViewport();
        updatePreview();
    }
    
    /**
     * Обработка события начала вывода на печать
     * @param e событие
     */
    private void printButton_actionPerformed(ActionEvent e) {
    	PrinterJob job = PrinterJob.getPrinterJob();
    	try {
    		// The book is sent without a print dialog; a printing failure is shown in an error box.
    		job.setPageable(book);
    		job.print(); 
    	} catch (Exception ex) {
    		// Shows a single-button error box; all texts come from Global's resource table.
    		Object[] options = {Global.getResourceText(1006)};
    		JOptionPane pane = new JOptionPane(Global.getResourceText(2923), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
    		pane.createDialog(this, Global.getResourceText(2910)).setVisible(true);
    	}
    }
    
    /**
     * Обработка события настройки принтера 
     * @param e событие
     */
    private void printerSetupButton_actionPerformed(ActionEvent e) {
    	PrinterJob job = PrinterJob.getPrinterJob();
    	// PrinterJob.pageDialog returns the very object passed in when the user cancels, so a
    	// different reference means new settings were confirmed.
    	PageFormat pf = job.pageDialog(getPageFormat());
    	
    	// если нажата кнопка ОК
    	if (pf != getPageFormat()) {
    		// The format is stored and saved before the rebuild, because makeBook reads it back
    		// through Global.
    		Global.setPageFormat(pf);
    		Global.save();
        	// обновление данных и режимов просмотра
        	this.book = makeBook();
        	setViewport();
			updatePreview();
    	}
    }
    
    /**
     * Resyncs the buttons and combo text with zoom, then repaints with the new scale.
     */
    private void updatePreview() {
        setControlsState();
        preview.repaint();
    }
    
    private void createZoomComboBox() {
    	JComboBox comboBox = zoomComboBox;
    	comboBox.setEditable(true);

    	// задаем размеры так, чтобы при смене языка
    	// не меняелся максимальный размер и layout 
    	Dimension size = comboBox.getPreferredSize();
    	// Only the width is fixed; the height keeps the combo's natural preferred height.
    	size.width = 80;
    	comboBox.setPreferredSize(size);
    	comboBox.setMinimumSize(size);
    	comboBox.setMaximumSize(size);

    	// наполняем comboBox
    	comboBox.addItem("25");
    	comboBox.addItem("50");
    	comboBox.addItem("75");
    	comboBox.addItem("100");
    	comboBox.addItem("125");
    	comboBox.addItem("150");
    	comboBox.addItem("175");
    	comboBox.addItem("200");
    	
    	// текущий масштаб (выделяем в comboBox)
    	comboBox.setSelectedIndex(3);
    	
    	comboBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			zoomComboBox_actionPerformed(e);
    		}
    	});
    }
    
    /**
     * Reads the editor text instead of the selected item, so both typed and chosen values are
     * handled.
     */
    private void zoomComboBox_actionPerformed(ActionEvent e) {
    	JComboBox comboBox = zoomComboBox;

    	// если не изменились значения зуммирования 
    	String text = comboBox.getEditor().getItem().toString(); 
    	// Returns early when the text already equals the current zoom, which avoids resizing the
    	// viewport again for nothing.
    	if (text.trim().equals(""+zoom)) return;
    	
    	try {
        	// Parsing as float and truncating accepts decimals, for example "137.9" gives 137, and
        	// "300" then clamps to 200; text that cannot be parsed throws, leaving zoom unchanged.
        	int newZoom = (int)Float.parseFloat(text);
        	if (newZoom < ZOOM_MIN) newZoom = ZOOM_MIN;
        	if (newZoom > ZOOM_MAX) newZoom = ZOOM_MAX;
        	zoom = newZoom;
    	} catch (Exception ex) {};
    	
    	// Writes back the clamped or unchanged zoom, so invalid text such as "abc" is replaced
    	// with the previous value.
    	comboBox.getEditor().setItem(""+zoom);
    	setViewport();
    	updatePreview();
    }
    
    private void createScrollPane() {
    	JScrollPane pane = scrollPane;
    	
    	// Each scroll-arrow click moves the view by 5 pixels.
    	pane.getVerticalScrollBar().setUnitIncrement(5);
    	
    	pane.setViewportView(preview);
    	createPreview();
    }
    
    private void createPreview(){
        // Placeholder size; setViewport replaces it once the page format and zoom are known.
        preview.setPreferredSize(new Dimension(400,400));
    }
    
    private void useLanguage() {

    	// layout
    	setTitle(Global.getResourceText(2900));
    	
    	// toolbar
    	zoomInButton.setToolTipText(Global.getResourceText(2905));
    	zoomOutButton.setToolTipText(Global.getResourceText(2906));
    	zoomLabel1.setText(Global.getResourceText(2908));
    	zoomLabel2.setText(Global.getResourceText(2912));
    	printButton.setToolTipText(Global.getResourceText(2910));
    	printerSetupButton.setToolTipText(Global.getResourceText(2911));
    }
    
    /** 
     * Formation of data for printing of report 
     */
    public Book makeBook() {
    	// The page count is computed once for the current format; after a format change the book
    	// must be rebuilt, as printerSetupButton_actionPerformed does.
    	Book book = new Book();
    	
    	PageFormat pf = getPageFormat();

    	int pageCount = report.getPageCount(pf); 
    	book.append(report, pf, pageCount);
    	
    	return book;
    }
    
    /**
     * Number of pages in the current book, or 0 before the book exists.
     */
    private int getPageCount() {
    	if (book == null) return 0;
    	return book.getNumberOfPages();
    }
    
    /**
     * Setting of controls
     */
    private void setControlsState() {

    	// buttons
    	printButton.setEnabled(true);
    	printerSetupButton.setEnabled(true);
    	// Each zoom button is disabled once zoom sits at its limit, for example zoom-in at 200.
    	zoomInButton.setEnabled(zoom < ZOOM_MAX);
    	zoomOutButton.setEnabled(zoom > ZOOM_MIN);
    	
    	// ComboBox  
    	String text = zoomComboBox.getEditor().getItem().toString(); 
    	// Rewrites the editor only when its text differs, so an unchanged entry is left as it is.
    	if (!text.equals(""+zoom)) {
        	zoomComboBox.getEditor().setItem(""+zoom);
    	}
    }
    
    /**
     * Setting of view port for ScrollingPane 
     */
    private void setViewport() {
    	// Sizes the preview as the scaled page plus 10 pixels on each side, matching the offset in
    	// paintComponent.
    	PageFormat pf = this.getPageFormat();
    	
        // Page points are 1/72 inch, so multiplying by dpi/72 gives pixels; at 96 dpi and zoom
        // 100, k is about 1.333.
        double k = ((double)Toolkit.getDefaultToolkit().getScreenResolution()/72) * (zoom/100.);
        // For example, a page 595 points wide at k 1.333 gives about 793 + 20, which is 813
        // pixels.
        double w = k * pf.getWidth() + 20;
        double h = k * pf.getHeight() + 20;
        
        Dimension d = new Dimension((int)w,(int)h);
        preview.setPreferredSize(d);

        // Removing and re-adding the view makes the scroll pane lay itself out again around the
        // new preferred size.
        scrollPane.setViewportView(null);
        scrollPane.setViewportView(preview);
    }
    
    private PageFormat getPageFormat() {
    	return Global.getPageFormat();
    }

    /**
     * Draws a shadowed white sheet for the current page at screen scale, then lets the book's
     * Printable render the page's content clipped to the printable area.
     */
    private class PrintPreview extends JPanel {
		private static final long serialVersionUID = 8634120195732384567L;
		/**
		 * Shadow offset in screen pixels, kept constant across zoom levels by drawPageShadow.
		 */
		private int shadow = 4;
    	
        @Override
		public void paintComponent(Graphics g) {
            super.paintComponent(g);
            
            if (book == null) return;
            
            Graphics2D g2 = (Graphics2D)g;
            
            int pageCount = book.getNumberOfPages();
            // An empty book, for example one whose report returned 0 pages because the printable
            // height was below its minimum, is not drawn.
            if (pageCount < 1) return;
            PageFormat pf = book.getPageFormat(currentPage);            
            
            double x = 0;
            double y = 0;             
            double w = pf.getWidth();
            double h = pf.getHeight();
            // Leaves a 10-pixel margin, which is half of the 20 pixels setViewport adds to each
            // dimension.
            g2.translate(10,10);
            int screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
            double k = ((double)screenResolution / 72) * ((double)zoom / 100.);
            // From here on, all drawing is in page points, so the page shape and the report share
            // one coordinate system.
            g2.scale(k,k);

            // рисуем тень
            drawPageShadow(g2,x,y,w,h);

            // заливаем страницу белым цветом
            // и рисуем рамку
            drawPage(g2,x,y,w,h);
            drawPageBorder(g2,x,y,w,h);
            
            // устанавливаем отсечение на поле печати
            Rectangle2D clip = new Rectangle2D.Double(
        			pf.getImageableX(), 
        			pf.getImageableY(), 
        			pf.getImageableWidth(), 
        			pf.getImageableHeight()
        			);
            // The clip keeps report content from painting over the page's unprintable margins.
            g2.clip(clip);
            
            // печатаем содержимое страницы отчета 
            Printable printable = book.getPrintable(currentPage);
            try {
                // Errors thrown while rendering the page are caught and ignored, so a repaint
                // still completes with the blank sheet drawn.
                printable.print(g2, pf, currentPage);
            } catch (Exception ex) {};
        }

        private void drawPageShadow(Graphics2D g2, 
        		double x, double y, double w, double h) {
        	if (w < 1) return;
        	if (h < 1) return;
        	// The offset is divided by the zoom factor and truncated, so at zoom 200 it is 2
        	// points and at zoom 25 it is 16 points, which both scale back to about the same pixel
        	// distance.
        	Rectangle2D rect = new Rectangle2D.Double(
        			x + (int)((double)shadow / (zoom/100.)), 
        			y + (int)((double)shadow / (zoom/100.)), 
        			w, h
        			);
        	g2.setPaint(Color.DARK_GRAY);
        	g2.fill(rect);
        }

        private void drawPage(Graphics2D g2, double x, double y, double w, double h) {
        	if (w < 1) return;
        	if (h < 1) return;
        	Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
        	g2.setPaint(Color.WHITE);
        	g2.fill(rect);
        }

        private void drawPageBorder(Graphics2D g2, double x, double y, double w, double h) {
        	if (w < 1) return;
        	if (h < 1) return;
        	Rectangle2D rect = new Rectangle2D.Double(x, y, w, h);
        	// The stroke width is divided by the zoom factor, so the border's on-screen thickness
        	// depends on screen resolution but not on zoom.
        	g2.setStroke(new BasicStroke(1F/(zoom/100F)));
        	g2.setPaint(Color.BLACK);
        	g2.draw(rect);
        }
    	
        /**
         * Outlines a rectangle in the given colour and line width, then restores the caller's
         * paint and stroke.
         */
        protected void printCell(Graphics2D g, 
        		double x, double y, double w, double h, 
        		float lineWidth, Color color) {
            Paint savedPaint = g.getPaint();
            Stroke savedStroke = g.getStroke();

            g.setPaint(color);
            g.setStroke(new BasicStroke(lineWidth));

            Rectangle2D rectangle = new Rectangle2D.Double(x,y,w,h); 
            g.draw(rectangle);

            g.setStroke(savedStroke);
            g.setPaint(savedPaint);
        }
    	
    	/**
    	 * Draws text with its descent resting on the bottom edge of the box; an alignment of 0
    	 * centres it, a positive value right-aligns and a negative value left-aligns.
    	 */
    	protected void printAlignedText(Graphics2D g2, 
    			double x, double y, double w, double h, 
    			String text, Font font, int alignment, Color color) {
            Font savedFont = g2.getFont();
            Paint savedPaint = g2.getPaint();

            g2.setFont(font);
            g2.setPaint(color);
            
    		FontRenderContext context = g2.getFontRenderContext(); 
    		Rectangle2D stringBounds = font.getStringBounds(text, context); 
    		double textWidth = stringBounds.getWidth();
    		double textHeight = stringBounds.getHeight();
    		double ascent = -stringBounds.getY();
    		// Height minus ascent is the descent, so the baseline sits just high enough for
    		// letters that go below the line to end at y + h.
    		double baseLine = y + h - (textHeight - ascent); 
    		// For example, with x 0, w 100 and a text width of 40, the text starts at 30.
    		if (alignment == 0) g2.drawString(text,(float)(x + (w - textWidth)/2), (float)baseLine);
    		if (alignment > 0)  g2.drawString(text,(float)(x + w - textWidth), (float)baseLine);
    		if (alignment < 0)	g2.drawString(text,(float)x, (float)baseLine);
            
    		g2.setFont(savedFont);
            g2.setPaint(savedPaint);
    	}
    }

    /**
     * Report format for output of data
     */
    private class Report implements Printable {
    	/**
    	 * The timestamp is taken when the report is created, so every printed footer shows that
    	 * moment rather than the time of printing.
    	 */
    	private GregorianCalendar date = new GregorianCalendar();
    	private String dateText = null;
    	private String manufacturer = null;
    	private String pageText = null;
    	private String device = null;

    	public GregorianCalendar getDate() {
    		return date;
    	}
    	
    	/**
    	 * Formatted once in the default locale's medium date-time style and cached afterwards.
    	 */
    	public String getDateText() {
    		if (dateText != null) return dateText;

    		DateFormat df = 
    			DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    		dateText = df.format(date.getTime());

    		return dateText; 
    	}

    	public String getManufacturer() {
    		if (manufacturer == null)
    			manufacturer = Global.getResourceText(2913);    					
    		return manufacturer;
    	}

    	/**
    	 * Page number
    	 * @param page number 
    	 */
    	public String getPageText(int page) {
    		if (pageText == null)
    			pageText = Global.getResourceText(2914);    					
    		// The page number is appended directly to the resource prefix; no separator is added
    		// here.
    		return pageText+page;
    	}
    	
    	public String getDevice() {
    		if (device == null)
    			device = Global.getResourceText(2915);    					
    		return device;
    	}
    	
    	/**
    	 * Count of rows of table on page 
    	 * @param pf 
    	 */
        protected int getRowsPerPage(PageFormat pf) {
            // For example, 648 points of printable height minus 45 leaves 603, and 603 / 12 gives
            // 50 rows; a negative remainder returns 0.
            double height = pf.getImageableHeight() - HEADER_HEIGHT - FOOTER_HEIGHT; 
        	if (height < 0) return 0;
        	return (int)height / ROW_HEIGHT;
        }
    	
    	/**
    	 * get page count of current report 
    	 * @param pf 
    	 */
    	public int getPageCount(PageFormat pf) {
            // With a null Graphics and skipped true, subclasses only count pages and draw nothing.
            return print(null, pf, 0, true);
    	}
    	
        /**
         * Returns the total page count; this base version reports zero pages.
         */
        protected int print(Graphics g, PageFormat pf, int page, boolean skipped) {
    		return 0;
    	}

    	/**
    	 * Print of page
    	 * @param g graphic context
    	 * @param pf pageFormat
    	 * @param page index of page
    	 */
        @Override
        public int print(Graphics g, PageFormat pf, int page) {
            // The page exists only if its index is below the count returned while drawing; a
            // report returning 1 accepts page 0 and rejects page 1.
            if (page < print(g, pf, page, false)) return PAGE_EXISTS; 
            return NO_SUCH_PAGE;
        }

        /**
         * Печать заголовка на странице печати 
         * @param g графический контекст печати
         * @param x координата X верхнего левого угла заголовка
         * @param y координата Y верхнего левого угла заголовка
         * @param w ширина секции заголовка
         * @param h высота секции заголовка
         */
    	protected void printHeader(Graphics g, int x, int y, int w, int h, String leftString) {
            String str = "";
            int stringWidth;
    		
    		Graphics2D g2 = (Graphics2D)g;
            
            g2.setPaint(Color.BLACK);
            Stroke savedStroke = g2.getStroke();
            // A 1-point rule on the section's bottom row, then a 2-point rule 3 points higher,
            // form a double line under the title.
            g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));

            // рисуем разделительную линию
            Line2D line = new Line2D.Double(
        			x, y + h-1, x + w, y + h-1
        			);
            g2.draw(line);

            // рисуем разделительную линию
            g2.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            line = new Line2D.Double(
        			x, y + h-4, x + w, y + h-4
        			);
            g2.draw(line);

            g2.setStroke(savedStroke);
            
            // выбираем шрифт
            Font font = new Font("Serif", Font.BOLD, 18);
            g2.setFont(font);
            // получаем контекст шрифта 
        	FontRenderContext context = g2.getFontRenderContext(); 
            
            // выводим заголовок
            int textY = y + h - 6 - 
    			(int)font.getStringBounds("Wg",context).getHeight() -
    			(int)font.getStringBounds("Wg",context).getY(); 
            // textY places the bottom of the text's descent 6 points above the section bottom,
            // just clear of the rules; getY of the bounds is the negative ascent, so subtracting
            // it adds the ascent.
            str = leftString;
            g2.drawString(str, x, textY);

            // выводим дополнительный текст 
            str = getDevice();
            stringWidth = (int)font.getStringBounds(str, context).getWidth();
            // The device text is right-aligned by subtracting its measured width from the right
            // edge.
            g2.drawString(str, x + w - stringWidth, textY);
    	}
    	
        /**
         * Печать нижней границы страницы печати 
         * @param g графический контекст печати
    	 * @param x координата X верхнего левого угла нижней границы 
    	 * @param y координата Y верхнего левого угла нижней границы 
    	 * @param w ширина нижней границы 
    	 * @param h высота нижней границы 
    	 * @param page индекс страницы 
         */
    	protected void printFooter(Graphics g, int x, int y, int w, int h, int page) {
            String str = "";
            int stringWidth;

            Graphics2D g2 = (Graphics2D)g;
            
            g2.setPaint(Color.BLACK);
            Stroke savedStroke = g2.getStroke();
            g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            
            // рисуем разделительную линию
            Line2D line = new Line2D.Double(
        			x, y + 1, x + w, y + 1
        			);
            // Mirrors the header: a 1-point rule on the footer's top row and a 2-point rule 3
            // points lower.
            g2.draw(line);

            // рисуем разделительную линию
            g2.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            line = new Line2D.Double(
        			x, y + 4, x + w, y + 4
        			);
            g2.draw(line);

            g2.setStroke(savedStroke);
            
            // выбираем шрифт
            Font font = new Font("Serif", Font.PLAIN, 8);
            g2.setFont(font);
            // получаем контекст шрифта 
        	FontRenderContext context = g2.getFontRenderContext(); 
            
            // выводим заголовок
            int textY = y + 6 - 
    			(int)font.getStringBounds("Wg",context).getY(); 
            // textY is y + 6 plus the ascent, so the top of the text sits 6 points below the
            // footer's top edge, under the rules; the date goes at the left.
            str = getDateText();
            g2.drawString(str, x, textY);

            // выводим дополнительный текст 
            str = getManufacturer();
            stringWidth = (int)font.getStringBounds(str, context).getWidth();
            // The centre text is offset by half its width; integer division can shift it by one
            // point.
            g2.drawString(str, x + w/2 - stringWidth/2, textY);

            // выводим дополнительный текст 
            str = getPageText(page);
            stringWidth = (int)font.getStringBounds(str, context).getWidth();
            // The page label is right-aligned, ending at the section's right edge.
            g2.drawString(str, x + w - stringWidth, textY);
    	}
    	
        /**
         * Same outline helper as in PrintPreview, restoring the caller's paint and stroke
         * afterwards.
         */
        protected void printCell(Graphics2D g, 
        		double x, double y, double w, double h, 
        		float lineWidth, Color color) {
            Paint savedPaint = g.getPaint();
            Stroke savedStroke = g.getStroke();

            g.setPaint(color);
            g.setStroke(new BasicStroke(lineWidth));

            Rectangle2D rectangle = new Rectangle2D.Double(x,y,w,h); 
            g.draw(rectangle);

            g.setStroke(savedStroke);
            g.setPaint(savedPaint);
        }
    	
    	/**
    	 * Same bottom-aligned text helper as in PrintPreview: 0 centres, positive right-aligns,
    	 * negative left-aligns.
    	 */
    	protected void printAlignedText(Graphics2D g2, 
    			double x, double y, double w, double h, 
    			String text, Font font, int alignment, Color color) {
            Font savedFont = g2.getFont();
            Paint savedPaint = g2.getPaint();

            g2.setFont(font);
            g2.setPaint(color);
            
    		FontRenderContext context = g2.getFontRenderContext(); 
    		Rectangle2D stringBounds = font.getStringBounds(text, context); 
    		double textWidth = stringBounds.getWidth();
    		double textHeight = stringBounds.getHeight();
    		double ascent = -stringBounds.getY();
    		double baseLine = y + h - (textHeight - ascent); 
    		if (alignment == 0) g2.drawString(text,(float)(x + (w - textWidth)/2), (float)baseLine);
    		if (alignment > 0)  g2.drawString(text,(float)(x + w - textWidth), (float)baseLine);
    		if (alignment < 0)	g2.drawString(text,(float)x, (float)baseLine);
            
    		g2.setFont(savedFont);
            g2.setPaint(savedPaint);
    	}
    }

    /**
     * Отчет по сигналу
     *
     */
    private class SignalReport extends Report {

    	/**
    	 * If the printable height is below this many points, print reports zero pages.
    	 */
    	private int minimalHeight = 10;		// Минимальная высота печатной области 
    	/**
    	 * A single chart holding the blue signal trace and the red vertical marker, refilled on
    	 * every drawn page.
    	 */
    	private LineChart signalChart = new LineChart(); 
    	private LineChart.Line signalLine = new LineChart.Line();
    	private LineChart.Line markerLine = new LineChart.Line();

    	public SignalReport() {
    		// параметры диаграммы зависимости значения 
    		// полезных сигналов от времени 
    		signalChart.setMargins(40,1,1,18);
    		signalChart.setBackground(Color.WHITE);
    		signalChart.setCanvasColor(Color.WHITE);
    		signalChart.setFont(new Font("Serif", Font.PLAIN, 9));
    		
    		// добавляем линию сигнала
    		signalLine.setColor(Color.BLUE);
    		signalChart.getLines().add(signalLine);

    		// добавляем вертикальную линию метки
    		markerLine.setColor(Color.RED);
    		signalChart.getLines().add(markerLine);

    		// установка отметок на шкалах
    		signalChart.setAutoMarksX(false);
    		signalChart.marksX.removeAll();
    		signalChart.setAutoMaxX(false);
    		signalChart.setAutoMinX(false);

    		signalChart.setAutoMarksY(false);
    		signalChart.marksY.removeAll();
    		signalChart.setAutoMinY(false);
    		signalChart.setAutoMaxY(false);
    		
    		// установка границ по оси у 
    		signalChart.setMinY(-100F);
    		signalChart.setMaxY(100F);

    		// маркировка оси у
    		for (int i = -80; i <= 80; i+=20) {
    			// Marks run from -80 to 80 in steps of 20, which gives 9 labelled ticks inside the
    			// fixed -100..100 range.
    			Chart.Mark mark = new Chart.Mark();
    			mark.setValue((float)i);
    			mark.setText(Integer.toString(i));
    			signalChart.marksY.add(mark);			
    		}
    	}

    	/** 
    	 * Устанавливает значения оси абсцисс (время запуска в мксек.) 
    	 */
    	private void setXAxis() {
    		// Sets the X maximum to the measurement duration and rebuilds the X marks for the
    		// known durations; any other duration leaves the X axis with no marks.
    		LineChart chart = signalChart;
    		// задаем диапазон времени запуска 
			int x_max = Data.getMeasureDurationInMcs(data == null ? null : data.item);
    		chart.setMaxX((float)x_max);
    		chart.marksX.removeAll();

			// Marks stop short of the maximum, for example a duration of 3000 gives ticks at 500,
			// 1000, 1500, 2000 and 2500.
			if (x_max == 1000) {
				for (int i = 200; i < 1000; i+=200) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue((float)i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);			
				}
    			return;
			}

			if (x_max == 3000) {
				for (int i = 500; i < 3000; i+=500) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue((float)i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);			
				}
    			return;
			}

			if (x_max == 5000) {
				for (int i = 1000; i < 5000; i+=1000) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue((float)i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);			
				}
    			return;
			}

			if (x_max == 10000) {
				for (int i = 2000; i < 10000; i+=2000) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue((float)i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);			
				}
    			return;
			}

			if (x_max == 20000) {
				for (int i = 5000; i < 20000; i+=5000) {
					Chart.Mark mark = new Chart.Mark();
					mark.setValue((float)i);
					mark.setText(Integer.toString(i));
					chart.marksX.add(mark);			
				}
    			return;
			}
		}
    	
    	/**
    	 * Печать страницы; возвращает число страниц отчета 
    	 */
    	@Override
        protected int print(Graphics g, PageFormat pf, int page, boolean skipped) {
    		
    		/** 
    		 * если аргумент graphics равен null 
    		 * то принудительно устанавливаем
    		 * флаг skipped, чтобы не 
    		 * печатать данные в контекст 
    		 */ 
    		if (g == null) skipped = true;
    		
    		// размеры полезной площади на странице 
    		double w = pf.getImageableWidth();
    		double h = pf.getImageableHeight();
    		// если высота печатной области слишком мала 
    		if (h < minimalHeight) return 0;
    		
    		// g may be null here; the cast of null is allowed, and g2 is used only when skipped is
    		// false, which a null g rules out.
    		Graphics2D g2 = (Graphics2D)g;

            // координаты верхнего левого угла печатной области 
            double y = pf.getImageableY() + HEADER_HEIGHT + SEPARATOR_HEIGHT;
    		
    		// печать содержимого 
    		if (skipped == false) {
    			// рисуем оформление страницы
    			printDecoration(g2, pf, page);
    			// очищаем линии от предыдущих данных 
    			signalLine.removeAllPoints();
    			// Both lines are cleared first, because the same Line objects are refilled on
    			// every repaint and print.
    			markerLine.removeAllPoints();
    			
    			// устанавливаем значения оси абсцисс (время запуска в мксек.) 
    			setXAxis();

    			// Without data, the chart is drawn with its axes only.
    			if (data != null) {
						// выводим пределы оси X 
						signalChart.setMinX(data.range[0]);
						// These limits replace the maximum that setXAxis just set, while the ticks
						// from setXAxis are kept.
						signalChart.setMaxX(data.range[1]);
						short[] signal = data.signal;
						if (signal != null) {
							float deltaX = data.deltaX;
							float kY = data.kY;
							// Sample z is placed at deltaX*z - xOffset; for example, with deltaX 2
							// and xOffset 100, sample 60 lands at 20.
							for (int z = 0, n = signal.length; z < n; z++) {
								signalLine.addPoint(
										new Point2D.Float(deltaX*z-data.xOffset, kY*signal[z]) 
										);
							}
						}
						
						// Two points at the same X, from the bottom to the top of the Y range,
						// draw the marker as a vertical line.
						markerLine.addPoint(
								new Point2D.Float(
										data.x, signalChart.getMinY()
										)
								);

						markerLine.addPoint(
								new Point2D.Float(
										data.x, signalChart.getMaxY()
										)
								);
    			}
    			
    			// The chart sits between the header and footer; for a printable height of 648 its
    			// height is 648 - 34 - 15 - 4, which is 595 points, and its width is 20 points
    			// less than the printable width.
    			signalChart.paint(
    					g2, 
    					(int)pf.getImageableX(), (int)y, 
    					(int)w-20, (int)(pf.getImageableY()+h-y-FOOTER_HEIGHT-SEPARATOR_HEIGHT) 
    			);
    		}

    		// The report always has exactly one page once the height check has passed, whether or
    		// not it was drawn.
    		return 1;
    	}

    	/**
    	 * Рисует декорации страницы отчета 
    	 * @param g графический контекст печати 
    	 * @param pf формат страницы отчета 
    	 * @param page индекс страницы отчета 
    	 */
    	private void printDecoration(Graphics2D g, PageFormat pf, int page) {
    		// The header fills the top 30 points of the printable area and the footer the bottom
    		// 15 points.
    		int x = (int)pf.getImageableX();
    		int y = (int)pf.getImageableY();
    		int w = (int)pf.getImageableWidth();
    		int h = (int)pf.getImageableHeight();

    		printHeader(g, x, y, w, HEADER_HEIGHT, Global.getResourceText(2924));
    		// The zero-based page index becomes a one-based number in the footer.
    		printFooter(g, x, y + h - FOOTER_HEIGHT, w, FOOTER_HEIGHT, page+1);
    	}
    	
    }

    /**
     * Задает данные для вывода на печать 
     */
    public void setData(LocalData data) {
    	// Only stored here; the data is read each time a page is drawn, so the next repaint or
    	// print shows it.
    	this.data = data;
	}

	/**
     * Local data for printing 
     */
    public static class LocalData {
        public short[] signal = null;		// сигнал, который будет выведен на графике 
        public float deltaX = 0F;			// шаг по оси X, мкс (определяет отстояние значений сигнала по оси X)
        public float kY = 0F;				// коэффициент отображения вольтам на экране
        public float x = 0F;				// координата по оси X, на которой будет нарисован маркер
        public float xOffset = 0F;			// сдвиг начала координат

        public float firstLevelK = 0F;		// < коэффициент отображения первого предельного уровня
      	/**
      	 * Its two values become the chart's X minimum and maximum, replacing the measurement
      	 * duration as the maximum.
      	 */
      	float[] range = {0F, 1000F};		// диапазон значений оси X

    	/**
    	 * Passed to Data.getMeasureDurationInMcs to choose the X axis tick layout.
    	 */
    	Data.Item item = null;
    }
}
