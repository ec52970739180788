package com.dorteren.pulsar;

public class Model001_1x3 {

	public static final int MEM_CELL_PREV = 0;  // предыдущая ячейка отчета
	public static final int MEM_CELL_NEXT = 2;  // следующая ячейка отчета
	public static final int MEM_CELL_DATE = 4;  // дата
	public static final int MEM_CELL_TIME = 7;  // время
	public static final int MEM_CELL_NUMBER = 10;  // номер
	public static final int MEM_CELL_NUMBER_IN_SERIE = 12;  // номер серии
	public static final int MEM_CELL_MATERIAL = 13;  // материал
	
	public static final int MEM_CELL_MEASURE_PARAM = 14;  // параметр измерения
	public static final int MEM_CELL_MEASURE_X = 15;  // количество измерений X
	public static final int MEM_CELL_MEASURE_T = 19;  // количество измерений t
	public static final int MEM_CELL_MEASURE_W = 23;  // w
	public static final int MEM_CELL_MEASURE_HETEROGENOUS = 27;  // exh
	public static final int MEM_CELL_MEASURE_INDEX = 31;  // bIndex
	
	/**
	 * The shared header ends here, and the measure section starts at the same offset.
	 */
	public static final int MEM_CELL_COMMON_LAST = 32;

	public static final int MEM_CELL_MEASURE_FIRST = 32;
	
	/**
	 * TI and XI span 40 units each, so the section ends at MEM_CELL_MEASURE_LAST, 112.
	 */
	public static final int MEM_CELL_MEASURE_TI = 32;  // ti
	public static final int MEM_CELL_MEASURE_XI = 72;  // xi
	public static final int MEM_CELL_MEASURE_LAST = 112;
	
}
