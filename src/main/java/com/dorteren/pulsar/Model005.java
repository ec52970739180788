/*
 * Fixed byte offsets of the fields inside the date and cell records of model 005, counted from the
 * start of each record, so a caller adds them to a record's base address.
 */
package com.dorteren.pulsar;

// Карта памяти модели 005
// Все смещения указаны только внутри областей
public class Model005 {
	/**
	 * The date value takes bytes 0 to 2, since the previous-date field starts at 3.
	 */
	public static final int MEM_DATE					= 0;
	public static final int MEM_DATE_PREV				= 3;
	public static final int MEM_DATE_NEXT				= 4;
	public static final int MEM_DATE_CELL_FIRST			= 5;
	public static final int MEM_DATE_CELL_LAST			= 7;
	public static final int MEM_DATE_CELLS_NUMBER		= 9;
	public static final int MEM_DATE_NUMBER				= 11;
	
	/**
	 * Offsets 0 to 9 form the cell header, and MEM_BASE_CELL_SIZE marks its end at 10.
	 */
	public static final int MEM_CELL_OWNER				= 0;
	public static final int MEM_CELL_PREV				= 1;
	public static final int MEM_CELL_NEXT				= 3;
	public static final int MEM_CELL_NUMBER				= 5;
	public static final int MEM_CELL_TIME				= 7;
	public static final int MEM_BASE_CELL_SIZE			= 10;
	
	/**
	 * From offset 10 the cell body starts with fields that measurement and defect records share.
	 */
	public static final int MEM_CELL_NUMBER_IN_SERIE	= 10;	// Общая информация измерений и дефектоскопии
	public static final int MEM_CELL_MATERIAL			= 11;

	public static final int MEM_CELL_MEASURE_BASE_L		= 12;	// Информация измерений
	public static final int MEM_CELL_MEASURE_MODE		= 14;
	public static final int MEM_CELL_MEASURE_PARAM		= 15;
	public static final int MEM_CELL_MEASURE_X			= 16;
	public static final int MEM_CELL_MEASURE_T			= 20;
	public static final int MEM_CELL_MEASURE_K			= 24;
	public static final int MEM_CELL_MEASURE_W			= 28;
	public static final int MEM_CELL_MEASURE_HETEROGENOUS	= 32;
	public static final int MEM_CELL_MEASURE_FIRST_LEVEL_K	= 36;
	public static final int MEM_CELL_MEASURE_INDEX		= 40;
	public static final int MEM_CELL_MEASURE_TI			= 41;
	/**
	 * TI, XI, KI and FIRST_LEVEL_KI are each 40 bytes apart, and the chart data follows the last
	 * of them at 201.
	 */
	public static final int MEM_CELL_MEASURE_XI			= 81;
	public static final int MEM_CELL_MEASURE_KI			= 121;
	public static final int MEM_CELL_MEASURE_FIRST_LEVEL_KI	= 161;
	public static final int MEM_CELL_MEASURE_CHART0		= 201;

	/**
	 * The defect fields restart at 41, the same offset as MEM_CELL_MEASURE_TI, so from 41 on a
	 * cell holds either the measurement layout or the defect layout, not both.
	 */
	public static final int MEM_CELL_DEFECT_T1			= 41;	// Информация дефектоскопии
	public static final int MEM_CELL_DEFECT_T2			= 45;
	public static final int MEM_CELL_DEFECT_H			= 49;
	public static final int MEM_CELL_DEFECT_METHOD		= 53;
	public static final int MEM_CELL_DEFECT_K1			= 54;
	public static final int MEM_CELL_DEFECT_K2			= 58;
	public static final int MEM_CELL_DEFECT_FIRST_LEVEL_K1	= 62;
	public static final int MEM_CELL_DEFECT_FIRST_LEVEL_K2	= 66;
	public static final int MEM_CELL_DEFECT_CHART0			= 70;
	
	/**
	 * 7714 equals Model007.MEASURE_N_OF_DOTS_1MS.
	 */
	public static final int N_OF_DOTS = 7714;
}
