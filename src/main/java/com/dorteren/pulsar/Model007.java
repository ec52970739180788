/*
 * Memory map of the "Импульс-007" device: absolute start addresses of the system, date-index,
 * cell-index, date and cell areas, byte offsets of fields inside date and cell records, offsets of
 * configuration factors, and the point count for each measurement duration. Only getDotsPerMcs has
 * logic. It maps a duration code to a sampling density, and that density multiplied by the
 * duration in microseconds gives the point-count constants.
 */
package com.dorteren.pulsar;

// Карта памяти модели "Импульс-007"
// Все смещения указаны только внутри областей
public class Model007 {
	// Системная область
	public static final int MEM_SYS_ADDR				= 488 * 1024;
	/**
	 * The system fields end at 9 because MEM_CELL_LAST at offset 7 takes two bytes, as
	 * MEM_USED_CELLS at 3 and MEM_CELL_FIRST at 5 do.
	 */
	public static final int MEM_SYS_SIZE				= 9;

	public static final int MEM_USED_DATES				= 0;
	public static final int MEM_DATE_FIRST				= 1;
	public static final int MEM_DATE_LAST				= 2;
	public static final int MEM_USED_CELLS				= 3;
	public static final int MEM_CELL_FIRST				= 5;
	public static final int MEM_CELL_LAST				= 7;

	/**
	 * The index areas follow MEM_SYS_ADDR in 512-byte steps: 488 * 1024 = 499712, plus 512 gives
	 * 500224, plus 512 gives 500736.
	 */
	public static final int MEM_DATE_SYS_ADDR			= 500224;

	public static final int MEM_DATE_SYS_SIZE			= 200;

	public static final int MEM_CELL_SYS_ADDR			= 500736;
	public static final int MEM_CELL_SYS_SIZE			= 10000;

	/**
	 * The date area starts 10240 bytes after the cell-index area (500736 + 10240 = 510976), and
	 * the cell area starts 3072 bytes after the date area (510976 + 3072 = 514048).
	 */
	public static final int MEM_DATES_ADDR				= 510976;
	public static final int MEM_CELLS_ADDR				= 514048;
	// Все размеры в байтах
	public static final int MEM_DATES_SIZE				= 200;
	public static final int MEM_CELLS_SIZE_MAX			= 10000;

	// Общая структура для идентификации области
	public static final int MEM_DATE_SIZE				= 13;

	// Cтруктуры для области списка дат
	//1 Выбранная дата
	public static final int MEM_DATE					= 0;
	//2 Предыдущая дата
	public static final int MEM_DATE_PREV				= 3;
	//3 Следующая дата
	public static final int MEM_DATE_NEXT				= 4;
	//4 указатель на первую запись в списке записей
	public static final int MEM_DATE_CELL_FIRST			= 5;
	//5 указатель на последнюю запись в списке записей
	public static final int MEM_DATE_CELL_LAST			= 7;
	//6 количество записей в списке записей
	public static final int MEM_DATE_CELLS_NUMBER		= 9;
	//7 номер записи (date) в списке дат
	public static final int MEM_DATE_NUMBER				= 11;

