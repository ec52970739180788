package com.dorteren.pulsar;

import ch.ntb.usb.USBException;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Класс, считывающий данные с устройства USB
 */
public class UsbDataReader extends ReadThread
{
	 //общие поля
	 private static final int MEASURE_PARAM_R = 0;
	 /**
	  * Together with MEASURE_PARAM_R (0), these codes are the values of a cell's
	  * measurement-parameter byte: 0 r, 1 ro, 2 e, 3 c. They choose the counter and the
	  * Global.data list a cell goes to. In createItem they also index the first dimension of
	  * factors, whose rows getFactorsModel007 fills in the same order.
	  */
	 private static final int MEASURE_PARAM_RO = 1;
	 private static final int MEASURE_PARAM_E = 2;
	 private static final int MEASURE_PARAM_C = 3;
	 
	//интерфейс для передачи данных между устройством и USB
	private static USBHandler m_usbHandler = USBHandler.getInstance();
	
	/**
	 * Identity of the attached device, -1 until read() stores the reply of
	 * getProductSpecification. For product 2 with version 304, 305, 309 or 310, read() rewrites
	 * m_iProductModel: 16 becomes 7, and every other accepted model except 7 becomes 5. Every
	 * later switch on the model therefore sees only the normalized value, and createItem checks
	 * m_iProductVersion against 304 again to decide whether signals are stored.
	 */
	private int m_iProductId = -1;
	private int m_iProductVersion = -1;
	private int m_iProductModel = -1;	
	/**
	 * Keeps the pre-normalization model when it was 3, 4 or 5, and stays -1 otherwise; getBulkImpl
	 * consults it.
	 */
	private int m_iProductSubModel = -1;
	
	/**
	 * Set by abort() and polled by checkAbort; volatile makes a write from another thread visible
	 * to the thread running the read loops without locking. Nothing resets it, so once aborted an
	 * instance stays aborted.
	 */
	private volatile boolean 		m_bAbort = false;
	//Прогресс считывания в процентах
	private int m_iProgress = 0;
	 //Количество заполненных ячеек во Flash памяти
	private Integer	usedCells = null;
	 //Адрес первой ячейки во Flash памяти
	private Integer	cellsAddr = null;		
	//Адрес первой даты и времени во Flash памяти
	private Integer	datesAddr = null;
	 //Номер первой ячейки
	private Integer firstCell = null;
	 //Размер записи
	private Integer	cellSize = null;
	//Размер даты и времени
	private Integer	dateSize = null;
	 //Режим измерения (обычный или дефектоскопия)
	private Integer measureMode = null;
	 //Параметры измерения (r, ro, e, с)
	private Integer measureParam = null;
	 //Кол-во измерений в серии
	private Integer numberInSerie = null;
	 //Размер образца из пакета данных записи
	private Integer measureBaseLCommon = null;

	/**
	 * Factor tables indexed [measurement parameter][material index], filled for model 7 by
	 * getFactors in read1x2 and read by createItem; null until then.
	 */
	private Data.Factors[][] factors = null;
	/**
	 * Per-language material lists of 30 entries, set as a pair by getMaterialsModel007 or
	 * getMaterials1x3 on success. The item builders turn a cell's material index into a material
	 * id through them, so they must be loaded before any item is created.
	 */
	private Data.Material[] materialsEng = null;
	private Data.Material[]	materialsRus = null;
	
	/**
	 * Window that closeDialog sends the closing event to once run() finishes.
	 */
	private Window  m_parent;
	
	/**
	 * Конструктор класса
	 * @param  dialog окно, закрываемое по окончании считывания
	 */
	public UsbDataReader ( Window dialog )
	{
		super();
		
		
		// The window is kept only for closeDialog; nothing is sent to the device until read()
		// runs.
		m_parent = dialog;
	}
	
