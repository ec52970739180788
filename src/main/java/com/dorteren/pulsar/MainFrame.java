/*
 * Builds and runs the main window: a menu bar and toolbar whose entries all route into one
 * dispatcher, a file-name strip, and a tabbed pane of six data panels that is attached only while
 * a data file is open. Creating, opening, closing and saving go through newDataFile, openDataFile,
 * closeDataFile and saveDataFile. These keep the shared Global flags dataFileOpened,
 * dataFileEdited and dataFileName in step with the panels, then call setMenuItemsState. Panel
 * edits reach Global.data through commitData before a save, export, report, read or query.
 * queryData rebuilds Global.query through queryData_accept, and gotoFirstRecord then refreshes the
 * panels. On window close, the recent-file list, window size and settings are written back through
 * Global.save.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;

/**
 * The window owns every menu item, button and panel as a field. Handlers compare event sources by
 * identity against these fields, so each control must stay a single long-lived instance.
 */
public class MainFrame extends JFrame{
	private static final long serialVersionUID = -1671713460244348298L;

	private JPanel mainPanel = new JPanel();
	private JMenuBar menuBar = new JMenuBar();
	private JMenu fileMenu = new JMenu();
	private JMenuItem newMenuItem = new JMenuItem();
	private JMenuItem openMenuItem = new JMenuItem();
	private JMenu reopenMenu = new JMenu();
	private JMenuItem closeMenuItem = new JMenuItem();
	private JMenuItem saveMenuItem = new JMenuItem();
	private JMenuItem exitMenuItem = new JMenuItem();
	private JMenuItem exportToFileMenuItem = new JMenuItem();
	private JMenuItem summaryMenuItem = new JMenuItem();
	private JMenuItem readMenuItem = new JMenuItem();
	private JMenuItem queryMenuItem = new JMenuItem();
	private JMenuItem deleteMenuItem = new JMenuItem();
	private JMenuItem pageMenuItem = new JMenuItem();
	private JMenuItem reportMenuItem = new JMenuItem();
	private JMenu optionsMenu = new JMenu();
	private JMenuItem languageMenuItem = new JMenuItem();
	private JMenu helpMenu = new JMenu();
	private JMenuItem aboutMenuItem = new JMenuItem();
	private JToolBar toolBar = new JToolBar();
	private JButton newButton = new JButton();
	private JButton openButton = new JButton();
	private JButton closeButton = new JButton();
	private JButton saveButton = new JButton();
	private JButton exportToFileButton = new JButton();
	private JButton readButton = new JButton();
	private JButton queryButton = new JButton();
	private JButton deleteButton = new JButton();
	private JButton reportButton = new JButton();
	private JPanel filePanel = new JPanel();
	private JPanel fileNamePanel = new JPanel();
	private JLabel fileNameLabel0 = new JLabel();
	private JLabel fileNameLabel1 = new JLabel();
	private JTabbedPane fileTabbedPane = new JTabbedPane();
	/**
	 * The six data panels share one change callback and one commit/refresh protocol. Their order
	 * here matches the tab order set in createFileTabbedPane, which languageChanged relies on when
	 * it assigns tab titles by index.
	 */
	private DescriptionPanel descriptionPanel = new DescriptionPanel();
	private RPanel rPanel = new RPanel();
	private RoPanel roPanel = new RoPanel();
	private EPanel ePanel = new EPanel();
	private CPanel cPanel = new CPanel();
	private DefectPanel defectPanel = new DefectPanel();

	/**
	 * Recent-file list backing the reopen submenu. It is loaded from Global.mru at startup and
	 * copied back to Global.mru when the window closes.
	 */
	private Mru mru = new Mru();
	
