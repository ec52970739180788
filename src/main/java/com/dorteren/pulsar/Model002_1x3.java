package com.dorteren.pulsar;

public class Model002_1x3 {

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
	 * This extra field shifts every later offset by one compared with Model001_1x3.
	 */
	public static final int MEM_CELL_MEASURE_MODE = 32;  // режим измерения
	
	public static final int MEM_CELL_COMMON_LAST = 33;

	public static final int MEM_CELL_MEASURE_FIRST = 33;
	
	public static final int MEM_CELL_MEASURE_TI = 33;  // ti
	public static final int MEM_CELL_MEASURE_XI = 73;  // xi
	public static final int MEM_CELL_MEASURE_LAST = 113;

	/**
	 * The defect section starts where the measure section does, so a cell holds one or the other.
	 * T1, T2 and H span 4 units each, ending at 45.
	 */
	public static final int MEM_CELL_DEFECT_FIRST = 33;
	
	public static final int MEM_CELL_DEFECT_T1 = 33;  // результат t1
	public static final int MEM_CELL_DEFECT_T2 = 37;  // результат t2
	public static final int MEM_CELL_DEFECT_H = 41;  // результат H
	public static final int MEM_CELL_DEFECT_LAST = 45;

}
