package ir.pritevel.khaneyema;

/**
 * Static helpers that convert between Julian day numbers and Jalali or Gregorian calendar dates.
 * The year-data helpers fill caller-supplied arrays: md gets {first day, day after last day} and
 * the 12-entry array gets the month lengths.
 */
public class PersianCalendarUtils {
	private static final short deltas[]=
	{
		1108, 1047, 984, 1249, 952, 891, 930, 866, 869, 844, 848, 852
	};
	
	private static final short breaks[]=
	{
		-708,
	    -221,
	     -3,
	      6,
	    394,
	    720,
	    786,
	    1145,
	    1635,
	    1701,
	    1866,
	    2328
	};
	
	public static final long EPOCH = 1948321;
	public static final int JALALI_ZERO = 1947954;
	public static final int UPPER_PERSIAN_YEAR = 2327;
	public static final int LOWER_PERSIAN_YEAR = -1096;
	public static final int JUL_GREG_CALENDAR_EPOCH = 1721060;
	
	public static boolean isLeapYear(long year){
	    // mod is used instead of % so negative years also fall in [0, 2816). For example, 1399
	    // gives mod(925, 2820) = 925, then (925 + 512) * 682 = 980034, and 980034 mod 2816 = 66,
	    // which is below 682, so it is a leap year.
	    return (PersianCalendarUtils.mod((PersianCalendarUtils.mod(year - 474, 2820) + 474 + 38) * 682, 2816) < 682);
	}
	
	/**
	 * This function returns the julian day number of the given gregorian date
	 * @param year
	 * @param month
	 * @param day
	 * @return int
	 */
	public static int greg_to_julian(int year, int month, int day)
	{
		int jd0;
		
		int md[]={0,0};
		int months[]={0,0,0,0,0,0,0,0,0,0,0,0};
		
		if(get_calendar_data_gregorian(year, md, months))
			jd0=0;
		else{
			jd0=md[0];
			// month is 1-based; values above 13 would read past the 12-entry array.
			for(int m=0; m<month-1; m++)
				jd0+=months[m];
			jd0+=(day-1);
		}
		return jd0;
	}
	
	/**
	 * This function returns jalali year-month-day of the given julian day number
	 * @param jd julian day number     
	 * @return year&lt;&lt;16 | month&lt;&lt;8 | day, or a negative value on error
	 */
	public static long julian_to_jalali(int jd){
		int md[]={0,0};
		int months[]={0,0,0,0,0,0,0,0,0,0,0,0};
		
		// This is only a first guess. The loop steps y by one until md[0] <= jd < md[1], and
		// returns -1 once y leaves the supported range.
		int y=(jd-JALALI_ZERO)/365;
		 
		while(true){
			if(get_calendar_data_jalali(y, md, months)) return -1;
			if(md[0]>jd) y--;
			if(md[1]<=jd) y++;
			if(md[0]<=jd && md[1]>jd) break;
		}
		int jd0=md[0];
		int days=-1;
		for(int m=0; m<12; m++){
			days=jd-jd0;
			if(days<months[m])
				return (((long)y)<<16) | ((((long)m+1)&0x000ff)<<8) | ((long)days+1&0x000ff);
			jd0+=months[m];
		}
		return (y<<16) | 0xffffff00 | days;
	}
	
	static boolean get_calendar_data_gregorian(int year, int[] md, int[] months) {
		int[] tmd={0,0};
		get_jul_greg_year_data(year, tmd, months, false);
		md[0] = tmd[0];
		md[1] = md[0];
		for(int i=0; i<12; i++) md[1] += months[i];
		return false;
	}
	
