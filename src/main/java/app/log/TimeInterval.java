/*
 * Turns an interval string such as "5mi" or "2d" into an absolute time: the current time plus that
 * interval, in epoch milliseconds. Digits and dots anywhere in the string form the amount, and all
 * other characters form the unit. For example, "1h2r" gives amount 12 and unit "hr". The result is
 * read through getMillis.
 */
package app.log;

import java.util.Calendar;
import java.util.Date;

import app.action.MessageLog;

public class TimeInterval {
	String unit;
	int amount;
	long millis;

	public TimeInterval(String unitStr) {
		
		String amountStr = "";
		String unit = "";
		
		//Separate the string into unit and amount components
		for (int i = 0; i< unitStr.length(); i++) {
			Character chI = unitStr.charAt(i);
			if((chI >= '0' && chI <= '9') || chI.equals('.')) {
				amountStr += chI;
			} else {
				unit += chI;
			}
		}
		
		Calendar calInstance = Calendar.getInstance();
		calInstance.setTime(new Date());
		
		try {
			// A dot makes parseInt fail, as in "1.5hr", and so does a value beyond int range; both
			// go to the catch block.
			this.amount = (amountStr.isEmpty())? 0 : Integer.parseInt(amountStr);
			
			switch (unit) {
				case "yr" : 
					this.unit = "yr";
		    		calInstance.add(Calendar.YEAR, this.amount);
		    		break;
		    	case "mo" : 
		    		this.unit = "mo";
		    		calInstance.add(Calendar.MONTH, this.amount);
		    		break;
		    	case "w" : 
		    		this.unit = "w";
		    		calInstance.add(Calendar.HOUR, this.amount * 24 * 7);
		    		break;
		    	case "d" : 
		    		this.unit = "d";
		    		calInstance.add(Calendar.HOUR, this.amount * 24);
		    		break;
		    	case "hr" : 
		    		this.unit = "hr";
		    		calInstance.add(Calendar.HOUR, this.amount);
		    		break;
		    	case "mi" : 
		    		this.unit = "mi";
		    		calInstance.add(Calendar.MINUTE, this.amount);
		    		break;
		    	case "s" : 
		    		this.unit = "s";
		    		calInstance.add(Calendar.SECOND, this.amount);
		    		break;
		    	case "ms" : 
		    		this.unit = "ms";
		    		calInstance.add(Calendar.MILLISECOND, this.amount);
		    		break;
		    	// "eod" ignores the amount and moves to 23:59:59.999 of the current day.
		    	case "eod" : 
		    		this.unit = "ms";
		    		calInstance.set(Calendar.HOUR_OF_DAY, 23);
		    		calInstance.set(Calendar.MINUTE, 59);
		    		calInstance.set(Calendar.SECOND, 59);
		    		calInstance.set(Calendar.MILLISECOND, 999);
		    		break;
		    	default : 
		    		// Unknown or empty units count as seconds, so "10" and "10x" both add ten
		    		// seconds.
		    		this.unit = "s";
		    		calInstance.add(Calendar.SECOND, this.amount);
			}
			
			this.millis = calInstance.getTimeInMillis();
		} catch (NumberFormatException e) {
			// On failure millis is never assigned and stays 0.
			this.amount = 0;
			this.unit = "ms";
			MessageLog.append("Invalid Time Interval :"+unitStr);
		}
	}
	
	public long getMillis() {
		return this.millis;
	}
}
