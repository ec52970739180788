/*
 * Shows a modal progress dialog while a background reader copies measurement records from a USB
 * device into the shared Global.data lists. The constructor builds the UI, starts a 100 ms Swing
 * timer, and creates and connects m_readThread. The thread starts when the window opens, and the
 * timer copies its progress into the bar. Cancel posts a WINDOW_CLOSING event, as ReadThread.run
 * does when it ends, so a single handler stops the reader, closes the connection and hides the
 * dialog. The inner ReadThread and UsbReadThread check the product triple, load material and
 * factor tables, walk the device's chain of memory cells, skip records whose timestamp and number
 * already exist, decode the rest into items, and commit or roll back those items as one batch.
 * They share state through the dialog's fields, which must be filled in the order read and then
 * read1x2 or read1x3 set them; static helpers at the end decode little-endian integers, shorts,
 * floats, signals and a sign-digit-exponent factor format.
 */
package com.dorteren.pulsar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import com.dorteren.pulsar.Data.CFactors;
import com.dorteren.pulsar.Data.CItem;
import com.dorteren.pulsar.Data.DefectItem;
import com.dorteren.pulsar.Data.EFactors;
import com.dorteren.pulsar.Data.EItem;
import com.dorteren.pulsar.Data.Factors;
import com.dorteren.pulsar.Data.Material;
import com.dorteren.pulsar.Data.MaterialList;
import com.dorteren.pulsar.Data.RFactors;
import com.dorteren.pulsar.Data.RFactors1;
import com.dorteren.pulsar.Data.RFactors2;
import com.dorteren.pulsar.Data.RItem;
import com.dorteren.pulsar.Data.RoFactors;
import com.dorteren.pulsar.Data.RoItem;
import com.dorteren.pulsar.Data.XiItem;

/**
 * A JDialog that shows the progress UI and whose fields also hold the shared state of the inner
 * reader classes; once the modal dialog has been hidden, isJobDone and getError describe how the
 * read ended.
 */
class ReadDialog extends JDialog {

    private static final long serialVersionUID = 7134305244878337040L;

    private JPanel mainPanel = new JPanel();
    private JPanel progressPanel0 = new JPanel();
    private JProgressBar progressBar = new JProgressBar();
    private JPanel buttonsPanel0 = new JPanel();
    private JButton cancelButton = new JButton();

    /**
     * Created and started by createTimer; it fires on the event thread every 100 ms and is stopped
     * only in dialog_windowClosing.
     */
    private Timer timer = null;
    
    /**
     * Percentage of cells handled, from 0 to 100, written on the reader thread by read1x2 and
     * read1x3 before each cell and again after each newly added cell.
     */
    private int progress = 0;

    /**
     * Set by ReadThread.run to the result of performRead; it stays false when the connection was
     * never open or the read failed.
     */
    private boolean jobDone = false;

    /**
     * Reader created in the constructor; the timer, the close handler and the public status
     * queries all delegate to it, so it must be assigned before any of them runs.
     */
    private UsbDataReader m_readThread = null;