	/**
	 * Wires window events, builds menus and panels, then sizes and centres the frame. Captions
	 * stay empty here; languageChanged fills them in when the window first opens.
	 */
	public MainFrame(){
		// The frame must not close by itself, because windowClosing may need to ask about unsaved
		// changes and can veto the exit.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
				mainFrame_windowClosing(e);
			}
			public void windowOpened(WindowEvent e){
				mainFrame_windowOpened(e);
			}
		});
		
		this.setContentPane(mainPanel);
		
		this.setJMenuBar(menuBar);
		createMenuBar();
		createMainPanel();
		
		this.setIconImage(new ImageIcon(getClass().getResource("/resources/pulsar.gif")).getImage());
		
		// The size comes from the saved settings and may be larger than the current screen, so it
		// is clamped on each axis. For example, a saved 1600x1000 on a 1280x1024 screen becomes
		// 1280x1000.
		setSize(new Dimension(Global.mainFrameWidth, Global.mainFrameHeight));
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	    if(screenSize.getWidth() < getWidth() || screenSize.getHeight() < getHeight()){
	    	int width = screenSize.getWidth() < getWidth()? (int)screenSize.getWidth(): getWidth(); 
	    	int height = screenSize.getHeight() < getHeight()? (int)screenSize.getHeight(): getHeight();
	    	this.setSize(new Dimension(width, height));
	    }
	    // Centres the window on the screen. With the 1280x1000 example on a 1280x1024 screen, the
	    // location is (0, 12).
	    setLocation((int)(screenSize.getWidth() - getWidth()) / 2, (int)(screenSize.getHeight() - getHeight()) / 2);
		
	    // No file is open yet, so this disables every file-dependent action before the window is
	    // shown.
	    setMenuItemsState();
	}
	
	/**
	 * Exits only if closeDataFile agrees. A cancelled or failed save leaves the application
	 * running. Otherwise the window size and recent-file list are stored before Global.save and
	 * System.exit.
	 */
	private void mainFrame_windowClosing(WindowEvent e){
		if(!closeDataFile()){
			return;
		}
		
		Global.mainFrameWidth = getWidth();
		Global.mainFrameHeight = getHeight();
		
		// Copies at most MRU_COUNT menu entries into the persistent slots. For example, with 2
		// entries and MRU_COUNT 5, slots 0-1 receive the paths and slots 2-4 are blanked, so stale
		// names from an earlier session do not survive.
		int n = Global.MRU_COUNT;
		if(mru.getCount() < n){
			n = mru.getCount();
		}
		int i;
		for(i = 0; i < n; i ++){
			Global.mru[i] = mru.getItem(i).getText();
		}
		for(; i < Global.MRU_COUNT; i ++){
			Global.mru[i] = "";
		}
		
		Global.save();
		System.exit(0);
	}
	
	/**
	 * Runs once, on the first display. All captions are applied first, because the startup dialog
	 * and any file opened from it expect a localized interface.
	 */
	private void mainFrame_windowOpened(WindowEvent e) {
		languageChanged();
		
		if(Global.startupDialogEnabled){
			StartupDialog dlg = new StartupDialog(this);
			// The "open last" choice reads mru item 0, so it is disabled when the list is empty.
			// This keeps getItem(0) from being reached with no items.
			if(mru.getCount() == 0){
				dlg.disableOpenLastRadioButton();
			}
			dlg.setVisible(true);
			// Choice 0 opens a file through the chooser, 1 reopens the newest recent file, and 2
			// creates a new file. Any other value leaves the window empty.
			switch(dlg.getChoice()){
			case 0:
				openMenuItem_actionPerformed(null);
				break;
			case 1:
				// Builds a synthetic event whose source is the top recent-file item, so
				// mru_actionPerformed can read the path from the item text just as it does for a
				// real menu click.
				ActionEvent e1 = new ActionEvent(mru.getItem(0), ActionEvent.ACTION_PERFORMED, "");
				mru_actionPerformed(e1);
				break;
			case 2:
				newMenuItem_actionPerformed(null);
				break;
			}
		}
	}
	
	/**
	 * The menu bar border shows only its bottom edge, because the left, right and top edges are
	 * switched off.
	 */
	private void createMenuBar(){
		JMenuBar b = menuBar;
		BzBorder border = new BzBorder();
		border.setOuterBevelType(2);
		border.setInnerBevelType(1);
		border.setLeftEnabled(false);
		border.setRightEnabled(false);
		border.setTopEnabled(false);
		b.setBorder(border);
		b.add(fileMenu);
		b.add(optionsMenu);
		b.add(helpMenu);
		createFileMenu();
		createOptionsMenu();
		createHelpMenu();
		createReopenMenu();
	}
	
	private void createFileMenu(){
		JMenu m = fileMenu;
		m.add(newMenuItem);
		m.add(openMenuItem);
		m.add(reopenMenu);
		m.add(closeMenuItem);
		m.addSeparator();
		m.add(saveMenuItem);
		m.addSeparator();
		m.add(exportToFileMenuItem);
		m.addSeparator();
		m.add(summaryMenuItem);
		m.add(readMenuItem);
		m.addSeparator();
		m.add(queryMenuItem);
		m.add(deleteMenuItem);
		m.addSeparator();
		m.add(pageMenuItem);
		m.add(reportMenuItem);
		m.addSeparator();
		m.add(exitMenuItem);
		// Each item gets its icon and the shared listener. Items that all use the empty icon keep
		// the texts of items with and without icons aligned.
		createMenuItem(newMenuItem, "new.gif");
		createMenuItem(openMenuItem, "open.gif");
		createMenuItem(closeMenuItem, "close.gif");
		createMenuItem(saveMenuItem, "save.gif");
		createMenuItem(exportToFileMenuItem, "excel.gif");
		createMenuItem(summaryMenuItem, "empty.gif");
		createMenuItem(readMenuItem, "read.gif");
		createMenuItem(queryMenuItem, "query.gif");
		createMenuItem(deleteMenuItem, "delete.gif");
		createMenuItem(pageMenuItem, "empty.gif");
		createMenuItem(reportMenuItem, "print.gif");
		createMenuItem(exitMenuItem, "empty.gif");
		
		createMru();
	}
	
	/**
	 * Fills the reopen submenu from the saved slots in order, skipping blank or whitespace-only
	 * slots. Selecting any entry goes to mru_actionPerformed.
	 */
	private void createMru(){
		Mru m = mru;
		m.setMaxCount(Global.MRU_COUNT);
		m.setMenu(reopenMenu);
		
		for(int i = 0; i < Global.MRU_COUNT; i ++){
			String name = Global.mru[i].trim();
			if(name.length() > 0){
				m.add(name);
			}
		}
		
	     m.setActionListener(new ActionListener(){
	    	 public void actionPerformed(ActionEvent e){
	    		 mru_actionPerformed(e);
	    	 }
	     });
	}
	
	/**
	 * The menu item text is the full data file path. The current file is closed first, and a
	 * refused close leaves it open and skips the reopen.
	 */
	private void mru_actionPerformed(ActionEvent e){
		if(!closeDataFile()){
			return;
		}
	     Object o = e.getSource();
	     JMenuItem item = (JMenuItem)o;
	     openDataFile(item.getText());
	}
	
	private void createOptionsMenu(){
		JMenu m = optionsMenu;
		m.add(languageMenuItem);
		// An empty image name means createMenuItem sets no icon and only attaches the listener.
		createMenuItem(languageMenuItem, "");
	}
	
	private void createHelpMenu(){
		JMenu m = helpMenu;
		m.add(aboutMenuItem);
		createMenuItem(aboutMenuItem, "");
	}
	
	private void createReopenMenu(){
		JMenu m = reopenMenu;
		m.setIcon(new ImageIcon(getClass().getResource("/resources/empty.gif")));
	}
	
	/**
	 * Every menu item gets the same listener. Which action runs is decided later in
	 * menuItem_actionPerformed by the event source.
	 */
	private void createMenuItem(JMenuItem menuItem, String imageFileName){
		if(imageFileName.length() > 0){
			ImageIcon i = new ImageIcon(getClass().getResource("/resources/" + imageFileName));
			menuItem.setIcon(i);
		}
		
	     menuItem.addActionListener(new ActionListener(){
	    	 public void actionPerformed(ActionEvent e){
	    		 menuItem_actionPerformed(e);
	    	 }
	     });
	}
	
	/**
	 * The toolbar sits at the top. filePanel fills the centre and later receives the tab pane
	 * whenever a file is opened or created.
	 */
	private void createMainPanel(){
		JPanel p = mainPanel;
		p.setLayout(new BorderLayout());
		p.add(toolBar, BorderLayout.NORTH);
		p.add(filePanel, BorderLayout.CENTER);
		createToolBar();
		createFilePanel();
	}
	
	private void createToolBar(){
		JToolBar t = toolBar;
		// The toolbar is fixed in place. Each button repeats a menu item's icon and is routed
		// through the same dispatcher.
		t.setFloatable(false);
		
		t.add(newButton);
		t.add(openButton);
		t.add(closeButton);
		t.add(saveButton);
		t.addSeparator();
		t.add(exportToFileButton);
		t.addSeparator();
		t.add(readButton);
		t.addSeparator();
		t.add(queryButton);
		t.add(deleteButton);
		t.addSeparator();
		t.add(reportButton);
		
		createToolBarButton(newButton, "new.gif");
		createToolBarButton(openButton, "open.gif");
		createToolBarButton(closeButton, "close.gif");
		createToolBarButton(saveButton, "save.gif");
		createToolBarButton(exportToFileButton, "excel.gif");
		createToolBarButton(readButton, "read.gif");
		createToolBarButton(queryButton, "query.gif");
		createToolBarButton(deleteButton, "delete.gif");
		createToolBarButton(reportButton, "print.gif");
	}
	
	/**
	 * Buttons have icons only. Their tooltips are set from resources in languageChanged and are
	 * the only text they show.
	 */
	private void createToolBarButton(JButton button, String fileName){
		button.setIcon(new ImageIcon(getClass().getResource("/resources/" + fileName)));
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
			     menuItem_actionPerformed(e);
			}	
		});
	}

	/**
	 * Dispatches on the identity of the event source. Toolbar buttons map to the same handlers as
	 * their menu items. The tests are separate ifs, but each source is a distinct object, so at
	 * most one handler runs per event.
	 */
	private void menuItem_actionPerformed(ActionEvent e) {
		Object o = e.getSource();

		if(o == exitMenuItem){
			exitMenuItem_actionPerformed(e);
		}
		if(o == languageMenuItem){
			languageMenuItem_actionPerformed(e);
		}
		if(o == aboutMenuItem){
			aboutMenuItem_actionPerformed(e);
		}
		if(o == pageMenuItem){
			pageMenuItem_actionPerformed(e);
		}
		if(o == summaryMenuItem){
			summaryMenuItem_actionPerformed(e);
		}
		if(o == readMenuItem){
			readMenuItem_actionPerformed(e);
		}
		if(o == queryMenuItem){
			queryMenuItem_actionPerformed(e);
		}
		if(o == deleteMenuItem){
			deleteMenuItem_actionPerformed(e);
		}
		if(o == newMenuItem){
			newMenuItem_actionPerformed(e);
		}
		if(o == openMenuItem){
			openMenuItem_actionPerformed(e);
		}
		if(o == closeMenuItem){
			closeMenuItem_actionPerformed(e);
		}
		if(o == saveMenuItem){
			saveMenuItem_actionPerformed(e);
		}
		if(o == exportToFileMenuItem){
			exportToFileMenuItem_actionPerformed(e);
		}
		if(o == reportMenuItem){
			reportMenuItem_actionPerformed(e);
		}
		if(o == readButton){
			readMenuItem_actionPerformed(e);
		}
		if(o == queryButton){
			queryMenuItem_actionPerformed(e);
		}
		if(o == deleteButton){
			deleteMenuItem_actionPerformed(e);
		}
		if(o == newButton){
			newMenuItem_actionPerformed(e);
		}
		if(o == openButton){
			openMenuItem_actionPerformed(e);
		}
		if(o == closeButton){
			closeMenuItem_actionPerformed(e);
		}
		if(o == saveButton){
			saveMenuItem_actionPerformed(e);
		}
		if(o == exportToFileButton){
			exportToFileMenuItem_actionPerformed(e);
		}
		if(o == reportButton){
			reportMenuItem_actionPerformed(e);
		}
	}

	/**
	 * Sends a WINDOW_CLOSING event to the frame instead of exiting directly. Exit from the menu
	 * therefore follows the same unsaved-changes prompt and settings save as the window's close
	 * box.
	 */
	private void exitMenuItem_actionPerformed(ActionEvent e) {
		WindowEvent winClose = new WindowEvent(this,  WindowEvent.WINDOW_CLOSING);
        this.dispatchEvent(winClose);
	}

	/**
	 * The language dialog is modal. After it returns, the resources are reloaded and every caption
	 * is reapplied, whether or not the language was changed.
	 */
	private void languageMenuItem_actionPerformed(ActionEvent e) {
		LanguageDialog dlg = new LanguageDialog(this);
		dlg.setVisible(true);
		
		Global.languageResource.load();
		languageChanged();
	}
	
	private void aboutMenuItem_actionPerformed(ActionEvent e) {
		AboutDialog dlg = new AboutDialog(this);
		dlg.setVisible(true);
	}
	
	/**
	 * The target tab is captured before commitData so the export follows the tab the user was on.
	 * Pending panel edits are committed so the export sees them.
	 */
	private void exportToFileMenuItem_actionPerformed(ActionEvent e) {
		Component comp = fileTabbedPane.getSelectedComponent();
		commitData();
		
		final JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(Global.getResourceText(1163));
		fc.setApproveButtonText(Global.getResourceText(1168));
		fc.setCurrentDirectory(new File(Global.currentPath));
		fc.setAcceptAllFileFilterUsed(false);
		AllFilesFilter f0 = new AllFilesFilter();
		f0.setDescription(Global.getResourceText(1187));
		TextFileFilter f1 = new TextFileFilter();
		f1.setDescription(Global.getResourceText(1190));
		CsvFileFilter f2 = new CsvFileFilter();
		f2.setDescription(Global.getResourceText(1191));

		// The second filter depends on the tab: the description tab offers text files and the
		// other tabs offer CSV. Excel is always available and is preselected.
		FileFilter filter0 = f1;
		if(comp != descriptionPanel){
			filter0 = f2;
		}
		ExcelFileFilter filter1 = new ExcelFileFilter();
		filter1.setDescription(Global.getResourceText(1189));

		fc.addChoosableFileFilter(f0);
		fc.addChoosableFileFilter(filter0);
		fc.addChoosableFileFilter(filter1);
		fc.setFileFilter(filter1);
		setSaveFileChooserText(fc);
		// A null approve text lets the chooser keep the button text set through
		// setApproveButtonText. setSaveFileChooserText has already replaced the chooser's built-in
		// labels with resource strings.
		int result = fc.showDialog(this, null);
		
		//current directory is stored even if OK button was not pressed
		Global.currentPath = fc.getCurrentDirectory().getAbsolutePath();
		Global.save();

		if(result != JFileChooser.APPROVE_OPTION){
			return;
		}
		File f = fc.getSelectedFile();
		
		// The file type follows the typed extension when it matches the tab's text/CSV filter, or
		// ".xls". Otherwise the selected filter decides and the matching extension is appended.
		// Example: on a non-description tab with the CSV filter selected, "run1" becomes
		// "run1.csv" as CSV_FILE. With the Excel or all-files filter it becomes "run1.xls".
		int fileType = ExportToFileDialog.EXCEL_FILE;
		if(filter0 instanceof TextFileFilter && f.getAbsolutePath().toLowerCase().endsWith(".txt")){
			fileType = ExportToFileDialog.TEXT_FILE;
		}
		else if(filter0 instanceof CsvFileFilter && f.getAbsolutePath().toLowerCase().endsWith(".csv")){
			fileType = ExportToFileDialog.CSV_FILE;
		}
		else if(f.getAbsolutePath().toLowerCase().endsWith(".xls")){
			;
		}
		else{
			if(fc.getFileFilter() == filter0){
				if(filter0 instanceof TextFileFilter){
					fileType = ExportToFileDialog.TEXT_FILE;
					f = new File(f.getAbsolutePath() + ".txt");
				}
				else{
					fileType = ExportToFileDialog.CSV_FILE;
					f = new File(f.getAbsolutePath() + ".csv");
				}
			}
			else{
				f = new File(f.getAbsolutePath() + ".xls");
			}
		}
		
		// Overwrite needs explicit confirmation. Closing the prompt (null value) or picking the
		// second option cancels the export.
		if(f.exists()){
			Object[] options = {Global.getResourceText(1004), Global.getResourceText(1005)};
			JOptionPane pane = new JOptionPane(Global.getResourceText(1178), JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
			JDialog dlg = pane.createDialog(this, Global.getResourceText(1100));
			dlg.setVisible(true);
			Object sel = pane.getValue();
			if(sel == null){
				return;
			}
			if(!options[0].equals(sel)){
				return;
			}
		}
		
		// The export dialog gets the final path, the type and a code for the selected tab. The tab
		// code is set by a chain of identity tests, and only one of them can match.
		ExportToFileDialog dlg = new ExportToFileDialog(this);
		dlg.setFileName(f.getAbsolutePath());
		if(fileType == ExportToFileDialog.EXCEL_FILE){
			dlg.setFileType(ExportToFileDialog.EXCEL_FILE);
		}
		else if(fileType == ExportToFileDialog.TEXT_FILE){
			dlg.setFileType(ExportToFileDialog.TEXT_FILE);
		}
		else if(fileType == ExportToFileDialog.CSV_FILE){
			dlg.setFileType(ExportToFileDialog.CSV_FILE);
		}
		if(comp == descriptionPanel){
			dlg.setWhat(Global.DESCRIPTION);
		}
		if(comp == rPanel){
			dlg.setWhat(Global.R);
		}
		if(comp == roPanel){
			dlg.setWhat(Global.RO);
		}
		if(comp == ePanel){
			dlg.setWhat(Global.E);
		}
		if(comp == cPanel){
			dlg.setWhat(Global.C);
		}
		if(comp == defectPanel){
			dlg.setWhat(Global.DEFECT);
		}
		
		boolean signalTableEnabled = false;
		
		// Only the table-based tabs ask what to include. Cancelling that dialog aborts the export,
		// while the description tab always exports with the signal table off.
		if(comp != descriptionPanel){
			ExcelContentsDialog dlg1 = new ExcelContentsDialog(this);
			dlg1.setVisible(true);
			if(!dlg1.isOk()){
				return;
			}
			signalTableEnabled = dlg1.isSignalTableEnabled();
		}
		
		dlg.setSignalTableEnabled(signalTableEnabled);
		dlg.setVisible(true);
	}
	
	/**
	 * For tabs other than description, asks which parts to include in the report first; cancelling
	 * stops before any data is committed. The preview then receives those flags and the selected
	 * tab code.
	 */
	private void reportMenuItem_actionPerformed(ActionEvent e) {
		Component comp = fileTabbedPane.getSelectedComponent();
		boolean signalTableEnabled = false;
		boolean signalChartEnabled = false;
		boolean newPageEnabled = false;
		
		if(comp != descriptionPanel){
			ReportContentsDialog dlgContents = new ReportContentsDialog(this);
			dlgContents.setVisible(true);
			if(!dlgContents.isOk()){
				return;
			}
			signalTableEnabled = dlgContents.isSignalTableEnabled();
			signalChartEnabled = dlgContents.isSignalChartEnabled();
			newPageEnabled = dlgContents.isNewPageEnabled();
		}
		
		commitData();

		ReportPreviewDialog dlg = new ReportPreviewDialog(this);
		dlg.setSignalTableEnabled(signalTableEnabled);
		dlg.setSignalChartEnabled(signalChartEnabled);
		dlg.setNewPageEnabled(newPageEnabled);
		
		if(comp == descriptionPanel){
			dlg.setWhat(Global.DESCRIPTION);
		}
		if(comp == rPanel){
			dlg.setWhat(Global.R);
		}
		if(comp == roPanel){
			dlg.setWhat(Global.RO);
		}
		if(comp == ePanel){
			dlg.setWhat(Global.E);
		}
		if(comp == cPanel){
			dlg.setWhat(Global.C);
		}
		if(comp == defectPanel){
			dlg.setWhat(Global.DEFECT);
		}
		
		// Any exception while showing the preview is caught and reported as an error dialog, so a
		// failed report does not propagate into the event thread.
		try{
			dlg.setVisible(true);
		}
		catch(Exception e1){
			Object[] options = {Global.getResourceText(1006)};
			JOptionPane pane = new JOptionPane(Global.getResourceText(2923), JOptionPane.ERROR_MESSAGE, 
					JOptionPane.DEFAULT_OPTION, null, options, options[0]);
			JDialog dlg1 = pane.createDialog(this, Global.getResourceText(2922));
			dlg1.setVisible(true);
		}
	}

	/**
	 * PrinterJob.pageDialog returns the same PageFormat object when the user cancels. The identity
	 * test therefore saves settings only when a new format was accepted.
	 */
	private void pageMenuItem_actionPerformed(ActionEvent e) {
	    PrinterJob job = PrinterJob.getPrinterJob();
	    PageFormat pf = job.pageDialog(Global.getPageFormat());
	    if(pf != Global.getPageFormat()){
	    	Global.setPageFormat(pf);
	    	Global.save();
	    }
	}

	private void summaryMenuItem_actionPerformed(ActionEvent e) {
		SummaryDialog dlg = new SummaryDialog(this);
		dlg.setVisible(true);
	}

	/**
	 * Commits pending edits, then zeroes the added/matched/read counters for all five record
	 * kinds, so the read dialog starts counting from zero.
	 */
	private void readMenuItem_actionPerformed(ActionEvent e) {
		commitData();
		Global.rAdded = 0; 
		Global.rMatched = 0;
		Global.rRead = 0;
		
		Global.roAdded = 0;
		Global.roMatched = 0;
		Global.roRead = 0;

		Global.eAdded = 0;
		Global.eMatched = 0;
		Global.eRead = 0;

		Global.cAdded = 0;
		Global.cMatched = 0;
		Global.cRead = 0;

		Global.defectAdded = 0;
		Global.defectMatched = 0;
		Global.defectRead = 0;
		
		// The dialog opens its connection when constructed. If that fails, only an error is shown
		// and the dialog is never displayed.
		ReadDialog dlg = new ReadDialog(this);
		if(!dlg.isConnectionOpened()){
			Object[] options = {Global.getResourceText(1006)};
			JOptionPane pane = new JOptionPane(Global.getResourceText(2102), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
			JDialog dlg1 = pane.createDialog(this, Global.getResourceText(2101));
			dlg1.setVisible(true);
			
			return;
		}
		dlg.setVisible(true);
		
		// When the read does not finish, the dialog's error code picks the message and the method
		// returns without touching the query or the edited flag.
		if(!dlg.isJobDone()){
			JOptionPane pane = null;
			Object[] options = {Global.getResourceText(1006)};
			// WRONG_DEVICE and WRONG_VERSION share one message, USER_ABORT shows none, and any other
			// code gets the generic message.
			switch(dlg.getError()){
			case ReadDialog.WRONG_DEVICE:
			case ReadDialog.WRONG_VERSION:
				pane = new JOptionPane(Global.getResourceText(2108), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, 
						null, options, options[0]);
				JDialog dlg2 = pane.createDialog(this, Global.getResourceText(2107));
				dlg2.setVisible(true);
				break;
			case ReadDialog.WRONG_MODEL:
				pane = new JOptionPane(Global.getResourceText(2110), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, 
						null, options, options[0]);
				JDialog dlg3 = pane.createDialog(this, Global.getResourceText(2109));
				dlg3.setVisible(true);
				break;
			case ReadDialog.USER_ABORT:
				break;
			case ReadDialog.DATA_CHANGED_ERROR:
				pane = new JOptionPane(Global.getResourceText(2106), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, 
						null, options, options[0]);
				JDialog dlg5 = pane.createDialog(this, Global.getResourceText(2105));
				dlg5.setVisible(true);
				break;
			default:
				pane = new JOptionPane(Global.getResourceText(2104), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, 
						null, options, options[0]);
				JDialog dlg4 = pane.createDialog(this, Global.getResourceText(2103));
				dlg4.setVisible(true);
				break;
			}
			return;
		}
		// After a successful read, the query and panels are rebuilt, the file is marked edited,
		// and the summary dialog is opened through doClick. doClick goes through the normal action
		// listener path.
		queryData();
		gotoFirstRecord();
		dataChanged();
		summaryMenuItem.doClick();
	}

	/**
	 * Settings changed in the query dialog take effect only when it returns OK. The panels are
	 * then committed, re-queried and reset to their first record.
	 */
	private void queryMenuItem_actionPerformed(ActionEvent e) {
		QueryDialog dlg = new QueryDialog(this);
		dlg.setVisible(true);
		if(dlg.isOk()){
			commitData();
			queryData();
			gotoFirstRecord();
			dataChanged();
		}
	}
	
	/**
	 * Asks before deleting from the selected tab. The second option is the default, so pressing
	 * Enter does not delete, and closing the prompt (null) also cancels.
	 */
	private void deleteMenuItem_actionPerformed(ActionEvent e) {
		Object[] options = {Global.getResourceText(1004), Global.getResourceText(1005)};
		JOptionPane pane = new JOptionPane(Global.getResourceText(1182), JOptionPane.QUESTION_MESSAGE, 
				JOptionPane.DEFAULT_OPTION, null, options, options[1]);
		JDialog dlg = pane.createDialog(this, Global.getResourceText(1181));
		dlg.setVisible(true);
		Object sel = pane.getValue();
		if(sel == null){
			return;
		}
		if(!sel.toString().equals(options[0])){
			return;
		}
		// Each panel's delete acts on its own current record or selection. Only the panel whose
		// tab is selected is called.
		Component comp = fileTabbedPane.getSelectedComponent();
		if(comp == descriptionPanel){
			descriptionPanel.delete();
		}
		if(comp == rPanel){
			rPanel.delete();
		}
		if(comp == roPanel){
			roPanel.delete();
		}
		if(comp == ePanel){
			ePanel.delete();
		}
		if(comp == cPanel){
			cPanel.delete();
		}
		if(comp == defectPanel){
			defectPanel.delete();
		}
	}
	
	/**
	 * Offers a generated default name in the current directory. On approval, closes the open file
	 * and creates the new one, removing any existing files under the derived names first.
	 */
	private void newMenuItem_actionPerformed(ActionEvent e) {
		final JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(Global.getResourceText(1211));
		fc.setApproveButtonText(Global.getResourceText(1211));
		fc.setCurrentDirectory(new File(Global.currentPath));
		fc.setAcceptAllFileFilterUsed(false);
		fc.setSelectedFile(new File(Global.generateNewDataFileName()));
		AllFilesFilter filter0 = new AllFilesFilter();
		filter0.setDescription(Global.getResourceText(1160));
		DataFileFilter filter1 = new DataFileFilter();
		filter1.setDescription(Global.getResourceText(1159));
		fc.addChoosableFileFilter(filter0);
		fc.addChoosableFileFilter(filter1);
		setOpenFileChooserText(fc);
		int result = fc.showDialog(this, null);
		
		//new data file directory is set even if OK button was not pressed
		Global.currentPath = fc.getCurrentDirectory().getAbsolutePath();
		Global.save();

		if(result != JFileChooser.APPROVE_OPTION){
			return;
		}
		
		// The open file is closed before existing target files are checked. Backing out of a later
		// prompt therefore leaves no file open.
		if(!closeDataFile()){
			return;
		}
		
		// The chosen path is turned into the data file's XML name and its companion binary name.
		// Both are checked, because creating the file needs both to be free.
		String xmlFileName = Data.getXmlFileName(fc.getSelectedFile().getAbsolutePath()); 
		String fileName = Data.getXmlFileName(xmlFileName);
		String binFileName = Data.getBinFileName(xmlFileName); 
		File xmlFile = new File(fileName);
		File binFile = new File(binFileName);
		File[] f = {xmlFile, binFile};

		boolean err = false;
		// Each existing target file needs its own confirmation. Declining or closing any prompt
		// returns at once, and a failed or throwing delete sets err so creation is skipped.
		for(int i = 0; i < f.length; i ++){
			if(!f[i].exists()){
				continue;
			}
			
			Object[] options = {Global.getResourceText(1004), Global.getResourceText(1005)};
			JOptionPane pane = new JOptionPane(Global.getResourceText(1208) + " " + f[i].getAbsolutePath() + "\n" + Global.getResourceText(1209)
				+ "\n" + Global.getResourceText(1210), JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
			JDialog dlg = pane.createDialog(this, Global.getResourceText(1158));
			dlg.setVisible(true);
			Object sel = pane.getValue();
			if(sel == null){
				return;
			}
			if(!options[0].equals(sel)){
				return;
			}
			try{
				if(!f[i].delete()){
					err = true;
				}
			}
			catch(Exception err2){
				err = true;
			}
		}
		// newDataFile runs only if every delete succeeded. Any failure from either stage ends in
		// the same error dialog.
		if(!err){
			err = !newDataFile(xmlFileName);
		}
		if(err){
			Object[] options = {Global.getResourceText(1002)};
			JOptionPane pane = new JOptionPane(Global.getResourceText(1212), JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
			JDialog dlg = pane.createDialog(this, Global.getResourceText(1213));
			dlg.setVisible(true);
		}
	}

	/**
	 * Closes the current file only after a path is approved, then opens it.
	 */
	private void openMenuItem_actionPerformed(ActionEvent e){
		final JFileChooser fc = new JFileChooser();
		fc.setDialogTitle(Global.getResourceText(1162));
		fc.setApproveButtonText(Global.getResourceText(1164));
		fc.setCurrentDirectory(new File(Global.currentPath));
		fc.setAcceptAllFileFilterUsed(false);
		AllFilesFilter filter0 = new AllFilesFilter();
		filter0.setDescription(Global.getResourceText(1160));
		fc.addChoosableFileFilter(filter0);
		DataFileFilter filter1 = new DataFileFilter();
		filter1.setDescription(Global.getResourceText(1159));
		fc.addChoosableFileFilter(filter1);
		setOpenFileChooserText(fc);
		int result = fc.showDialog(this, null);
		
		//new data file directory is set even if OK button was not pressed
		Global.currentPath = fc.getCurrentDirectory().getAbsolutePath();
		Global.save();

		if(result != JFileChooser.APPROVE_OPTION){
			return;
		}
		
		if(!closeDataFile()){
			return;
		}
		
		File f = fc.getSelectedFile();
		String name = f.getAbsolutePath();
		// Appends ".xml" only when the selection is not an existing file and lacks that extension.
		// For example, a typed "run1" that does not exist becomes "run1.xml", while an existing
		// "run1.dat" is opened unchanged.
		if(!f.isFile() && !name.toLowerCase().endsWith(".xml")){
			name += ".xml";
		}
		
		openDataFile(name);
	}
	
	/**
	 * Walks the chooser's component tree and replaces the look-and-feel's built-in English
	 * captions with resource texts. Labels are matched by prefix or suffix and the Cancel button
	 * by its text.
	 */
	private void setOpenFileChooserText(Component c){
		// JLabel and JButton are themselves Containers, so they must be tested before the
		// Container branch. Otherwise they would only be recursed into and never relabelled.
		if(c instanceof JLabel){
			JLabel l = (JLabel)c;
			String text = l.getText();
			if(text != null){
				if(text.startsWith("File ")){
					l.setText(Global.getResourceText(1165));
				}
				if(text.startsWith("Files")){
					l.setText(Global.getResourceText(1166));
				}
				if(text.endsWith("In:")){
					l.setText(Global.getResourceText(1167));
				}
			}
			return;
		}
		if(c instanceof JButton){
			JButton b = (JButton)c;
			String text = b.getText();
			if(text != null && text.equalsIgnoreCase("Cancel")){
				b.setText(Global.getResourceText(1001));
			}
			b.setToolTipText(null);
			return;
		}
		// Recursion covers nested panels of any depth. Children are visited from last to first,
		// which does not change the result because each leaf is handled on its own.
		if(c instanceof Container){
			Container cont = (Container)c;
			for(int i = cont.getComponentCount() - 1; i >= 0; i --){
				setOpenFileChooserText(cont.getComponent(i));
			}
			return;
		}
	}

	/**
	 * The result is ignored. A refused close simply leaves the file open.
	 */
	private void closeMenuItem_actionPerformed(ActionEvent e) {
		closeDataFile();
	}
	
	private void saveMenuItem_actionPerformed(ActionEvent e) {
		saveDataFile();
	}
	
	/**
	 * Same traversal and replacements as setOpenFileChooserText. It is applied to the export
	 * chooser.
	 */
	private void setSaveFileChooserText(Component c){
		if(c instanceof JLabel){
			JLabel l = (JLabel)c;
			String text = l.getText();
			if(text != null){
				if(text.startsWith("File ")){
					l.setText(Global.getResourceText(1165));
				}
				if(text.startsWith("Files")){
					l.setText(Global.getResourceText(1166));
				}
				if(text.endsWith("In:")){
					l.setText(Global.getResourceText(1167));
				}
			}
			return;
		}
		if(c instanceof JButton){
			JButton b = (JButton)c;
			String text = b.getText();
			if(text != null && text.equalsIgnoreCase("Cancel")){
				b.setText(Global.getResourceText(1001));
			}
			b.setToolTipText(null);
			return;
		}
		if(c instanceof Container){
			Container cont = (Container)c;
			for(int i = cont.getComponentCount() - 1; i >= 0; i --){
				setSaveFileChooserText(cont.getComponent(i));
			}
			return;
		}
	}
	
	/**
	 * Derives every enable state from the two Global flags. Save needs an open file with unsaved
	 * edits. New, open, summary, page setup, language, about and exit are not touched here and
	 * stay enabled.
	 */
	private void setMenuItemsState(){
		boolean open = Global.dataFileOpened;
		boolean edited = Global.dataFileEdited;
		
		closeMenuItem.setEnabled(open);
		saveMenuItem.setEnabled(open && edited);
		exportToFileMenuItem.setEnabled(open);
		readMenuItem.setEnabled(open);
		queryMenuItem.setEnabled(open);
		deleteMenuItem.setEnabled(open);
		reportMenuItem.setEnabled(open);
		
		closeButton.setEnabled(open);
		saveButton.setEnabled(open && edited);
		exportToFileButton.setEnabled(open);
		readButton.setEnabled(open);
		queryButton.setEnabled(open);
		deleteButton.setEnabled(open);
		reportButton.setEnabled(open);
	}
	
	/**
	 * Reapplies all user-visible text from the current language resources, including tooltips, tab
	 * titles, each panel's own texts, the empty-list placeholder of the recent-file menu and the
	 * signal window if it exists.
	 */
	private void languageChanged(){
		setTitle(Global.getResourceText(1158));

		setMenuText(fileMenu, 1100);
		setMenuText(optionsMenu, 1102);
		setMenuText(helpMenu, 1104);
		setMenuText(reopenMenu, 1150);
		
		setMenuItemText(exitMenuItem, 1112);
		setMenuItemText(languageMenuItem, 1108);
		setMenuItemText(aboutMenuItem, 1110);
		setMenuItemText(newMenuItem, 1116);
		setMenuItemText(openMenuItem, 1118);
		setMenuItemText(closeMenuItem, 1120);
		setMenuItemText(saveMenuItem, 1122);
		setMenuItemText(exportToFileMenuItem, 1124);
		setMenuItemText(summaryMenuItem, 1126);
		setMenuItemText(readMenuItem, 1128);
		setMenuItemText(queryMenuItem, 1130);
		setMenuItemText(deleteMenuItem, 1132);
		setMenuItemText(pageMenuItem, 1134);
		setMenuItemText(reportMenuItem, 1136);
		
		newButton.setToolTipText(Global.getResourceText(1147));
		openButton.setToolTipText(Global.getResourceText(1146));
		closeButton.setToolTipText(Global.getResourceText(1145));
		saveButton.setToolTipText(Global.getResourceText(1144));
		exportToFileButton.setToolTipText(Global.getResourceText(1143));
		readButton.setToolTipText(Global.getResourceText(1142));
		queryButton.setToolTipText(Global.getResourceText(1141));
		deleteButton.setToolTipText(Global.getResourceText(1140));
		reportButton.setToolTipText(Global.getResourceText(1139));
		
		// Tab titles use consecutive ids starting at 1152 in tab order. With six tabs, ids 1152 to
		// 1157 are read, so adding or reordering tabs shifts which text each tab gets.
		for(int i = 0; i < fileTabbedPane.getTabCount(); i ++){
			fileTabbedPane.setTitleAt(i, Global.getResourceText(1152 + i));
		}

		descriptionPanel.languageChanged();
		rPanel.languageChanged();
		roPanel.languageChanged();
		ePanel.languageChanged();
		cPanel.languageChanged();
		defectPanel.languageChanged();
		
		mru.setEmptyMenuItemText(Global.getResourceText(1177));
		fileNameLabel0.setText(Global.getResourceText(1180));
		
		if(Global.signalFrame != null){
			Global.signalFrame.languageChanged();
		}
	}
	
	/**
	 * Shows Global.dataFileName, which closeDataFile resets to empty, so the label is blank while
	 * no file is open.
	 */
	private void setFileNameLabel(){
		fileNameLabel1.setText(Global.dataFileName);
	}
	
	/**
	 * Each caption id is followed by an id holding its mnemonic. Only the first character is used,
	 * and an empty string leaves the mnemonic unset.
	 */
	private void setMenuText(JMenu m, int resourceId){
		m.setText(Global.getResourceText(resourceId));
		String s = Global.getResourceText(resourceId + 1);
		if(s.length() > 0){
			m.setMnemonic(s.charAt(0));
		}
	}
	
	private void setMenuItemText(JMenuItem m, int resourceId){
		m.setText(Global.getResourceText(resourceId));
		String s = Global.getResourceText(resourceId + 1);
		if(s.length() > 0){
			m.setMnemonic(s.charAt(0));
		}
	}
	
	/**
	 * filePanel initially holds only the file-name strip. The tab pane is built here but added to
	 * the panel only when a file is opened or created.
	 */
	private void createFilePanel(){
		JPanel p = filePanel;
		BzBorder border0 = new BzBorder();
		border0.setOuterBevelType(2);
		EmptyBorder border1 = new EmptyBorder(0, 0, 0, 0);
		p.setBorder(BorderFactory.createCompoundBorder(border0, border1));
		p.setLayout(new BorderLayout());
		p.add(fileNamePanel, BorderLayout.NORTH);
		createFileNamePanel();
		createFileTabbedPane();
	}
	
	/**
	 * The left label holds the localized caption set in languageChanged. The centre label holds
	 * the open file's path.
	 */
	private void createFileNamePanel(){
		JPanel p = fileNamePanel;

		BzBorder border0 = new BzBorder();
		border0.setOuterBevelType(1);
		border0.setLeftEnabled(false);
		border0.setRightEnabled(false);
		EmptyBorder border1 = new EmptyBorder(2, 2, 2, 2);
		p.setBorder(new CompoundBorder(border0, border1));
		p.setLayout(new BorderLayout());
		p.add(fileNameLabel0, BorderLayout.WEST);
		p.add(fileNameLabel1, BorderLayout.CENTER);
		
		createFileNameLabel(fileNameLabel0);
		createFileNameLabel(fileNameLabel1);
	}
	
	private void createFileNameLabel(JLabel l){
		l.setFont(new Font("SansSerif", Font.PLAIN, 11));
		l.setOpaque(true);
		l.setBackground(Color.BLACK);
		l.setForeground(Color.WHITE);
	}
	
	/**
	 * Tabs start with empty titles, which languageChanged fills later. One shared Changeable sends
	 * edits from every panel into dataChanged, and tab switches tell the panels which one is
	 * active.
	 */
	private void createFileTabbedPane(){
		JTabbedPane p = fileTabbedPane;
		p.setTabPlacement(JTabbedPane.LEFT);
		p.addTab("", descriptionPanel);
		p.addTab("", rPanel);
		p.addTab("", roPanel);
		p.addTab("", ePanel);
		p.addTab("", cPanel);
		p.addTab("", defectPanel);
		
		Changeable c = new Changeable(){
			@Override
			public void changed(){
				dataChanged();
			}};
		descriptionPanel.setOnChange(c);
		rPanel.setOnChange(c);
		roPanel.setOnChange(c);
		ePanel.setOnChange(c);
		cPanel.setOnChange(c);
		defectPanel.setOnChange(c);
		
		p.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				fileTabbedPane_stateChanged(e);
			}
		});
	}
	
	/**
	 * Only the first change after opening or saving flips the flags and refreshes the menus. Later
	 * calls find dataFileEdited already true and do nothing.
	 */
	private void dataChanged(){
		if(!Global.dataFileEdited){
			Global.dataFileOpened = true;
			Global.dataFileEdited = true;
			setMenuItemsState();
		}
	}

	/**
	 * The description panel is not told about activation. Each of the other five panels learns
	 * whether it is now the selected tab.
	 */
	private void fileTabbedPane_stateChanged(ChangeEvent e){
		Object source = fileTabbedPane.getSelectedComponent();
		rPanel.activated(source == rPanel);
		roPanel.activated(source == roPanel);
		ePanel.activated(source == ePanel);
		cPanel.activated(source == cPanel);
		defectPanel.activated(source == defectPanel);
	}

	/**
	 * Creates the data files through Global.data. The new file starts marked edited, so Save is
	 * enabled at once, and its read counters are zeroed. On failure, returns false before any
	 * state changes.
	 */
	private boolean newDataFile(String name){
		Data d = Global.data;
		if(!d.create(name)){
			return false;
		}
		Global.dataFileOpened = true;
		Global.dataFileEdited = true;
		Global.dataFileName = name;
		Global.rAdded = 0; 
		Global.rMatched = 0;
		Global.rRead = 0;
		
		Global.roAdded = 0;
		Global.roMatched = 0;
		Global.roRead = 0;

		Global.eAdded = 0;
		Global.eMatched = 0;
		Global.eRead = 0;

		Global.cAdded = 0;
		Global.cMatched = 0;
		Global.cRead = 0;

		Global.defectAdded = 0;
		Global.defectMatched = 0;
		Global.defectRead = 0;
		
		queryData();
		gotoFirstRecord();
		setFileNameLabel();
		
		// Adding without a constraint puts the tab pane in the BorderLayout centre. validate is
		// needed because the panel's contents changed after it was shown.
		filePanel.add(fileTabbedPane);
		filePanel.validate();
		filePanel.repaint();
		
		setMenuItemsState();
		return true;
	}
	
	/**
	 * Loads the file into Global.data. On failure, shows an error naming the path and returns
	 * false with the window state unchanged. On success, attaches the panels, rebuilds the query
	 * and marks the file open and unedited.
	 */
	private boolean openDataFile(String name){
		Data d = Global.data;
		if(!d.load(name)){
			Object[] options = {Global.getResourceText(1002)};
			JOptionPane pane = new JOptionPane(Global.getResourceText(1176) + name + ".", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, 
					null, options, options[0]);
			JDialog dlg = pane.createDialog(this, Global.getResourceText(1175));
			dlg.setVisible(true);
			
			return false;
		}
		
		filePanel.add(fileTabbedPane);
		filePanel.validate();
		filePanel.repaint();

		//check if file name is already in mru, remove 
		for(int i = mru.getCount() - 1; i >= 0; i --){
	    	JMenuItem item = mru.getItem(i);
	    	String s = item.getText();
	    	if(s.equals(name)){
	    		mru.remove(item);
	    	}
		}
		
		// The path was taken out of the recent-file list above; closeDataFile puts it back on top
		// when the file is closed. The query is built and the panels reset before the open flags
		// are set.
		queryData();
		gotoFirstRecord();
		
		Global.dataFileOpened = true;
		Global.dataFileEdited = false;
		Global.dataFileName = name;
		Global.rAdded = 0; 
		Global.rMatched = 0;
		Global.rRead = 0;
		
		Global.roAdded = 0;
		Global.roMatched = 0;
		Global.roRead = 0;

		Global.eAdded = 0;
		Global.eMatched = 0;
		Global.eRead = 0;

		Global.cAdded = 0;
		Global.cMatched = 0;
		Global.cRead = 0;

		Global.defectAdded = 0;
		Global.defectMatched = 0;
		Global.defectRead = 0;
		
		setFileNameLabel();
		setMenuItemsState();
		
		return true;
	}
	
	/**
	 * Returns true when no file is open, or after a close with or without saving. Returns false
	 * when the user cancels or the save fails, and callers then abandon what they were doing.
	 */
	private boolean closeDataFile(){
		if(!Global.dataFileOpened){
			return true;
		}

		// sel stays -1 unless the first or second option is picked, so closing the prompt through
		// the title bar counts as cancel.
		int sel = -1;
		if(Global.dataFileEdited){
			Object[] options = {Global.getResourceText(1004), Global.getResourceText(1005), Global.getResourceText(1001)};
			JOptionPane pane = new JOptionPane(Global.getResourceText(1173), JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
			JDialog dlg = pane.createDialog(this, Global.getResourceText(1158));
			dlg.setVisible(true);
			Object o = pane.getValue();
			if(o != null){
				if(options[0].equals(o)){
					sel = JOptionPane.YES_OPTION;
				}
				if(options[1].equals(o)){
					sel = JOptionPane.NO_OPTION;
				}
			}
			// A successful save falls through from YES into the NO case's break and then closes. A
			// failed save aborts the close.
			switch(sel){
			case JOptionPane.YES_OPTION: //save and close
				if(!saveDataFile()){
					return false;
				}
			case JOptionPane.NO_OPTION: //close without saving
				break;
			default: //cancel close
				return false;
			}
		}
		// Drops the bin rows added since the last save and the queued deletions.
		Global.data.close();
		
		// The panels are cleared after Global.data is closed, so they hold nothing from the old
		// file.
		descriptionPanel.clear();
		rPanel.clear();
		roPanel.clear();
		ePanel.clear();
		cPanel.clear();
		defectPanel.clear();
		
		//check if file name is already in mru, remove 
		for(int i = mru.getCount() - 1; i >= 0; i --){
	    	JMenuItem item = mru.getItem(i);
	    	String s = item.getText();
	    	if(s.equals(Global.dataFileName)){
	    		mru.remove(item);
	    	}
		}
		//put file name to top of list
		mru.addToTop(Global.dataFileName);
		
		// The closed path has just been moved to the top of the recent-file list. It must be read
		// before dataFileName is cleared here.
		Global.dataFileEdited = false;
		Global.dataFileOpened = false;
		Global.dataFileName = "";
		
		setFileNameLabel();
		
		// The signal window is hidden, not disposed, and it stays available for the next file.
		if(Global.signalFrame != null){
			Global.signalFrame.setVisible(false);
		}
		
		// Removing the tab pane leaves only the file-name strip, matching the layout before any
		// file was opened.
		filePanel.remove(fileTabbedPane);
		filePanel.repaint();
		
		setMenuItemsState();

		return true;
	}
	
	/**
	 * Commits panel edits first so the save includes them. On success, clears the edited flag and
	 * disables Save. On failure, shows an error with the file name and returns false, and
	 * closeDataFile treats that as cancel.
	 */
	private boolean saveDataFile(){
		commitData();
		Data d = Global.data;
		if(d.save()){
			Global.dataFileEdited = false;
			setMenuItemsState();
			return true;
		}
		Object[] options = {Global.getResourceText(1002)};
		JOptionPane pane = new JOptionPane(Global.getResourceText(1174) + Global.dataFileName + ".", JOptionPane.ERROR_MESSAGE, JOptionPane.DEFAULT_OPTION, 
				null, options, options[0]);
		JDialog dlg = pane.createDialog(this, Global.getResourceText(1175));
		dlg.setVisible(true);
		
		return false;
	}
	
	/**
	 * Each panel writes its pending edits into the shared data before anything reads it.
	 */
	private void commitData(){
		descriptionPanel.commitData();
		rPanel.commitData();
		roPanel.commitData();
		ePanel.commitData();
		cPanel.commitData();
		defectPanel.commitData();
	}
	
	/**
	 * Every panel is first told that the data changed, and only then moved to its first record.
	 * The records must be refreshed from the new query before they are positioned.
	 */
	private void gotoFirstRecord(){
		descriptionPanel.dataChanged();
		rPanel.dataChanged();
		roPanel.dataChanged();
		ePanel.dataChanged();
		cPanel.dataChanged();
		defectPanel.dataChanged();
		
		descriptionPanel.gotoFirstRecord();
		rPanel.gotoFirstRecord();
		roPanel.gotoFirstRecord();
		ePanel.gotoFirstRecord();
		cPanel.gotoFirstRecord();
		defectPanel.gotoFirstRecord();
	}

	/**
	 * Same two-step refresh as gotoFirstRecord, but positions each panel on its last record.
	 */
	private void gotoLastRecord(){
		descriptionPanel.dataChanged();
		rPanel.dataChanged();
		roPanel.dataChanged();
		ePanel.dataChanged();
		cPanel.dataChanged();
		defectPanel.dataChanged();
		
		descriptionPanel.gotoLastRecord();
		rPanel.gotoLastRecord();
		roPanel.gotoLastRecord();
		ePanel.gotoLastRecord();
		cPanel.gotoLastRecord();
		defectPanel.gotoLastRecord();
	}

	/**
	 * Rebuilds Global.query from Global.data, keeping the items that queryData_accept passes. It
	 * must run after any change to the filter settings or the data.
	 */
	public void queryData(){
		Global.query = Global.data.makeQuery(new Data.Filterable(){
			@Override
			public boolean accept(Object o){
				return queryData_accept(o);
			}
		});
	}

	/**
	 * An item passes when it meets every enabled filter. The date filter applies a half-open range
	 * dateFrom <= date < dateTo. The time-of-day filter works the same way on seconds since
	 * midnight, without regard to the date.
	 */
	public boolean queryData_accept(Object o){
		boolean queryAccept = true;
		Data.Item item = (Data.Item)o;

		if(Global.calendarFilterEnabled){
			GregorianCalendar d = item.date;

			if(Global.dateFrom != null){
				if(d.getTime().compareTo(Global.dateFrom.getTime()) < 0){
					queryAccept = false;
				}
			}
			if(Global.dateTo != null){
				if(d.getTime().compareTo(Global.dateTo.getTime()) >= 0){
					queryAccept = false;
				}
			}
			
			// Time of day in seconds, for example 13:45:30 gives 13*3600 + 45*60 + 30 = 49530.
			// With timeFrom 08:00:00 (28800) and timeTo 17:00:00 (61200), the item is accepted
			// because 28800 <= 49530 < 61200.
			int t1 = d.get(Calendar.HOUR_OF_DAY) * 3600 + d.get(Calendar.MINUTE) * 60 + d.get(Calendar.SECOND);
			if(Global.timeFrom != null){
				int t2 = Global.timeFrom.get(Calendar.HOUR_OF_DAY) * 3600 + Global.timeFrom.get(Calendar.MINUTE) * 60 + Global.timeFrom.get(Calendar.SECOND);
				if(t2 > t1){
					queryAccept = false;
				}
			}
			if(Global.timeTo != null){
				int t2 = Global.timeTo.get(Calendar.HOUR_OF_DAY) * 3600 + Global.timeTo.get(Calendar.MINUTE) * 60 + Global.timeTo.get(Calendar.SECOND);
				if(t2 <= t1){
					queryAccept = false;
				}
			}
		}
		
		// Runs only for items still accepted. It rejects by default and accepts only if the item's
		// material code is found in the material list and that entry is checked.
		if(Global.materialFilterEnabled && queryAccept){
			queryAccept = false;
			int m = -1;
			String s = Global.languageResource.getLanguage();
			// The language name picks which of the item's two material codes is compared. For any
			// other language, m stays -1 and is passed to find unchanged.
			if(s.equalsIgnoreCase("russian")){
				m = item.materialRus;
			}
			if(s.equalsIgnoreCase("english")){
				m = item.materialEng;
			}
			Data.MaterialList list = Global.data.materialList;
			int i = list.find(m);
			if(i >= 0){
				if(list.getItem(i).checked){
					queryAccept = true;
				}
			}
		}
		return queryAccept;
	}
}