	/**
	 * The arrays are filled before the range check, so callers see data even when this returns
	 * true.
	 */
	static boolean get_calendar_data_jalali(int year, int[] md, int[] months){
		get_jalali_year_data(year,md,months,false);
		boolean err = ((year< LOWER_PERSIAN_YEAR) || (year>UPPER_PERSIAN_YEAR));
		if(err) return true;
		md[1] = md[0];
		for(int i=0; i<12; i++) md[1] += months[i];
		return false;	
	}
	/**
	 * get_jul_greg_year_data - returns julian day of start of year, and array
	 * with number of days in each month.
	 * Inputs: y: astronomical year
	 			  missing should be used to specify whether any discrepancy should be
	 			  set as missing (missing = 1 ) or be computed according to leap year
	 			  rules.
	 **/
	static void get_jul_greg_year_data(int y, int[] md, int[] months, boolean missing){
		int daysPerMonth[] = {
			31,
			28,
			31,
			30,
		    31,
		    30,
		    31,
		    31,
		    30,
		    31,
		    30,
		    31
		};
		if(y>=0){
			md[0]=y*365+y/4;
			if(!missing)
				md[0]=md[0]-y/100+y/400;
		}
		else{
			// Java division truncates toward zero, so the offsets (-3, -99, -399) make it round
			// down for negative years. For example, y = -1 gives (-4)/4 = -1.
			md[0]=y*365+(y-3)/4;	
			if(!missing)
				md[0]=md[0]-(y-99)/100+(y-399)/400;
		}
		if(missing)
			md[0]-=2;
			 
		for(int m=0; m<=daysPerMonth.length-1; m++)
			months[m]=daysPerMonth[m];
		
		if((y%4==0) && ((y%100!=0)||(y%400==0)||missing)){
			months[1]=29;
			// The y/4 terms already count this year's leap day. It has not happened by the first
			// day of the year, so one day is taken back.
			md[0]--;
		}
		md[0]+=JUL_GREG_CALENDAR_EPOCH + 1; 
	}

	static void get_jalali_year_data(int y, int[] md, int[] months, boolean missing){
		// Years outside the break table, or a missing request, use the arithmetic 2820-year
		// formula.
		if((y < LOWER_PERSIAN_YEAR) || (y>UPPER_PERSIAN_YEAR) || missing){
			md[0]=persian_modern_jd0(y) + 1;
			md[1]=persian_modern_jd0(y+1) + 1;
		}else{
			md[0]=jalali_jd0(y) + 1;
			md[1]=jalali_jd0(y+1) + 1;
		}
		for(int m=0; m<=5; m++)
			months[m]=31;
		for(int m=6; m<=10; m++)
			months[m]=30;
		// Esfand takes the remainder, so a 365-day year gives 29 days and a 366-day year gives 30.
		months[11]=md[1]-md[0]-336;

		// For the above, note that
		// 336 = 31*6+30*5
	}
	
	private static int jalali_jd0 (int y){
		if(y<LOWER_PERSIAN_YEAR){
			System.out.println("the value must be bigger than " + String.valueOf(LOWER_PERSIAN_YEAR));
			return -1;
		}
		for(int i=0; i<12; i++){
		  // first segment whose break lies above the year
		  if (y<breaks[i]){
		  	int jd1=JALALI_ZERO+365*y+(deltas[i]+303*y)/1250;
		  	if(i<3) jd1--;
		  	return jd1;
		  }
		}

		System.out.println("the value must be bigger than " + String.valueOf(LOWER_PERSIAN_YEAR) + 
				" and less than " + String.valueOf(UPPER_PERSIAN_YEAR));
		return -1;
	}

	private static int persian_modern_jd0(int y){
		// year within the 2820 year cycle
	    int cycleYear=(y-474+282000000)%2820 + 474;
	    // cycleYear is congruent to y mod 2820, so this division counts whole cycles exactly.
	    int ans=((31 * cycleYear - 5) / 128) + (cycleYear-1)*365 + ((y-cycleYear)/2820)*1029983 + 1948320;
	    return ans;
	}
    /* long mod(double a, double b)
	 * mod: returns the modulus of a and b
	 * (used instead of % since it works better for negative numbers).
	 */
	public static long mod(double a, double b){
		// The result takes the sign of b. For example, mod(-1, 2820) = 2819.
		return (long) (a-b*Math.floor(a/b));
	}
	
