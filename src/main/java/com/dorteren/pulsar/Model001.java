package com.dorteren.pulsar;

public class Model001 {
	
	/**
	 * The factor block is MEM_FACTORS_SIZE units long at this offset, and the MEM_FACTOR_* values
	 * are offsets inside it.
	 */
	public static final int MEM_FACTORS_ADDR = 300;
	public static final int MEM_FACTORS_SIZE = 46;

	
	/**
	 * Each R and RO factor spans 6 units, E_PHI 2, and E_GAMMA and C_K 1 each. C_K at 45 ends the
	 * block at 46.
	 */
	public static final int MEM_FACTOR_R_A0 = 0;
	public static final int MEM_FACTOR_R_A1 = 6;
	public static final int MEM_FACTOR_R_A2 = 12;
	public static final int MEM_FACTOR_R_A3 = 18;
	public static final int MEM_FACTOR_RO_B0 = 24;
	public static final int MEM_FACTOR_RO_B1 = 30;
	public static final int MEM_FACTOR_RO_B2 = 36;
	public static final int MEM_FACTOR_E_PHI = 42;
	public static final int MEM_FACTOR_E_GAMMA = 44;
	public static final int MEM_FACTOR_C_K = 45;


	
	/**
	 * In the date record, DATE spans 3 units, PREV and NEXT 1 each, and each cell field 2.
	 */
	public static final int MEM_DATE = 0;
	public static final int MEM_DATE_PREV = 3;
	public static final int MEM_DATE_NEXT = 4;
	
	public static final int MEM_DATE_CELL_FIRST = 5;  // первая ячейка отчета
	public static final int MEM_DATE_CELL_LAST = 7;  // последняя ячейка отчета
	public static final int MEM_DATE_CELLS_NUMBER = 9;
	public static final int MEM_DATE_NUMBER = 11;
	
	/**
	 * TIME spans 3 units, so the header ends at MEM_BASE_CELL_SIZE, 10.
	 */
	public static final int MEM_CELL_OWNER = 0;  // метка владения ячейкой
	public static final int MEM_CELL_PREV = 1;  // предыдущая ячейка отчета
	public static final int MEM_CELL_NEXT = 3;  // следующая ячейка отчета
	public static final int MEM_CELL_NUMBER = 5;  // номер отчета
	public static final int MEM_CELL_TIME = 7;  // время отчета
	
	public static final int MEM_BASE_CELL_SIZE = 10;
	
	public static final int MEM_CELL_NUMBER_IN_SERIE = 10;  // номер образца в серии
	public static final int MEM_CELL_MATERIAL = 11;  // тип образца
	public static final int MEM_CELL_MEASURE_BASE_L = 12;  // база
	public static final int MEM_CELL_MEASURE_MODE = 14;  // режим измерения
	public static final int MEM_CELL_MEASURE_PARAM = 15;  // параметр измерения
	public static final int MEM_CELL_MEASURE_X = 16;  // результат XмS
	public static final int MEM_CELL_MEASURE_T = 20;  // результат tмкс
	public static final int MEM_CELL_MEASURE_K = 24;  // результат k
	public static final int MEM_CELL_MEASURE_W = 28;  // результат w
	public static final int MEM_CELL_MEASURE_HETEROGENOUS = 32;  // результат e
	public static final int MEM_CELL_MEASURE_FIRST_LEVEL_K = 36;  // результат k1
	public static final int MEM_CELL_MEASURE_INDEX = 40;  // флаги
	public static final int MEM_CELL_MEASURE_T_OFFSET = 41;  // смещение кадра
	
	// результаты измерения серии
	public static final int MEM_CELL_MEASURE_TI = 45;  // результаты tмкс отдельных измерения
	public static final int MEM_CELL_MEASURE_XI = 85;  // результаты XмS отдельных измерений
	public static final int MEM_CELL_MEASURE_KI = 125;  // результаты k отдельных измерения
	public static final int MEM_CELL_MEASURE_FIRST_LEVEL_KI = 165;  // результаты k1 отдельных измерений
	public static final int MEM_CELL_MEASURE_CHART0 = 205;  // первая пачка данных для графика
	
	// результаты обнаружения дефектов
	public static final int MEM_CELL_DEFECT_T1 = 45;  // результат t1
	public static final int MEM_CELL_DEFECT_T2 = 49;  // результат t2
	public static final int MEM_CELL_DEFECT_H = 53;  // результат H
	public static final int MEM_CELL_DEFECT_METHOD = 57;  // метод обнаружения дефектов
	public static final int MEM_CELL_DEFECT_K1 = 58;  // результат k1
	public static final int MEM_CELL_DEFECT_K2 = 62;  // результат k2
	public static final int MEM_CELL_DEFECT_FIRST_LEVEL_K1 = 66;  // результат k1 до дефекта
	public static final int MEM_CELL_DEFECT_FIRST_LEVEL_K2 = 70;  // результат k1 после дефекта
	public static final int MEM_CELL_DEFECT_CHART0 = 74;  // первая пачка данных для графика
	
	// Число отсчетов сигнала
	public static final int N_OF_DOTS = 2400;
}
