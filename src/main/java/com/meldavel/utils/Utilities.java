/*
 * Static helpers with no shared state. They cover lenient number and boolean parsing, small HTML
 * text replacements, shifting "a-b" ranges, HTML for a goal-and-range bar graph, character checks
 * for usernames, emails and digits, and a test for whether any activity handles an intent action.
 */
package com.meldavel.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Utilities {
	// Safe Parse Methods
	public static int safeParseInt(String txt) {
		txt = removeCommas(txt);
		if (txt == null || txt.length() == 0)
			return 0;

		int cnt;
		try {
			cnt = Integer.parseInt(txt);
		} catch (Exception e) {
			cnt = 0;
		}

		return cnt;
	}

	/**
	 * Same rules as safeParseInt, with the wider long range.
	 */
	public static long safeParseLong(String txt) {
		txt = removeCommas(txt);
		if (txt == null || txt.length() == 0)
			return 0;

		long cnt;
		try {
			cnt = Long.parseLong(txt);
		} catch (Exception e) {
			cnt = 0;
		}

		return cnt;
	}

	/**
	 * Because commas are stripped, "1,234.5" gives 1234.5, but a comma decimal such as "1,5" gives
	 * 15.0.
	 */
	public static double safeParseDouble(String txt) {
		txt = removeCommas(txt);
		if (txt == null || txt.length() == 0)
			return 0;

		double cnt;
		try {
			cnt = Double.parseDouble(txt);
		} catch (Exception e) {
			cnt = 0;
		}

		return cnt;
	}

	/**
	 * Same comma stripping and fallback to 0 as safeParseDouble, at float precision.
	 */
	public static float safeParseFloat(String txt) {
		txt = removeCommas(txt);
		if (txt == null || txt.length() == 0)
			return 0;

		float cnt;
		try {
			cnt = Float.parseFloat(txt);
		} catch (Exception e) {
			cnt = 0f;
		}

		return cnt;
	}

	/**
	 * Returns the first character, or '\0' for null or empty text.
	 */
	public static char safeParseChar(String txt) {
		if (txt == null || txt.length() == 0)
			return 0;
		return txt.charAt(0);
	}

	public static boolean safeParseBoolean(String txt) {
		if (txt == null || txt.length() == 0)
			return false;
		// Only exact "1", "true" or "TRUE" count as true, so "True" or "yes" give false.
		return (txt.contentEquals("1") || txt.contentEquals("true") || txt.contentEquals("TRUE")) ? true : false;
	}

	public static String removeCommas(String txt) {
		// replaceAll takes a regex; a comma has no special meaning there, so it is matched
		// literally. null stays null, for the safeParse methods' empty check.
		return txt == null ? null : txt.replaceAll(",", "");
	}

	public static String cleanFitnessHTMLString(String srcStr) {
		// Unlike decodeHTML, srcStr must not be null here. replaceAll changes every "above", even
		// inside longer words.
		String result = srcStr.replaceAll("<br>", "\n");

		result = result.replaceAll("&quot;", "'");
		result = result.replaceAll("above", "in the menu");

		return result;
	}

	public static String decodeHTML(String srcStr) {
		// Null passes through unchanged.
		if (srcStr != null) {
			srcStr = srcStr.replaceAll("&#146;", "'");
			srcStr = srcStr.replaceAll("<br>", "\n");
			srcStr = srcStr.replaceAll("&quot;", "'");
		}

		return srcStr;
	}

	/**
	 * Takes "first-second", for example "10-20" with amount 5, which gives "15-25". The text must
	 * contain a dash, and a bad number throws NumberFormatException, unlike the safeParse methods.
	 */
	public static String incrementRange(String strRange, int amount, boolean increase) {
		strRange = removeCommas(strRange);
		int dashPos = strRange.indexOf("-");
		int first = Integer.parseInt(strRange.substring(0, dashPos));
		int second = Integer.parseInt(strRange.substring(dashPos+1, strRange.length()));
		if(increase) {
			first += amount;
			second += amount;
		}
		else {
			first -= amount;	second -= amount;
			// Only a decrease is clamped, at 0 per end. For example, "3-20" minus 5 gives "0-15".
			if (first < 0) first = 0;	if (second < 0) second = 0;
		}

		return Integer.toString(first)+"-"+Integer.toString(second);
	}

	public static String barGraphHTML(int goalJob, int maxRange, int minRange,
			String bgColor, String jColor, String rColor, boolean fitness) {

		// The scale is 10% above the larger of maxRange and goalJob. For example, goal 150 with
		// range 100–200 gives graphMax 220: the range starts at 45.45% and is 45.45% wide, and the
		// goal bar is 68.18% wide.
		double graphMax = (maxRange * 1.1);
		if (goalJob > maxRange)
			graphMax = (goalJob * 1.1);

		double rangeWidth = ((maxRange - minRange) / graphMax) * 100;
		double rangeStart = (minRange / graphMax) * 100;

		double jobWidth = (goalJob / graphMax) * 100;

		// In fitness mode the range shrinks to a 2% marker at minRange, or is hidden when either
		// bound is not positive.
		if (fitness) {
			if (maxRange > 0 && minRange > 0) {
				rangeWidth = 2;
			} else {
				rangeWidth = 0;
				rangeStart = 0;
			}
		}

		// Relative negative tops pull the range band (−28px) and the goal bar (−49px) up over the
		// 28px background. The label row is raised by 42px under them.
		String tmpStr = 
			"<div style=\"float:left;clear:both;width:100%;\">"
			+ "<div style=\"float:left;clear:both;background-color:" + bgColor + ";width:100%;height:28px;\">&nbsp;</div>"
			+ "<div style=\"position:relative;float:left;clear:both;"
				+ "background-color:" + rColor + ";"
				+ "width:" + Double.toString(rangeWidth) + "%;"
				+ "height:28px;"
				+ "top:-28px;"
				+ "left:" + Double.toString(rangeStart) + "%;"
				+ "border-right:solid 1px #aaaaaa;\">&nbsp;</div>"
			+ "<div style=\"position:relative;float:left;clear:both;"
				+ "background-color:" + jColor + ";"
				+ "width:" + Double.toString(jobWidth) + "%;"
				+ "height:14px;"
				+ "top:-49px;"
				+ "text-align:right;"
				+ "color:#ffffff;"
				+ "font-size:12px;"
				+ "font-family:arial;"
				+ "border-bottom:solid 1px #aaaaaa;"
				+ "border-right:solid 1px #aaaaaa;\">" 
					+ Integer.toString(goalJob) 
					+ "</div>"
			+ "</div>"
			+ "<div style=\"position:relative;float:left;clear:both;width:100%;top:-42px;\">";
		
		// Labels appear only when the range starts after 0. Each 8%-wide label box starts 4%
		// before its edge.
		if (rangeStart > 0) {
				tmpStr += 
					 "<div style=\"float:left;height:14px;position:relative;clear:both;font-family:arial;"
					+ "font-size:10px;color:#444444;left:" + Double.toString(rangeStart - 4) + "%;"
						+ "width:8%;text-align:right;\">" + Integer.toString(minRange) + "</div>";
				// In fitness mode the range is a single marker, so the max label is left out.
				if(!fitness) {
					tmpStr +=
						"<div style=\"float:left;height:14px;top:-14px;position:relative;"
							+ "clear:both;font-family:arial;font-size:10px;color:#444444;"
							+ "left:" + Double.toString((rangeWidth + rangeStart) - 4) + "%;"
							+ "width:8%;\">"
							+ Integer.toString(maxRange) + "</div>";
				}
		}
		
		tmpStr +=
			"</div>";

		return tmpStr;
	}

	/**
	 * Gives date2 minus date1 in milliseconds, which is negative when date2 is earlier.
	 */
	public static long getTimeInterval(Date date1, Date date2) {
	    long diff = date2.getTime() - date1.getTime();
	    return diff; // milliseconds
	}

	/**
	 * Bounds are inclusive: 70–500 by default and 30–225 when metric. For example, 500 gives true
	 * and 69.9 gives false.
	 */
	public static boolean isWeightReasonable(double weight, boolean isMetric) {
		boolean result = false;

		int minWeight = 70;
		int maxWeight = 500;

		if (isMetric) {
			minWeight = 30;
			maxWeight = 225;
		}

		if (weight >= minWeight && weight <= maxWeight) {
			result = true;
		}

		return result;
	}

	/**
	 * Accepts only ASCII letters, digits, '_', '-' and '~'. The loop stops at the first other
	 * character, and empty input returns true.
	 */
	public static boolean isUsernamePasswordValid(CharSequence target) { 
		boolean ret = true;
		char[] targetArray = target.toString().toCharArray();
		for(int index = 0; index < targetArray.length; index++) {
			if(('0' <= targetArray[index] && targetArray[index] <= '9') ||
				('a' <= targetArray[index] && targetArray[index] <= 'z') ||
				('A' <= targetArray[index] && targetArray[index] <= 'Z') ||
				('_' == targetArray[index]) || ('-' == targetArray[index]) || ('~' == targetArray[index]) ) {
				
			} else {
				ret = false;
				break;
			} 
		}

		return ret;
	}
	
	/**
	 * Checks only characters, allowing letters, digits, '_', '-', '.' and at most one '@'. For
	 * example, "a@b@c" fails at the second '@'.
	 */
	public static boolean isEmailValid(CharSequence target) { 
		boolean ret = true;
		boolean atExists = false;
		char[] targetArray = target.toString().toCharArray();
		for(int index = 0; index < targetArray.length; index++) {
			if(('0' <= targetArray[index] && targetArray[index] <= '9') ||
				('a' <= targetArray[index] && targetArray[index] <= 'z') ||
				('A' <= targetArray[index] && targetArray[index] <= 'Z') ||
				('_' == targetArray[index]) || ('-' == targetArray[index]) || ('.' == targetArray[index]) ) {
				
			} else if ( '@' == targetArray[index] ) {
				if(!atExists) {
					atExists = true;
				} else {
					ret = false;
					break;
				}
			} else {
				ret = false;
				break;
			}
		}

		return ret;
	}
	
	/**
	 * Character.isDigit also accepts non-ASCII Unicode digits, and an empty sequence returns true.
	 */
	public static boolean isNumeric(CharSequence target) {  
		boolean ret = true;
		for (int index = 0; index < target.length(); index++) {  
			if (!Character.isDigit(target.charAt(index))) {  
				ret = false;  
				break;  
			}  
		}  
		return ret;  
	}

	public static String getMealNameFromCaption(String caption) {
		String returnString = "";
		System.out.println(Arrays.toString(caption.split("::")));
		return returnString;
	}
	
    /**
     * True when at least one activity resolves the bare action with MATCH_DEFAULT_ONLY, meaning
     * activities that accept the default category.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager =
                context.getPackageManager();
        final Intent intent = new Intent(action);    
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