	/**
	 * The result is never negative: the dates are swapped so that date1 is the earlier one.
	 * Ordering relies on each date's toString() parsing as an integer.
	 */
	public static int dayDiff(PersianCalendar date1, PersianCalendar date2){
		if (Integer.valueOf(date1.toString()) == Integer.valueOf(date2.toString()))
			return 0;
		
		int date1Day,date2Day,date1Month,date2Month,date1Year,date2Year;
		if(Integer.valueOf(date1.toString()) < Integer.valueOf(date2.toString())){
			date1Day = date1.getDayOfMonth();
			date1Month = date1.getMonth();
			date1Year = date1.getYear();
			
			date2Day = date2.getDayOfMonth();
			date2Month = date2.getMonth();
			date2Year = date2.getYear();
		}else{
			date1Day = date2.getDayOfMonth();
			date1Month = date2.getMonth();
			date1Year = date2.getYear();
			
			date2Day = date1.getDayOfMonth();
			date2Month = date1.getMonth();
			date2Year = date1.getYear();
		}
		
		// This may be negative; the full length of date1's month added below makes up for it.
		int daysOfTheFirstMonth = date2Day - date1Day;     //days left over from the partial months
		int daysOfTheSeventhMonth = 0; //number of 29 day months
		int daysOfFirstSixMonths = 0;   //number of full 31 day months
		int daysOfLastSixMonth = 0;     //number of full 30 day months
		
		int yearsDif = Math.abs(date2Year - date1Year);
		// Only date1's year decides whether Esfand has 29 or 30 days.
		boolean leap = isLeapYear(date1Year);
		if(date2Year == date1Year){
			if(date1Month != date2Month){
				if(date1Month < 7){
					daysOfFirstSixMonths = Math.min(7, date2Month) - date1Month - 1;
					daysOfLastSixMonth = (date2Month - date1Month - 1) - daysOfFirstSixMonths;
					daysOfTheFirstMonth += 31;
				}else{
					daysOfLastSixMonth = date2Month - Math.max(7, date1Month) - 1;
					daysOfFirstSixMonths = (date2Month - date1Month - 1) - daysOfLastSixMonth;
					if( date1Month == 12 && !leap ){
						daysOfTheFirstMonth += 29;
					}else{
						daysOfTheFirstMonth += 30;
					}
				}
			}
		}else{
			// This becomes the count of whole years strictly between the two dates.
			yearsDif -= 1;					//years between date1Year and date2Year
			if(date1Month < 7){
				daysOfTheFirstMonth += 31;
				daysOfFirstSixMonths = 7 - date1Month - 1;
				daysOfLastSixMonth = (12 - date1Month) - daysOfFirstSixMonths;
			}else{
				if( date1Month == 12 && !leap ){
					daysOfTheFirstMonth += 29;
				}else{
					daysOfTheFirstMonth += 30;
				}
				daysOfLastSixMonth = 12 - Math.max(7, date1Month);
				daysOfFirstSixMonths = (12 - date1Month) - daysOfLastSixMonth;
			}
			// In a common year, one of the counted 30-day months is really the 29-day Esfand, unless
			// date1 is in Esfand, whose days are already in daysOfTheFirstMonth.
			if(!leap && date1Month < 12){
				if(daysOfLastSixMonth > 0)
					daysOfLastSixMonth--;
				daysOfTheSeventhMonth = 1;
			}
			daysOfLastSixMonth += (date2Month > 7) ? date2Month - 7 : 0;
			daysOfFirstSixMonths += Math.min(7, date2Month) - 1;
		}
		int Leaps = 0;
		if(yearsDif >= 5){
			// Spans of 5 or more years use a closed form: the days from the start of the first whole
			// year to the start of date2's year, less 365 a year, under isLeapYear's 2820-year rule.
			Leaps = persian_modern_jd0(date2Year) - persian_modern_jd0(date1Year + 1) - yearsDif * 365;
		}else{
			for( int i = 0; i < yearsDif; i++){
				if(isLeapYear(date1Year + i + 1)){
					Leaps++;
				}
			}
		}
		int dayDiff = daysOfTheFirstMonth + daysOfTheSeventhMonth * 29 + daysOfLastSixMonth * 30 + daysOfFirstSixMonths * 31;	
		dayDiff += ((yearsDif - Leaps) * 365) + (Leaps * 366);
		
		return dayDiff;
	}
}