	// Cтруктуры для области списка ячеек
	public static final int MEM_CELL_SIZE				= 480201+1; // одна ячейка в байтах
	/**
	 * The header fills offsets 0 to 9. Owner takes one byte and prev, next and number take two
	 * bytes each, so the common fields start at MEM_BASE_CELL_SIZE = 10.
	 */
	public static final int MEM_CELL_OWNER				= 0;
	public static final int MEM_CELL_PREV				= 1;
	public static final int MEM_CELL_NEXT				= 3;
	public static final int MEM_CELL_NUMBER				= 5;
	public static final int MEM_CELL_TIME				= 7;
	public static final int MEM_BASE_CELL_SIZE			= 10;
	public static final int MEM_CELL_COMMON_FIRST		= 10;
	public static final int MEM_CELL_NUMBER_IN_SERIE	= 10;
	public static final int MEM_CELL_MATERIAL			= 11;
	public static final int MEM_CELL_MEASURE_BASE_L		= 12;
	public static final int MEM_CELL_MEASURE_MODE		= 14;
	public static final int MEM_CELL_MEASURE_PARAM		= 15;
	public static final int MEM_CELL_MEASURE_X			= 16;
	public static final int MEM_CELL_MEASURE_T			= 20;
	public static final int MEM_CELL_MEASURE_K			= 24;
	public static final int MEM_CELL_MEASURE_W			= 28;
	public static final int MEM_CELL_MEASURE_HETEROGENOUS	= 32;
	public static final int MEM_CELL_MEASURE_FIRST_LEVEL_K	= 36;
	public static final int MEM_CELL_MEASURE_INDEX		= 40;
	/**
	 * The duration byte at 41 moves the start of the measurement and defect areas to 42, one byte
	 * later than in Model005.
	 */
	public static final int MEM_CELL_MEASURE_DURATION	= 41;
	/**
	 * MEM_CELL_COMMON_LAST, MEM_CELL_MEASURE_FIRST and MEM_CELL_DEFECT_FIRST are all 42, so the
	 * measurement and defect layouts overlay the same bytes after the common fields.
	 */
	public static final int MEM_CELL_COMMON_LAST		= 42;
	public static final int MEM_CELL_MEASURE_FIRST		= 42;
	public static final int MEM_CELL_MEASURE_TI			= 42;
	public static final int MEM_CELL_MEASURE_XI			= 82;
	public static final int MEM_CELL_MEASURE_KI			= 122;
	public static final int MEM_CELL_MEASURE_FIRST_LEVEL_KI	= 162;
	/**
	 * TI, XI, KI and FIRST_LEVEL_KI span 40 bytes each, so the measurement fields end at 202,
	 * where the chart data begins.
	 */
	public static final int MEM_CELL_MEASURE_LAST		= 202;
	public static final int MEM_CELL_MEASURE_CHART0		= 202;
	public static final int MEM_CELL_DEFECT_FIRST		= 42;
	public static final int MEM_CELL_DEFECT_T1			= 42;
	public static final int MEM_CELL_DEFECT_T2			= 46;
	public static final int MEM_CELL_DEFECT_H			= 50;
	public static final int MEM_CELL_DEFECT_METHOD		= 54;
	public static final int MEM_CELL_DEFECT_K1			= 55;
	public static final int MEM_CELL_DEFECT_K2			= 59;
	public static final int MEM_CELL_DEFECT_FIRST_LEVEL_K1	= 63;
	public static final int MEM_CELL_DEFECT_FIRST_LEVEL_K2	= 67;
	/**
	 * The last defect factor takes four bytes, so 67 + 4 = 71, which is also where the defect
	 * chart starts.
	 */
	public static final int MEM_CELL_DEFECT_LAST		= MEM_CELL_DEFECT_FIRST_LEVEL_K2	+ 4;
	public static final int MEM_CELL_DEFECT_CHART0		= 71;

	// Области данных для хранения Конфигурационных Параметров
	public static final int CFG_FACTOR_R_A0				= 0b000;
	public static final int CFG_FACTOR_R_A1				= 0b110;
	public static final int CFG_FACTOR_R_A2				= 0b1100;
	public static final int CFG_FACTOR_R_A3				= 0b10010;
	public static final int CFG_FACTOR_RO_B0			= 0b11000;
	public static final int CFG_FACTOR_RO_B1			= 0b11110;
	public static final int CFG_FACTOR_RO_B2			= 0b100100;
	public static final int CFG_FACTOR_E_PHI			= 0b101010;
	public static final int CFG_FACTOR_E_GAMMA			= 0b101100;
	public static final int CFG_FACTOR_C_K				= 0b101101;

	/**
	 * Each count equals dots per microsecond times the duration in microseconds: 7.714 × 1000 =
	 * 7714, 7.714 × 3000 = 23142, 4.5 × 5000 = 22500, 2.0769 × 10000 = 20769, and 1.10204 × 20000
	 * = 22040.8, stored as 22040.
	 */
	public static final int MEASURE_N_OF_DOTS_1MS		= 7714;
	public static final int MEASURE_N_OF_DOTS_3MS		= 23142;
	public static final int MEASURE_N_OF_DOTS_5MS		= 22500;
	public static final int MEASURE_N_OF_DOTS_10MS		= 20769;
	public static final int MEASURE_N_OF_DOTS_20MS		= 22040;
	public static final int MEASURE_DURATION_1MS		= 0;
	public static final int MEASURE_DURATION_3MS		= 1;
	public static final int MEASURE_DURATION_5MS		= 2;
	public static final int MEASURE_DURATION_10MS		= 3;
	public static final int MEASURE_DURATION_20MS		= 4;
	public static final float MEASURE_DOTS_PER_MCS_1MS	= 7.714f;
	public static final float MEASURE_DOTS_PER_MCS_3MS	= 7.714f;
	public static final float MEASURE_DOTS_PER_MCS_5MS	= 4.5f;
	public static final float MEASURE_DOTS_PER_MCS_10MS	= 2.0769f;
	public static final float MEASURE_DOTS_PER_MCS_20MS	= 1.10204f;

	// Количество точек на микросекунду для заданной длительности измерения
	static float getDotsPerMcs(int mDuration) {
		switch(mDuration) {
			// The default label shares the 1 ms branch, so any code outside 0 to 4 yields 7.714.
			default:
			case MEASURE_DURATION_1MS:
				return MEASURE_DOTS_PER_MCS_1MS;
			case MEASURE_DURATION_3MS:
				return MEASURE_DOTS_PER_MCS_3MS;
			case MEASURE_DURATION_5MS:
				return MEASURE_DOTS_PER_MCS_5MS;
			case MEASURE_DURATION_10MS:
				return MEASURE_DOTS_PER_MCS_10MS;
			case MEASURE_DURATION_20MS:
				return MEASURE_DOTS_PER_MCS_20MS;
		}
	}
}