	/**
	 * Функция, открывающая соединение программы с устройством.
	 * Если соединение уже открыто, оно закрывается.
	 */
	@Override
	public void openConnection ()
	{

		// Acts as a toggle: when a connection is already open this call closes it and returns, so
		// two calls in a row leave the device closed rather than reopened.
		if ( this.isConnectionOpened() )
		{
			try
			{
				m_usbHandler.close();
			}
			catch (Exception e)
			{
				// Errors while closing are only printed; isConnectionOpened is the way to learn
				// the resulting state.
				e.printStackTrace();
			}
			return;
		}

		try
		{
			// A failed open is only printed and not rethrown, so callers must check
			// isConnectionOpened before reading.
			m_usbHandler.open();
		}
		catch (USBException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Функция, проверяющая открыто ли соединение
	 * @return 	true, если соединение открыто
	 * 
	 */
	@Override
	public boolean isConnectionOpened()
	{
		// m_usbHandler is the static instance taken once when the class loads; the null check
		// covers getInstance having returned null.
		if ((m_usbHandler!=null)&&(m_usbHandler.isOpened())){
			return true;
		}
		return false;
	}
	
	/**
	 * Функция, определяющая уровень процесса в процентах
	 * @return 	m_iProgress - уровень процесса в процентах
	 * 
	 */
	@Override
	public int getProgress()
	{
		// Computed in the read loops from the cell index over usedCells; it keeps its last value
		// after a loop ends.
		return m_iProgress;
	}
	
	/**
	 * Функция, закрывающая канал для обмена информацией с устройством
	 * 
	 */
	@Override
	public void closeConnection()
	{
		try{
			// Closing is skipped when nothing is open, so repeated calls send nothing further to
			// the handler.
			if(	this.isConnectionOpened() )
			{
				m_usbHandler.close();
			}		
		}catch ( USBException ex )	{
			// Close failures are printed and swallowed.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Выполняет считывание и закрывает диалог.
	 * 
	 */
	@Override
	public void run()
	{
		// The close request is posted only after super.run() returns; an exception that escapes it
		// skips closeDialog.
		super.run();
		closeDialog();
	}
	
	private void closeDialog(){
		// Posting WINDOW_CLOSING to the system event queue, instead of closing the window
		// directly, hands the close to the event dispatch thread, where the window's listeners see
		// it as if the user had closed the window.
		WindowEvent closingEvent = new WindowEvent( m_parent, WindowEvent.WINDOW_CLOSING );
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		queue.postEvent(closingEvent);
	}
	
	/**
	*<p> Определяет устройство по его спецификации и считывает все ячейки.
	*/
	@Override
	protected boolean read() throws ReadDialog.FailureException, ReadDialog.WrongPlaceException
	{
		// Null means the spec request or its reply failed; read() then returns false without
		// setting m_iError.
		int[]  spec = getProductSpecification();
		
		if ( spec == null )
			return false;
		
		// Order of the reply: product id, version, model.
		m_iProductId = spec[0];
		m_iProductVersion = spec[1];
		m_iProductModel = spec[2];

		// This first pass only validates: any unsupported id, version or model stores an error
		// code in m_iError and returns false before any cell is read.
		switch (m_iProductId)	{
			// Product 2 accepts versions 288, 304, 305, 309 and 310, each with its own list of
			// allowed models; any other version gives WRONG_VERSION.
			case 2:
				if (m_iProductVersion == 288
					|| m_iProductVersion == 304
					|| m_iProductVersion == 305
					|| m_iProductVersion == 309
					|| m_iProductVersion == 310 )
				{
					// Version 288 allows only models 1 and 5.
					if ( m_iProductVersion == 288
						&& m_iProductModel != 1
						&& m_iProductModel != 5						
						)
					{
						m_iError = ReadDialog.WRONG_MODEL;
						return false;
					}
					// Versions 304, 305 and 309 allow models 1, 2, 3, 4, 5, 7 and 16.
					if ( (m_iProductVersion == 304
						|| m_iProductVersion == 305 
						|| m_iProductVersion == 309)
						&& m_iProductModel != 1
						&& m_iProductModel != 2
						&& m_iProductModel != 3
						&& m_iProductModel != 4
						&& m_iProductModel != 5
						&& m_iProductModel != 7						
						&& m_iProductModel != 16
						)
					{
						m_iError = ReadDialog.WRONG_MODEL;
						return false;
					}
					// Version 310 has the same list without model 1.
					if ( m_iProductVersion == 310
						&& m_iProductModel != 2
						&& m_iProductModel != 3
						&& m_iProductModel != 4
						&& m_iProductModel != 5
						&& m_iProductModel != 7						
						&& m_iProductModel != 16
						)
					{
						m_iError = ReadDialog.WRONG_MODEL;
						return false;
					}					
				}
				else {
					m_iError = ReadDialog.WRONG_VERSION;
					return false;
				}
					
				// Normalization for the four newer versions, traced: model 3 sets
				// m_iProductSubModel to 3 and then becomes 5; model 16 becomes 7; model 2 becomes
				// 5 with the sub-model left at -1; model 7 stays 7. Version 288 keeps its model 1
				// or 5 unchanged.
				if (m_iProductVersion == 304 ||
					m_iProductVersion == 305 ||
					m_iProductVersion == 309 ||
					m_iProductVersion == 310) {
					if (m_iProductModel == 3 ||
						m_iProductModel == 4 ||
						m_iProductModel == 5)
						m_iProductSubModel = m_iProductModel;
					if (m_iProductModel == 16)
						m_iProductModel = 7;
					if (m_iProductModel != 7)	
						m_iProductModel = 5;
				}
				break;
				
			// Product 49 is accepted only as version 304 with model 1 or 2; the empty branch is
			// the accepted case.
			case 49:
				if ( m_iProductVersion != 304 ) {
					m_iError = ReadDialog.WRONG_VERSION;
					return false;
				}
				if (m_iProductModel == 1
					|| m_iProductModel == 2 )
				{}
				else
				{
					m_iError = ReadDialog.WRONG_MODEL;
					return false;
				}				
			break;

			// Any other product id is reported as WRONG_DEVICE.
			default:
				m_iError = ReadDialog.WRONG_DEVICE;
				return false;
		}

		
		// Only ids 2 and 49 get past the checks above, so the default branch and the final return
		// false are not reached from here.
		switch (m_iProductId)	{
			case 2:
				return read1x2();

			case 49:
				return read1x3();
			
			default:
				break;
		}
		
		return false;
	}
	
    /**
     * Reads every used cell of a product-2 device. It first fetches the memory layout (cell count,
     * base addresses and sizes of cells and dates, first cell), the factor tables and the material
     * names. It then walks the cell chain, matches each cell against existing records and reads
     * the full bytes only for new ones. A null reply becomes FailureException through checkResult;
     * an unexpected model or parameter becomes WrongPlaceException.
     */
    protected boolean read1x2() throws ReadDialog.FailureException, ReadDialog.WrongPlaceException {
        // Per-kind counters: the Read counters count every cell seen, the Matched counters the
        // cells already present in Global.data. Both are published to Global after the loop.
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

    	// The device change flag is cleared before the layout is read, so the isFlashChanged check
    	// after each cell reports only changes made during this read.
    	clearFlashChanged();
    	
    	// Bounds the loop below; the code checks no end marker in the chain itself.
    	usedCells = getUsedCells();
    	checkResult(usedCells);
    	
    	cellsAddr = getCellsAddress();        
    	checkResult(cellsAddr);
        datesAddr = getDatesAddress();
        checkResult(datesAddr);
        cellSize = getCellSize();
        checkResult(cellSize);
        dateSize = getDateSize();
        checkResult(dateSize);
        firstCell = getFirstCell();
        checkResult(firstCell);
        // getFactors accepts only model 7 and otherwise throws WrongPlaceException. After
        // normalization, a device left at model 1 or 5 therefore stops here, before any cell is
        // read.
        factors = getFactors( m_iProductModel );
        checkResult(factors);//Если factors = null, то будет исключение
        
        Data data = Global.data;
        // Besides returning both lists, this sets materialsRus and materialsEng and inserts
        // unknown names into Global.data.materialList; the returned array is used here only for
        // the null check.
        Data.Material[][] materials = getMaterials( m_iProductModel );
        checkResult(materials); //Если materials = null, то будет исключение

	 //Переливаем полученные значения
    	Integer cell = this.firstCell;
        // The loop runs usedCells times, following the next-cell links from firstCell. With
        // usedCells 0 it does nothing, and every counter is published as zero.
        for (int i = 0; i < usedCells; i++) {
            
        	// Abort is checked once per cell, before any request for it.
        	checkAbort();
            // Progress before the cell, e.g. cell index 2 of 8 gives 2 * 100 / 8 = 25.
            m_iProgress = (int)(i * 100.0f / usedCells.intValue());
            
            //Адрес следующей ячейки
            int address = 0;
            // Every field below is located the same way: a per-model offset plus cellSize * cell +
            // cellsAddr. For example cellsAddr 4096, cellSize 512, cell 3 and an offset of 2 give
            // 4096 + 1536 + 2 = 5634. A model other than 1, 5 or 7 throws WrongPlaceException.
            switch (m_iProductModel) {
                case 1: {
                    address = Model001.MEM_CELL_NEXT;
                    break;
                }
                case 5: {
                    address = Model005.MEM_CELL_NEXT;
                    break;
                }
                case 7: {
                    address = Model007.MEM_CELL_NEXT;
                    break;
                }
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            address += cellSize * cell.intValue() + cellsAddr;
            // The link to the next cell is read first, so the chain can still advance when this
            // cell turns out to be a duplicate and is skipped.
            Integer cellNext = getFlashWord(address);
            checkResult(cellNext);//Если cellNext = null, то будет исключение
            
       //режим измерений
            switch (m_iProductModel) {
                case 1: {
                    address = Model001.MEM_CELL_MEASURE_MODE;
                    break;
                }
                case 5: {
                    address = Model005.MEM_CELL_MEASURE_MODE;
                    break;
                }
                case 7: {
                    address = Model007.MEM_CELL_MEASURE_MODE;
                    break;
                }
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            address += cellSize * cell.intValue() + cellsAddr;
            // Mode 2 marks a defect record; a cell in any other mode is counted by its parameter
            // byte.
            measureMode = getFlashByte(address);
            checkResult(measureMode);//Если measureMode = null, то будет исключение

       //параметр измерения
            switch (m_iProductModel) {
                case 1: {
                    address = Model001.MEM_CELL_MEASURE_PARAM;
                    break;
                }
                case 5: {
                    address = Model005.MEM_CELL_MEASURE_PARAM;
                    break;
                }
                case 7: {
                    address = Model007.MEM_CELL_MEASURE_PARAM;
                    break;
                }
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            address += cellSize * cell.intValue() + cellsAddr;
            measureParam = getFlashByte(address);
            checkResult(measureParam);//Если measureParam = null, то будет исключение
            
            // режим 2 - дефектоскопия
            if ( measureMode.intValue() == 2 ) {
            	// Defect cells are counted without looking at the parameter byte.
            	defectRead++;
            }else{
            // A parameter byte outside 0..3 in a non-defect cell aborts the whole read.
            switch (measureParam) {
                case MEASURE_PARAM_R: {
                    rRead++;
                    break;
                }
                case MEASURE_PARAM_RO: {
                    roRead++;
                    break;
                }
                case MEASURE_PARAM_E: {
                    eRead++;
                    break;
                }
                case MEASURE_PARAM_C: {
                    cRead++;
                    break;
                }
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            }
       //дата и время

            switch (m_iProductModel) {
                case 1: {
                    address = Model001.MEM_CELL_TIME;
                    break;
                }
                case 5: {
                    address = Model005.MEM_CELL_TIME;
                    break;
                }
                case 7: {
                    address = Model007.MEM_CELL_TIME;
                    break;
                }
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            address += cellSize * cell.intValue() + cellsAddr;
            // Three bytes, used below as hour, minute and second.
            byte[] timeBytes = getCellTime(address);
            checkResult(timeBytes);//Если timeBytes = null, то будет исключение
            
            switch (m_iProductModel) {
                case 1: {
                    address = Model001.MEM_CELL_OWNER;
                    break;
                }
                case 5: {
                    address = Model005.MEM_CELL_OWNER;
                    break;
                }
                case 7: {
                    address = Model007.MEM_CELL_OWNER;
                    break;
                }
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            address += cellSize * cell.intValue() + cellsAddr;
            // The owner byte is an index into the separate date table, not a cell number. The date
            // address is the model's date offset plus dateSize * owner + datesAddr, so cells with
            // the same owner read the same date entry.
            Integer cellOwner = getFlashByte(address);
            checkResult(cellOwner);//Если cellOwner = null, то будет исключение
                switch (m_iProductModel) {
                case 1: {
                    address = Model001.MEM_DATE;
                    break;
                }
                case 5: {
                    address = Model005.MEM_DATE;
                    break;
                }
                case 7: {
                    address = Model007.MEM_DATE;
                    break;
                }
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            address +=   dateSize * cellOwner.intValue() + datesAddr;
            byte[] dateBytes = getCellDate(address);
            checkResult(dateBytes);//Если date = null, то будет исключение
            // The year is 2000 plus the stored byte, and the month is shifted to
            // GregorianCalendar's zero-based form. For example, date bytes 15, 3, 21 and time
            // bytes 10, 30, 0 give 15 March 2021, 10:30:00. These are signed Java bytes, so stored
            // values of 128 and above would enter as negative numbers, and the lenient calendar
            // rolls out-of-range fields over.
            GregorianCalendar dttm = new GregorianCalendar(2000 + dateBytes[2], //year
                                                                                 dateBytes[1] - 1, //month
                                                                                 dateBytes[0], //day
            										  timeBytes[0], //hour
                                                                                 timeBytes[1], //minute
                                                                                 timeBytes[2]  //second
                                                                                 );

       //номер образца
            switch (m_iProductModel) {
                case 1: {
                    address = Model001.MEM_CELL_NUMBER;
                    break;
                }
                case 5: {
                    address = Model005.MEM_CELL_NUMBER;
                    break;
                }
                case 7: {
                    address = Model007.MEM_CELL_NUMBER;
                    break;
                }
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            address += cellSize * cell.intValue() + cellsAddr;
            // Record number, used with the date as the key for finding duplicates.
            Integer cellNumber = getFlashWord(address);
            checkResult(cellNumber);//Если cellNumber = null, то будет исключение

            boolean found = false;

            if ( measureMode.intValue() == 2 ){
            	// Assignment inside the condition: the comparison binds first, so found takes the
            	// result of find(...) >= 0. That is true when the list already holds a record with
            	// this date and number.
            	if (found = data.defectList.find(dttm, cellNumber) >= 0) {
            		defectMatched++;
            	    }
            	}else{
            // No default case is needed here, because an unknown parameter already threw in the
            // counting switch above.
            switch (measureParam) {
                case MEASURE_PARAM_R:
                	if (found = data.rList.find(dttm, cellNumber) >= 0) {
						rMatched++;
					}
                    break;
                case MEASURE_PARAM_RO:
                	if (found = data.roList.find(dttm, cellNumber) >= 0) {
						roMatched++;
					}
                    break;
                    
                case MEASURE_PARAM_E:
                	if (found = data.eList.find(dttm, cellNumber) >= 0) {
						eMatched++;
					}
                    break;
                case MEASURE_PARAM_C:
                	if (found = data.cList.find(dttm, cellNumber) >= 0) {
						cMatched++;
					}
                    break;
        }
            }
            
            // A duplicate moves on to the next cell without reading its bytes. It counts in Read
            // and Matched but not in Added, and no item is created for it.
            if ( found ) {
            	cell = cellNext;
            	continue;
            }
            
       //count in serie
            switch (m_iProductModel) {
                case 1: {
                    address = Model001.MEM_CELL_NUMBER_IN_SERIE;
                    break;
                }
                case 5: {
                    address = Model005.MEM_CELL_NUMBER_IN_SERIE;
                    break;
                }
                case 7: {
                    address = Model007.MEM_CELL_NUMBER_IN_SERIE;
                    break;
                }
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            address += cellSize * cell.intValue() + cellsAddr;
            // Series length. A value below 1 aborts with FailureException; readCellBytes reads one
            // chart with the header plus one more per further member.
            numberInSerie = getFlashByte(address);
            checkResult(numberInSerie);//Если numberInSerie = null, то будет исключение

            if (numberInSerie.intValue() < 1) {
                throw new ReadDialog.FailureException();
            }
            
            byte[] cellBytes = null;

            // Only model 7 has a full-cell reader, so models 1 and 5 throw WrongPlaceException
            // here.
            switch (m_iProductModel) {           
                case 7: {
                    cellBytes = readCellBytes(getCellAddress(cell));                    
                    break;
                  }  
                default:
                    throw new ReadDialog.WrongPlaceException();
            }
            // Проверили, что за время считывания записи не был изменён 
            // флэш-накопитель.            
            Boolean flashChanged = isFlashChanged();
            // Checked after the bulk read of each new cell. isFlashChanged throws on a failed
            // request, so the value unboxed here is never null.
            if ( flashChanged ) {	           
                // Storing this code before the throw sets the failure apart from a plain transfer
                // failure, which leaves m_iError unchanged.
                m_iError = ReadDialog.DATA_CHANGED_ERROR;
                throw new ReadDialog.FailureException();
            }
            // Items are added to Global.data one cell at a time, so if a later cell fails, the
            // items created before it remain in the lists.
            createItem(data, dttm, cellBytes);
            
    		// Progress after the cell; on the last cell it reaches 100.
    		m_iProgress = (int)( (i+1) * 100.0f / usedCells.intValue());
    		cell = cellNext;
      }

      // Counters reach Global only when every cell was processed; an exception leaves the values
      // from any earlier read in place.
      Global.rRead = rRead;
      Global.roRead = roRead;
      Global.eRead = eRead;
      Global.cRead = cRead;
      Global.defectRead = defectRead;

      // Added is what was read minus what matched, e.g. 10 r cells with 4 matches give rAdded 6.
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
	*<p> Считывание всех ячеек с устройства 1x3.
	*</p>
	*/
    protected boolean read1x3() throws ReadDialog.FailureException, ReadDialog.WrongPlaceException {
        // read1x3 handles product 49. Layout values come as 2-byte replies, per-cell fields are
        // fetched with commands that take the cell's 16-bit base address, and the base length is
        // read once for the whole device into measureBaseLCommon. Cells are counted, matched and
        // created as in read1x2, except that no factor tables are loaded and the date, time and
        // record number come from one reply.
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

        // Cleared first so that the per-cell change check reflects only this read.
        clearFlashChanged();		
		
        // The 1x3 variants send the same codes as getUsedCells, getCellSize and getFirstCell but
        // take 2-byte replies; getCellsAddress is shared and still reads 4 bytes.
        usedCells = getUsedCells1x3();
		checkResult(usedCells);
		
    	cellsAddr = getCellsAddress();
		checkResult(cellsAddr);
		cellSize = getCellSize1x3();
		checkResult(cellSize);
        firstCell = getFirstCell1x3();
        checkResult(firstCell);
        // One base length for the whole device; the 1x3 item builders store it on every record and
        // use it for speed.
        measureBaseLCommon = getMeasureBaseL();
    	checkResult(measureBaseLCommon);
        
        Data data = Global.data;
        // Unlike getMaterials, there is no model check: both models of product 49 use the same
        // 30-entry lists.
        Data.Material[][] materials = getMaterials1x3();
        checkResult(materials);
        // cellNext holds the link to follow, and cell takes it at the top of each pass. Unlike in
        // read1x2, the continue below therefore needs no extra step to advance.
        Integer cellNext = this.firstCell;
        for (int i = 0; i < usedCells; i++) {//usedCells - кол-во заполненных ячеек
            
            checkAbort();
            m_iProgress = (int)(i * 100.0f / usedCells.intValue());
            Integer cell = cellNext;
            // Base address of the cell, cellsAddr + cell * cellSize; every per-cell request below
            // takes it.
            int address = getCellAddress(cell);
            
            // Read first so that a skipped duplicate still advances the chain.
            cellNext = getCellNext1x3(address);
            checkResult(cellNext);
            
            // Mode 0 is a normal measurement and 1 a defect record; for model 1 no request is sent
            // and 0 is returned. Any other value matches no case in either switch, so such a cell
            // is counted under no kind and is never found as a duplicate.
            measureMode = getCellMeasureMode1x3( address );
            switch (measureMode) {
                case 0: {// обычный режим
                	// The parameter is requested only in normal mode; a null reply throws.
                	measureParam = getCellMeasureParam1x3( address );
                	checkResult(measureParam);
                   
                    switch ( measureParam ) {
                    
	                    case MEASURE_PARAM_R: {
	                        rRead++;
	                        break;
	                    }
	                    case MEASURE_PARAM_RO: {
	                        roRead++;
	                        break;
	                    }
	                    case MEASURE_PARAM_E: {
	                        eRead++;
	                        break;
	                    }
	                    case MEASURE_PARAM_C: {
	                        cRead++;
	                        break;
	                    }
	                    // An unknown parameter aborts the read.
	                    default:throw new ReadDialog.WrongPlaceException();
                    }
                    break;
                }
                
                case 1: {// дефектоскопия
                    // Defect records are counted without a parameter.
                    defectRead++;
                    break;
                }
             }
            
            // A 9-byte reply: day, month, year offset, hour, minute and second, then the two bytes
            // of the record number; the ninth byte is not used.
            byte[] dateBytes = getCellDate1x3( address );
            checkResult(dateBytes);
            
            // Same year and month handling as in read1x2, with all six values taken from the one
            // reply.
            GregorianCalendar date = new GregorianCalendar( 2000 + dateBytes[2], //year
                                                            dateBytes[1] - 1, //month
                                                            dateBytes[0], //day
                                                            dateBytes[3], //hour
                                                            dateBytes[4], //minute
                                                            dateBytes[5]  //second
                                                            );
            // Bytes 6 and 7 form the record number, which together with the date is the duplicate
            // key.
            int cellNumber = Usb.bytesToInt( dateBytes[ 6 ], dateBytes[ 7 ], 0, 0 );
            
            boolean found = false;
            // Matching follows the same mode split as the counting above, so each counted cell is
            // looked up in the list it was counted for.
            switch (measureMode) {
                case 0: {
		            switch (measureParam) {
		                case MEASURE_PARAM_R: {
		                	if (found = data.rList.find(date, cellNumber) >= 0) {
								rMatched++;
							}
		                    break;
		                }
		                case MEASURE_PARAM_RO: {
		                	if (found = data.roList.find(date, cellNumber) >= 0) {
								roMatched++;
							}
		                    break;
		                }
		                case MEASURE_PARAM_E: {
		                	if (found = data.eList.find(date, cellNumber) >= 0) {
								eMatched++;
							}
		                    break;
		                }
		                case MEASURE_PARAM_C: {
		                	if (found = data.cList.find(date, cellNumber) >= 0) {
								cMatched++;
							}
		                    break;
		                }
		        }
		        break;
		    }
		    case 1: {
			        if (found = data.defectList.find(date, cellNumber) >= 0) {
							defectMatched++;
						}
		        break;
		        }
		    }
                    
            // Skips the bulk read for a duplicate; cellNext is already set for the next pass.
            if ( found ) {
            	continue;
            }
                     
            // Reads cellSize bytes from the cell's base address with up to 10 attempts.
            // getBulkImpl1x3 makes one request, so only the first 16384 bytes can be filled and
            // anything beyond stays zero.
            byte[] cellBytes = getBulk1x3( getCellAddress(cell), cellSize );
         
            // Проверили, что за время считывания записи не был изменён
            // флэш-накопитель.            
            Boolean flashChanged = isFlashChanged();
            checkResult(flashChanged);

            // Same change check as read1x2: a flag raised since clearFlashChanged aborts with
            // DATA_CHANGED_ERROR.
            if ( flashChanged ) {	           
                m_iError = ReadDialog.DATA_CHANGED_ERROR;
                throw new ReadDialog.FailureException();
            }
            // Models 1 and 2 store their fields at different offsets, so each has its own builder.
            if ( m_iProductModel == 1 )
                createItem1x3(data, date, cellBytes);
            else
                createItem1x3Model002(data, date, cellBytes);
            
    		// Progress after the cell; on the last cell it reaches 100.
    		m_iProgress = (int)( (i+1) * 100.0f / usedCells.intValue());
      }

      // Published as in read1x2, only after the whole chain was walked.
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
     * Model 1 has no mode field and reports 0 without a request; model 2 reads one byte at its
     * mode offset from the cell base. Any other model throws FailureException through
     * checkResult(null).
     */
    public Integer getCellMeasureMode1x3( int address ) throws ReadDialog.FailureException  {
        int model = m_iProductModel;
        switch (model) {
        		
                case 1: {
                    //model001 не поддерживает режим Дефектоскoп
                    return new Integer(0);
                 }             
                case 2: {
                    address += Model002_1x3.MEM_CELL_MEASURE_MODE;
                    break;
                }
                default:
                    this.checkResult(null); //Создастся exception
        }
        Integer res = getFlashByte(address);             
        this.checkResult(res);
        return res;
    }
    
    /**
     * The request frame is code 0x19 followed by the low and then the high byte of the 16-bit
     * address, e.g. 0x1234 is sent as 0x34, 0x12; higher address bits are dropped. Returns null on
     * a failed write or on a reply other than 9 bytes.
     */
    public byte[] getCellDate1x3( int address ){
         byte[] buff = null;
         
         byte[] addrArr = shortToBytes(address);
         byte command = 0x19;
         byte[]out = new byte[3];
         out[0] = command;
         out[1] = addrArr[0];
         out[2] = addrArr[1];
         
         if(m_usbHandler.write(out, out.length, 1000) < 0) {
             return null;
         }
        
        // The reply length is fixed at 9 bytes; read1x3 uses indices 0..7.
        buff = new byte[9];
        if( m_usbHandler.read( buff, buff.length, 500 ) != buff.length ){
            return null;
        }
        
        return buff;
	}
    
    /**
     * Same three-byte frame with code 0x1C; the single reply byte is the parameter code, and null
     * comes back on any failure.
     */
    public Integer getCellMeasureParam1x3( int address ){


        byte[] addrArr = shortToBytes(address);
        byte command = 0x1C;
        byte[]out = new byte[3];
        out[0] = command;
        out[1] = addrArr[0];
        out[2] = addrArr[1];
        
        if(m_usbHandler.write(out, out.length, 1000) < 0) {
            return null;
        }
        byte[] buff = new byte[1];
        if( m_usbHandler.read( buff, buff.length, 500 ) != buff.length ){
           return null;
        }
                
       return new Integer(Usb.bytesToInt( buff[0], 0, 0, 0 ));
	}
    /**
     * Code 0x1B with the cell address. The two reply bytes give the index of the next cell in the
     * chain, or null comes back on failure.
     */
    public Integer getCellNext1x3( int address ){
        byte[] addrArr = shortToBytes(address);
        byte command = 0x1B;
        byte[]out = new byte[3];
        out[0] = command;
        out[1] = addrArr[0];
        out[2] = addrArr[1];
        
        if(m_usbHandler.write(out, out.length, 1000) < 0) {
            return null;
        }
        byte[] buff = new byte[2];
        if( m_usbHandler.read( buff, buff.length, 500 ) != buff.length ){
           return null;
        }
        
       return new Integer(Usb.bytesToInt( buff[0], buff[1], 0, 0 ));
    }
    
    /**
     * Builds 30 materials per language. Every name starts from a resource file keyed 1000 to 1029,
     * and slots 25..29 are then replaced by names read from the device when the device entry is
     * not empty. A failed device request returns null before the shared fields or the material
     * list are touched.
     */
    private Data.Material[][] getMaterials1x3() {
            final int       languagesCount = 2;

            final int       constMaterialsCount = 25;
            final int       varMaterialsCount = 5;
            
            final int       materialsCount = constMaterialsCount + varMaterialsCount;

            Data.Material[][] lists = new Data.Material[languagesCount][];
            Data.Material[] list = null;
            Data.Material   material = null;
            
            TextResource resource = new TextResource( "resources/materials_russian.txt" );
            String str = null;
            
            resource.setLocale( new Locale( "ru", "" ) );
            resource.load();

            list = new Data.Material[ materialsCount ];
            lists[ 0 ] = list;

            // Entry i uses key 1000 + i, e.g. i 27 reads key 1027.
            for ( int i = 0; i < materialsCount; ++i )
            {
                 material = new Data.Material();
                 material.name = resource.getValue( Integer.toString( 1000 + i ) );
                 material.checked = false;
                 material.language = "russian"; // индекс
                 list[ i ] = material;
            }
            // Every device name reply is exactly this many bytes, so the length is fetched once
            // before the slot loops. A failed request (-1) makes the whole result null.
            int materialLength = getMaterialLength();
            if ( materialLength < 0 )
                 return null;
            // считываем названия пользовательских материалов
            for ( int i = constMaterialsCount; i < materialsCount; ++ i ){
                 // Slot i asks for device entry i - 25, so slots 25..29 map to entries 0..4.
                 str = getMaterial( 0, i - constMaterialsCount, materialLength );
                  if ( str == null )
                       return null;
                  // An empty result, from a device entry starting with 0xFF, keeps the resource
                  // name.
                  if ( str.length() != 0 )
                       list[ i ].name = str;
            } 
            

            // The English pass repeats the same steps with its own resource file.
            resource = new TextResource( "resources/materials_english.txt" );
            resource.setLocale( new Locale( "en", "" ) );
            resource.load();
            list = new Data.Material[ materialsCount ];
            lists[ 1 ] = list;

            for ( int i = 0; i < materialsCount; ++i ){
                 material = new Data.Material();
                 material.name = resource.getValue( Integer.toString( 1000 + i ) );
                 material.checked = false;
                 material.language = "english"; // индекс
                 list[ i ] = material;
            }
            // считываем названия пользовательских материалов
            for ( int i = constMaterialsCount; i < materialsCount; ++ i ){
                 // This pass also sends language index 0, so the English list receives the same
                 // device names as the Russian one, decoded with Cp1251.
                 str = getMaterial( 0, i - constMaterialsCount, materialLength );
                 if ( str == null )
                      return null;
                 if ( str.length() != 0 )
                      list[ i ].name = str;
            }

       //Insert or update
            Data.Material m;
            // Every material of both languages is looked up by name and language in the shared
            // material list. A found entry lends its id; otherwise the material gets the last id
            // plus one and is added, so repeated reads reuse the ids of names seen before.
            Data.MaterialList data = Global.data.materialList;
            int idx;
            for ( int i = 0; i <2; ++i ) {
                 for ( int j = 0; j < materialsCount; ++ j ) {
                      m = lists[i][j];
                      idx = data.find( m.name, m.language );
                      if ( idx >= 0) {
                           m.id = data.getItem(idx).id;
                      }else{
                           m.id = data.getLastId() + 1;
                           data.add( m );
                      }
                    }
            }
            
            // Set only after every request succeeded.
            materialsRus = lists[ 0 ];
            materialsEng = lists[ 1 ];
            return lists;   
    }
    
    /**
     * The frame is code 0x04, language index and entry index, each truncated to a byte, and the
     * reply must be exactly materialLength bytes. The result is null on failure, empty for an
     * unused entry, or otherwise the decoded and trimmed name.
     */
    public String getMaterial( int langIndex, int materialIndex, int materialLength ) {
    	
        byte command = (byte)0x04;
        byte param1 = (byte)langIndex;
        byte param2 = (byte)materialIndex;

        byte[] out = new byte[3];
        out[0] = command;
        out[1] = param1;
        out[2] = param2;
        
        if(m_usbHandler.write(out, out.length, 1000) < 0) {
            return null;
        }

        byte[] buff = new byte[ materialLength ];
        if( m_usbHandler.read( buff, buff.length, 500 ) != buff.length ){
           return null;
        }
        // пустая запись
        if ( buff[ 0 ] == (byte)0xFF ) {
                 return "";
        }
        // Language 0 decodes as Cp1251, any other index as Cp1250.
        String decoding = "Cp1250";
        if( langIndex == 0 )
                 decoding = "Cp1251";
        String res = "";
        
        try {
            // If the runtime lacks the charset, the exception is swallowed and the empty string is
            // returned, which callers treat as an unused entry.
            res = new String(buff, 0, materialLength, decoding).trim();
        }catch( UnsupportedEncodingException e ){

        }
        return res;
    }
    
    /**
     * Called at the start of each cell and before each bulk attempt. It sets USER_ABORT, which
     * keeps this failure apart from transfer errors.
     */
    private void checkAbort() throws ReadDialog.FailureException
	{
		if ( m_bAbort )
		{
			m_iError = ReadDialog.USER_ABORT;
			throw new ReadDialog.FailureException();
		}
	}

	/**
	 * Останавливает считывание при следующей проверке checkAbort.
	 */
	public void abort()
	{
		m_bAbort = true;
	}
    
    /**
     * Maps every null reply to a FailureException without touching m_iError, so those failures
     * keep whatever code was set before.
     */
    private void checkResult(java.lang.Object obj)throws ReadDialog.FailureException{
        if (obj == null){
            throw new ReadDialog.FailureException();
        }
    }
	
	/**
	 * <p>
	 * Метод, выполняющий считывание спецификации продукта
	 * </p>
	 * 
	 * @return ret[] - массив из идентификатора, версии и модели продукта
	 * 
	 */
	public int[] getProductSpecification() {
		// масив, в котором будет хранится информация о спецификации продукта
		byte[] buffer = new byte[6];

		
		// A single command byte. The 6-byte reply holds three 2-byte values, combined by
		// UsbDriverCaller.bytesToInt in the order id, version, model.
		byte command = (byte) 0x01;
		byte[] out = new byte[1];
		out[0] = command;

		// отправляем запрос спецификации продукта
		if (m_usbHandler.write(out, out.length, 1000) < 0) {
			return null;
		}

		// чтение информации
		if (m_usbHandler.read(buffer, buffer.length, 500) != buffer.length) {
			return null;
		}
	
		int[] ret = {
		      UsbDriverCaller.bytesToInt( buffer[0], buffer[1], 0, 0 ) //productId 
				, UsbDriverCaller.bytesToInt( buffer[2], buffer[3], 0, 0 ) //productVersion
				, UsbDriverCaller.bytesToInt( buffer[4], buffer[5], 0, 0 )//product model number
				};
		return ret;
	}
	
	/**
	 * <p>
	 * Метод, выполняющий считывание кол-ва заполненных ячеек в DRAM
	 * </p>
	 * 
	 * @return кол-во заполненных ячеек в DRAM
	 * 
	 */
	public Integer getUsedCells() {

		// масив, в котором будет хранится кол-во заполненных ячеек в DRAM
		byte[] buffer = new byte[4];
		
		// Code 0x0A; Usb.makeInt combines the 4-byte reply.
		byte command = (byte)0x0A;
		byte[] out = new byte[1];
		out[0] = command;
		
		// отправляем запрос для считывания кол-ва записей
		if( m_usbHandler.write(out, out.length, 1000) < 0){
			return null;
		}

		// чтение кол-ва записей
		if( m_usbHandler.read(buffer, 4, 500) != 4 ){
			return null;
		}

		byte[] ret = new byte[ 4 ];
		for( int i = 0; i < 4; ++i ){
			ret[ i ] = buffer[ i ];
		}    
        // A failed request returns null, which checkResult turns into FailureException.
        return new Integer( Usb.makeInt( ret ) );   
	}
	
	/**
	 * <p>
	 * Метод, выполняющий считывание кол-ва заполненных ячеек для DRAM(КПК Октан)
	 * </p>
	 * 
	 * @return кол-во заполненных ячеек DRAM(КПК Октан)
	 * 
	 */
	public Integer getUsedCells1x3() {

		// масив, в котором будет хранится кол-во заполненных ячеек в DRAM
		byte[] buffer = new byte[2];
		
		// Same code as getUsedCells but a 2-byte reply; the two upper positions of the 4-byte
		// array are zero so that Usb.makeInt can combine it.
		byte command = (byte)0x0A;
		byte[] out = new byte[1];
		out[0] = command;
		
		// отправляем запрос для считывания кол-ва записей
		if( m_usbHandler.write(out, out.length, 1000) < 0){
			return null;
		}

		// чтение кол-ва записей
		if( m_usbHandler.read(buffer, 2, 500) != 2 ){
			return null;
		}

		byte[] ret = new byte[ 4 ];
		ret[ 0 ] = buffer[ 0 ];
        ret[ 1 ] = buffer[ 1 ];
        ret[ 2 ] = 0;
        ret[ 3 ] = 0;
        return new Integer( Usb.makeInt( ret ) );   
        
	}
	
	/**
	 * <p>
	 * Метод, выполняющий считывание адреса первой ячейки с данными в DRAM
	 * </p>
	 * 
	 * @return адрес первой ячейки с данными в DRAM
	 * 
	 */
	public Integer getCellsAddress()
	{
	        
	        byte[] buffer = new byte[4];

			// Code 0x0E; both product families use the 4-byte reply as the base of the cell table.
			byte command = (byte)0x0E;
			byte[] out = new byte[1];
			out[0] = command;
			
			// отправляем запрос для считывания адреса
			// первой ячейки с данными в DRAM
			if( m_usbHandler.write(out, out.length, 1000) < 0){
				return null;
			}

			// чтение адреса первой ячейки с данными в DRAM
			if( m_usbHandler.read(buffer, 4, 500) != 4 ){
				return null;
			}

			byte[] ret = new byte[ 4 ];
			for( int i = 0; i < 4; ++i ){
				ret[ i ] = buffer[ i ];
			}   
	        	
            return new Integer(Usb.makeInt(ret));
	}
	
	/**
	 * Метод, выполняющий считывание размера ячейки в DRAM
	 * @return cellSize
	 */
	public Integer getCellSize()
	{
	        
	        byte[] buffer = new byte[4];

			// Code 0x13 with a 4-byte reply; getCellSize1x3 sends the same code and reads 2 bytes.
			byte command = (byte)0x13;
			byte[] out = new byte[1];
			out[0] = command;
			
			// отправляем запрос для считывания размера ячейки в DRAM
			if( m_usbHandler.write(out, out.length, 1000) < 0){
				return null;
			}

			// чтение размера ячейки в DRAM
			if( m_usbHandler.read(buffer, 4, 500) != 4 ){
				return null;
			}

			byte[] ret = new byte[ 4 ];
			for( int i = 0; i < 4; ++i ){
				ret[ i ] = buffer[ i ];
			}   
	        	
            return new Integer(Usb.makeInt(ret));
	}
	
	/**Метод, выполняющий считывание размера ячейки для DRAM(КПК Октан)
	 * 
	 * @return размер ячейки
	 */
	public Integer getCellSize1x3(){
        
        byte[] buffer = new byte[2];

		byte command = (byte)0x13;
		byte[] out = new byte[1];
		out[0] = command;
		
		// отправляем запрос для считывания размера ячейки
		if( m_usbHandler.write(out, out.length, 1000) < 0){
			return null;
		}

		// чтение размера ячейки
		if( m_usbHandler.read(buffer, 2, 500) != 2 ){
			return null;
		}

		// Padded to four bytes as in getUsedCells1x3.
		byte[] ret = new byte[ 4 ];
		ret[ 0 ] = buffer[ 0 ];
        ret[ 1 ] = buffer[ 1 ];
        ret[ 2 ] = 0;
        ret[ 3 ] = 0;
        return new Integer( Usb.makeInt( ret ) );   
	}
	
	/**
	 * Code 0x1A without an address and with a 2-byte reply; the value becomes measureBaseLCommon
	 * in read1x3. getCellTime sends the same code byte followed by an address.
	 */
	public Integer getMeasureBaseL(){
    	byte[] buffer = new byte[2];

		byte command = (byte)0x1A;
		byte[] out = new byte[1];
		out[0] = command;
		
		// отправляем запрос для считывания базы измерения
		if( m_usbHandler.write(out, out.length, 1000) < 0){
			return null;
		}

		// чтение базы измерения
		if( m_usbHandler.read(buffer, 2, 500) != 2 ){
			return null;
		}

		byte[] ret = new byte[ 4 ];
		ret[ 0 ] = buffer[ 0 ];
        ret[ 1 ] = buffer[ 1 ];
        ret[ 2 ] = 0;
        ret[ 3 ] = 0;
        return new Integer( Usb.makeInt( ret ) ); 	
	}
	/**
	 * Метод, выполняющий считывание адреса дат и времени в DRAM
	 * @return datesAddr
	 */
	public Integer getDatesAddress(){
        
        byte[] buffer = new byte[4];

		// Code 0x0F; base of the date table that read1x2 indexes with each cell's owner byte.
		byte command = (byte)0x0F;
		byte[] out = new byte[1];
		out[0] = command;
		
		// отправляем запрос для считывания адреса дат в DRAM
		if( m_usbHandler.write(out, out.length, 1000) < 0){
			return null;
		}

		// чтение адреса дат в DRAM
		if( m_usbHandler.read(buffer, 4, 500) != 4 ){
			return null;
		}

		byte[] ret = new byte[ 4 ];
		for( int i = 0; i < 4; ++i ){
			ret[ i ] = buffer[ i ];
		}   
        	
        return new Integer(Usb.makeInt(ret));
}
	/**
	 * Метод, выполняющий считывание размера записи времени и даты в DRAM
	 * @return dateSize
	 */
	public Integer getDateSize(){
        
        byte[] buffer = new byte[4];

		// Code 0x14; stride of that date table.
		byte command = (byte)0x14;
		byte[] out = new byte[1];
		out[0] = command;
		
		// отправляем запрос для считывания размера записи даты в DRAM
		if( m_usbHandler.write(out, out.length, 1000) < 0){
			return null;
		}

		// чтение размера записи даты в DRAM
		if( m_usbHandler.read(buffer, 4, 500) != 4 ){
			return null;
		}

		byte[] ret = new byte[ 4 ];
		for( int i = 0; i < 4; ++i ){
			ret[ i ] = buffer[ i ];
		}   
	        	
        return new Integer(Usb.makeInt(ret));
	}
	
	/**
	 * Метод, выполняющий считывание номера первой ячейки с данными в DRAM.
	 * @return firstCell
	 */
	public Integer getFirstCell(){
	        
	        byte[] buffer = new byte[4];

			// Code 0x10; the index of the first cell of the chain, which getCellAddress and the
			// read1x2 offsets turn into an address.
			byte command = (byte)0x10;
			byte[] out = new byte[1];
			out[0] = command;
			
			// отправляем запрос для считывания первой ячейки с данными в DRAM
			if( m_usbHandler.write(out, out.length, 1000) < 0){
				return null;
			}

			// чтение первой ячейки с данными в DRAM
			if( m_usbHandler.read(buffer, 4, 500) != 4 ){
				return null;
			}

			byte[] ret = new byte[ 4 ];
			for( int i = 0; i < 4; ++i ){
				ret[ i ] = buffer[ i ];
			}   
	        
	        return new Integer(Usb.makeInt(ret));
	}
	public Integer getFirstCell1x3(){
		
	        
	        byte[] buffer = new byte[2];

			// Same code with a 2-byte reply, padded to four.
			byte command = (byte)0x10;
			byte[] out = new byte[1];
			out[0] = command;
			
			// отправляем запрос для считывания первой ячейки с данными в DRAM
			if( m_usbHandler.write(out, out.length, 1000) < 0){
				return null;
			}

			// чтение первой ячейки с данными в DRAM
			if( m_usbHandler.read(buffer, 2, 500) != 2 ){
				return null;
			}
			byte[] ret = new byte[ 4 ];
			ret[ 0 ] = buffer[ 0 ];
			ret[ 1 ] = buffer[ 1 ];
			ret[ 2 ] = 0;
			ret[ 3 ] = 0;	        
	        return new Integer(Usb.makeInt(ret));
	}
	
	
    /**
     * Only model 7 has factor tables; any other model throws WrongPlaceException.
     */
    public Data.Factors[][] getFactors( int iProductModel )
            throws ReadDialog.WrongPlaceException
    {
        switch (iProductModel) {
            case 7: {
               return getFactorsModel007();
            }
            default:
                throw new ReadDialog.WrongPlaceException();
        }

    }

	/**
	 * Sends a frame that starts with byte 2, then the command and one or two parameters, e.g.
	 * command 5 with parameter 3 is sent as 2, 5, 3. Only the write is done here; the caller reads
	 * the reply through dfcReturn. With paramCount 0 or above 2 nothing is sent and true is
	 * returned.
	 */
	private static boolean dfcCall( int command, byte[] params, int paramCount )
	{
		byte[] buffer = params;

		if ( paramCount < 1 )  {
			buffer = new byte[ 1 ];			
		}	
		// отправка команды DFC с одним или двумя параметрами
		if ( paramCount == 1 ) {
			if(m_usbHandler.write( new byte[] {2, (byte)command, buffer[0]}, 3, 1000) < 0) {
				return false;
			}
			
		}
		else if ( paramCount == 2 )	{
			if(m_usbHandler.write( new byte[] {2, (byte)command, buffer[0], buffer[1]}, 4, 1000) < 0) {
				return false;
			}			
		}
		return true;
	}
    
	/**
	 * Sends DFC command 2 with materialIndex and expects a 47-byte reply. The first reply byte
	 * is dropped and the other 46 go into a 256-byte buffer, so readers may use offsets up to 45.
	 * Later bytes stay zero.
	 */
	public byte[] getFactorsWithDfc(int materialIndex) {
		byte ret[] = {(byte)materialIndex}; 
		// One parameter, the material index; a failed write gives null.
		if (!dfcCall((byte)Usb.DFC_GET_FACTORS, ret, 1))
			return null;
		// dfcReturn gives either exactly 47 bytes or null.
		ret = dfcReturn(0x2F);//0x2F = 47 байт
		if (ret == null)
			return null;
		byte[] mem = new byte[0x100];
		// первый байт ответа пропускается
		for (int i=1; i<ret.length; i++) {
			mem[i-1] = ret[i];
		}
		if (ret.length-1 != 0x2E)
			return null;
		return mem;
	}

    /**
     * Asks the device for the factors of each of 30 materials, one DFC exchange per material, and
     * sorts them into four rows: 0 r, 1 ro, 2 e, 3 c. These match the parameter codes that
     * createItem uses as the first index. A failed exchange for any material returns null, which
     * read1x2 turns into FailureException.
     */
    private Data.Factors[][] getFactorsModel007() {
   
        final int       factorCount = 30;
        
        Data.Factors[][] factorLists = new Data.Factors[ 4 ][ ];
        for ( int i = 0; i < 4; ++i )
        {
             factorLists[ i ] = new Data.Factors[ factorCount ];
        }
        
        for ( int i = 0; i < factorCount; ++i )
        {
             
             byte[] mem = getFactorsWithDfc(i);
             if (mem == null)
            	 return null;

             Data.RFactors rFactors;
             
             // Materials 5..9 (3 + 2 + 0 through 3 + 2 + 4) take a fixed coefficient from the
             // table below instead of device data; e.g. material 7 is case 2 and gets k 1.78. All
             // other materials read four r coefficients from the reply.
             if ( 3 + 2 + 0 <= i && i <= 3 + 2 + 4 ) {
            	 Data.RFactors1 rFactors1 = new Data.RFactors1();
                 switch ( i - ( 3 + 2 + 0 ) )
                 {
                    case 0:
                         rFactors1.k = 2.31f;
                         break;
                    case 1 :
                         rFactors1.k = 2.18f;
                         break;
                    case 2:
                         rFactors1.k = 1.78f;
                         break;
                    case 3:
                        rFactors1.k = 1.64f;
                        break;
                    case 4:
                        rFactors1.k = 1.58f;
                        break;                       
                 }
                 
                 rFactors = rFactors1;
            } else {
                 Data.RFactors2 rFactors2 = new Data.RFactors2();
                 for ( int j = 0; j < 4; ++j ) {
                	  // Coefficients sit 6 bytes apart, e.g. a[2] starts at CFG_FACTOR_R_A0 + 12.
                	  rFactors2.a[j] = ReadDialog.readFactor(mem, Model007.CFG_FACTOR_R_A0 + 6 * j);
                 }                 
                 rFactors = rFactors2;
            }

            Data.RoFactors roFactors = new Data.RoFactors ();
            for ( int j = 0; j < 3; ++j ) {
                 // Three ro coefficients with the same 6-byte spacing.
                 roFactors.b[j] = ReadDialog.readFactor( mem, Model007.CFG_FACTOR_RO_B0 + 6 * j );
            }

            Data.EFactors eFactors = new Data.EFactors ();
            // phi is a 2-byte integer in hundredths and gamma a 1-byte integer in tenths, e.g.
            // stored 250 gives phi 2.5 and stored 15 gives gamma 1.5.
            eFactors.phi = 0.01f * ReadDialog.readInt( mem, Model007.CFG_FACTOR_E_PHI, 2 );
            eFactors.gamma = 0.1f * ReadDialog.readInt( mem, Model007.CFG_FACTOR_E_GAMMA, 1 );
       
            Data.CFactors cFactors = new Data.CFactors();
            // One byte in hundredths, e.g. 120 gives 1.2.
            cFactors.k = 0.01f * ReadDialog.readInt( mem, Model007.CFG_FACTOR_C_K, 1 );
                 
            // The row order here must match the parameter codes, because createItem indexes
            // factors[measureParam][material].
            factorLists[ 0 ][ i ] = rFactors; 
            factorLists[ 1 ][ i ] = roFactors; 
            factorLists[ 2 ][ i ] = eFactors;
            factorLists[ 3 ][ i ] = cFactors;
        
        }
     
        return factorLists;
        
   }
    
	public Data.Material[][] getMaterials( int iProductModel )
            throws ReadDialog.WrongPlaceException
    {
        switch (iProductModel) {
            case 7 : {
                return getMaterialsModel007();
            }
            default:
                throw new ReadDialog.WrongPlaceException();
        }       
    } 
    
    /**
     * Same construction as getMaterials1x3, but the custom names come through DFC exchanges, with
     * language index 0 for the Russian list and 1 for the English one; each reply is 19 bytes.
     */
    private Data.Material[][] getMaterialsModel007() {
          final int       languagesCount = 2;
             
          final int       constMaterialsCount = 25;
          final int       varMaterialsCount = 5;
          
          final int       materialsCount = constMaterialsCount + varMaterialsCount;

          Data.Material[][] lists = new Data.Material[ languagesCount ][];
          Data.Material[] list = null;
          Data.Material   material = null;
        
          TextResource resource = new TextResource( "resources/materials_russian.txt" );
          resource.setLocale( new Locale( "ru", "" ) );
          resource.load();

          list = new Data.Material[ materialsCount ];
          lists[ 0 ] = list;

          for ( int i = 0; i < materialsCount; ++i )
          {
                material = new Data.Material();
                material.name = resource.getValue( Integer.toString( 1000 + i ) );
                material.checked = false;
                material.language = "russian";
                list[ i ] = material;
                
          }

          getMaterialLength();
           for ( int i = constMaterialsCount; i < materialsCount; ++i )
           {
                // Slots 25..29 map to device entries 0..4; null aborts, and an empty name keeps
                // the resource text.
                String str = getMaterialWithDfc( 0, i - constMaterialsCount);
                if ( str == null ) return null;
                 if (str.length() != 0) {
                 list[i].name = str;
                 }
           }

        resource = new TextResource( "resources/materials_english.txt" );
        resource.setLocale( new Locale( "en", "" ) );
        resource.load();
        list = new Data.Material[ materialsCount ];
        lists[ 1 ] = list;

        for ( int i = 0; i < materialsCount; ++i )
        { 
             material = new Data.Material();
             material.name = resource.getValue( Integer.toString( 1000 + i ) );
             material.checked = false;
             material.language = "english";
             list[ i ] = material;
          }

         for ( int i = constMaterialsCount; i < materialsCount; ++i )
         {
              // The English pass asks for language index 1.
              String str = getMaterialWithDfc( 1, i - constMaterialsCount);
              if ( str == null ) return null;
              if (str.length() != 0) {
              list[i].name = str;
              }
         }
         
        //Insert or update
         
        Data.Material m;
        // Insert or update exactly as in getMaterials1x3: an existing name and language keeps its
        // id, and a new one is appended with the last id plus one.
        Data.MaterialList data = Global.data.materialList;
        int idx;
        for ( int i = 0; i < languagesCount; ++i )
        { 
             for ( int j = 0; j < materialsCount; ++ j )
             {
                  m = lists[ i ][ j ];
                  idx = data.find( m.name, m.language );
                  if ( idx >= 0 ) {
	                   m.id = data.getItem(idx).id;
                   }else{
                    m.id = data.getLastId() + 1;
                    data.add( m );
                   }
             }
            
        }

        // Set only after every exchange succeeded.
        materialsRus = lists[ 0 ];
        materialsEng = lists[ 1 ];

        return lists;   
    }

    /**
     * Code 0x03 with a one-byte reply, which getMaterial uses as the exact reply length of a name
     * entry; -1 on any failure.
     */
    public int getMaterialLength(){
   	  
   	  	byte[] buffer = new byte[ 1 ];

   	  	byte command = (byte)0x03;
   	  	byte[] out = new byte[1];
   	  	out[0] = command;
    		
   	  	// отправляем запрос для считывания длины названия материала
   	  	if( m_usbHandler.write(out, out.length, 1000) < 0){
   		  	return -1;
   	  	}

   	  	// чтение длины названия материала
   	  	if( m_usbHandler.read(buffer, buffer.length, 500) != buffer.length ){
   		  	return -1;
   	  	}

   	  	return Usb.bytesToInt( buffer[ 0 ], 0, 0, 0 );   
    }
    
    /**
     * Sends DFC_GET_MATERIAL with language and entry index and expects a 19-byte reply. The first
     * reply byte is dropped and the other 18 are decoded; an entry whose first name byte is 0xFF
     * is empty.
     */
    private static String getMaterialWithDfc( int langIndex, int materialIndex ) {
        byte ret[] = {(byte)langIndex, (byte)materialIndex};
        if (!dfcCall( Usb.DFC_GET_MATERIAL, ret, ret.length))
                return null;
        ret = dfcReturn( 0x13 );
        if (ret == null)
                return null;
        byte[] mem = new byte[0x100];
        // первый байт ответа пропускается
        for (int i=1; i<ret.length; i++) {
                mem[i-1] = ret[i];
        }
        if (   ret.length-1 < 0 )
               return null;
        // mem[0] is reply byte 1, the first name byte.
        if (mem[0] == (byte)0xFF) {
               return "";
        }
        String decoding = "Cp1250";
        // Language 0 uses Cp1251; 1 and any other index keep Cp1250.
        switch (langIndex) {
               case 0:
                       decoding = "Cp1251";
                       break;
               case 1:
                       break;
        }
        String res = "";
        try {
               // Decodes the 18 name bytes. trim strips every char up to U+0020 at both ends, so
               // trailing zero bytes and spaces go too.
               res = new String(mem, 0, ret.length-1, decoding).trim();
        } catch (UnsupportedEncodingException e) {
        }
        return res;
    }
    
    /**
     * Code 0x17 followed by the full 32-bit address, low byte first. The 2-byte reply is padded to
     * four for Usb.makeInt; the result is null on failure.
     */
    public static Integer getFlashWord(int address) {
		byte command = (byte)0x17;
		
		byte[] buffer = new byte[8];
		byte[] addrArr = intToBytes(address);
		
		if(m_usbHandler.write(new byte[] {command, addrArr[0], addrArr[1], addrArr[2], addrArr[3]}, 5, 1000) < 0) {
			return null;
		}
		if( m_usbHandler.read( buffer, 2, 500 ) != 2 )
            return null;
                
        byte[] ret = new byte[ 4 ];
        ret[ 0 ] = buffer[ 0 ];
        ret[ 1 ] = buffer[ 1 ];
        ret[ 2 ] = 0;
        ret[ 3 ] = 0;
        return new Integer( Usb.makeInt( ret ) );
     
	}
	
	/**
	 * Code 0x16 with the same 5-byte frame; the one reply byte is padded to four.
	 */
	public static Integer getFlashByte(int address) {
		byte command = (byte)0x16;
		byte[] buffer = new byte[8];
        byte[] addrArr = intToBytes(address);
		if(m_usbHandler.write(new byte[] {command, addrArr[0], addrArr[1], addrArr[2], addrArr[3]}, 5, 1000) < 0) {
			return null;
		}
		if( m_usbHandler.read( buffer, 1, 500 ) != 1 )
            return null;
                
        byte[] ret = new byte[ 4 ];
        ret[ 0 ] = buffer[ 0 ];
        ret[ 1 ] = 0;
        ret[ 2 ] = 0;
        ret[ 3 ] = 0;
        return new Integer( Usb.makeInt( ret ) );
	}
	
	/**
	 * Little-endian split, e.g. 0x01020304 becomes 0x04, 0x03, 0x02, 0x01.
	 */
	private static byte[] intToBytes( int value ) { 
        byte[] result = new byte[ 4 ]; 
        result[ 0 ] = (byte) value; 
        result[ 1 ] = (byte) ( value >> 8 ); 
        result[ 2 ] = (byte) ( value >> 16 );
        result[ 3 ] = (byte) ( value >> 24);  
        return result; 
    }
	/**
	 * Keeps only the low 16 bits, low byte first, e.g. 0x12345 becomes 0x45, 0x23.
	 */
	protected  byte[] shortToBytes( int value ){
		byte[] result = new byte[ 2 ];
	    result[ 0 ] = (byte) value;
	    result[ 1 ] = (byte) ( value >> 8 ); 

		return result;
	}
	
	/**
	 * Code 0x1A with a 32-bit address and three reply bytes, which read1x2 uses as hour, minute
	 * and second.
	 */
	public static byte[] getCellTime( int address ) {
		byte command = (byte)0x1A;
		byte[] buffer = new byte[8];
		byte[] addrArr = intToBytes(address);
		
		if(m_usbHandler.write(new byte[] {command, addrArr[0], addrArr[1], addrArr[2], addrArr[3]}, 5, 1000) < 0) {
			return null;
		}
		if( m_usbHandler.read( buffer, 3, 500 ) != 3 )
			return null;
	          	
		byte[] ret = new byte[ 3 ];
		ret[ 0 ] = buffer[ 0 ];
        ret[ 1 ] = buffer[ 1 ];
        ret[ 2 ] = buffer[ 2 ];

        return ret;
	}
	
	/**
	 * Code 0x19 with a 32-bit address and a 3-byte reply, used as day, month and year offset.
	 * getCellDate1x3 uses the same code with a 16-bit address and a 9-byte reply.
	 */
	public static byte[] getCellDate( int address ) {
		byte command = (byte)0x19;
		byte[] buffer = new byte[8];
		byte[] addrArr = intToBytes(address);
		
		if(m_usbHandler.write(new byte[] {command, addrArr[0], addrArr[1], addrArr[2], addrArr[3]}, 5, 1000) < 0) {
			return null;
		}
		if( m_usbHandler.read( buffer, 3, 500 ) != 3 )
			return null;
		
		byte[] ret = new byte[ 3 ];
			        	
		ret[ 0 ] = buffer[ 0 ];
	    ret[ 1 ] = buffer[ 1 ];
	    ret[ 2 ] = buffer[ 2 ];

        return ret;
	}
	/**Метод, выполняющий возврат адреса ячейки в DRAM
	 * @param inx номер ячейки
	 * @return address in DRAM
	 */
	public int getCellAddress( int inx ){
		
		// cellsAddr and cellSize must have been read first; while they are null the unboxing
		// throws NullPointerException. For example, cellsAddr 4096, cellSize 512 and cell 3 give
		// 5632.
		return cellsAddr.intValue() + inx * cellSize.intValue();
	}
	/**Метод, выполняющий считывание записи ячейки вместе с сигналами серии
	 * 
	 * @param address адрес ячейки
	 * @return байты ячейки
	 * @throws ReadDialog.FailureException
	 */
    private byte[] readCellBytes( int address ) throws ReadDialog.FailureException
    {
		// Model 7 cell reader. The header plus the first chart are read in one bulk. Each further
		// series member j is read from the cell address plus base_size + j * 48000 into the same
		// offset of mem, so mem mirrors the layout createItem reads signals from. With
		// MEASURE_DURATION_3MS (chart 46284) and 3 members, reads start at 0, base_size + 48000
		// and base_size + 96000. cellSize must cover base_size + (n - 1) * 48000 + chart_size, or
		// the copy runs past mem.
		byte[] mem = new byte[ cellSize ];

		Integer dur = getFlashByte( address + Model007.MEM_CELL_MEASURE_DURATION );
		checkResult(dur);
		int duration = dur;
		int number_in_serie = numberInSerie.intValue();
		// Defect records have their own header length, so their charts start at
		// MEM_CELL_DEFECT_CHART0.
		int base_size = ( measureMode.intValue() == 2 ) ? Model007.MEM_CELL_DEFECT_CHART0 : Model007.MEM_CELL_MEASURE_CHART0;
		
		// Members are spaced 48000 bytes apart, whatever the chart length of the chosen duration.
		int chart_size_max = 48000;
		int chart_size; 
		// The chart length depends on the stored duration; an unknown duration aborts with
		// FailureException.
		switch ( duration )
		{
		case Model007.MEASURE_DURATION_1MS:
			chart_size = 15428;
			break;
		case Model007.MEASURE_DURATION_3MS:
			chart_size = 46284;
			break;
		case Model007.MEASURE_DURATION_5MS:
			chart_size = 45000;
			break;
		case Model007.MEASURE_DURATION_10MS:
			chart_size = 41538;
			break;
		case Model007.MEASURE_DURATION_20MS:
			chart_size = 44080;
			break;
		default:
			throw new ReadDialog.FailureException();
		}
		
		int size = base_size + chart_size;
		// getBulk throws after 10 failed attempts, so buff is never null here.
		byte[] buff = getBulk(address, size);
		for(int i=0; i<size; i++){
			mem[ i ] = buff[i];		
		}
		
		// The first member was read with the header, so the loop starts at 1.
		for ( int j = 1; j < number_in_serie; j++ ){
			int offset_dst = base_size + j * chart_size_max;
			int addr = address + offset_dst;
			buff = getBulk(addr, chart_size);
			for(int i=0; i<chart_size; i++){
				mem[ offset_dst + i ] = buff[i];
			}
		}
		
		return mem;		
    }
    
    /** Считывание блока данных с помощью функции getBulkImpl() 
	 * с повторными попытками (до 10) для защиты от сбоев передачи данных.
	 * @param address
	 * @param size
	 * @throws ReadDialog.FailureException
	 */
	public byte[] getBulk( int address, int size ) throws ReadDialog.FailureException
	{  
		byte[] ret = null;
		// Up to 10 attempts, each preceded by an abort check. After the tenth null it throws
		// FailureException without setting m_iError.
		for ( int i = 0; i < 10; ++i )
		{
			checkAbort();
			ret = getBulkImpl( address, size );
			if ( ret != null )
				return ret;
		}  
		throw new ReadDialog.FailureException();
	} 
	public byte[] getBulk1x3( int address, int size ) throws ReadDialog.FailureException
	{  
		// The same retry loop around the single-request 1x3 reader.
		byte[] ret = null;
		for ( int i = 0; i < 10; ++i )
		{
			checkAbort();
			ret = getBulkImpl1x3( address, size );
			if ( ret != null )
				return ret;
		}  
		throw new ReadDialog.FailureException();
	} 
	
	/**
	 * Считывает блок начиная с адреса пакетами не более 16384 байт.
	 * @param address
	 * @param size
	 */
	public byte[] getBulkImpl( int address, int size )
	{  
		int block = 256;
		if ( m_iProductSubModel == 3
				|| m_iProductSubModel == 4
			|| m_iProductSubModel == 5 )
			block = 4096;

		int bulkSize = 64 * 256;
		block = bulkSize;

		// mem holds the whole result, and buff is reused for each piece.
		byte[] mem = new byte[ size ];//данные для хранения считанных значений с устройства
		byte[] buff = new byte[ block ];
		
		// One request covers at most 64 * 256 = 16384 bytes; larger sizes are read in such pieces.
		for ( int i = 0; i < size; i += bulkSize )
		{
			// Piece size: e.g. size 40000 gives pieces of 16384, 16384 and 7232 at offsets 0,
			// 16384 and 32768, each announced by its own startBulk.
			int s = ( size - i < bulkSize ) ? size - i : bulkSize;
			if ( ! startBulk( address + i, s ) ){
			      return null;
			}
			// Null comes back when startBulk fails or the read brings fewer bytes than asked, so
			// getBulk tries again.
			if ( m_usbHandler.read( buff, s, 500 ) != s ){
			      return null;
			}
			for ( int j = 0; j < s; j++ )
			{
				mem[ i + j ] = buff[ j ];
			}
		}

		return mem;
	}
	
	public byte[] getBulkImpl1x3( int address, int size )
	{  
		// Only one request is made, with s at most 16384; for a larger size only the first s bytes
		// of mem are filled.
		int bulkSize = 64 * 256;
		int block = bulkSize;

		byte[] mem = new byte[ size ];//данные для хранения считанных значений с устройства
		byte[] buff = new byte[ block ];
		
		int i = 0;
		int s = ( size - i < bulkSize ) ? size - i : bulkSize;
		if ( ! startBulk1x3( address, s ) ){
		      return null;
		}
		if ( m_usbHandler.read( buff, s, 500 ) != s ){
		      return null;
		}
		for ( int j = 0; j < s; j++ )
		{
			mem[ i + j ] = buff[ j ];
		}

		return mem;
	}
	
    /**
     * Nine-byte frame: code 0, then the 32-bit address and the 32-bit size, both low byte first.
     * It only writes; the data arrives in the caller's following read.
     */
    public static boolean startBulk( int address, int size ) {
    	byte command = (byte)0x00;
		byte[] buffer = new byte[16];
		byte[] addrArr = intToBytes(address);
		byte[] sizeArr = intToBytes( size );
		buffer[0] = command;
		buffer[1] = addrArr[0];
		buffer[2] = addrArr[1];
		buffer[3] = addrArr[2];
		buffer[4] = addrArr[3];
		buffer[5] = sizeArr[0];
		buffer[6] = sizeArr[1];
		buffer[7] = sizeArr[2];
		buffer[8] = sizeArr[3];

		if(m_usbHandler.write(buffer, 9, 1000) < 0) {
			return false;
		}
		return true;
	}
    
    /**
     * Three-byte frame: code 0 and the 16-bit address. No length is sent, and the caller reads the
     * number of bytes it expects.
     */
    public boolean startBulk1x3( int address, int size ) {
    	byte command = (byte)0x00;
		byte[] buffer = new byte[16];
		byte[] addrArr = shortToBytes(address);
		buffer[0] = command;
		buffer[1] = addrArr[0];
		buffer[2] = addrArr[1];

		if(m_usbHandler.write(buffer, 3, 1000) < 0) {
			return false;
		}
		return true;
	}
	
	
	private Boolean isFlashChanged() throws ReadDialog.FailureException{
		  
		    // A null from the request becomes FailureException, so callers can unbox the result
		    // directly.
		    Boolean changed =isChanged();
		    checkResult(changed);
		    return changed; 
	}
	
	public static Boolean isChanged() {
		// Code 0x11; any nonzero reply byte yields true.
		byte command = (byte)0x11;
		byte[] buffer = new byte[8];
		
		if(m_usbHandler.write(new byte[] {command}, 1, 1000) < 0) {
			return null;
		}
		if( m_usbHandler.read( buffer, 1, 500 ) != 1 )
			return null;

		return ( new Boolean( buffer[0] != 0 ) );
	}
	
	private void clearFlashChanged() throws ReadDialog.FailureException{
		  
		// A null reply aborts the read before any layout value is fetched.
		Boolean cleared = clearChanged(); 
		  if ( cleared == null )
		  {
			  throw new ReadDialog.FailureException();
		  }
	}
	
	public static Boolean clearChanged() {
		// Code 0x12; the reply byte is not inspected, and any one-byte reply counts as success.
		byte command = (byte)0x12;
		byte[] buffer = new byte[8];
		
		if(m_usbHandler.write(new byte[] {command}, 1, 1000) < 0) {
			return null;
		}
		if( m_usbHandler.read( buffer, 1, 500 ) != 1 )
			return null;
        
		return ( new Boolean( true ) );
	}
	
	/**
	 * @param data
	 * @param date
	 * @param cellBytes
	 * @throws ReadDialog.WrongPlaceException
	 */
	private void createItem( Data data, GregorianCalendar date, byte[] cellBytes)
                throws ReadDialog.WrongPlaceException
    {
          // Builds one record from a model 7 cell buffer, taking the fixed fields from Model007
          // offsets. The material byte indexes the 30-entry lists, so a value of 30 or more throws
          // ArrayIndexOutOfBoundsException. Defect cells (mode 2) become a DefectItem and return
          // early; other cells go to the list chosen by the parameter byte, and any other
          // parameter throws WrongPlaceException.
          final byte[] mem = cellBytes;
        
          int number = ReadDialog.readInt( mem, Model007.MEM_CELL_NUMBER, 2 );
          int material = ReadDialog.readInt( mem, Model007.MEM_CELL_MATERIAL, 1 );
          int materialRus = materialsRus[ material ].id;
          int materialEng = materialsEng[ material ].id;
          int measureBaseL = ReadDialog.readInt( mem, Model007.MEM_CELL_MEASURE_BASE_L, 2 );
          int measureMode = ReadDialog.readInt( mem, Model007.MEM_CELL_MEASURE_MODE, 1 );
          int measureParam = ReadDialog.readInt( mem, Model007.MEM_CELL_MEASURE_PARAM, 1 );
          int numberInSerie = ReadDialog.readInt( mem, Model007.MEM_CELL_NUMBER_IN_SERIE, 1 );
        
          float measureX = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_X );
          float measureT =  ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_T );
          // No time offset is read from these cells; every item gets 0.
          float measureTOffset = 0.0f;
          float measureV = 0.0f;
          // Speed is 1000 * base / time and stays 0 for a non-positive time, e.g. base 150 and
          // time 50 give 3000.
          if ( measureT > 0.0f )
               measureV = 1000.0f * measureBaseL / measureT;
          float measureK = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_K );
          float measureW = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_W );
          float measureHeterogenous = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_HETEROGENOUS );
          float measureFirstLevelK = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_K );
          int measureIndex = ReadDialog.readInt( mem, Model007.MEM_CELL_MEASURE_INDEX, 1 );
          int measureDuration = ReadDialog.readInt( mem, Model007.MEM_CELL_MEASURE_DURATION, 1 );
     
          // Horizontal step of the stored signal, the reciprocal of the dots per microsecond for
          // this duration.
          float signalDeltaX = 1.0f / Model007.getDotsPerMcs( measureDuration );
          float signalKY = 0.04638672f;

          // Dot count per chart by duration; an unlisted duration leaves 0, so no dots are
          // requested from readSignal.
          int nOfDots = 0;
          switch ( measureDuration )
          {	
              case Model007.MEASURE_DURATION_1MS:
                      nOfDots = Model007.MEASURE_N_OF_DOTS_1MS;
                      break;
              case Model007.MEASURE_DURATION_3MS:
                      nOfDots = Model007.MEASURE_N_OF_DOTS_3MS;
                      break;
              case Model007.MEASURE_DURATION_5MS:
                      nOfDots = Model007.MEASURE_N_OF_DOTS_5MS;
                      break;
              case Model007.MEASURE_DURATION_10MS:
                      nOfDots = Model007.MEASURE_N_OF_DOTS_10MS;
                      break;
              case Model007.MEASURE_DURATION_20MS:
                      nOfDots = Model007.MEASURE_N_OF_DOTS_20MS;
                      break;
          }


          // режим 2 - дефектоскопия
          if ( measureMode == 2 )
          {
               float defectT1 = ReadDialog.readFloat( mem, Model007.MEM_CELL_DEFECT_T1 );
               float defectT2 =  ReadDialog.readFloat( mem, Model007.MEM_CELL_DEFECT_T2 );
               float defectH = ReadDialog.readFloat( mem, Model007.MEM_CELL_DEFECT_H );
               int defectMethod = ReadDialog.readInt( mem, Model007.MEM_CELL_DEFECT_METHOD, 1 );
               float defectK1 = ReadDialog.readFloat( mem, Model007.MEM_CELL_DEFECT_K1 );
               float defectK2 = ReadDialog.readFloat( mem, Model007.MEM_CELL_DEFECT_K2 );
               float defectFirstLevelK1 = ReadDialog.readFloat( mem, Model007.MEM_CELL_DEFECT_FIRST_LEVEL_K1 );
               float defectFirstLevelK2 = ReadDialog.readFloat( mem, Model007.MEM_CELL_DEFECT_FIRST_LEVEL_K2 );
                  
               // The item is added to the list before its signals and remaining fields are set;
               // those later assignments still change the same object.
               Data.DefectItem item = (Data.DefectItem) Global.data.defectList.createItem();
               item.date = date;
               item.materialEng = materialEng;
               item.materialRus = materialRus;
                          
               item.t1 = defectT1;
               item.t2 = defectT2;
               item.tOffset = measureTOffset;
               item.deepOfCrack = defectH;
               item.measureBaseL = measureBaseL;
                       
               item.method = defectMethod;
               item.number = number;
                          
               item.k1 = defectK1;
               item.k2 = defectK2;
               item.firstLevelK1 = defectFirstLevelK1;
               item.firstLevelK2 = defectFirstLevelK2;

               data.defectList.add(item);

               // Signals are kept for every version except 304. The second chart starts 48000
               // bytes after the first, matching the spacing readCellBytes used.
               if ( m_iProductVersion != 304 ) {
                    item.setSignal1( ReadDialog.readSignal( mem, Model007.MEM_CELL_DEFECT_CHART0, nOfDots ) );
                    item.setSignal2( ReadDialog.readSignal( mem, Model007.MEM_CELL_DEFECT_CHART0 + 48000, nOfDots ) );
               }

               item.signalDeltaX = signalDeltaX;
               item.signalKY = signalKY;

               item.measureDuration = new Integer( measureDuration );

               item.newAdded = true;
               
               return;
          }
         
	      if ( measureParam == MEASURE_PARAM_R )
	      {  
	          Data.RItem item = (Data.RItem) Global.data.rList.createItem();
	             
	          item.date = date;
	          item.materialEng = materialEng;
	          item.materialRus = materialRus;
	          // Row 0 of the factor table, the r row, for this material.
	          item.factors = factors[ measureParam ][ material ];
	          
	          item.number = number;
	                 
	          item.measureBaseL = measureBaseL;
	          item.measureMode = measureMode;
	          item.numberInSerie = numberInSerie;

	          item.t = measureT;
	          item.tOffset = measureTOffset;
	          item.v = measureV;
	          
	          item.x = measureX;
	          item.w = measureW;
	          item.heterogenous = measureHeterogenous;
	          
	          item.k = measureK;
	          item.firstLevelK = measureFirstLevelK;
	          

	          // A single measurement keeps its one chart at CHART0; for a series the charts go to
	          // the members instead.
	          if ( numberInSerie == 1 && m_iProductVersion != 304 )
	        	  item.setSignal( ReadDialog.readSignal( mem, Model007.MEM_CELL_MEASURE_CHART0, nOfDots ) );
	          
	          item.signalDeltaX = signalDeltaX;
	          item.signalKY = signalKY;
	          
	          // For a series, measureIndex members are read with a 4-byte stride for time, x, k
	          // and first level, and member j's chart comes from CHART0 + j * 48000. A negative
	          // stored x marks a rejected member and is kept as its absolute value, e.g. -12.5
	          // gives x 12.5 and rejected true.
	          if ( numberInSerie > 1 )
	          {
	        	  for ( int j = 0; j < measureIndex; j++ )
	             {
	        		  Data.XiItem i = Global.data.createXiItem();            
	                
	                i.t = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_TI + 4 * j );
	                if ( i.t > 0.0f )
	                	i.v = 1000.0f * measureBaseL / i.t;
	                
	                float measureXi = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_XI + 4 * j );
	                i.x = Math.abs( measureXi );
	                
	                i.rejected = measureXi < 0.0f;
	                
	                i.k = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_KI + 4 * j );
	                i.firstLevelK = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j );
	                
	                if ( m_iProductVersion != 304 )
	                	i.setSignal( ReadDialog.readSignal( mem, Model007.MEM_CELL_MEASURE_CHART0 + j * 48000, nOfDots ) );
	     
	                item.xiList.add(i); //Нельзя убирать добавление Xi в список
	             }       
	          }
	                 
	          item.measureDuration = new Integer( measureDuration );

	          item.newAdded = true;

	          data.rList.add(item);
	                 
	      }  
	      else if ( measureParam == MEASURE_PARAM_RO )
	      {
	          // Same steps as the r branch, stored in roList with row 1 of the factors.
	          Data.RoItem item = (Data.RoItem) Global.data.roList.createItem();
	             
	          item.date = date;
	          item.materialEng = materialEng;
	          item.materialRus = materialRus;
	          item.factors = factors[ measureParam ][ material ];
	          
	          item.number = number;
	                 
	          item.measureBaseL = measureBaseL;
	          item.measureMode = measureMode;
	          item.numberInSerie = numberInSerie;
	          
	          item.t = measureT;
	          item.tOffset = measureTOffset;
	          item.v = measureV;
	          
	          item.x = measureX;
	          item.w = measureW;
	          item.heterogenous = measureHeterogenous;
	          
	          item.k = measureK;
	          item.firstLevelK = measureFirstLevelK;
	
	
	          if ( numberInSerie == 1 && m_iProductVersion != 304 )
	        	  item.setSignal( ReadDialog.readSignal( mem, Model007.MEM_CELL_MEASURE_CHART0, nOfDots ) );
	          
	          item.signalDeltaX = signalDeltaX;
	          item.signalKY = signalKY;
	          
	          if ( numberInSerie > 1 )
	          {
	        	  for ( int j = 0; j < measureIndex; j++ )
	             {
	        		  Data.XiItem i = Global.data.createXiItem();
	                
	                i.t = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_TI + 4 * j );
	                if ( i.t > 0.0f )
	                	i.v = 1000.0f * measureBaseL / i.t;
	                
	                float measureXi = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_XI + 4 * j );
	                i.x = Math.abs( measureXi );
	                
	                i.rejected = measureXi < 0.0f;
	                
	                i.k = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_KI + 4 * j );
	                i.firstLevelK = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j );
	             
	                if ( m_iProductVersion != 304 )	
	                	i.setSignal( ReadDialog.readSignal( mem, Model007.MEM_CELL_MEASURE_CHART0 + j * 48000, nOfDots ) );

	                item.xiList.add(i);
	             }       
	          }
	                 
	          item.measureDuration = new Integer( measureDuration );

	          item.newAdded = true;

	          data.roList.add( item );     
	      }
	      else if ( measureParam == MEASURE_PARAM_E )	      
	      {
	          // Same steps again for e, with factor row 2.
	          Data.EItem item = ( Data.EItem) Global.data.eList.createItem();
	             
	          item.date = date;
	          item.materialEng = materialEng;
	          item.materialRus = materialRus;
	          item.factors = factors[ measureParam ][ material ];
	          
	          item.number = number;
	                 
	          item.measureBaseL = measureBaseL;
	          item.measureMode = measureMode;
	          item.numberInSerie = numberInSerie;

	          item.t = measureT;
	          item.tOffset = measureTOffset;
	          item.v = measureV;
	          
	          item.x = measureX;
	          item.w = measureW;
	          item.heterogenous = measureHeterogenous;
	          
	          item.k = measureK;
	          item.firstLevelK = measureFirstLevelK;

	          if ( numberInSerie == 1 && m_iProductVersion != 304 )
	        	  item.setSignal( ReadDialog.readSignal(  mem, Model007.MEM_CELL_MEASURE_CHART0, nOfDots ) );
	         
	          item.signalDeltaX = signalDeltaX;
	          item.signalKY = signalKY;

	          if ( numberInSerie > 1 )
	          {
	        	  for ( int j = 0; j < measureIndex; j++ )
	             {
	        		  Data.XiItem i = Global.data.createXiItem();
	                
	                i.t = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_TI + 4 * j );
	                if ( i.t > 0.0f )
	                	i.v = 1000.0f * measureBaseL / i.t;
	                
	                float measureXi = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_XI + 4 * j );
	                i.x = Math.abs( measureXi );
	                
	                i.rejected = measureXi < 0.0f;
	                
	                i.k = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_KI + 4 * j );
	                i.firstLevelK = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j );
	               
	                if ( m_iProductVersion != 304 )	
	                	i.setSignal( ReadDialog.readSignal( mem, Model007.MEM_CELL_MEASURE_CHART0 + j * 48000, nOfDots ) );

	                item.xiList.add(i);
	             }       
	          }
	                 
	          item.measureDuration = new Integer( measureDuration );

	          item.newAdded = true;

	          data.eList.add( item );
	      }
	      else if ( measureParam == MEASURE_PARAM_C )	      
	      {   
	          // Same steps for c, with factor row 3.
	          Data.CItem item = (Data.CItem) Global.data.cList.createItem();
	             
	          item.date = date;
	          item.materialEng = materialEng;
	          item.materialRus = materialRus;
	          item.factors = factors[ measureParam ][ material ];
	          
	          item.number = number;
	                 
	          item.measureBaseL = measureBaseL;
	          item.measureMode = measureMode;
	          item.numberInSerie = numberInSerie;
	          
	          item.t = measureT;
	          item.tOffset = measureTOffset;
	          item.v = measureV;
	          
	          item.x = measureX;
	          item.w = measureW;
	          item.heterogenous = measureHeterogenous;
	          
	          item.k = measureK;
	          item.firstLevelK = measureFirstLevelK;

	          if ( numberInSerie == 1 && m_iProductVersion != 304 )
	        	  item.setSignal( ReadDialog.readSignal( mem, Model007.MEM_CELL_MEASURE_CHART0, nOfDots ) );
	         
	          item.signalDeltaX = signalDeltaX;
	          item.signalKY = signalKY;
	          
	          if ( numberInSerie > 1 )
	          {
	        	  for ( int j = 0; j < measureIndex; j++ )
	             {
	        		  Data.XiItem i = Global.data.createXiItem();
	                
	                i.t = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_TI + 4 * j );
	                if ( i.t > 0.0f )
	                	i.v = 1000.0f * measureBaseL / i.t;
	                
	                float measureXi = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_XI + 4 * j );
	                i.x = Math.abs( measureXi );
	                
	                i.rejected = measureXi < 0.0f;
	                
	                i.k = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_KI + 4 * j );
	                i.firstLevelK = ReadDialog.readFloat( mem, Model007.MEM_CELL_MEASURE_FIRST_LEVEL_KI + 4 * j );
	              
	                if ( m_iProductVersion != 304 )	               
	                	i.setSignal( ReadDialog.readSignal( mem, Model007.MEM_CELL_MEASURE_CHART0 + j * 48000, nOfDots ) );
	
	                item.xiList.add(i);
	             }       
	          }
	                 
	          item.measureDuration = new Integer( measureDuration );

	          item.newAdded = true;

	          data.cList.add( item);
	      }
	      else {
	           // A parameter byte outside 0..3 in the cell buffer throws WrongPlaceException.
	           throw new ReadDialog.WrongPlaceException();
	      }
    }
	
	/**
	 * Builds one record for model 2 of product 49. Its fields lie at fixed positions counted from
	 * byte 10: number (2 bytes) at 10, series length at 12, material at 13, parameter at 14,
	 * member count at 31 and mode at 32; the floats use Model002_1x3 offsets. No factors or
	 * signals are stored. Mode 0 creates an r, ro, e or c item and returns, while any other mode
	 * creates a DefectItem at the end.
	 */
	private void createItem1x3Model002(Data data, GregorianCalendar date, byte[] mem) throws ReadDialog.WrongPlaceException{
		final int       bufferPosition = 10;
        
          int number = ReadDialog.readInt( mem, bufferPosition, 2 );
          int material = ReadDialog.readInt( mem, bufferPosition + 3, 1 );
          int materialRus = materialsRus[ material ].id;
          int materialEng = materialsEng[ material ].id;
          int measureBaseL = measureBaseLCommon;
          int measureParam = ReadDialog.readInt( mem, bufferPosition + 4, 1 );
        
          int numberInSerie = ReadDialog.readInt( mem, bufferPosition + 2, 1 );
          float measureX = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_X );
          
          float measureT = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_T );
          float measureV = 0.0f;
          if ( measureT > 0.0f )
               measureV = 1000.0f * measureBaseL / measureT;            
          float measureW = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_W );
          float measureHeterogenous = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_HETEROGENOUS );
          int measureIndex = ReadDialog.readInt( mem, bufferPosition + 21, 1 );
          
          int measureMode;
          // The mode is read from the cell bytes here, not taken from the value read1x3 fetched
          // through getCellMeasureMode1x3.
          measureMode = ReadDialog.readInt( mem, bufferPosition + 22, 1 );
          
          // режим 0 - обычное измерение, иначе дефектоскопия
          if (measureMode == 0){
	          if ( measureParam == MEASURE_PARAM_R ){  
		          Data.RItem item = (Data.RItem) Global.data.rList.createItem();
		          item.date = date;
		          item.materialEng = materialEng;
		          item.materialRus = materialRus;
		          
		          item.number = number;
		          item.measureBaseL = measureBaseL;
		          item.numberInSerie = numberInSerie;
		          item.t = measureT;
		          item.v = measureV;
		          item.x = measureX;
		          item.w = measureW;
		          item.heterogenous = measureHeterogenous;
		          
		          // Series members as in createItem, without k, first level or signals.
		          if ( numberInSerie > 1 ){
		        	  for ( int j = 0; j < measureIndex; j++ )
		             {
		        		  Data.XiItem i = Global.data.createXiItem();
		                i.t = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_TI + 4 * j );
		                if ( i.t > 0.0f )
		                	i.v = 1000.0f * measureBaseL / i.t;
		                float measureXi = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_XI + 4 * j );
		                i.x = Math.abs( measureXi );
		                i.rejected = measureXi < 0.0f;
		                item.xiList.add(i); //Нельзя убирать добавление Xi в список
		             }       
		          }
		          item.newAdded = true;
		          data.rList.add(item);
		          return;
		      }  
		      if ( measureParam == MEASURE_PARAM_RO ){
		          Data.RoItem item = (Data.RoItem) Global.data.roList.createItem();
		          item.date = date;
		          item.materialEng = materialEng;
		          item.materialRus = materialRus;
		          
		          item.number = number;
		          item.measureBaseL = measureBaseL;
		          item.numberInSerie = numberInSerie;
		          item.t = measureT;
		          item.v = measureV;
		          item.x = measureX;
		          item.w = measureW;
		          item.heterogenous = measureHeterogenous;
		             if ( numberInSerie > 1 ){
		        	  for ( int j = 0; j < measureIndex; j++ )
		             {
		        		  Data.XiItem i = Global.data.createXiItem();
		                i.t = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_TI + 4 * j );
		                if ( i.t > 0.0f )
		                	i.v = 1000.0f * measureBaseL / i.t;   
		                float measureXi = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_XI + 4 * j );
		                i.x = Math.abs( measureXi );       
		                i.rejected = measureXi < 0.0f;
		                item.xiList.add(i);
		             }       
		          }      
		          item.newAdded = true;
		          data.roList.add( item );
		          return;
	      }
	      if ( measureParam == MEASURE_PARAM_E ){	      
	        
	          Data.EItem item = ( Data.EItem) Global.data.eList.createItem();
	             
	          item.date = date;
	          item.materialEng = materialEng;
	          item.materialRus = materialRus;
	          
	          item.number = number;
	                 
	          item.measureBaseL = measureBaseL;
	          item.numberInSerie = numberInSerie;
	          item.t = measureT;
	          item.v = measureV;
	          item.x = measureX;
	          item.w = measureW;
	          item.heterogenous = measureHeterogenous;
	          if ( numberInSerie > 1 ){
	        	  for ( int j = 0; j < measureIndex; j++ )
	             {
	        		  Data.XiItem i = Global.data.createXiItem();
	                i.t = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_TI + 4 * j );
	                if ( i.t > 0.0f )
	                	i.v = 1000.0f * measureBaseL / i.t; 
	                float measureXi = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_XI + 4 * j );
	                i.x = Math.abs( measureXi );
	                i.rejected = measureXi < 0.0f;      
	                item.xiList.add(i);
	             }       
	          }      
	          item.newAdded = true;
	          data.eList.add( item );
	          return;
	      }
	      if ( measureParam == MEASURE_PARAM_C )	{      
	         
	          Data.CItem item = (Data.CItem) Global.data.cList.createItem();
	             
	          item.date = date;
	          item.materialEng = materialEng;
	          item.materialRus = materialRus;
	          
	          item.number = number;
	                 
	          item.measureBaseL = measureBaseL;
	          item.numberInSerie = numberInSerie;
	          item.t = measureT;
	          item.v = measureV;
	          item.x = measureX;
	          item.w = measureW;
	          item.heterogenous = measureHeterogenous;
	            
	          if ( numberInSerie > 1 ){
		        	  for ( int j = 0; j < measureIndex; j++ )
		             {
		        		  Data.XiItem i = Global.data.createXiItem();
		                i.t = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_TI + 4 * j );
		                if ( i.t > 0.0f )
		                	i.v = 1000.0f * measureBaseL / i.t; 
		                float measureXi = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_MEASURE_XI + 4 * j );
		                i.x = Math.abs( measureXi );
		                i.rejected = measureXi < 0.0f;      
		                item.xiList.add(i);
		             }   
          }
          item.newAdded = true;
          data.cList.add(item);
          return;
      }
      // Mode 0 with a parameter outside 0..3 ends here.
      throw new ReadDialog.WrongPlaceException();
	}
	
          // Any nonzero mode reaches here: t1, t2 and depth are read, the method is fixed at 0,
          // and no time offset or signals are set.
          float defectT1 = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_DEFECT_T1 );
          float defectT2 = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_DEFECT_T2 );
          float defectH = ReadDialog.readFloat( mem, Model002_1x3.MEM_CELL_DEFECT_H );
          int defectMethod = 0;
          Data.DefectItem item = (Data.DefectItem) Global.data.defectList.createItem();
          item.date = date;
          item.materialEng = materialEng;
          item.materialRus = materialRus;
          item.t1 = defectT1;
          item.t2 = defectT2;
          item.deepOfCrack = defectH;
          item.measureBaseL = measureBaseL;
          item.method = defectMethod;
          item.number = number;
          data.defectList.add(item);
          item.newAdded = true;
	}
	
	/**
	 * Builds one record for model 1 of product 49 from Model001_1x3 offsets. There is no defect
	 * branch, and a parameter outside 0..3 throws WrongPlaceException.
	 */
	private void createItem1x3( Data data, GregorianCalendar date, byte[] cellBytes)
            throws ReadDialog.WrongPlaceException
        {
        
              final byte[] mem = cellBytes;
        	 
              int number = ReadDialog.readInt( mem, Model001_1x3.MEM_CELL_NUMBER, 2 );
              int material = ReadDialog.readInt( mem, Model001_1x3.MEM_CELL_MATERIAL, 1 );
              
              int materialRus = materialsRus[ material ].id;
              int materialEng = materialsEng[ material ].id;
              // The base length comes from measureBaseLCommon, not from the cell bytes.
              int measureBaseL = measureBaseLCommon;
              int measureParam = ReadDialog.readInt( mem, Model001_1x3.MEM_CELL_MEASURE_PARAM, 1 );
              int numberInSerie = ReadDialog.readInt( mem, Model001_1x3.MEM_CELL_NUMBER_IN_SERIE, 1 );
            
              float measureX = ReadDialog.readFloat( mem, Model001_1x3.MEM_CELL_MEASURE_X );

              float measureT = ReadDialog.readFloat( mem, Model001_1x3.MEM_CELL_MEASURE_T );
              
              float measureV = 0.0f;
              if ( measureT > 0.0f )
                   measureV = 1000.0f * measureBaseL / measureT;
              
              float measureW = ReadDialog.readFloat( mem, Model001_1x3.MEM_CELL_MEASURE_W );
              float measureHeterogenous = ReadDialog.readFloat( mem, Model001_1x3.MEM_CELL_MEASURE_HETEROGENOUS );
              int measureIndex = ReadDialog.readInt( mem, Model001_1x3.MEM_CELL_MEASURE_INDEX, 1 );
                     
              if ( measureParam == MEASURE_PARAM_R ){  
	            Data.RItem item = (Data.RItem) Global.data.rList.createItem();
	
	            item.date = date;
	            item.materialEng = materialEng;
	            item.materialRus = materialRus;
	            item.number = number;
	            item.measureBaseL = measureBaseL;
	            item.numberInSerie = numberInSerie;
	            item.t = measureT;
	            item.v = measureV;
	            item.x = measureX;
	            item.w = measureW;
	            item.heterogenous = measureHeterogenous;
	            
	            if ( numberInSerie > 1 ){
	        	  for ( int j = 0; j < measureIndex; j++ )
	             {
	        		  Data.XiItem i = Global.data.createXiItem();
	                // Member times start at byte 32 (22 + 10) and x values at byte 72 (62 + 10), 4
	                // bytes apart, e.g. member 2 reads its time at 40 and its x at 80.
	                i.t = ReadDialog.readFloat( mem, 22 + 10 + 4 * j );
	                if ( i.t > 0.0f )
	                	i.v = 1000.0f * measureBaseL / i.t;
	                float measureXi = ReadDialog.readFloat( mem, 62 + 10 + 4 * j );
	                i.x = Math.abs( measureXi );
	                i.rejected = measureXi < 0.0f;
	                item.xiList.add(i); //Нельзя убирать добавление Xi в список
	             }       
	          }
	          item.newAdded = true;
	          data.rList.add(item);       
	        }  
	        else if ( measureParam == MEASURE_PARAM_RO ){
	            Data.RoItem item = (Data.RoItem) Global.data.roList.createItem();
	            item.date = date;
	            item.materialEng = materialEng;
	            item.materialRus = materialRus;
	            
	            item.number = number;
	            item.measureBaseL = measureBaseL;
	            item.numberInSerie = numberInSerie;
	
	            item.t = measureT;
	            item.v = measureV;
	            
	            item.x = measureX;
	            item.w = measureW;
	            item.heterogenous = measureHeterogenous;
	             if ( numberInSerie > 1 ){
	        	  for ( int j = 0; j < measureIndex; j++ )
	             {
	        		  Data.XiItem i = Global.data.createXiItem();
	                i.t = ReadDialog.readFloat( mem, 22 + 10 + 4 * j );
	                if ( i.t > 0.0f )
	                	i.v = 1000.0f * measureBaseL / i.t;             
	                float measureXi = ReadDialog.readFloat( mem, 62 + 10 + 4 * j );
	                i.x = Math.abs( measureXi );
	                i.rejected = measureXi < 0.0f;
	                item.xiList.add(i);
	             }       
	          }
	          
	          item.newAdded = true;
	
	          data.roList.add( item );     
	      }
	      else if ( measureParam == MEASURE_PARAM_E )	      
	      {
	          Data.EItem item = ( Data.EItem) Global.data.eList.createItem();
	             
	          item.date = date;
	          item.materialEng = materialEng;
	          item.materialRus = materialRus;
	          
	          item.number = number;
	                 
	          item.measureBaseL = measureBaseL;
	          item.numberInSerie = numberInSerie;

	          item.t = measureT;
	          item.v = measureV;
	          
	          item.x = measureX;
	          item.w = measureW;
	          item.heterogenous = measureHeterogenous;
	          
	          if ( numberInSerie > 1 ){
	        	  for ( int j = 0; j < measureIndex; j++ )
	             {
	        		  Data.XiItem i = Global.data.createXiItem();
	                i.t = ReadDialog.readFloat( mem, 22 + 10 + 4 * j );
	                if ( i.t > 0.0f )
	                	i.v = 1000.0f * measureBaseL / i.t;
	                float measureXi = ReadDialog.readFloat( mem, 62 + 10 + 4 * j );
	                i.x = Math.abs( measureXi );
	                i.rejected = measureXi < 0.0f;       
	                item.xiList.add(i);
	             }       
	          }
	          item.newAdded = true;
	          data.eList.add( item );
	      }
	      else if ( measureParam == MEASURE_PARAM_C )	{      
	         
	          Data.CItem item = (Data.CItem) Global.data.cList.createItem();
	             
	          item.date = date;
	          item.materialEng = materialEng;
	          item.materialRus = materialRus;
	          item.number = number;           
	          item.measureBaseL = measureBaseL;
	          item.numberInSerie = numberInSerie;
	          item.t = measureT;
	          item.v = measureV;
	          item.x = measureX;
	          item.w = measureW;
	          item.heterogenous = measureHeterogenous;
	          
	          if ( numberInSerie > 1 ){
		        	  for ( int j = 0; j < measureIndex; j++ )
	             {
		        		  Data.XiItem i = Global.data.createXiItem();
		                i.t = ReadDialog.readFloat( mem, 22 + 10 + 4 * j );
		                if ( i.t > 0.0f )
		                	i.v = 1000.0f * measureBaseL / i.t;
		                float measureXi = ReadDialog.readFloat( mem, 62 + 10 + 4 * j );
		                i.x = Math.abs( measureXi );
		                i.rejected = measureXi < 0.0f;
		                item.xiList.add(i);
	             }       
	          }
	          
	          item.newAdded = true;     
	          data.cList.add(item);
	      }
	      else {
	           throw new ReadDialog.WrongPlaceException();
	      }
        }
	
		/**
		 * Reads exactly length bytes of a DFC reply within 500 ms, or returns null.
		 */
		private static byte[] dfcReturn( int length )
		{
			byte[] mem = new byte[ length ];
			
			if ( m_usbHandler.read( mem, length, 500 ) != length )
			{
				return null;
			}
			
			return mem;
		}
}