    /**
     * Order matters here. Components are built and labelled before pack(), so the packed size
     * includes the final texts, and the dialog is centred only after pack() has given it a real
     * size. The connection is opened here, but the reader thread is only started from
     * dialog_windowOpened, so reading begins once the modal dialog is on screen. Because the
     * dialog is modal, a caller's setVisible(true) blocks until dialog_windowClosing hides it.
     */
    public ReadDialog(Frame frame) throws HeadlessException {
        super(frame);
        // The title-bar close button must not hide the dialog directly; with DO_NOTHING_ON_CLOSE
        // it only fires windowClosing, and dialog_windowClosing hides the dialog after the reader
        // has stopped.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setModal(true);
        setResizable(false);
        setContentPane(mainPanel);
        createMainPanel();
        // Cancel is the default button, so pressing Enter in the dialog cancels the read.
        getRootPane().setDefaultButton(cancelButton);
        useLanguage();
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                dialog_windowOpened(e);
            }
            public void windowClosing(WindowEvent e) {
                dialog_windowClosing(e);
            }
        });
        pack();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog on the primary screen. On a 1920×1080 screen a 272×130 dialog lands
        // at ((1920 − 272) / 2, (1080 − 130) / 2) = (824, 475). Each double difference is cast to
        // int before the integer division by two.
        setLocation((int)(screenSize.getWidth() - getWidth()) / 2,
                    (int)(screenSize.getHeight() - getHeight()) / 2);
        createTimer();
        m_readThread = new UsbDataReader(this);
        // Opening the connection at construction lets isConnectionOpened report the result before
        // the dialog is shown and the thread is started.
        m_readThread.openConnection();
    }

    /**
     * Lays out the content pane with the progress area in the centre and the button row along the
     * bottom; each sub-panel is then filled by its own create method.
     */
    private void createMainPanel() {
        JPanel panel = mainPanel;
        panel.setLayout(new BorderLayout());
        panel.add(progressPanel0, BorderLayout.CENTER);
        panel.add(buttonsPanel0, BorderLayout.SOUTH);
        createProgressPanel0();
        createButtonsPanel0();
    }

    private void createProgressPanel0() {
        JPanel panel = progressPanel0;
        // Gives the bar a 16-pixel empty margin on every side, which sets the space around it in
        // the packed dialog.
        panel.setBorder(new EmptyBorder(16, 16, 16, 16));
        panel.setLayout(new BzCenterLayout());
        panel.add(progressBar);
        createProgressBar();
    }

    private void createProgressBar() {
        JProgressBar bar = progressBar;
        // The fixed 240×20 preferred size drives the packed dialog width. The 0..100 range matches
        // the percentages the timer copies in, and string painting shows the "n%" text the timer
        // sets.
        Dimension size = new Dimension(240, 20);
        bar.setPreferredSize(size);
        bar.setMinimum(0);
        bar.setMaximum(100);
        bar.setStringPainted(true);
    }

    private void createButtonsPanel0() {
        JPanel panel = buttonsPanel0;
        BzBorder bevelBorder = new BzBorder();
        bevelBorder.setOuterBevelType(2);
        EmptyBorder emptyBorder = new EmptyBorder(8, 8, 8, 8);
        // The bevel is the outer border and the 8-pixel padding the inner one, so the padding sits
        // between the bevel and the centred Cancel button.
        panel.setBorder(BorderFactory.createCompoundBorder(bevelBorder, emptyBorder));
        panel.setLayout(new FlowLayout(FlowLayout.CENTER));
        panel.add(cancelButton);
        createButton(cancelButton);
    }

    /**
     * Every button passed here gets a listener that forwards to button_actionPerformed, which
     * chooses the handler by comparing the event source.
     */
    private void createButton(JButton button) {
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                button_actionPerformed(e);
            }
        });
    }
    
    /**
     * Routes by object identity; an event from any other source is ignored.
     */
    private void button_actionPerformed(ActionEvent e) {
        Object sender = e.getSource();
        if (sender == cancelButton) {
            cancelButton_actionPerformed(e);
        }
    }
    
    /**
     * Records USER_ABORT before requesting the close, so getError reports the cancel even if the
     * reader later stores a code of its own. The close goes through closeDialog, so it takes the
     * same windowClosing path as the title-bar button.
     */
    private void cancelButton_actionPerformed(ActionEvent e) {
        error = USER_ABORT;
        closeDialog();
    }

    /**
     * The window title and button text are looked up by numeric resource id through
     * Global.getResourceText; the constructor calls this after cancelButton exists and before
     * pack().
     */
    private void useLanguage() {
        setTitle(Global.getResourceText(2100));
        cancelButton.setText(Global.getResourceText(1001));
    }
    
    /**
     * Polls the reader every 100 ms. javax.swing.Timer delivers its events on the event thread, so
     * the progress bar is only touched there while reading runs on the reader thread.
     */
    private void createTimer() {
        timer = new Timer(100, new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                timer_actionPerformed(actionEvent);
            }
        });
        timer.start();
    }
    
    /**
     * Copies the reader's progress only when it differs from the bar, so a tick with no change
     * does not repaint. Example: with the bar at 30 and the reader at 37, the value becomes 37 and
     * the text "37%". getProgress is called up to three times per tick, so the value and the text
     * are read separately.
     */
    private void timer_actionPerformed(ActionEvent e) {
        JProgressBar bar = progressBar;
        if (bar.getValue() != m_readThread.getProgress()) {
            bar.setValue(m_readThread.getProgress());
            bar.setString(new StringBuilder(String.valueOf(m_readThread.getProgress())).append("%").toString());
        }
    }
    
    /**
     * The reader starts on the windowOpened event, once the dialog is displayed. Any exception
     * thrown by start is swallowed, and the dialog then stays open with no progress until it is
     * closed.
     */
    private void dialog_windowOpened(WindowEvent e) {
        try {
            m_readThread.start();
        } catch (Exception exception) {
        }
    }

    /**
     * Shared close path for the window close button, Cancel and the reader's own finish. It aborts
     * the reader and waits for it; the reader throws at its next checkAbort and reports USER_ABORT.
     * Only then is the connection closed, the progress timer stopped and the modal dialog hidden.
     * The event thread is blocked until the reader ends.
     */
    private void dialog_windowClosing(WindowEvent e) {
        m_readThread.abort();
        try {
            // Timer events are dispatched on the same event thread, so no progress updates are
            // painted while this join waits.
            m_readThread.join();
        } catch (Exception exception) {
        }
        // The connection is closed only after join returns, so it is not closed under a reader
        // that is still running.
        m_readThread.closeConnection();
        timer.stop();
    	// Hiding a modal dialog releases the caller that is blocked in setVisible(true).
    	setVisible(false);
    }
    
    /**
     * Posts WINDOW_CLOSING instead of calling dialog_windowClosing directly, so it can be called
     * from any thread and the close always runs later on the event thread. When ReadThread.run
     * calls it, run returns right after posting, so the join in dialog_windowClosing can finish.
     */
    private void closeDialog() {
        WindowEvent event = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
        EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
        queue.postEvent(event);
    }

    /**
     * Returns false while no reader exists; otherwise it returns the reader's own connection
     * state.
     */
    public boolean isConnectionOpened() {
        if (m_readThread != null) {
            return m_readThread.isConnectionOpened();
        }
        return false;
    }
    
    /**
     * Delegates without a null check, so it is valid only after the constructor has assigned the
     * reader.
     */
    public boolean isJobDone() {
        return m_readThread.isJobDone();
    }
    
    /**
     * A code stored in this dialog, by Cancel or by the inner readers, takes precedence over the
     * reader's code. Example: after Cancel, error is USER_ABORT (5), so 5 is returned even if the
     * reader reports TIMEOUT_ERROR (1); while error is still 0, the reader's code is returned.
     */
    public int getError() {
        return error != 0 ? error : m_readThread.getError();
    }
    
    /**
     * Codes returned by getError, where 0 means no error was recorded. The inner readers set
     * WRONG_DEVICE, WRONG_VERSION and WRONG_MODEL while checking the product triple, and
     * DATA_CHANGED_ERROR when device memory changes during a read; Cancel sets USER_ABORT.
     */
    public final static int TIMEOUT_ERROR = 1;
    public final static int WRONG_DEVICE = 2;
    public final static int WRONG_VERSION = 3;
    public final static int WRONG_MODEL = 4;
    public final static int USER_ABORT = 5;
    public final static int DATA_CHANGED_ERROR = 6;

    /**
     * Dialog-level code, 0 until Cancel or an inner reader stores one of the constants above;
     * getError prefers it over the reader's code.
     */
    private int error = 0;

    /**
     * Read by checkAbort and getBulkImpl; once it is true, the next check in the cell loop or bulk
     * transfer ends the read with FailureException or a null result.
     */
    private boolean abort = false;

    /**
     * Product identity from Usb.getProductSpecification, -1 until read fills it. read may rewrite
     * productModel (16 becomes 7, other models of the newer versions become 5), while
     * productSubModel keeps an original model of 3, 4 or 5. productSubModel later selects the
     * larger USB packets and the Dfc variants of the material and factor calls.
     */
    private int productId = -1;
    private int productVersion = -1;
    private int productModel = -1;
    private int productSubModel = -1;

    /**
     * Memory layout values read at the start of read1x2 or read1x3. They stay null until then, and
     * the address helpers unbox them, so calling those helpers earlier throws
     * NullPointerException.
     */
    private Integer usedCells = null;
    
    /**
     * Base of the cell area; cell n starts at cellsAddr + n × cellSize.
     */
    private Integer cellsAddr = null;
    
    /**
     * Base of the date table used by read1x2; a cell's owner byte selects the entry at the model's
     * MEM_DATE + dateSize × index + datesAddr.
     */
    private Integer datesAddr = null;

    /**
     * Index of the first cell in the device's chain; both read loops start here and then follow
     * each cell's next-cell link.
     */
    private Integer firstCell = null;
    
    private Integer cellSize = null;

    private Integer dateSize = null;

    /**
     * Device-wide base value read once by read1x3 and copied into every item made by
     * createItem1x3Model001 and createItem1x3Model002.
     */
    private Integer measureBaseLCommon = null;

    /**
     * measureParam, measureMode and numberInSerie hold the values of the cell being processed.
     * readCellBytesModel007 reads measureMode and numberInSerie from these fields, so read1x2 must
     * set them before it fetches a model 7 cell.
     */
    private Integer measureParam = null;

    private Integer measureMode = null;

    private Integer numberInSerie = null;

    /**
     * The two 30-entry language tables built by the getMaterials methods; checkMaterial
     * bounds-checks a cell's material byte against both before items take their ids from them.
     */
    private Material[] materialsEng = null;
    
    private Material[] materialsRus = null;
    
    /**
     * Table indexed as [MEASURE_PARAM_*][material], four rows of 30, filled by read1x2 through
     * getFactors; the model 5 and model 7 item builders attach the entry for the item's parameter
     * and material.
     */
    private Factors[][] factors = null;
        
    /**
     * Base reader. run calls performRead only when isConnectionOpened is true, and calls
     * closeDialog in every case, so the dialog closes itself when reading ends. The base versions
     * report no connection and read nothing; UsbReadThread overrides them.
     */
    private class ReadThread extends Thread {
        
        public boolean isConnectionOpened() {
            return false;
        }
        
        public void openConnection() {
        }
        
        public void closeConnection() {
        }

        /**
         * Turns any exception from read, checked or unchecked, into a false result. The connection
         * is closed before the data is settled. commitNewAdded is called on success and
         * rollbackNewAdded otherwise, so a read that fails part-way does not commit the items it
         * already created with newAdded set.
         */
        public boolean performRead() {
            boolean success = false;
            try {
                success = read();
            } catch (Exception exception) {
            }
            closeConnection();
            if (success) {
                Global.data.commitNewAdded();
            } else {
                Global.data.rollbackNewAdded();
            }
            return success;
        }

        protected boolean read() throws FailureException, WrongPlaceException {
            return false;
        }
        
        @Override
        public void run() {
            if (isConnectionOpened()) {
                // A closed connection leaves jobDone false, but the dialog is still closed below.
                jobDone = performRead();
            }
            closeDialog();
        }
        
    }

    /**
     * USB-backed reader; every device access goes through the static Usb helper using the handle
     * opened here.
     */
    private class UsbReadThread extends ReadThread {
        
        private UsbDriverCaller.Handle handle = null;

        /**
         * No handle yet means no connection; otherwise the handle's own validity decides.
         */
        @Override
        public boolean isConnectionOpened() {
            if (handle == null) {
                return false;
            } else {
                return handle.isValid();
            }
        }
        
        /**
         * Does nothing while a valid handle exists, so repeated calls keep a single connection.
         */
        @Override
        public void openConnection() {
            if (isConnectionOpened()) {
                return;
            }
            handle = Usb.open(null);
        }
        
        /**
         * Closes only a valid handle; performRead calls this after every read attempt, whether it
         * succeeded or failed.
         */
        @Override
        public void closeConnection() {
            if (isConnectionOpened()) {
                Usb.close(handle);
            }
        }
        
        /**
         * Checks that the device responds and is a supported product, then dispatches on the
         * product id: 2 goes to read1x2 and 49 to read1x3. Each rejection stores an error code and
         * returns false, which performRead turns into a rollback. Example: id 2, version 310,
         * model 3 passes, keeps productSubModel 3 and continues as model 5; id 2, version 288,
         * model 2 fails with WRONG_MODEL.
         */
        @Override
        protected boolean read() throws FailureException, WrongPlaceException {
            // A false result from Usb.recover ends the read before anything else is queried; no
            // error code is stored in this case.
            if (!Usb.recover(handle)) {
                return false;
            }
            // The result is used as [id, version, model]; a null result fails without an error
            // code.
            int[] specification = Usb.getProductSpecification(handle);
            if (specification == null) {
                return false;
            }
            productId = specification[0];
            productVersion = specification[1];
            productModel = specification[2];
            // Accepted combinations for id 2 are version 288 with model 1 or 5; versions 304, 305
            // and 309 with model 1, 2, 3, 4, 5, 7 or 16; and version 310 with the same models
            // except 1. Any other version gives WRONG_VERSION and any other model gives
            // WRONG_MODEL.
            switch (productId) {
                case 2:
                    if (productVersion != 288 &&
                        productVersion != 304 &&
                        productVersion != 305 &&
                        productVersion != 309 &&
                        productVersion != 310) {
                        error = WRONG_VERSION;
                        return false;
                    }
                    if (productVersion == 288 &&
                        productModel != 1 &&
                        productModel != 5) {
                        error = WRONG_MODEL;
                        return false;
                    }
                    if ((productVersion == 304 ||
                         productVersion == 305 ||
                         productVersion == 309) &&
                        productModel != 1 &&
                        productModel != 2 &&
                        productModel != 3 &&
                        productModel != 4 &&
                        productModel != 5 &&
                        productModel != 7 &&
                        productModel != 16) {
                        error = WRONG_MODEL;
                        return false;
                    }
                    if (productVersion == 310 &&
                        productModel != 2 &&
                        productModel != 3 &&
                        productModel != 4 &&
                        productModel != 5 &&
                        productModel != 7 &&
                        productModel != 16) {
                        error = WRONG_MODEL;
                        return false;
                    }
                    // Models of the newer versions are folded into the three layouts read1x2 knows
                    // (1, 5 and 7); version 288 keeps its model, which is already 1 or 5.
                    if (productVersion == 304 ||
                        productVersion == 305 ||
                        productVersion == 309 ||
                        productVersion == 310) {
                        // Keeps an original 3, 4 or 5 before the model is overwritten, because it
                        // still controls packet size and the Dfc calls.
                        if (productModel == 3 ||
                            productModel == 4 ||
                            productModel == 5) {
                            productSubModel = productModel;
                        }
                        // model 16 is read as model 7, all other models as model 5
                        if (productModel == 16) {
                            productModel = 7;
                        }
                        // Must follow the 16-to-7 rewrite, or an original 16 would end as 5.
                        // Example: version 304 with model 1 ends as model 5 with productSubModel
                        // still -1, so it uses the plain material and factor calls.
                        if (productModel != 7) {
                            productModel = 5;
                        }
                    }
                    break;
                // Id 49 is accepted only as version 304 with model 1 or 2 and is not normalised,
                // so read1x3 and its helpers always see model 1 or 2.
                case 49:
                    if (productVersion != 304) {
                        error = WRONG_VERSION;
                        return false;
                    }
                    if (productModel != 1 &&
                        productModel != 2) {
                        error = WRONG_MODEL;
                        return false;
                    }
                    break;
                default:
                    error = WRONG_DEVICE;
                    return false;
            }
            switch (productId) {
                case 2:
                    return read1x2();
                case 49:
                    return read1x3();
                default:
                    return false;
            }
        }

        /**
         * Start address of cell index within the cell area. Example: cellsAddr 4096, cellSize
         * 32768 and index 3 give 4096 + 98304 = 102400. cellsAddr and cellSize must have been set
         * by read1x2 or read1x3 first.
         */
        public int getCellAddress(int index) {
            return cellsAddr + index * cellSize;
        }
        
        /**
         * Same base-plus-stride formula for the date table, using datesAddr and dateSize.
         */
        public int getDateAddress(int index) {
            return datesAddr + index * dateSize;
        }

        /**
         * Parameter codes stored in each cell; they also index the first dimension of the factors
         * table, so their values must stay 0 to 3.
         */
        private final static int MEASURE_PARAM_R = 0;
        private final static int MEASURE_PARAM_RO = 1;
        private final static int MEASURE_PARAM_E = 2;
        private final static int MEASURE_PARAM_C = 3;
        
        /**
         * Reads every used cell of an id 2 device. It clears the flash-changed flag, fetches the
         * layout, factors and materials, then walks usedCells cells along their next-cell links.
         * For each cell it reads the header fields one at a time at model-specific offsets, builds
         * a timestamp from the cell's time and its date-table entry, and looks up the timestamp
         * and number in the list for that kind. Known cells are only counted; new ones are fetched
         * in full and decoded by createItem. The totals reach Global only when the whole walk
         * succeeds.
         */
        protected boolean read1x2() throws FailureException, WrongPlaceException {
            int rRead = 0;
            int roRead = 0;
            int eRead = 0;
            int cRead = 0;
            int defectRead = 0;

            int rMatched = 0;
            int roMatched = 0;
            int eMatched = 0;
            int cMatched = 0;
            int defectMatched = 0;

            // Reset first, so a later isFlashChanged reports only changes made on the device while
            // this read runs.
            clearFlashChanged();

            usedCells = getUsedCells();
            cellsAddr = getCellsAddress();
            datesAddr = getDatesAddress();
            cellSize = getCellSize();
            dateSize = getDateSize();
            firstCell = getFirstCell();

            // Factors are fetched before materials; a null table, from a failed device call inside
            // getFactors, becomes FailureException here.
            factors = getFactors();
            checkResult(factors);
            
            Data data = Global.data;
            
            // getMaterials also stores materialsRus and materialsEng and may add new names to
            // Global.data.materialList; a null result fails the read.
            Material[][] materials = getMaterials();
            checkResult(materials);
            
            Integer cell = firstCell;

            int addr = 0;
            // The loop runs exactly usedCells times but follows the link chain, so cell holds a
            // cell index, not i. With usedCells 0 nothing is read and all totals are published as
            // 0.
            for (int i = 0; i < usedCells; ++i) {
                // Abort is checked once per cell here and again before each bulk attempt in
                // getBulk.
                checkAbort();
                // Progress before the cell is handled. Example: i = 3 of 8 cells gives (int)(300 /
                // 8f) = 37.
                progress = (int)(i * 100F / usedCells);
                Integer cellNext;
                // Each header field is addressed as the model's field offset + cellSize × cell +
                // cellsAddr. Example: offset 2, cellSize 32768, cell 3 and cellsAddr 4096 give 2 +
                // 98304 + 4096 = 102402. A model other than 1, 5 or 7 throws WrongPlaceException.
                switch (productModel) {
                    case 1:
                        addr = Model001.MEM_CELL_NEXT;
                        break;
                    case 5:
                        addr = Model005.MEM_CELL_NEXT;
                        break;
                    case 7:
                        addr = Model007.MEM_CELL_NEXT;
                        break;
                    default:
                        throw new WrongPlaceException();
                }
                addr += cellSize * cell + cellsAddr;
                // The next-cell link is read before any other field, so the skip path for known
                // cells can still advance the chain.
                cellNext = getFlashWord(addr);
                checkResult(cellNext);
                switch (productModel) {
                    case 1:
                        addr = Model001.MEM_CELL_MEASURE_MODE;
                        break;
                    case 5:
                        addr = Model005.MEM_CELL_MEASURE_MODE;
                        break;
                    case 7:
                        addr = Model007.MEM_CELL_MEASURE_MODE;
                        break;
                    default:
                        throw new WrongPlaceException();
                }
                addr += cellSize * cell + cellsAddr;
                measureMode = getFlashByte(addr);
                switch (productModel) {
                    case 1:
                        addr = Model001.MEM_CELL_MEASURE_PARAM;
                        break;
                    case 5:
                        addr = Model005.MEM_CELL_MEASURE_PARAM;
                        break;
                    case 7:
                        addr = Model007.MEM_CELL_MEASURE_PARAM;
                        break;
                    default:
                        throw new WrongPlaceException();
                }
                addr += cellSize * cell + cellsAddr;
                measureParam = getFlashByte(addr);
                // Mode 2 counts as a defect whatever the parameter. Any other mode needs a
                // parameter of 0 to 3, or WrongPlaceException ends the whole read.
                if (measureMode == 2) {
                    defectRead++;
                } else {
                    switch (measureParam) {
                        case MEASURE_PARAM_R:
                            rRead++;
                            break;
                        case MEASURE_PARAM_RO:
                            roRead++;
                            break;
                        case MEASURE_PARAM_E:
                            eRead++;
                            break;
                        case MEASURE_PARAM_C:
                            cRead++;
                            break;
                        default:
                            throw new WrongPlaceException();
                    }
                }
                switch (productModel) {
                    case 1:
                        addr = Model001.MEM_CELL_TIME;
                        break;
                    case 5:
                        addr = Model005.MEM_CELL_TIME;
                        break;
                    case 7:
                        addr = Model007.MEM_CELL_TIME;
                        break;
                    default:
                        throw new WrongPlaceException();
                }
                addr += cellSize * cell + cellsAddr;
                // Three time bytes, used below as hour, minute and second.
                byte[] time = getCellTime(addr);
                switch (productModel) {
                    case 1:
                        addr = Model001.MEM_CELL_OWNER;
                        break;
                    case 5:
                        addr = Model005.MEM_CELL_OWNER;
                        break;
                    case 7:
                        addr = Model007.MEM_CELL_OWNER;
                        break;
                    default:
                        throw new WrongPlaceException();
                }
                addr += cellSize * cell + cellsAddr;
                // The owner byte is an index into the date table, not an address.
                Integer date_index = getFlashByte(addr);
                switch (productModel) {
                    case 1:
                        addr = Model001.MEM_DATE;
                        break;
                    case 5:
                        addr = Model005.MEM_DATE;
                        break;
                    case 7:
                        addr = Model007.MEM_DATE;
                        break;
                    default:
                        throw new WrongPlaceException();
                }
                addr += dateSize * date_index + datesAddr;
                byte[] date = getCellDate(addr);
                // The date bytes are day, month and a year offset. The month is shifted to
                // Calendar's zero-based form and the year is added to 2000, so a month byte of 3
                // becomes Calendar month 2 and a year byte of n becomes 2000 + n. Each byte is
                // used as a signed Java byte.
                GregorianCalendar dttm = new GregorianCalendar(2000 + date[2], date[1] - 1, date[0], time[0], time[1], time[2]);
                switch (productModel) {
                    case 1:
                        addr = Model001.MEM_CELL_NUMBER;
                        break;
                    case 5:
                        addr = Model005.MEM_CELL_NUMBER;
                        break;
                    case 7:
                        addr = Model007.MEM_CELL_NUMBER;
                        break;
                    default:
                        throw new WrongPlaceException();
                }
                addr += cellSize * cell + cellsAddr;
                // The timestamp and this number together identify a record; the lookup below
                // decides whether the cell is already in Global.data.
                Integer number = getFlashWord(addr);
                boolean exists = false;
                // A find result of 0 or more means the record exists; exists is set and the
                // matched total for that kind is raised in one step.
                if (measureMode == 2) {
                    if ((exists = (data.defectList.find(dttm, number) >= 0))) {
                        defectMatched++;
                    }
                } else {
                    switch (measureParam) {
                        case MEASURE_PARAM_R:
                            if ((exists = (data.rList.find(dttm, number) >= 0))) {
                                rMatched++;
                            }
                            break;
                        case MEASURE_PARAM_RO:
                            if ((exists = (data.roList.find(dttm, number) >= 0))) {
                                roMatched++;
                            }
                            break;
                        case MEASURE_PARAM_E:
                            if ((exists = (data.eList.find(dttm, number) >= 0))) {
                                eMatched++;
                            }
                            break;
                        case MEASURE_PARAM_C:
                            if ((exists = (data.cList.find(dttm, number) >= 0))) {
                                cMatched++;
                            }
                            break;
                    }
                }
                // Known cells are skipped without a bulk read; their progress shows at the start
                // of the next pass.
                if (exists) {
                    cell = cellNext;
                    continue;
                }
                switch (productModel) {
                    case 1:
                        addr = Model001.MEM_CELL_NUMBER_IN_SERIE;
                        break;
                    case 5:
                        addr = Model005.MEM_CELL_NUMBER_IN_SERIE;
                        break;
                    case 7:
                        addr = Model007.MEM_CELL_NUMBER_IN_SERIE;
                        break;
                    default:
                        throw new WrongPlaceException();
                }
                addr += cellSize * cell + cellsAddr;
                // A series count below 1 is treated as corrupt and fails the read; the count also
                // feeds the size calculation below.
                numberInSerie = getFlashByte(addr);
                if (numberInSerie < 1) {
                    throw new FailureException();
                }
                byte[] cellBytes = null;
                // The number of bytes fetched depends on model and mode. Model 1 reads 12074 for a
                // defect, otherwise 205 + 6000 per measurement in the series. Model 5 reads 32070
                // for a defect, otherwise 201 + 16000 per measurement; a model 5 series of 3 reads
                // 201 + 48000 = 48201 bytes. Model 7 is fetched in pieces by readCellBytes into a
                // cellSize buffer.
                int cellSizeActual = cellSize;
                switch (productModel) {
                    case 1:
                        if (measureMode == 2) {
                            cellSizeActual = 12074;
                        } else {
                            cellSizeActual = 205 + numberInSerie * 6000;
                        }
                        cellBytes = getBulk(getCellAddress(cell), cellSizeActual);
                        break;
                    case 5:
                        if (measureMode == 2) {
                            cellSizeActual = 32070;
                        } else {
                            cellSizeActual = 201 + numberInSerie * 16000;
                        }
                        cellBytes = getBulk(getCellAddress(cell), cellSizeActual);
                        break;
                    case 7:
                        cellBytes = readCellBytes(getCellAddress(cell));
                        break;
                    default:
                        throw new WrongPlaceException();
                }
                // Checked after the bulk read. A change on the device during this cell stores
                // DATA_CHANGED_ERROR and fails the read, which performRead then rolls back.
                Boolean changed = isFlashChanged();
                if (changed) {
                    error = DATA_CHANGED_ERROR;
                    throw new FailureException();
                }
                createItem(data, dttm, cellBytes);
                // Progress after a newly added cell. Example: i = 3 of 8 gives (int)(400 / 8f) =
                // 50.
                progress = (int)((i + 1) * 100F / usedCells);
                cell = cellNext;
            }

            // Published only after every cell succeeded; a failed read leaves the previous Global
            // totals in place. Added is read minus matched, so 10 R cells read with 4 already
            // known give rAdded 6.
            Global.rRead = rRead;
            Global.roRead = roRead;
            Global.eRead = eRead;
            Global.cRead = cRead;
            Global.defectRead = defectRead;

            Global.rAdded = rRead - rMatched;
            Global.roAdded = roRead - roMatched;
            Global.eAdded = eRead - eMatched;
            Global.cAdded = cRead - cMatched;
            Global.defectAdded = defectRead - defectMatched;

            Global.rMatched = rMatched;
            Global.roMatched = roMatched;
            Global.eMatched = eMatched;
            Global.cMatched = cMatched;
            Global.defectMatched = defectMatched;
            
            return true;
        }

        /**
         * Reads every used cell of an id 49 device. Unlike read1x2, it takes layout values from
         * the *1x3 calls and reads no date table; day, month, year, time and number all come from
         * one getCellDate1x3 block. It takes the base value once for the whole device, loads no
         * factors, and uses mode 0 for measurements and 1 for defects. New cells are fetched
         * whole, cellSize bytes each, and decoded by createItem1x3.
         */
        protected boolean read1x3() throws FailureException, WrongPlaceException {
            int rRead = 0;
            int roRead = 0;
            int eRead = 0;
            int cRead = 0;
            int defectRead = 0;

            int rMatched = 0;
            int roMatched = 0;
            int eMatched = 0;
            int cMatched = 0;
            int defectMatched = 0;

            clearFlashChanged();

            // Each layout value is null-checked right after its call, so a missing value fails the
            // read before any cell is touched.
            usedCells = Usb.getUsedCells1x3(handle);
            checkResult(usedCells);

            cellsAddr = Usb.getCellsAddress1x3(handle);
            checkResult(cellsAddr);

            cellSize = Usb.getCellSize1x3(handle);
            checkResult(cellSize);

            firstCell = Usb.getFirstCell1x3(handle);
            checkResult(firstCell);

            measureBaseLCommon = Usb.getMeasureBaseL(handle);
            checkResult(measureBaseLCommon);

            Data data = Global.data;
            
            Material[][] materials = getMaterials1x3();
            checkResult(materials);

            Integer cell = firstCell;
            
            for (int i = 0; i < usedCells; ++i) {
                checkAbort();
                progress = (int)(i * 100F / usedCells);
                int addr = getCellAddress1x3(cell);
                Integer cellNext = Usb.getCellNext1x3(handle, addr);
                checkResult(cellNext);
                // Model 1 has no mode field and always reports 0; model 2 reads the mode from the
                // cell.
                measureMode = getCellMeasureMode1x3(addr);
                // Only mode 0 reads and validates the parameter, and mode 1 counts a defect. A
                // cell with any other mode is counted in no total but is still looked up below.
                switch (measureMode) {
                	case 0:
	                measureParam = Usb.getCellMeasureParam1x3(handle, addr);
	                checkResult(measureParam);
                    switch (measureParam) {
                        case MEASURE_PARAM_R:
                            rRead++;
                            break;
                        case MEASURE_PARAM_RO:
                            roRead++;
                            break;
                        case MEASURE_PARAM_E:
                            eRead++;
                            break;
                        case MEASURE_PARAM_C:
                            cRead++;
                            break;
                        default:
                            throw new WrongPlaceException();
                    }
                    break;
                	case 1:
                		defectRead++;
                    break;
                }
                // Bytes 0 to 2 are day, month and year offset, bytes 3 to 5 are hour, minute and
                // second, and bytes 6 and 7 are combined by Usb.bytesToInt into the record number.
                byte[] datetime = Usb.getCellDate1x3(handle, addr);
                checkResult(datetime);
                GregorianCalendar dttm = new GregorianCalendar(
                    2000 + datetime[2], datetime[1] - 1, datetime[0],
                    datetime[3], datetime[4], datetime[5]);
            	int number = Usb.bytesToInt(datetime[6], datetime[7], 0, 0);
                boolean exists = false;
                switch (measureMode) {
                	case 0:
                        switch (measureParam) {
                            case MEASURE_PARAM_R:
	                            if ((exists = (data.rList.find(dttm, number) >= 0))) {
	                                rMatched++;
	                            }
	                            break;
	                        case MEASURE_PARAM_RO:
	                            if ((exists = (data.roList.find(dttm, number) >= 0))) {
	                                roMatched++;
	                            }
	                            break;
	                        case MEASURE_PARAM_E:
	                            if ((exists = (data.eList.find(dttm, number) >= 0))) {
	                                eMatched++;
	                            }
	                            break;
	                        case MEASURE_PARAM_C:
	                            if ((exists = (data.cList.find(dttm, number) >= 0))) {
	                                cMatched++;
	                            }
	                            break;
                        }
                        break;
                	case 1:
	                    if ((exists = (data.defectList.find(dttm, number) >= 0))) {
	                        defectMatched++;
	                    }
                        break;
                }
                // Only unknown cells are fetched. Unlike read1x2, the full cellSize is read
                // whatever the series length, and the flash-changed check follows each fetch.
                if (!exists) {
                    byte[] cellBytes = getBulk(getCellAddress1x3(cell), cellSize);
                    Boolean changed = Usb.isFlashChanged1x3(handle);
                    checkResult(changed);
                    if (changed) {
                        error = DATA_CHANGED_ERROR;
                        throw new FailureException();
                    }
                    createItem1x3(data, dttm, cellBytes);
                    progress = (int)((i + 1) * 100F / usedCells);
                }

                cell = cellNext;
            }

            Global.rRead = rRead;
            Global.roRead = roRead;
            Global.eRead = eRead;
            Global.cRead = cRead;
            Global.defectRead = defectRead;

            Global.rAdded = rRead - rMatched;
            Global.roAdded = roRead - roMatched;
            Global.eAdded = eRead - eMatched;
            Global.cAdded = cRead - cMatched;
            Global.defectAdded = defectRead - defectMatched;

            Global.rMatched = rMatched;
            Global.roMatched = roMatched;
            Global.eMatched = eMatched;
            Global.cMatched = cMatched;
            Global.defectMatched = defectMatched;
            
            return true;
        }

        /**
         * Single failure gate: every Usb result that can be null passes through here, so a missing
         * value anywhere becomes FailureException and, in performRead, a rollback. A Boolean false
         * is not null and passes.
         */
        private void checkResult(Object result) throws FailureException {
            if (result == null) {
                throw new FailureException();
            }
        }

	    /**
	     * Reads the dialog's abort field; a true value ends the read with FailureException at the
	     * next cell or bulk attempt.
	     */
	    private void checkAbort() throws FailureException {
	        if (abort) {
	            throw new FailureException();
	        }
	    }

        /**
         * A material byte must index both language tables. Negative values, missing tables, or an
         * index at or past either length throw WrongPlaceException; with 30 entries, 29 passes and
         * 30 fails. Passing also keeps the index inside each 30-entry factors row.
         */
        private void checkMaterial(int material) throws WrongPlaceException {
            if (material < 0 ||
                materialsRus == null || material >= materialsRus.length ||
                materialsEng == null || material >= materialsEng.length) {
                throw new WrongPlaceException();
            }
        }
        
        /**
         * The wrappers below share one pattern: call Usb with the open handle, reject a null
         * result through checkResult, and return a value callers can unbox without another check.
         */
        private Integer getFlashByte(int addr) throws FailureException {
            Integer result = Usb.getFlashByte(handle, addr);
            checkResult(result);
            return result;
        }

        private Integer getFlashWord(int addr) throws FailureException {
            Integer result = Usb.getFlashWord(handle, addr);
            checkResult(result);
            return result;
        }
        
        /**
         * Only a null result counts as failure; the returned value itself is not examined.
         */
        private void clearFlashChanged() throws FailureException {
            checkResult(Usb.clearFlashChanged(handle));
        }
        
        /**
         * Returned boxed, and callers unbox it directly; a null result has already thrown here.
         */
        private Boolean isFlashChanged() throws FailureException {
            Boolean result = Usb.isFlashChanged(handle);
            checkResult(result);
            return result;
        }
        
        private Integer getUsedCells() throws FailureException {
            Integer result = Usb.getUsedCells(handle);
            checkResult(result);
            return result;
        }
        
        private Integer getCellsAddress() throws FailureException {
            Integer result = Usb.getCellsAddress(handle);
            checkResult(result);
            return result;
        }
        
        private Integer getDatesAddress() throws FailureException {
            Integer result = Usb.getDatesAddress(handle);
            checkResult(result);
            return result;
        }

        private Integer getCellSize() throws FailureException {
            Integer result = Usb.getCellSize(handle);
            checkResult(result);
            return result;
        }

        private Integer getDateSize() throws FailureException {
            Integer result = Usb.getDateSize(handle);
            checkResult(result);
            return result;
        }

        private Integer getFirstCell() throws FailureException {
            Integer result = Usb.getFirstCell(handle);
            checkResult(result);
            return result;
        }
        
        private byte[] getCellTime(int addr) throws FailureException {
            byte[] result = Usb.getCellTime(handle, addr);
            checkResult(result);
            return result;
        }

        private byte[] getCellDate(int addr) throws FailureException {
            byte[] result = Usb.getCellDate(handle, addr);
            checkResult(result);
            return result;
        }

        /**
         * Cell addressing for id 49 devices uses the same base-plus-stride formula as id 2.
         */
        public int getCellAddress1x3(int index) {
            return getCellAddress(index);
        }
            
        /**
         * Model 2 keeps the mode byte at Model002_1x3.MEM_CELL_MEASURE_MODE inside the cell. Model
         * 1 has no such byte and returns 0 without a device call, and any other model fails
         * through checkResult(null).
         */
        public Integer getCellMeasureMode1x3(int addr) throws FailureException {
            switch (productModel) {
                case 2:
                    addr += Model002_1x3.MEM_CELL_MEASURE_MODE;
                    break;
                case 1:
                    return new Integer(0);
                default:
                    checkResult(null);
                    break;
            }
            Integer result = Usb.getFlashByte(handle, addr);
            checkResult(result);
            return result;
        }

        /**
         * Retries a whole transfer up to 10 times, because getBulkImpl returns null on any USB
         * failure. Abort is checked before each attempt, so a cancel stops the retries at once;
         * ten null results in a row throw FailureException.
         */
        public byte[] getBulk(int addr, int size) throws FailureException {
            for (int i = 0; i < 10; i++) {
                checkAbort();
                byte[] result = getBulkImpl(addr, size);
                if (result != null) {
                    return result;
                }
            }
            throw new FailureException();
        }
        
        /**
         * Transfers size bytes from addr in chunks of at most 16384 bytes. For each chunk it sets
         * the bulk size, starts the transfer at the chunk address, and reads packets until the
         * chunk is full; 40000 bytes go as chunks of 16384, 16384 and 7232. Any failure, or a set
         * abort flag, returns null, so getBulk starts the whole transfer again.
         */
        public byte[] getBulkImpl(int addr, int size) {
            byte[] bytes;

            int bulkSize = 16384;
            int readSize = 256;
            int timeout = Usb.READ_TIMEOUT;
            // Packets are 256 bytes, 4096 for sub-models 3 to 5, and a full 16384-byte chunk when
            // Usb.getUsbVer() reports 20, which overrides the sub-model choice.
            if (productSubModel == 3 ||
                productSubModel == 4 ||
                productSubModel == 5)
            {
                readSize = 4096;
            }
            if (Usb.getUsbVer() == 20) {
                readSize = bulkSize;
            }

            bytes = new byte[size];

            byte[] buf = new byte[readSize];

            for (int i = 0; i < size; ) {
                int slen = bulkSize;
                if (size - i < slen) {
                    slen = size - i;
                }
                if (abort) {
                    return null;
                }
                if (!Usb.setBulkSize(handle, slen)) {
                    return null;
                }
                if (!Usb.startBulk(handle, addr)) {
                    return null;
                }
                int j = 0;
                while (j < slen) {
                    int rlen = Usb.read(handle, buf, readSize, timeout);
                    
                    // A negative length with Usb.getError() equal to 500 is retried without
                    // counting any bytes; any other negative length fails the transfer.
                    if (rlen < 0) {
                        if (Usb.getError() == 500) {
                            continue;
                        } else {
                            return null;
                        }
                    }
                    // Bytes past the end of the chunk are dropped: once j reaches slen the rest of
                    // the packet is skipped, so the next chunk starts exactly at addr + slen.
                    for (int k = 0; k < rlen; k++) {
                        if (j == slen) {
                            continue;
                        }
                        bytes[i + j++] = buf[k];
                    }
                }
                // The device address and the output position advance together by the chunk length.
                addr += slen;
                i += slen;
            }
            return bytes;
        }

		/**
		 * Models 1 and 5 share one material reader, model 7 has its own, and any other model
		 * throws WrongPlaceException.
		 */
		private Material[][] getMaterials() throws WrongPlaceException {
			Material[][] materials;
            switch (productModel) {
                case 1:
                    materials = getMaterialsModel001();
                    break;
                case 5:
                    materials = getMaterialsModel005();
                    break;
                case 7:
                    materials = getMaterialsModel007();
                    break;
                default:
					throw new WrongPlaceException();
            }
            return materials;
		}
        
        /**
         * Builds two 30-entry material tables, Russian first and English second. Each entry starts
         * with the resource text under key 1000 + index (1000 to 1029). Entries 25 to 29 then take
         * the name the device stores in slot index − 25, unless that name is empty. Each entry
         * then gets an id from Global.data.materialList: the id of an entry with the same name and
         * language, or getLastId() + 1 for a new entry, which is then added. A null name from the
         * device returns null before any id is assigned.
         */
        private Material[][] getMaterialsModel001() {
            final int languagesCount = 2;
            final int constMaterialsCount = 25;
            final int varMaterialsCount = 5;
            final int materialsCount = constMaterialsCount + varMaterialsCount;
            
            Material[][] sets = new Material[languagesCount][];
            Material[] m;
            
            TextResource resource = new TextResource("resources/materials_russian.txt");
            resource.setLocale(new Locale("ru", ""));
            resource.load();

            m = new Material[materialsCount];
            sets[0] = m;
            for (int i = 0; i < materialsCount; i++) {
                Material material = new Material();
                material.name = resource.getValue(
                    Integer.toString(1000 + i)
                );
                material.checked = false;
                material.language = "russian";
                m[i] = material;
            }

            // This length is passed only to the plain getMaterial calls; the Dfc variant takes
            // none.
            int size = Usb.getMaterialLength(handle);

            for (int i = constMaterialsCount; i < materialsCount; i++) {
                String name;
                if (productSubModel == 3 ||
                    productSubModel == 4 ||
                    productSubModel == 5
                ) {
                    name = Usb.getMaterialWithDfc(handle, 0,
                                                  i - constMaterialsCount);
                } else {
                    name = Usb.getMaterial(handle, 0,
                                           i - constMaterialsCount, size);
                }
                if (name == null) {
                    return null;
                }
                // An empty device name keeps the resource default for that slot.
                if (name.length() != 0) {
                    m[i].name = name;
                }
            }

            resource = new TextResource("resources/materials_english.txt");
            resource.setLocale(new Locale("en", ""));
            resource.load();

            m = new Material[materialsCount];
            sets[1] = m;
            for (int i = 0; i < materialsCount; i++) {
                Material material = new Material();
                material.name = resource.getValue(
                    Integer.toString(1000 + i)
                );
                material.checked = false;
                material.language = "english";
                m[i] = material;
            }
            for (int i = constMaterialsCount; i < materialsCount; i++) {
                String name;
                if (productSubModel == 3 ||
                    productSubModel == 4 ||
                    productSubModel == 5
                ) {
                    name = Usb.getMaterialWithDfc(handle, 1,
                                                  i - constMaterialsCount);
                } else {
                    name = Usb.getMaterial(handle, 0,
                                           i - constMaterialsCount, size);
                }
                if (name == null) {
                    return null;
                }
                if (name.length() != 0) {
                    m[i].name = name;
                }
            }

            MaterialList materialList = Global.data.materialList;

            // Ids are resolved per language, so a name that is new in both tables is added twice,
            // once with each language.
            for (int j = 0; j < languagesCount; j++) {
                for (int i = 0; i < materialsCount; i++) {
                    Material material = sets[j][i];
                    
                    int k = materialList.find(material.name, material.language);
                    if (k >= 0) {
                        material.id = materialList.getItem(k).id;
                    } else {
                        material.id = materialList.getLastId() + 1;
                        materialList.add(material);
                    }
                }
            }
            
            // Stored for checkMaterial and the item builders, which take materialRus and
            // materialEng ids from these tables.
            materialsRus = sets[0];
            materialsEng = sets[1];
            
            return sets;
        }

        /**
         * Model 5 cells use the same material reading as model 1.
         */
        private Material[][] getMaterialsModel005() {
            return getMaterialsModel001();
        }

        /**
         * Builds the tables exactly as the model 1 reader does, except that device names always
         * come from getMaterialWithDfc, whatever productSubModel is.
         */
        private Material[][] getMaterialsModel007() {
            final int languagesCount = 2;
            final int constMaterialsCount = 25;
            final int varMaterialsCount = 5;
            final int materialsCount = constMaterialsCount + varMaterialsCount;
            
            Material[][] sets = new Material[languagesCount][];
            Material[] m;
            
            TextResource resource = new TextResource("resources/materials_russian.txt");
            resource.setLocale(new Locale("ru", ""));
            resource.load();

            m = new Material[materialsCount];
            sets[0] = m;
            for (int i = 0; i < materialsCount; i++) {
                Material material = new Material();
                material.name = resource.getValue(
                    Integer.toString(1000 + i)
                );
                material.checked = false;
                material.language = "russian";
                m[i] = material;
            }

            Usb.getMaterialLength(handle);

            for (int i = constMaterialsCount; i < materialsCount; i++) {
                String name;
                name = Usb.getMaterialWithDfc(handle, 0,
                                              i - constMaterialsCount);
                if (name == null) {
                    return null;
                }
                if (name.length() != 0) {
                    m[i].name = name;
                }
            }

            resource = new TextResource("resources/materials_english.txt");
            resource.setLocale(new Locale("en", ""));
            resource.load();

            m = new Material[materialsCount];
            sets[1] = m;
            for (int i = 0; i < materialsCount; i++) {
                Material material = new Material();
                material.name = resource.getValue(
                    Integer.toString(1000 + i)
                );
                material.checked = false;
                material.language = "english";
                m[i] = material;
            }
            for (int i = constMaterialsCount; i < materialsCount; i++) {
                String name;
                name = Usb.getMaterialWithDfc(handle, 1,
                                              i - constMaterialsCount);
                if (name == null) {
                    return null;
                }
                if (name.length() != 0) {
                    m[i].name = name;
                }
            }

            MaterialList materialList = Global.data.materialList;

            for (int j = 0; j < languagesCount; j++) {
                for (int i = 0; i < materialsCount; i++) {
                    Material material = sets[j][i];
                    
                    int k = materialList.find(material.name, material.language);
                    if (k >= 0) {
                        material.id = materialList.getItem(k).id;
                    } else {
                        material.id = materialList.getLastId() + 1;
                        materialList.add(material);
                    }
                }
            }
            
            materialsRus = sets[0];
            materialsEng = sets[1];

            return sets;
        }
        
		/**
		 * Models 1 and 5 share one factor reader; model 7 reads the same fields at its CFG_
		 * offsets, and any other model throws WrongPlaceException.
		 */
		private Factors[][] getFactors() throws WrongPlaceException {
			Factors[][] allFactors;
            switch (productModel) {
                case 1:
                    allFactors = getFactorsModel001();
                    break;
                case 5:
                    allFactors = getFactorsModel005();
                    break;
                case 7:
                    allFactors = getFactorsModel007();
                    break;
                default:
					throw new WrongPlaceException();
            }
            return allFactors;
		}
        
        /**
         * Builds the factors table [MEASURE_PARAM_*][material] for 30 materials from one byte
         * block per material, using getFactorsWithDfc for sub-models 3 to 5 and getFactors
         * otherwise. Materials 5 to 9 get an RFactors1 holding a fixed constant; all others get an
         * RFactors2 of four decoded values. A null block for any material returns null, which
         * read1x2 turns into FailureException.
         */
        private Factors[][] getFactorsModel001() {
            final int materialsCount = 30;
            
            Factors[][] allFactors = new Factors[4][];
            
            for (int i = 0; i < 4; i++) {
                allFactors[i] = new Factors[materialsCount];
            }
            for (int i = 0; i < materialsCount; i++) {
                byte[] bytes;
                if (productSubModel == 3 ||
                    productSubModel == 4 ||
                    productSubModel == 5
                ) {
                    bytes = Usb.getFactorsWithDfc(handle, i);
                } else {
                    bytes = Usb.getFactors(handle, i);
                }
                if (bytes == null) {
                    return null;
                }
                RFactors rFactors;
                if (5 <= i && i <= 9)
                {
                    RFactors1 rFactorsSp = new RFactors1();
                    // Constants by material: 5 gives 2.31, 6 gives 2.18, 7 gives 1.78, 8 gives
                    // 1.64 and 9 gives 1.58. The device block is still fetched for these materials
                    // and supplies their other rows.
                    switch (i - 5) {
                        case 0:
                            rFactorsSp.k = 2.31f;
                            break;
                        case 1:
                            rFactorsSp.k = 2.18f;
                            break;
                        case 2:
                            rFactorsSp.k = 1.78f;
                            break;
                        case 3:
                            rFactorsSp.k = 1.64f;
                            break;
                        case 4:
                            rFactorsSp.k = 1.58f;
                            break;
                    }
                    rFactors = rFactorsSp;
                } else {
                    RFactors2 rFactorsOdd = new RFactors2();
                    rFactorsOdd.a[0] = readFactor(bytes, Model001.MEM_FACTOR_R_A0);
                    rFactorsOdd.a[1] = readFactor(bytes, Model001.MEM_FACTOR_R_A1);
                    rFactorsOdd.a[2] = readFactor(bytes, Model001.MEM_FACTOR_R_A2);
                    rFactorsOdd.a[3] = readFactor(bytes, Model001.MEM_FACTOR_R_A3);
                    rFactors = rFactorsOdd;
                }
                RoFactors roFactors = new RoFactors();
                // readFactor decodes the sign-digit-exponent format; a malformed or oversized
                // value becomes 0.
                roFactors.b[0] = readFactor(bytes, Model001.MEM_FACTOR_RO_B0);
                roFactors.b[1] = readFactor(bytes, Model001.MEM_FACTOR_RO_B1);
                roFactors.b[2] = readFactor(bytes, Model001.MEM_FACTOR_RO_B2);
                EFactors eFactors = new EFactors();
                // Integer fields are scaled here: phi is a two-byte value in hundredths (250 gives
                // 2.5) and gamma is a one-byte value in tenths (35 gives 3.5).
                eFactors.phi = 0.01f * readInt(bytes, Model001.MEM_FACTOR_E_PHI, 2);
                eFactors.gamma = 0.1f * readInt(bytes, Model001.MEM_FACTOR_E_GAMMA, 1);
                CFactors cFactors = new CFactors();
                // One unsigned byte in hundredths, so 120 gives 1.2 and the largest value is 2.55.
                cFactors.k = 0.01f * readInt(bytes, Model001.MEM_FACTOR_C_K, 1);

                // Rows are indexed by the MEASURE_PARAM_* codes, so an item finds its entry as
                // factors[measureParam][material].
                allFactors[MEASURE_PARAM_R][i] = rFactors;
                allFactors[MEASURE_PARAM_RO][i] = roFactors;
                allFactors[MEASURE_PARAM_E][i] = eFactors;
                allFactors[MEASURE_PARAM_C][i] = cFactors;
            }
            
            return allFactors;
        }

        /**
         * Model 5 uses the model 1 factor layout.
         */
        private Factors[][] getFactorsModel005() {
            return getFactorsModel001();
        }

        /**
         * Same structure as the model 1 reader, but each block is always fetched with
         * getFactorsWithDfc and decoded at the Model007 CFG_ offsets.
         */
        private Factors[][] getFactorsModel007() {
            final int materialsCount = 30;
            
            Factors[][] allFactors = new Factors[4][];
            
            for (int i = 0; i < 4; i++) {
                allFactors[i] = new Factors[materialsCount];
            }
            for (int i = 0; i < materialsCount; i++) {
                byte[] bytes = Usb.getFactorsWithDfc(handle, i);
                if (bytes == null) {
                    return null;
                }
                RFactors rFactors;
                if (5 <= i && i <= 9)
                {
                    RFactors1 rFactorsSp = new RFactors1();
                    switch (i - 5) {
                        case 0:
                            rFactorsSp.k = 2.31f;
                            break;
                        case 1:
                            rFactorsSp.k = 2.18f;
                            break;
                        case 2:
                            rFactorsSp.k = 1.78f;
                            break;
                        case 3:
                            rFactorsSp.k = 1.64f;
                            break;
                        case 4:
                            rFactorsSp.k = 1.58f;
                            break;
                    }
                    rFactors = rFactorsSp;
                } else {
                    RFactors2 rFactorsOdd = new RFactors2();
                    rFactorsOdd.a[0] = readFactor(bytes, Model007.CFG_FACTOR_R_A0);
                    rFactorsOdd.a[1] = readFactor(bytes, Model007.CFG_FACTOR_R_A1);
                    rFactorsOdd.a[2] = readFactor(bytes, Model007.CFG_FACTOR_R_A2);
                    rFactorsOdd.a[3] = readFactor(bytes, Model007.CFG_FACTOR_R_A3);
                    rFactors = rFactorsOdd;
                }
                RoFactors roFactors = new RoFactors();
                roFactors.b[0] = readFactor(bytes, Model007.CFG_FACTOR_RO_B0);
                roFactors.b[1] = readFactor(bytes, Model007.CFG_FACTOR_RO_B1);
                roFactors.b[2] = readFactor(bytes, Model007.CFG_FACTOR_RO_B2);
                EFactors eFactors = new EFactors();
                eFactors.phi = 0.01f * readInt(bytes, Model007.CFG_FACTOR_E_PHI, 2);
                eFactors.gamma = 0.1f * readInt(bytes, Model007.CFG_FACTOR_E_GAMMA, 1);
                CFactors cFactors = new CFactors();
                cFactors.k = 0.01f * readInt(bytes, Model007.CFG_FACTOR_C_K, 1);

                allFactors[MEASURE_PARAM_R][i] = rFactors;
                allFactors[MEASURE_PARAM_RO][i] = roFactors;
                allFactors[MEASURE_PARAM_E][i] = eFactors;
                allFactors[MEASURE_PARAM_C][i] = cFactors;
            }
            
            return allFactors;
        }

        /**
         * Chooses the decoder for the normalised model; each model's byte layout lives in its
         * Model00x constants.
         */
        private void createItem(Data data, GregorianCalendar dttm, byte[] bytes)
                throws WrongPlaceException {
            switch (productModel) {
                case 1:
                    createItemModel001(data, dttm, bytes);
                    break;
                case 5:
                    createItemModel005(data, dttm, bytes);
                    break;
                case 7:
                    createItemModel007(data, dttm, bytes);
                    break;
                default:
                    throw new WrongPlaceException();
            }
		}
        
        /**
         * Decodes one model 1 cell buffer into exactly one new item in Global.data, marked
         * newAdded: a DefectItem for mode 2, otherwise an R, RO, E or C item chosen by the
         * parameter byte. A single measurement carries one signal. A series (numberInSerie above
         * 1) carries measureIndex per-shot entries, read at a 4-byte stride for values and a
         * 4800-byte stride for signals. Model 1 items get no factors entry and keep the tOffset
         * read from the cell.
         */
        private void createItemModel001(Data data, GregorianCalendar dttm,
                                        byte[] bytes) throws WrongPlaceException {
            final byte[] mem = bytes;
            int number = readInt(mem, Model001.MEM_CELL_NUMBER, 2);
            int material = readInt(mem, Model001.MEM_CELL_MATERIAL, 1);
            // Throws WrongPlaceException before any item is created if the material byte is
            // outside the tables.
            checkMaterial(material);
            int pulsarMaterial = materialsRus[material].id;
            int sprutMaterial = materialsEng[material].id;
            int measureBaseL = readInt(mem, Model001.MEM_CELL_MEASURE_BASE_L, 2);
            int measureMode = readInt(mem, Model001.MEM_CELL_MEASURE_MODE, 1);
            int measureParam = readInt(mem, Model001.MEM_CELL_MEASURE_PARAM, 1);
            int numberInSerie = readInt(mem, Model001.MEM_CELL_NUMBER_IN_SERIE, 1);
            float measureX = readFloat(mem, Model001.MEM_CELL_MEASURE_X);
            float measureT = readFloat(mem, Model001.MEM_CELL_MEASURE_T);
            float measureTOffset = readFloat(mem, Model001.MEM_CELL_MEASURE_T_OFFSET);
            // Derived as 1000 × base ÷ T when T is positive; otherwise it stays 0, so a zero or
            // negative T never divides. Example: base 150 and T 37.5 give 4000.
            float measureV = 0f;
            if (measureT > 0) {
                measureV = 1000f * measureBaseL / measureT;
            }
            float measureK = readFloat(mem, Model001.MEM_CELL_MEASURE_K);
            float measureW = readFloat(mem, Model001.MEM_CELL_MEASURE_W);
            float measureHeterogenous = readFloat(mem, Model001.MEM_CELL_MEASURE_HETEROGENOUS);
            float measureFirstLevelK = readFloat(mem, Model001.MEM_CELL_MEASURE_FIRST_LEVEL_K);
            float signalDeltaX = 0.41666666f;
            float signalKY = 0.0076293945f;
            int measureIndex = readInt(mem, Model001.MEM_CELL_MEASURE_INDEX, 1);
            // Mode 2 cells hold the two-signal defect layout; everything after this block decodes
            // the measurement layout.
            if (measureMode == 2) {
                float t1 = readFloat(mem, Model001.MEM_CELL_DEFECT_T1);
                float t2 = readFloat(mem, Model001.MEM_CELL_DEFECT_T2);
                float H = readFloat(mem, Model001.MEM_CELL_DEFECT_H);
                int method = readInt(mem, Model001.MEM_CELL_DEFECT_METHOD, 1);
                float k1 = readFloat(mem, Model001.MEM_CELL_DEFECT_K1);
                float k2 = readFloat(mem, Model001.MEM_CELL_DEFECT_K2);
                float m1 = readFloat(mem, Model001.MEM_CELL_DEFECT_FIRST_LEVEL_K1);
                float m2 = readFloat(mem, Model001.MEM_CELL_DEFECT_FIRST_LEVEL_K2);

                DefectItem defect = (DefectItem)data.defectList.createItem();
                defect.date = dttm;
                defect.materialEng = sprutMaterial;
                defect.materialRus = pulsarMaterial;
                defect.t1 = t1;
                defect.t2 = t2;
                defect.tOffset = measureTOffset;
                defect.deepOfCrack = H;
                defect.measureBaseL = measureBaseL;
                defect.method = method;
                defect.number = number;
                defect.k1 = k1;
                defect.k2 = k2;
                defect.firstLevelK1 = m1;
                defect.firstLevelK2 = m2;
                data.defectList.add(defect);
                defect.setSignal1(readSignal(mem, Model001.MEM_CELL_DEFECT_CHART0, Model001.N_OF_DOTS));
                // The second defect signal starts at the fixed byte 4874, inside the 12074 bytes
                // fetched for a model 1 defect cell.
                defect.setSignal2(readSignal(mem, 4874, Model001.N_OF_DOTS));
                defect.signalDeltaX = signalDeltaX;
                defect.signalKY = signalKY;
                defect.newAdded = true;
                return;
            }
            if (measureParam == MEASURE_PARAM_R) {
                RItem r = (RItem)data.rList.createItem();
                r.date = dttm;
                r.materialEng = sprutMaterial;
                r.materialRus = pulsarMaterial;
                r.number = number;
                r.measureBaseL = measureBaseL;
                r.measureMode = measureMode;
                r.numberInSerie = numberInSerie;
                r.t = measureT;
                r.tOffset = measureTOffset;
                r.v = measureV;
                r.x = measureX;
                r.w = measureW;
                r.heterogenous = measureHeterogenous;
                r.k = measureK;
                r.firstLevelK = measureFirstLevelK;
                // Only a single measurement stores the cell-level signal; a series stores one
                // signal per shot below.
                if (numberInSerie == 1) {
                    r.setSignal(readSignal(mem, Model001.MEM_CELL_MEASURE_CHART0, Model001.N_OF_DOTS));
                }
                r.signalDeltaX = signalDeltaX;
                r.signalKY = signalKY;
                if (numberInSerie > 1) {
                    // Per-shot value j lives at its field base + 4 × j, and its signal at CHART0 +
                    // 4800 × j, which is 2400 two-byte samples per shot. Example: j = 2 reads
                    // values at base + 8 and the signal at CHART0 + 9600.
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model001.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model001.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        // A negative stored value marks a rejected shot; its magnitude is kept as
                        // the value.
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model001.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model001.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        item.setSignal(readSignal(mem, Model001.MEM_CELL_MEASURE_CHART0 + j * 2 * 2400, Model001.N_OF_DOTS));
                        r.xiList.add(item);
                    }
                }
                r.newAdded = true;
                data.rList.add(r);
                return;
            }
            // Same field mapping and series handling as the R item, stored in roList.
            if (measureParam == MEASURE_PARAM_RO) {
                RoItem ro = (RoItem)data.roList.createItem();
                ro.date = dttm;
                ro.materialEng = sprutMaterial;
                ro.materialRus = pulsarMaterial;
                ro.number = number;
                ro.measureBaseL = measureBaseL;
                ro.measureMode = measureMode;
                ro.numberInSerie = numberInSerie;
                ro.t = measureT;
                ro.tOffset = measureTOffset;
                ro.v = measureV;
                ro.x = measureX;
                ro.w = measureW;
                ro.heterogenous = measureHeterogenous;
                ro.k = measureK;
                ro.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1) {
                    ro.setSignal(readSignal(mem, Model001.MEM_CELL_MEASURE_CHART0, Model001.N_OF_DOTS));
                }
                ro.signalDeltaX = signalDeltaX;
                ro.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model001.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model001.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model001.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model001.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        item.setSignal(readSignal(mem, Model001.MEM_CELL_MEASURE_CHART0 + j * 2 * 2400, Model001.N_OF_DOTS));
                        ro.xiList.add(item);
                    }
                }
                ro.newAdded = true;
                data.roList.add(ro);
                return;
            }
            // Same field mapping and series handling as the R item, stored in eList.
            if (measureParam == MEASURE_PARAM_E) {
                EItem e = (EItem)data.eList.createItem();
                e.date = dttm;
                e.materialEng = sprutMaterial;
                e.materialRus = pulsarMaterial;
                e.number = number;
                e.measureBaseL = measureBaseL;
                e.measureMode = measureMode;
                e.numberInSerie = numberInSerie;
                e.t = measureT;
                e.tOffset = measureTOffset;
                e.v = measureV;
                e.x = measureX;
                e.w = measureW;
                e.heterogenous = measureHeterogenous;
                e.k = measureK;
                e.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1) {
                    e.setSignal(readSignal(mem, Model001.MEM_CELL_MEASURE_CHART0, Model001.N_OF_DOTS));
                }
                e.signalDeltaX = signalDeltaX;
                e.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model001.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model001.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model001.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model001.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        item.setSignal(readSignal(
                            mem, Model001.MEM_CELL_MEASURE_CHART0 + j * 2 * 2400,
                            Model001.N_OF_DOTS)
                        );
                        e.xiList.add(item);
                    }
                }
                e.newAdded = true;
                data.eList.add(e);
                return;
            }
            // Same field mapping and series handling as the R item, stored in cList.
            if (measureParam == MEASURE_PARAM_C) {
                CItem c = (CItem)data.cList.createItem();
                c.date = dttm;
                c.materialEng = sprutMaterial;
                c.materialRus = pulsarMaterial;
                c.number = number;
                c.measureBaseL = measureBaseL;
                c.measureMode = measureMode;
                c.numberInSerie = numberInSerie;
                c.t = measureT;
                c.tOffset = measureTOffset;
                c.v = measureV;
                c.x = measureX;
                c.w = measureW;
                c.heterogenous = measureHeterogenous;
                c.k = measureK;
                c.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1) {
                    c.setSignal(readSignal(mem, Model001.MEM_CELL_MEASURE_CHART0, Model001.N_OF_DOTS));
                }
                c.signalDeltaX = signalDeltaX;
                c.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model001.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model001.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model001.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model001.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        item.setSignal(readSignal(
                            mem, Model001.MEM_CELL_MEASURE_CHART0 + j * 2 * 2400,
                            Model001.N_OF_DOTS)
                        );
                        c.xiList.add(item);
                    }
                }
                c.newAdded = true;
                data.cList.add(c);
                return;
            }
            // Only a parameter outside 0 to 3 reaches here; read1x2 already rejects such
            // parameters when it counts the cell.
            throw new WrongPlaceException();
        }

        /**
         * Decodes a model 5 cell like the model 1 decoder, with these differences: tOffset is
         * always 0, measurement items get factors[measureParam][material], the scale constants
         * differ, and cells from version 304 devices carry no signals at all. Per-shot signals sit
         * at a 16000-byte stride, matching the 16000 bytes per measurement that read1x2 fetches.
         */
        private void createItemModel005(Data data, GregorianCalendar dttm,
                                        byte[] bytes) throws WrongPlaceException {
            final byte[] mem = bytes;
            int number = readInt(mem, Model005.MEM_CELL_NUMBER, 2);
            int material = readInt(mem, Model005.MEM_CELL_MATERIAL, 1);
            checkMaterial(material);
            int pulsarMaterial = materialsRus[material].id;
            int sprutMaterial = materialsEng[material].id;
            int measureBaseL = readInt(mem, Model005.MEM_CELL_MEASURE_BASE_L, 2);
            int measureMode = readInt(mem, Model005.MEM_CELL_MEASURE_MODE, 1);
            int measureParam = readInt(mem, Model005.MEM_CELL_MEASURE_PARAM, 1);
            int numberInSerie = readInt(mem, Model005.MEM_CELL_NUMBER_IN_SERIE, 1);
            float measureX = readFloat(mem, Model005.MEM_CELL_MEASURE_X);
            float measureT = readFloat(mem, Model005.MEM_CELL_MEASURE_T);
            float measureTOffset = 0f;
            float measureV = 0f;
            if (measureT > 0) {
                measureV = 1000f * measureBaseL / measureT;
            }
            float measureK = readFloat(mem, Model005.MEM_CELL_MEASURE_K);
            float measureW = readFloat(mem, Model005.MEM_CELL_MEASURE_W);
            float measureHeterogenous = readFloat(mem, Model005.MEM_CELL_MEASURE_HETEROGENOUS);
            float measureFirstLevelK = readFloat(mem, Model005.MEM_CELL_MEASURE_FIRST_LEVEL_K);
            float signalDeltaX = 0.12962963f;
            float signalKY = 0.04638672f;
            int measureIndex = readInt(mem, Model005.MEM_CELL_MEASURE_INDEX, 1);
            if (measureMode == 2) {
                float t1 = readFloat(mem, Model005.MEM_CELL_DEFECT_T1);
                float t2 = readFloat(mem, Model005.MEM_CELL_DEFECT_T2);
                float H = readFloat(mem, Model005.MEM_CELL_DEFECT_H);
                int method = readInt(mem, Model005.MEM_CELL_DEFECT_METHOD, 1);
                float k1 = readFloat(mem, Model005.MEM_CELL_DEFECT_K1);
                float k2 = readFloat(mem, Model005.MEM_CELL_DEFECT_K2);
                float m1 = readFloat(mem, Model005.MEM_CELL_DEFECT_FIRST_LEVEL_K1);
                float m2 = readFloat(mem, Model005.MEM_CELL_DEFECT_FIRST_LEVEL_K2);

                DefectItem defect = (DefectItem)data.defectList.createItem();
                defect.date = dttm;
                defect.materialEng = sprutMaterial;
                defect.materialRus = pulsarMaterial;
                defect.t1 = t1;
                defect.t2 = t2;
                defect.tOffset = measureTOffset;
                defect.deepOfCrack = H;
                defect.measureBaseL = measureBaseL;
                defect.method = method;
                defect.number = number;
                defect.k1 = k1;
                defect.k2 = k2;
                defect.firstLevelK1 = m1;
                defect.firstLevelK2 = m2;
                data.defectList.add(defect);
                // Version 304 cells get no defect signals; otherwise the second signal starts at
                // byte 16070 of the 32070-byte defect buffer.
                if (productVersion != 304) {
                    defect.setSignal1(readSignal(mem, Model005.MEM_CELL_DEFECT_CHART0, Model005.N_OF_DOTS));
                    defect.setSignal2(readSignal(mem, 16070, Model005.N_OF_DOTS));
                }
                defect.signalDeltaX = signalDeltaX;
                defect.signalKY = signalKY;
                defect.newAdded = true;
                return;
            }
            if (measureParam == MEASURE_PARAM_R) {
                RItem r = (RItem)data.rList.createItem();
                r.date = dttm;
                r.materialEng = sprutMaterial;
                r.materialRus = pulsarMaterial;
                // checkMaterial has already bounded the material index to the 30 entries each
                // factors row holds.
                r.factors = factors[measureParam][material];
                r.number = number;
                r.measureBaseL = measureBaseL;
                r.measureMode = measureMode;
                r.numberInSerie = numberInSerie;
                r.t = measureT;
                r.tOffset = measureTOffset;
                r.v = measureV;
                r.x = measureX;
                r.w = measureW;
                r.heterogenous = measureHeterogenous;
                r.k = measureK;
                r.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1 && productVersion != 304) {
                    r.setSignal(readSignal(mem, Model005.MEM_CELL_MEASURE_CHART0, Model005.N_OF_DOTS));
                }
                r.signalDeltaX = signalDeltaX;
                r.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model005.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model005.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model005.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model005.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        if (productVersion != 304) {
                            // Example: j = 2 reads the shot signal at CHART0 + 32000.
                            item.setSignal(readSignal(mem, Model005.MEM_CELL_MEASURE_CHART0 + j * 2 * 8000, Model005.N_OF_DOTS));
                        }
                        r.xiList.add(item);
                    }
                }
                r.newAdded = true;
                data.rList.add(r);
                return;
            }
            // Same mapping as the R item, including factors and the version 304 rule, stored in
            // roList.
            if (measureParam == MEASURE_PARAM_RO) {
                RoItem ro = (RoItem)data.roList.createItem();
                ro.date = dttm;
                ro.materialEng = sprutMaterial;
                ro.materialRus = pulsarMaterial;
                ro.factors = factors[measureParam][material];
                ro.number = number;
                ro.measureBaseL = measureBaseL;
                ro.measureMode = measureMode;
                ro.numberInSerie = numberInSerie;
                ro.t = measureT;
                ro.tOffset = measureTOffset;
                ro.v = measureV;
                ro.x = measureX;
                ro.w = measureW;
                ro.heterogenous = measureHeterogenous;
                ro.k = measureK;
                ro.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1 && productVersion != 304) {
                    ro.setSignal(readSignal(mem, Model005.MEM_CELL_MEASURE_CHART0, Model005.N_OF_DOTS));
                }
                ro.signalDeltaX = signalDeltaX;
                ro.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model005.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model005.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model005.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model005.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        if (productVersion != 304) {
                            item.setSignal(
                                    readSignal(mem, Model005.MEM_CELL_MEASURE_CHART0 + j * 2 * 8000,
                                               Model005.N_OF_DOTS)
                            );
                        }
                        ro.xiList.add(item);
                    }
                }
                ro.newAdded = true;
                data.roList.add(ro);
                return;
            }
            // Same mapping as the R item, including factors and the version 304 rule, stored in
            // eList.
            if (measureParam == MEASURE_PARAM_E) {
                EItem e = (EItem)data.eList.createItem();
                e.date = dttm;
                e.materialEng = sprutMaterial;
                e.materialRus = pulsarMaterial;
                e.factors = factors[measureParam][material];
                e.number = number;
                e.measureBaseL = measureBaseL;
                e.measureMode = measureMode;
                e.numberInSerie = numberInSerie;
                e.t = measureT;
                e.tOffset = measureTOffset;
                e.v = measureV;
                e.x = measureX;
                e.w = measureW;
                e.heterogenous = measureHeterogenous;
                e.k = measureK;
                e.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1 && productVersion != 304) {
                    e.setSignal(
                            readSignal(mem, Model005.MEM_CELL_MEASURE_CHART0,
                                       Model005.N_OF_DOTS)
                    );
                }
                e.signalDeltaX = signalDeltaX;
                e.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model005.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model005.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model005.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model005.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        if (productVersion != 304) {
                            item.setSignal(
                                    readSignal(mem, Model005.MEM_CELL_MEASURE_CHART0 + j * 2 * 8000,
                                               Model005.N_OF_DOTS)
                            );
                        }
                        e.xiList.add(item);
                    }
                }
                e.newAdded = true;
                data.eList.add(e);
                return;
            }
            // Same mapping as the R item, including factors and the version 304 rule, stored in
            // cList.
            if (measureParam == MEASURE_PARAM_C) {
                CItem c = (CItem)data.cList.createItem();
                c.date = dttm;
                c.materialEng = sprutMaterial;
                c.materialRus = pulsarMaterial;
                c.factors = factors[measureParam][material];
                c.number = number;
                c.measureBaseL = measureBaseL;
                c.measureMode = measureMode;
                c.numberInSerie = numberInSerie;
                c.t = measureT;
                c.tOffset = measureTOffset;
                c.v = measureV;
                c.x = measureX;
                c.w = measureW;
                c.heterogenous = measureHeterogenous;
                c.k = measureK;
                c.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1 && productVersion != 304) {
                    c.setSignal(
                            readSignal(mem, Model005.MEM_CELL_MEASURE_CHART0,
                                       Model005.N_OF_DOTS)
                    );
                }
                c.signalDeltaX = signalDeltaX;
                c.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model005.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model005.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model005.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model005.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        if (productVersion != 304) {
                            item.setSignal(
                                    readSignal(mem, Model005.MEM_CELL_MEASURE_CHART0 + j * 2 * 8000,
                                               Model005.N_OF_DOTS)
                            );
                        }
                        c.xiList.add(item);
                    }
                }
                c.newAdded = true;
                data.cList.add(c);
                return;
            }
            throw new WrongPlaceException();
        }

        /**
         * Decodes a model 7 cell. The duration byte sets the signal length and the step
         * signalDeltaX = 1 / Model007.getDotsPerMcs(duration). Measurement items get factors,
         * tOffset is 0, version 304 cells carry no signals, and every item records
         * measureDuration. Per-shot signals sit at a 48000-byte stride, the same stride
         * readCellBytesModel007 used to fill the buffer.
         */
        private void createItemModel007(Data data, GregorianCalendar dttm,
                                        byte[] bytes) throws WrongPlaceException {
            final byte[] mem = bytes;
            int number = readInt(mem, Model007.MEM_CELL_NUMBER, 2);
            int material = readInt(mem, Model007.MEM_CELL_MATERIAL, 1);
            checkMaterial(material);
            int pulsarMaterial = materialsRus[material].id;
            int sprutMaterial = materialsEng[material].id;
            int measureBaseL = readInt(mem, Model007.MEM_CELL_MEASURE_BASE_L, 2);
            int measureMode = readInt(mem, Model007.MEM_CELL_MEASURE_MODE, 1);
            int measureParam = readInt(mem, Model007.MEM_CELL_MEASURE_PARAM, 1);
            int numberInSerie = readInt(mem, Model007.MEM_CELL_NUMBER_IN_SERIE, 1);
            float measureX = readFloat(mem, Model007.MEM_CELL_MEASURE_X);
            float measureT = readFloat(mem, Model007.MEM_CELL_MEASURE_T);
            float measureTOffset = 0f;
            float measureV = 0f;
            if (measureT > 0) {
                measureV = 1000f * measureBaseL / measureT;
            }
            float measureK = readFloat(mem, Model007.MEM_CELL_MEASURE_K);
            float measureW = readFloat(mem, Model007.MEM_CELL_MEASURE_W);
            float measureHeterogenous = readFloat(mem, Model007.MEM_CELL_MEASURE_HETEROGENOUS);
            float measureFirstLevelK = readFloat(mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_K);
            int measureIndex = readInt(mem, Model007.MEM_CELL_MEASURE_INDEX, 1);
            int measureDuration = readInt(mem, Model007.MEM_CELL_MEASURE_DURATION, 1);
            float signalDeltaX = 1f / Model007.getDotsPerMcs(measureDuration);
            float signalKY = 0.04638672f;
            int dotsCount = 0;
            // The same duration byte was already checked by readCellBytesModel007, which fails on
            // any value other than these five.
            switch (measureDuration) {
                case Model007.MEASURE_DURATION_1MS:
                    dotsCount = Model007.MEASURE_N_OF_DOTS_1MS;
                    break;
                case Model007.MEASURE_DURATION_3MS:
                    dotsCount = Model007.MEASURE_N_OF_DOTS_3MS;
                    break;
                case Model007.MEASURE_DURATION_5MS:
                    dotsCount = Model007.MEASURE_N_OF_DOTS_5MS;
                    break;
                case Model007.MEASURE_DURATION_10MS:
                    dotsCount = Model007.MEASURE_N_OF_DOTS_10MS;
                    break;
                case Model007.MEASURE_DURATION_20MS:
                    dotsCount = Model007.MEASURE_N_OF_DOTS_20MS;
                    break;
            }
            if (measureMode == 2) {
                float t1 = readFloat(mem, Model007.MEM_CELL_DEFECT_T1);
                float t2 = readFloat(mem, Model007.MEM_CELL_DEFECT_T2);
                float H = readFloat(mem, Model007.MEM_CELL_DEFECT_H);
                int method = readInt(mem, Model007.MEM_CELL_DEFECT_METHOD, 1);
                float k1 = readFloat(mem, Model007.MEM_CELL_DEFECT_K1);
                float k2 = readFloat(mem, Model007.MEM_CELL_DEFECT_K2);
                float m1 = readFloat(mem, Model007.MEM_CELL_DEFECT_FIRST_LEVEL_K1);
                float m2 = readFloat(mem, Model007.MEM_CELL_DEFECT_FIRST_LEVEL_K2);

                DefectItem defect = (DefectItem)data.defectList.createItem();
                defect.date = dttm;
                defect.materialEng = sprutMaterial;
                defect.materialRus = pulsarMaterial;
                defect.t1 = t1;
                defect.t2 = t2;
                defect.tOffset = measureTOffset;
                defect.deepOfCrack = H;
                defect.measureBaseL = measureBaseL;
                defect.method = method;
                defect.number = number;
                defect.k1 = k1;
                defect.k2 = k2;
                defect.firstLevelK1 = m1;
                defect.firstLevelK2 = m2;
                data.defectList.add(defect);
                if (productVersion != 304) {
                    defect.setSignal1(readSignal(mem, Model007.MEM_CELL_DEFECT_CHART0, dotsCount));
                    // The second defect signal starts at the fixed byte 48071 of the cell buffer.
                    defect.setSignal2(readSignal(mem, 48071, dotsCount));
                }
                defect.signalDeltaX = signalDeltaX;
                defect.signalKY = signalKY;
                defect.measureDuration = measureDuration;
                defect.newAdded = true;
                return;
            }
            if (measureParam == MEASURE_PARAM_R) {
                RItem r = (RItem)data.rList.createItem();
                r.date = dttm;
                r.materialEng = sprutMaterial;
                r.materialRus = pulsarMaterial;
                r.factors = factors[measureParam][material];
                r.number = number;
                r.measureBaseL = measureBaseL;
                r.measureMode = measureMode;
                r.numberInSerie = numberInSerie;
                r.t = measureT;
                r.tOffset = measureTOffset;
                r.v = measureV;
                r.x = measureX;
                r.w = measureW;
                r.heterogenous = measureHeterogenous;
                r.k = measureK;
                r.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1 && productVersion != 304) {
                    r.setSignal(readSignal(mem, Model007.MEM_CELL_MEASURE_CHART0, dotsCount));
                }
                r.signalDeltaX = signalDeltaX;
                r.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model007.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model007.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model007.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        if (productVersion != 304) {
                            // Example: j = 2 reads the shot signal at CHART0 + 96000, which
                            // readCellBytesModel007 filled for series of three or more.
                            item.setSignal(readSignal(mem, Model007.MEM_CELL_MEASURE_CHART0 + j * 48000, dotsCount));
                        }
                        r.xiList.add(item);
                    }
                }
                r.measureDuration = measureDuration;
                r.newAdded = true;
                data.rList.add(r);
                return;
            }
            // Same mapping as the R item, including measureDuration, stored in roList.
            if (measureParam == MEASURE_PARAM_RO) {
                RoItem ro = (RoItem)data.roList.createItem();
                ro.date = dttm;
                ro.materialEng = sprutMaterial;
                ro.materialRus = pulsarMaterial;
                ro.factors = factors[measureParam][material];
                ro.number = number;
                ro.measureBaseL = measureBaseL;
                ro.measureMode = measureMode;
                ro.numberInSerie = numberInSerie;
                ro.t = measureT;
                ro.tOffset = measureTOffset;
                ro.v = measureV;
                ro.x = measureX;
                ro.w = measureW;
                ro.heterogenous = measureHeterogenous;
                ro.k = measureK;
                ro.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1 && productVersion != 304) {
                    ro.setSignal(readSignal(mem, Model007.MEM_CELL_MEASURE_CHART0, dotsCount));
                }
                ro.signalDeltaX = signalDeltaX;
                ro.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model007.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model007.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model007.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        if (productVersion != 304) {
                            item.setSignal(readSignal(mem, Model007.MEM_CELL_MEASURE_CHART0 + j * 48000, dotsCount));
                        }
                        ro.xiList.add(item);
                    }
                }
                ro.measureDuration = measureDuration;
                ro.newAdded = true;
                data.roList.add(ro);
                return;
            }
            // Same mapping as the R item, including measureDuration, stored in eList.
            if (measureParam == MEASURE_PARAM_E) {
                EItem e = (EItem)data.eList.createItem();
                e.date = dttm;
                e.materialEng = sprutMaterial;
                e.materialRus = pulsarMaterial;
                e.factors = factors[measureParam][material];
                e.number = number;
                e.measureBaseL = measureBaseL;
                e.measureMode = measureMode;
                e.numberInSerie = numberInSerie;
                e.t = measureT;
                e.tOffset = measureTOffset;
                e.v = measureV;
                e.x = measureX;
                e.w = measureW;
                e.heterogenous = measureHeterogenous;
                e.k = measureK;
                e.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1 && productVersion != 304) {
                    e.setSignal(readSignal(mem, Model007.MEM_CELL_MEASURE_CHART0, dotsCount));
                }
                e.signalDeltaX = signalDeltaX;
                e.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model007.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model007.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model007.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        if (productVersion != 304) {
                            item.setSignal(readSignal(mem, Model007.MEM_CELL_MEASURE_CHART0 + j * 48000, dotsCount));
                        }
                        e.xiList.add(item);
                    }
                }
                e.measureDuration = measureDuration;
                e.newAdded = true;
                data.eList.add(e);
                return;
            }
            // Same mapping as the R item, including measureDuration, stored in cList.
            if (measureParam == MEASURE_PARAM_C) {
                CItem c = (CItem)data.cList.createItem();
                c.date = dttm;
                c.materialEng = sprutMaterial;
                c.materialRus = pulsarMaterial;
                c.factors = factors[measureParam][material];
                c.number = number;
                c.measureBaseL = measureBaseL;
                c.measureMode = measureMode;
                c.numberInSerie = numberInSerie;
                c.t = measureT;
                c.tOffset = measureTOffset;
                c.v = measureV;
                c.x = measureX;
                c.w = measureW;
                c.heterogenous = measureHeterogenous;
                c.k = measureK;
                c.firstLevelK = measureFirstLevelK;
                if (numberInSerie == 1 && productVersion != 304) {
                    c.setSignal(readSignal(mem, Model007.MEM_CELL_MEASURE_CHART0, dotsCount));
                }
                c.signalDeltaX = signalDeltaX;
                c.signalKY = signalKY;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model007.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model007.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        item.k = readFloat(mem, Model007.MEM_CELL_MEASURE_KI + 4 * j);
                        item.firstLevelK = readFloat(mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j);
                        if (productVersion != 304) {
                            item.setSignal(readSignal(mem, Model007.MEM_CELL_MEASURE_CHART0 + j * 48000, dotsCount));
                        }
                        c.xiList.add(item);
                    }
                }
                c.measureDuration = measureDuration;
                c.newAdded = true;
                data.cList.add(c);
                return;
            }
            throw new WrongPlaceException();
		}
        
        /**
         * Only model 7 has a piecewise reader; any other model fails.
         */
        private byte[] readCellBytes(int addrFrom) throws FailureException {
            byte[] data;
            switch (productModel) {
                case 7:
                    data = readCellBytesModel007(addrFrom);
                    break;
                default:
					throw new FailureException();
            }
            return data;
        }
        
        /**
         * Fetches only the used parts of a model 7 cell into a zeroed cellSize buffer: the header
         * and first chart in one transfer, then the chart of each further shot at baseSize + 48000
         * × j. chartSize follows the duration byte read from the device. Example: the
         * MEASURE_DURATION_5MS case (45000) with a series of 3 fetches [0, base + 45000), [base +
         * 48000, base + 93000) and [base + 96000, base + 141000). Gaps that are never read stay 0.
         */
        private byte[] readCellBytesModel007(int addrFrom) throws FailureException {
            byte[] data = new byte[cellSize];

            int measureDuration = getFlashByte(addrFrom + Model007.MEM_CELL_MEASURE_DURATION);
            // Taken from the dialog field that read1x2 set for this cell, as is measureMode below,
            // so this method must run only after both are read.
            int numberInSerie = ReadDialog.this.numberInSerie;
            // The chart area starts at the defect or measurement chart offset, so baseSize is also
            // the length of everything before the first chart.
            int baseSize = (measureMode == 2) ? Model007.MEM_CELL_DEFECT_CHART0 : Model007.MEM_CELL_MEASURE_CHART0;
            int chartSize;
            switch (measureDuration) {
                case Model007.MEASURE_DURATION_1MS:
                    chartSize = 15428;
                    break;
                case Model007.MEASURE_DURATION_3MS:
                    chartSize = 46284;
                    break;
                case Model007.MEASURE_DURATION_5MS:
                    chartSize = 45000;
                    break;
                case Model007.MEASURE_DURATION_10MS:
                    chartSize = 41538;
                    break;
                case Model007.MEASURE_DURATION_20MS:
                    chartSize = 44080;
                    break;
                default:
                    throw new FailureException();
            }
            int size = baseSize + chartSize;
            // Each piece must fit in the cellSize buffer; otherwise the read fails instead of
            // writing past the buffer.
            if (size > data.length) {
                throw new FailureException();
            }
            byte[] buff = getBulk(addrFrom, size);
            for (int i = 0; i < size; i++) {
                data[i] = buff[i];
            }
            // further charts of a series are stored with a fixed stride of 48000 bytes
            for (int j = 1; j < numberInSerie; j++) {
                int offset = baseSize + j * 48000;
                if (offset + chartSize > data.length) {
                    throw new FailureException();
                }
                buff = getBulk(addrFrom + offset, chartSize);
                for (int i = 0; i < chartSize; i++) {
                    data[offset + i] = buff[i];
                }
            }
            return data;
		}
        
		/**
		 * Builds the two material tables for id 49 devices the same way as the model 1 reader,
		 * always using Usb.getMaterial with the device's material length.
		 */
		private Material[][] getMaterials1x3() {
            final int languagesCount = 2;
            final int constMaterialsCount = 25;
            final int varMaterialsCount = 5;
            final int materialsCount = constMaterialsCount + varMaterialsCount;
            
            Material[][] sets = new Material[languagesCount][];
            Material[] m;
            
            TextResource resource = new TextResource("resources/materials_russian.txt");
            resource.setLocale(new Locale("ru", ""));
            resource.load();

            m = new Material[materialsCount];
            sets[0] = m;
            for (int i = 0; i < materialsCount; i++) {
                Material material = new Material();
                material.name = resource.getValue(
                    Integer.toString(1000 + i)
                );
                material.checked = false;
                material.language = "russian";
                m[i] = material;
            }

            int size = Usb.getMaterialLength(handle);

            for (int i = constMaterialsCount; i < materialsCount; i++) {
                String name;
                name = Usb.getMaterial(handle, 0,
                                       i - constMaterialsCount, size);
                if (name == null) {
                    return null;
                }
                if (name.length() != 0) {
                    m[i].name = name;
                }
            }

            resource = new TextResource("resources/materials_english.txt");
            resource.setLocale(new Locale("en", ""));
            resource.load();

            m = new Material[materialsCount];
            sets[1] = m;
            for (int i = 0; i < materialsCount; i++) {
                Material material = new Material();
                material.name = resource.getValue(
                    Integer.toString(1000 + i)
                );
                material.checked = false;
                material.language = "english";
                m[i] = material;
            }
            for (int i = constMaterialsCount; i < materialsCount; i++) {
                String name;
                name = Usb.getMaterial(handle, 0,
                                       i - constMaterialsCount, size);
                if (name == null) {
                    return null;
                }
                if (name.length() != 0) {
                    m[i].name = name;
                }
            }

            MaterialList materialList = Global.data.materialList;

            for (int j = 0; j < languagesCount; j++) {
                for (int i = 0; i < materialsCount; i++) {
                    Material material = sets[j][i];
                    
                    int k = materialList.find(material.name, material.language);
                    if (k >= 0) {
                        material.id = materialList.getItem(k).id;
                    } else {
                        material.id = materialList.getLastId() + 1;
                        materialList.add(material);
                    }
                }
            }
            
            materialsRus = sets[0];
            materialsEng = sets[1];
            
            return sets;
		}
        
        /**
         * Only models 1 and 2 are decoded; for any other model no item is created and no exception
         * is thrown.
         */
        private void createItem1x3(Data data, GregorianCalendar dttm,
                                   byte[] bytes) throws WrongPlaceException {
            switch (productModel) {
                case 1:
                    createItem1x3Model001(data, dttm, bytes);
                    break;
                case 2:
                	createItem1x3Model002(data, dttm, bytes);
                	break;
            }
		}
        
        /**
         * Decodes an id 49 model 1 cell, which has no mode field, so every cell becomes an R, RO,
         * E or C measurement item. The base value comes from the device-wide measureBaseLCommon.
         * Items get no signals, factors, measureMode, tOffset or k values, and series entries get
         * only the fields read at TI and XI, plus the derived value and the rejected flag.
         */
        private void createItem1x3Model001(Data data, GregorianCalendar dttm,
                                           byte[] bytes) throws WrongPlaceException {
            final byte[] mem = bytes;
            int number = readInt(mem, Model001_1x3.MEM_CELL_NUMBER, 2);
            int material = readInt(mem, Model001_1x3.MEM_CELL_MATERIAL, 1);
            checkMaterial(material);
            int pulsarMaterial = materialsRus[material].id;
            int sprutMaterial = materialsEng[material].id;
            int measureBaseL = measureBaseLCommon;
            int measureParam = readInt(mem, Model001_1x3.MEM_CELL_MEASURE_PARAM, 1);
            int numberInSerie = readInt(mem, Model001_1x3.MEM_CELL_NUMBER_IN_SERIE, 1);
            float measureX = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_X);
            float measureT = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_T);
            float measureV = 0f;
            if (measureT > 0) {
                measureV = 1000f * measureBaseL / measureT;
            }
            float measureW = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_W);
            float measureHeterogenous = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_HETEROGENOUS);
            int measureIndex = readInt(mem, Model001_1x3.MEM_CELL_MEASURE_INDEX, 1);
            // Same field set for all four kinds; only the target list differs.
            if (measureParam == MEASURE_PARAM_R) {
                RItem r = (RItem)data.rList.createItem();
                r.date = dttm;
                r.materialEng = sprutMaterial;
                r.materialRus = pulsarMaterial;
                r.number = number;
                r.measureBaseL = measureBaseL;
                r.numberInSerie = numberInSerie;
                r.t = measureT;
                r.v = measureV;
                r.x = measureX;
                r.w = measureW;
                r.heterogenous = measureHeterogenous;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        r.xiList.add(item);
                    }
                }
                r.newAdded = true;
                data.rList.add(r);
                return;
            }
            if (measureParam == MEASURE_PARAM_RO) {
                RoItem ro = (RoItem)data.roList.createItem();
                ro.date = dttm;
                ro.materialEng = sprutMaterial;
                ro.materialRus = pulsarMaterial;
                ro.number = number;
                ro.measureBaseL = measureBaseL;
                ro.numberInSerie = numberInSerie;
                ro.t = measureT;
                ro.v = measureV;
                ro.x = measureX;
                ro.w = measureW;
                ro.heterogenous = measureHeterogenous;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        ro.xiList.add(item);
                    }
                }
                ro.newAdded = true;
                data.roList.add(ro);
                return;
            }
            if (measureParam == MEASURE_PARAM_E) {
                EItem e = (EItem)data.eList.createItem();
                e.date = dttm;
                e.materialEng = sprutMaterial;
                e.materialRus = pulsarMaterial;
                e.number = number;
                e.measureBaseL = measureBaseL;
                e.numberInSerie = numberInSerie;
                e.t = measureT;
                e.v = measureV;
                e.x = measureX;
                e.w = measureW;
                e.heterogenous = measureHeterogenous;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        e.xiList.add(item);
                    }
                }
                e.newAdded = true;
                data.eList.add(e);
                return;
            }
            if (measureParam == MEASURE_PARAM_C) {
                CItem c = (CItem)data.cList.createItem();
                c.date = dttm;
                c.materialEng = sprutMaterial;
                c.materialRus = pulsarMaterial;
                c.number = number;
                c.measureBaseL = measureBaseL;
                c.numberInSerie = numberInSerie;
                c.t = measureT;
                c.v = measureV;
                c.x = measureX;
                c.w = measureW;
                c.heterogenous = measureHeterogenous;
                if (numberInSerie > 1) {
                    for (int j = 0; j < measureIndex; j++) {
                        XiItem item = data.createXiItem();
                        item.t = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_TI + 4 * j);
                        if (item.t > 0) {
                            item.v = 1000f * measureBaseL / item.t;
                        }
                        float xi = readFloat(mem, Model001_1x3.MEM_CELL_MEASURE_XI + 4 * j);
                        item.x = Math.abs(xi);
                        item.rejected = xi < 0;
                        c.xiList.add(item);
                    }
                }
                c.newAdded = true;
                data.cList.add(c);
                return;
            }
            throw new WrongPlaceException();
		}

        /**
         * Decodes an id 49 model 2 cell. A mode byte of 0 gives a measurement item exactly as in
         * the model 1 decoder. Any other value gives a DefectItem with method 0 and no signals, k
         * values or tOffset.
         */
        private void createItem1x3Model002(Data data, GregorianCalendar dttm,
                                           byte[] bytes) throws WrongPlaceException {
            final byte[] mem = bytes;
            int number = readInt(mem, Model002_1x3.MEM_CELL_NUMBER, 2);
            int material = readInt(mem, Model002_1x3.MEM_CELL_MATERIAL, 1);
            checkMaterial(material);
            int pulsarMaterial = materialsRus[material].id;
            int sprutMaterial = materialsEng[material].id;
            int measureBaseL = measureBaseLCommon;
            int measureParam = readInt(mem, Model002_1x3.MEM_CELL_MEASURE_PARAM, 1);
            int numberInSerie = readInt(mem, Model002_1x3.MEM_CELL_NUMBER_IN_SERIE, 1);
            float measureX = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_X);
            float measureT = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_T);
            float measureV = 0f;
            if (measureT > 0) {
                measureV = 1000f * measureBaseL / measureT;
            }
            float measureW = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_W);
            float measureHeterogenous = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_HETEROGENOUS);
            int measureIndex = readInt(mem, Model002_1x3.MEM_CELL_MEASURE_INDEX, 1);
            int measureMode = readInt(mem, Model002_1x3.MEM_CELL_MEASURE_MODE, 1);
            if (measureMode == 0) {
	            if (measureParam == MEASURE_PARAM_R) {
	                RItem r = (RItem)data.rList.createItem();
	                r.date = dttm;
	                r.materialEng = sprutMaterial;
	                r.materialRus = pulsarMaterial;
	                r.number = number;
	                r.measureBaseL = measureBaseL;
	                r.numberInSerie = numberInSerie;
	                r.t = measureT;
	                r.v = measureV;
	                r.x = measureX;
	                r.w = measureW;
	                r.heterogenous = measureHeterogenous;
	                if (numberInSerie > 1) {
	                    for (int j = 0; j < measureIndex; j++) {
	                        XiItem item = data.createXiItem();
	                        item.t = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_TI + 4 * j);
	                        if (item.t > 0) {
	                            item.v = 1000f * measureBaseL / item.t;
	                        }
	                        float xi = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_XI + 4 * j);
	                        item.x = Math.abs(xi);
	                        item.rejected = xi < 0;
	                        r.xiList.add(item);
	                    }
	                }
	                r.newAdded = true;
	                data.rList.add(r);
	                return;
	            }
	            if (measureParam == MEASURE_PARAM_RO) {
	                RoItem ro = (RoItem)data.roList.createItem();
	                ro.date = dttm;
	                ro.materialEng = sprutMaterial;
	                ro.materialRus = pulsarMaterial;
	                ro.number = number;
	                ro.measureBaseL = measureBaseL;
	                ro.numberInSerie = numberInSerie;
	                ro.t = measureT;
	                ro.v = measureV;
	                ro.x = measureX;
	                ro.w = measureW;
	                ro.heterogenous = measureHeterogenous;
	                if (numberInSerie > 1) {
	                    for (int j = 0; j < measureIndex; j++) {
	                        XiItem item = data.createXiItem();
	                        item.t = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_TI + 4 * j);
	                        if (item.t > 0) {
	                            item.v = 1000f * measureBaseL / item.t;
	                        }
	                        float xi = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_XI + 4 * j);
	                        item.x = Math.abs(xi);
	                        item.rejected = xi < 0;
	                        ro.xiList.add(item);
	                    }
	                }
	                ro.newAdded = true;
	                data.roList.add(ro);
	                return;
	            }
	            if (measureParam == MEASURE_PARAM_E) {
	                EItem e = (EItem)data.eList.createItem();
	                e.date = dttm;
	                e.materialEng = sprutMaterial;
	                e.materialRus = pulsarMaterial;
	                e.number = number;
	                e.measureBaseL = measureBaseL;
	                e.numberInSerie = numberInSerie;
	                e.t = measureT;
	                e.v = measureV;
	                e.x = measureX;
	                e.w = measureW;
	                e.heterogenous = measureHeterogenous;
	                if (numberInSerie > 1) {
	                    for (int j = 0; j < measureIndex; j++) {
	                        XiItem item = data.createXiItem();
	                        item.t = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_TI + 4 * j);
	                        if (item.t > 0) {
	                            item.v = 1000f * measureBaseL / item.t;
	                        }
	                        float xi = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_XI + 4 * j);
	                        item.x = Math.abs(xi);
	                        item.rejected = xi < 0;
	                        e.xiList.add(item);
	                    }
	                }
	                e.newAdded = true;
	                data.eList.add(e);
	                return;
	            }
	            if (measureParam == MEASURE_PARAM_C) {
	                CItem c = (CItem)data.cList.createItem();
	                c.date = dttm;
	                c.materialEng = sprutMaterial;
	                c.materialRus = pulsarMaterial;
	                c.number = number;
	                c.measureBaseL = measureBaseL;
	                c.numberInSerie = numberInSerie;
	                c.t = measureT;
	                c.v = measureV;
	                c.x = measureX;
	                c.w = measureW;
	                c.heterogenous = measureHeterogenous;
	                if (numberInSerie > 1) {
	                    for (int j = 0; j < measureIndex; j++) {
	                        XiItem item = data.createXiItem();
	                        item.t = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_TI + 4 * j);
	                        if (item.t > 0) {
	                            item.v = 1000f * measureBaseL / item.t;
	                        }
	                        float xi = readFloat(mem, Model002_1x3.MEM_CELL_MEASURE_XI + 4 * j);
	                        item.x = Math.abs(xi);
	                        item.rejected = xi < 0;
	                        c.xiList.add(item);
	            	    }
	                }
	                c.newAdded = true;
	                data.cList.add(c);
	                return;
	            }
	            throw new WrongPlaceException();
            }
            else {
                // Only the two times and the depth are read from a defect cell; the method is
                // fixed at 0.
                float t1 = readFloat(mem, Model002_1x3.MEM_CELL_DEFECT_T1);
                float t2 = readFloat(mem, Model002_1x3.MEM_CELL_DEFECT_T2);
                float H = readFloat(mem, Model002_1x3.MEM_CELL_DEFECT_H);
                int method = 0;

                DefectItem defect = (DefectItem)data.defectList.createItem();
                defect.date = dttm;
                defect.materialEng = sprutMaterial;
                defect.materialRus = pulsarMaterial;
                defect.t1 = t1;
                defect.t2 = t2;
                defect.deepOfCrack = H;
                defect.measureBaseL = measureBaseL;
                defect.method = method;
                defect.number = number;

                data.defectList.add(defect);
                defect.newAdded = true;
            }
		}
    
    }

    public static class TimeoutException extends Exception {
	    private static final long serialVersionUID = -3795862057314337548L;
    }

    /**
     * Thrown on a missing device result, an abort, changed flash, an unknown duration or an
     * oversized cell; performRead turns it into a false result and a rollback.
     */
    public static class FailureException extends Exception {
	    private static final long serialVersionUID = 133508246732211070L;
    }

    /**
     * Thrown on an unexpected model, parameter or material index; performRead also turns it into a
     * false result and a rollback.
     */
    public static class WrongPlaceException extends Exception {
	    private static final long serialVersionUID = 5855772582877161711L;
    }

    /**
     * Assembles size bytes as a little-endian unsigned value: byte i is masked to 0..255 and
     * shifted by 8 × i. Example: {0x34, 0x12} with size 2 gives 0x1234 = 4660. Sizes 1 and 2 never
     * go negative; size 4 does when the top byte is 0x80 or more.
     */
    public static int readInt(byte[] a, int offset, int size) {
        int result = 0;
        for (int i = 0; i < size; i++) {
            result |= (0xFF & a[offset + i]) << i * 8;
        }
        return result;
    }

    /**
     * Same little-endian assembly into a signed short; the compound |= narrows each step to short,
     * so {0xFF, 0xFF} gives −1 and {0x00, 0x80} gives −32768.
     */
    public static short readShort(byte[] a, int offset) {
        short result = 0;
        for (int i = 0; i < 2; i++) {
            result |= (0xFF & a[offset + i]) << i * 8;
        }
        return result;
    }
    
    /**
     * Reinterprets four little-endian bytes as IEEE 754 bits; for example, 00 00 80 3F gives
     * 0x3F800000, which is 1.0f.
     */
    public static float readFloat(byte[] a, int offset) {
        return Float.intBitsToFloat(readInt(a, offset, 4));
    }

    /**
     * Reads size consecutive samples, 2 × size bytes from offset; only the local copy of offset is
     * advanced, and a size of 0 returns an empty array.
     */
    public static short[] readSignal(byte[] a, int offset, int size) {
        short[] result = new short[size];
        for (int i = 0; i < size; i++) {
            result[i] = readShort(a, offset);
            offset += 2;
        }
        return result;
    }

    /**
     * Decodes a 6-byte number. Byte 0 is the sign ('-' for negative), bytes 1 to 3 are the digit
     * values d0, d1 and d2 stored as numbers, byte 4 is the exponent sign and byte 5 the exponent
     * p. The result is ±(d0 + d1/10 + d2/100) × 10^±p; {'-', 1, 2, 5, '+', 3} gives −1.25 × 1000 =
     * −1250. A block too short for the offset yields 0.
     */
    public static float readFactor(byte[] a, int offset) {
        float result;
        try {
            float s0 = a[offset + 1];
            float s1 = a[offset + 2];
            float s2 = a[offset + 3];
            int p = a[offset + 5];
            if (a[offset + 4] == '-') {
                p = -p;
            }
            result = s0 + s1 / 10f + s2 / 100f;
            if (a[offset + 0] == '-') {
                result = -result;
            }
            result *= (float) Math.pow(10, p);
        } catch (Exception e) {
            result = 0f;
        }
        // A decoded magnitude above 9.99e9, for example from a large exponent byte, is reported as
        // 0.
        if (Math.abs(result) > 9.99e9) {
            result = 0f;
        }
        return result;
    }

}
