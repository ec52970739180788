/*
 * Statistics over a series of readings, each item carrying x, t and a rejected flag, plus a speed
 * and a slope taken from a sampled signal. calculateSerieResult sets the rejected flags from the
 * median. calculateW, calculateHeterogenous and calculateT then use only the items left
 * unrejected, so it has to run before them.
 */
package com.dorteren.pulsar;

public class Measure {
	/**
	 * Largest deviation of kept x from the average, as a percentage of it. Example: average 50,
	 * kept 45..53 gives 10. A zero average returns 0.
	 */
	public static float calculateW(Data.XItem x, float average) {
		float max_delta = 0;
		if (average == 0)
			return 0;
		
		for (int i = 0; i < x.xiList.getCount(); i++) {
			Data.XiItem xi = x.xiList.getItem(i);
			if (!xi.rejected) {
				float delta = Math.abs(xi.x - average);
				if (delta > max_delta)
					max_delta = delta;
			}
		}
		
		return 100 * max_delta / average; 
	}
	
	public static float calculateHeterogenous(Data.XItem x) {
		float max = 0, min = 0;
		boolean f = false;
		
		for (int i = 0; i < x.xiList.getCount(); i++) {
			Data.XiItem xi = x.xiList.getItem(i);
			if (!xi.rejected) {
				if (!f) {
					f = true;
					max = min = xi.x;
				}
				
				if (min > xi.x)
					min = xi.x;
				
				if (max < xi.x)
					max = xi.x;
			}
		}
		
		// Spread (max-min)/min in percent. Returns 0 when nothing is kept or min is not positive.
		if (f && (min > 0))
			return 100.0f * (max - min) / min; 

		return 0;
	}
	
	public static float calculateSerieResult(Data.XItem x) {
		
		int n = x.xiList.getCount();
		int[] index = new int[n];
		
		for (int i = 0; i < n; i++)
			index[i] = i;
		
		for (int i = 0; i < n - 1; i++) {
			for (int j = i + 1; j < n; j++) {
				if(x.xiList.getItem(index[i]).x > x.xiList.getItem(index[j]).x) {
					int temp = index[i];
					index[i] = index[j];
					index[j] = temp;
				}
			}
		}
		
		// Index n/2 of the x-sorted order, which is the upper middle for even n.
		float mediana = x.xiList.getItem(index[n/2]).x;
		float sum = 0;
		// Items within ±20% of the median are kept and averaged; median 100 keeps 80..120.
		float delta = 0.2f * mediana;
		int sum_n = 0;
		
		for (int i = 0; i < n; i++) {
			if ((mediana >= (x.xiList.getItem(i).x - delta)) && 
					(mediana <= (x.xiList.getItem(i).x + delta))){
				sum += x.xiList.getItem(i).x;
				sum_n++;
				
				x.xiList.getItem(i).rejected = false;
			} else {
				x.xiList.getItem(i).rejected = true;
			}
		}
		
		if (sum_n == 0)
			return 0;
		
		return sum / sum_n;
	}
	
	public static float calculateT(Data.XItem x) {
		int n = 0;
		float sum = 0;
		
		for (int i = 0; i < x.xiList.getCount(); i++) {
			if (!x.xiList.getItem(i).rejected) {
				sum += x.xiList.getItem(i).t;
				n++;
			}
		}
		
		if (n == 0)
			return 0;
		
		return sum / n; 
	}
	
	public static float calculateV(float l, float t) {
		// Returns l*1000/t, or 0 for a t that is not positive.
		if (t > 0)
			return l * 1000 / t;
		return 0;
	}
	
	public static float calculateFirstLevelK(short[] dots, float t) {
		final float MEASURE_DOTS_PER_MCS = 7.714286f;
		
		// t becomes a sample index. The window grows left while the samples fall and right while
		// they rise, is trimmed to 50–85% of the right end, and its slope is returned.
		int index = (int)(t * MEASURE_DOTS_PER_MCS);
		int index_left = index, index_right = index;
		int index_left_shift = 0, index_right_shift = 0;
		
		if (index >= dots.length)
			return 0;
		
		for (int i = index_left - 1; i >= 0; i--) {
			if(dots[i] < dots[index_left]) {
				index_left = i;
				index_left_shift = 1;
			} else {
				break;
			}
		}
		
		for (int i = index_right + 1; i < dots.length; i++) {
			if(dots[i] > dots[index_right]) {
				index_right = i;
				index_right_shift = 1;
			} else {
				break;
			}
		}
		
		int min = (int)(0.5 * (double)dots[index_right]);
		int max = (int)(0.85 * (double)dots[index_right]);
		
		while (index_left < index_right && dots[index_left] < min)
			index_left++;
		
		while (index_left < index_right && dots[index_right] > max)
			index_right--;
		
		if (index_left == index_right) {
			index_left -=index_left_shift;
			index_right += index_right_shift;
			
			if (index_left == index_right)
				index_left--;
		}
		
		return 2.0f * (float)(dots[index_right] - dots[index_left]) / 4096.0f / ((float)(index_right - index_left) / MEASURE_DOTS_PER_MCS);
	}
}
