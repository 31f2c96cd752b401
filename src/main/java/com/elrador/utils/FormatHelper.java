/*
 * Formats byte counts with decimal units and elapsed seconds as clock text. formatSizeInBytes
 * divides by 1000 until the value is under 1000. It then uses the number of divisions as the
 * selector for obtainUnit and rounds with the locale's number format.
 */
package com.elrador.utils;

import android.content.Context;
import com.elrador.droid.R;

import java.text.NumberFormat;

public class FormatHelper {
	public static String obtainUnit(Context context, int selector) {
		// A null context yields an empty unit; selectors outside 0 to 8 get the generic units
		// string.
		String unit = "";
		if (context != null) {
			switch (selector) {
				case 0:
					unit = context.getString(R.string.shared_size_unit_bytes);
					break;
				case 1:
					unit = context.getString(R.string.shared_size_unit_kb);
					break;
				case 2:
					unit = context.getString(R.string.shared_size_unit_mb);
					break;
				case 3:
					unit = context.getString(R.string.shared_size_unit_gb);
					break;
				case 4:
					unit = context.getString(R.string.shared_size_unit_tb);
					break;
				case 5:
					unit = context.getString(R.string.shared_size_unit_pb);
					break;
				case 6:
					unit = context.getString(R.string.shared_size_unit_eb);
					break;
				case 7:
					unit = context.getString(R.string.shared_size_unit_zb);
					break;
				case 8:
					unit = context.getString(R.string.shared_size_unit_yb);
					break;	
				default:
					unit = context.getString(R.string.shared_size_unit_units);
					break;				
			}
		}
		return unit;
	}
	public static String formatSizeInBytes(Context context, long size, int precision) {
		double sizeInUnits = (double)size;
		int unitSelector = 0;
		// Example: 1536000 is divided twice to 1.536, selector 2 picks the mb unit, and a
		// precision of two gives 1.54.
		while (sizeInUnits >= 1000 && unitSelector < 9) {
			sizeInUnits = sizeInUnits / 1000;
			unitSelector ++;
		}
		NumberFormat nf = NumberFormat.getInstance();
		// Whole values show no fraction, so 2000 bytes prints as 2 with the kb unit rather than
		// 2.00.
		if (Math.floor(sizeInUnits) == sizeInUnits) {
			precision = 0;
		}
		nf.setMinimumFractionDigits(precision);
		nf.setMaximumFractionDigits(precision);
		String unit = obtainUnit(context, unitSelector);
		return nf.format(sizeInUnits) + " " + unit;
	}
	
	public static String formatSizeInBytes(Context context, long size) {
		return formatSizeInBytes(context, size, 2);
	}
	
	public static String formatTimeSimple(int elapsed) {
		StringBuilder sb = new StringBuilder();
		// Example: 3725 seconds is 1 hour, 2 minutes and 5 seconds, shown as 01:02:05; below an
		// hour, 125 gives 02:05 with no hours field.
		int hours = elapsed / 3600;
		elapsed = elapsed - hours * 3600;
		int minutes = elapsed / 60;
		elapsed = elapsed - minutes * 60;
		int seconds = elapsed; 
		if (hours > 0) {
			sb.append(String.format("%02d:", hours));
		}
		sb.append(String.format("%02d:%02d", minutes, seconds));
		return sb.toString();
	}
}
