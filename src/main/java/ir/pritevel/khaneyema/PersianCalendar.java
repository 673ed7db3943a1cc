package ir.pritevel.khaneyema;

import android.content.Context;
import android.text.format.Time;

import java.io.Serializable;

public class PersianCalendar implements Serializable , Comparable<PersianCalendar>{

	/**
	 * Changing this makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -6083006217504098721L;
	
	// persianDate fields
	private int pYear;
	private int pMonth;
	private int pDay;
	
	// week day Index : 0 = shanbeh
	private int pWeekDay;
	
	public static final int PERSIAN_DATE = 0x0001;
	public static final int GREGORIAN_DATE = 0x0002;
	
	/**
	 * Uses the device's current timezone, so the date rolls over at local midnight.
	 */
	public static PersianCalendar getNow() {
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		return new PersianCalendar(now);
	}
	
	public static String getSystemTime() {
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		
		// Hour and minute are zero-padded to two digits, giving "HH:mm" such as "09:05".
		String hour=String.valueOf(now.hour);
		String minute=String.valueOf(now.minute);
		
		if(now.hour<10){
			hour="0"+hour;
		}
		if(now.minute<10){
			minute="0"+minute;
		}
		return hour+":"+minute;
	}
	
	/**
	 * Returns null if the copied fields fail validation.
	 */
	public PersianCalendar Clone() {
		PersianCalendar ret = null;
		try {
			// create a new PersianCalendar and return it;
			ret = new PersianCalendar(this.pYear,this.pMonth,this.pDay,PersianCalendar.PERSIAN_DATE);
		} catch (PersianDateException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * This overloads rather than overrides Object.equals, so hash-based collections still compare
	 * by identity. Only year, month and day are compared, and a null argument throws.
	 */
	public boolean equals(PersianCalendar other){
		return other.getYear()==pYear && other.getMonth()==pMonth && other.getDayOfMonth()==pDay;
	}
	
	/**
	 * Constructs a new PersianCalendar from the given time.
	 */
	public PersianCalendar(Time t) {

		// calculate weekday index; 0 = Shanbeh
		pWeekDay = t.weekDay;
		// android.text.format.Time counts weekDay from 0 = Sunday to 6 = Saturday. This remaps it
		// so Saturday becomes 0, Sunday becomes 1 and the rest shift up by one.
		if(pWeekDay==6){
			pWeekDay=0;
		}else if(pWeekDay==0){
			pWeekDay=1;
		}else{
			pWeekDay++;
		}
		
		
		
		// convert to persian
		this.convertGregToJalali(t.year, t.month+1, t.monthDay);
	}
	
	/**
	 * Constructs a new PersianCalendar set to pYear,pMonth,pDay.
	 * @throws PersianDateException 
	 * 
	 * @param dateKind can be GREGORIAN_DATE or PERSIAN_DATE
	 */
	public PersianCalendar(int _pYear,int _pMonth,int _pDay,int dateKind) throws PersianDateException {

		if(dateKind == PersianCalendar.PERSIAN_DATE){
			if(isValid(_pYear,_pMonth,_pDay)){
				this.pYear = _pYear;
				this.pMonth = _pMonth;
				this.pDay = _pDay;
				// calculate weekday ; 0 = shanbe
				this.calculateWeekDay(_pYear, _pMonth, _pDay);
			}else{
				throw new PersianDateException();
			}
		}
	}
	
	/**
	 * Constructs a new PersianCalendar from date represented in string yyyyMMdd
	 * 
	 * @throws PersianDateException
	 */
	public PersianCalendar(String date, int dateKind) throws PersianDateException {
		// Expects at least eight digits laid out as yyyyMMdd. A shorter string throws
		// StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		int date_year = Integer.valueOf(date.substring(0,4));
		int date_month = Integer.valueOf(date.substring(4,6));
		int date_day = Integer.valueOf(date.substring(6,8));
		if(dateKind == PersianCalendar.PERSIAN_DATE){
			if(isValid(date_year,date_month,date_day)){
				this.pYear = date_year;
				this.pMonth = date_month;
				this.pDay = date_day;
				// calculate weekday ; 0 = shanbe
				this.calculateWeekDay(date_year, date_month, date_day);
			}else{
				throw new PersianDateException();
			}
		}
	}
	
	/**
	 * Rules: year at least 1, day 1..31, months 7 to 12 at most 30 days, and Esfand at most 29
	 * days unless the year is leap.
	 */
	private boolean isValid(int _pYear,int _pMonth,int _pDay){
		return(!(_pYear < 1
				|| _pDay < 1 || _pDay > 31
				|| _pMonth < 1 || _pMonth > 12
				|| ((_pMonth > 6) && (_pDay > 30) && (PersianCalendarUtils.isLeapYear(_pYear)))
				|| ((_pMonth > 6) && (_pDay > 30))
				|| ((_pMonth == 12) && (!
									(PersianCalendarUtils.isLeapYear(_pYear)) && (_pDay > 29))
	    		)));
	}
	
	/**
	 * The month is 1-based here; the Time constructor passes t.month+1 because Time months start
	 * at 0.
	 */
	private void convertGregToJalali(int year, int month, int day){
		int jJD = PersianCalendarUtils.greg_to_julian(year, month, day);
		// packed jalali date: year in the high bits, then month and day bytes
		long jDate = PersianCalendarUtils.julian_to_jalali(jJD);
		this.pYear = (int) jDate >> 16;
		this.pMonth = (int) ((jDate & 0xFF00L) >> 8);
		this.pDay = (int) (jDate & 0xFFL);
	}
	
	/*
	 * calculates the index of weekday, pWeekDay can be (0,1,2,3,4,5,6)
	 */
	private void calculateWeekDay(int year,int month,int day) {
		int offYear = year - 1277;
		int offMonth = 0;
		int offDay = 0;
		int totalDays = 0;
		
		// A 31-day month moves the weekday by 3, since 31 mod 7 is 3. A 30-day month moves it by
		// 2. The first six months add 6*3 = 18, which is why the second half starts from 18.
		if(month < 7) {
			offMonth = (month - 1) * 3;
		}else {
			offMonth = 18 + (month - 7 ) * 2;
		}
		
		offDay = day - 1;
		// Each year shifts the weekday by one because 365 days leave remainder 1 mod 7. The second
		// term subtracts one per 33 years and then divides by 4 to count leap days. For 1277/1/1
		// every offset is 0, so totalDays is 2 and pWeekDay is 2.
		totalDays = offYear + (offYear - ((offYear+1)/33))/4 + offMonth + offDay + 2;
		
		this.pWeekDay = totalDays % 7;
	}
	
	/**
	 * Sets the month.
	 * 
	 * @param month must be between 1 & 12
	 */
	public void setMonth(int _pMonth){
		
		if(_pMonth<1 || _pMonth>12){
			throw new IllegalStateException("month index must be between 1 and 12");
		}
		
		
		// The day is clamped to the target month's length before the month changes, so the stored
		// date stays valid. Esfand uses the current year's leap status.
		if(_pMonth >= 7){
			if(_pMonth == 12){ // month is Esfand
				
				if(PersianCalendarUtils.isLeapYear(this.pYear)){ // current year is leap
					
					if(this.pDay == 31){
						this.pDay = 30;
					}
				}else{
					if(this.pDay == 31 || this.pDay==30){
						this.pDay = 29;
					}
				}
				
			}
			
			else {
				
				if(this.pDay == 31){
					this.pDay = 30;
				}
			}
		}
		
		// now set to global
		this.pMonth = _pMonth;
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
		
	}
	
	
	/**
	 * Sets the pDay of month
	 * 
	 * @param day must be greater than 1 & less than maximum month length.
	 */
	public void setDayOfMonth(int _pDay){	
		if(_pDay<1){
			throw new IllegalStateException("day index must be greater than 1");
		}
		
		// The upper bound depends on the current month and year, so set those before setting the
		// day.
		int monthMaxLength = getCurrentMonthLength();
		
		if(_pDay > monthMaxLength){
			throw new IllegalStateException("maximum day index for current month is " + String.valueOf(monthMaxLength));
			
		}
		
		// now global
		this.pDay = _pDay;
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);		
	}
	
	
	
	/**
	 * Sets the year 
	 * 
	 * @param year must be greater than 1
	 */
	public void setYear(int _pYear){
		if(_pYear<1){
			throw new IllegalStateException("year index must be greater than 1");
		}
		
		// Only Esfand changes length with the year, so it is the only month whose day may need
		// clamping.
		if(this.pMonth == 12) { // current month is esfand
			
			if(PersianCalendarUtils.isLeapYear(_pYear)){ // if new year is leap
				
				if(this.pDay == 31){ // if found error in date
					this.pDay = 30;
				}
				
			}else{ // new year is not leap
				
				if(this.pDay == 31 || this.pDay == 30){ // if found error in date
					this.pDay = 29;
				}
			}
			
			
		}
		
		// now set global
		this.pYear = _pYear;
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);	
	}
	
	/**
	 * Get pYear.
	 * eg. 1390
	 */
	public int getYear(){
		
		return(this.pYear);
	}
	
	/**
	 * Gets the pMonth number on current year.
	 * Index starts by 1;<b>not</b> 0.
	 */
	public int getMonth(){
		
		return(this.pMonth);
	}
	
	/**get month name (based on language)*/
	public String getMonthName(Context pcontext){
		
		
		String[] monthsNameBase =pcontext.getResources().getStringArray(R.array.months_name);
		
		// pMonth is 1-based, while the months_name array is indexed from 0.
		return( monthsNameBase[this.pMonth - 1]);
	}
	
	/**get month name (based on language)*/
	public static String getMonthName(Context pcontext,int _int_month){
		
		
		String[] monthsNameBase =pcontext.getResources().getStringArray(R.array.months_name);
		
		return( monthsNameBase[_int_month - 1]);
	}
	

	/**get month name (based on language)*/
	public static String getMonthNameByIndex(Context pcontext,int index){
		
		
		String[] monthsNameBase =pcontext.getResources().getStringArray(R.array.months_name);
		
		// index is 0-based here, unlike the other getMonthName overload.
		return( monthsNameBase[index]);
	}
	
	/**
	 * Gets the pDay of current month.
	 * Index starts by 1;<b>not</b> 0.
	 */
	public int getDayOfMonth(){
		
		return(this.pDay);
	}
	
	/**
	 * Gets day of current pWeekDay. result is between <b>0-6</b>.
	 */
	public int getDayOfWeek(){
		
		return(this.pWeekDay);
	}
	
	/**get day of week name (based on language)*/
	public  String getDayOfWeekName(Context pcontext){
		
		String[] daysOfWeekNameBase =pcontext.getResources().getStringArray(R.array.days_of_week_name);
		
		// pWeekDay indexes days_of_week_name directly, with 0 as Shanbeh.
		return( daysOfWeekNameBase[this.pWeekDay]);
	}
	
	/**get day of week name (based on language)*/
	public static String getDayOfWeekNameByIndex(Context pcontext,int index){
		
		String[] daysOfWeekNameBase =pcontext.getResources().getStringArray(R.array.days_of_week_name);
		
		return( daysOfWeekNameBase[index]);
	}
	
	
	/**
	 * Gets the current months length .
	 */
	public int getCurrentMonthLength(){
		
		// Months 1 to 6 have 31 days, months 7 to 11 have 30, and Esfand has 30 in a leap year and
		// 29 otherwise.
		if(this.pMonth < 7){
			return(31);
		}else if(this.pMonth == 12 && (!PersianCalendarUtils.isLeapYear(this.pYear))){
			return(29);
		}else{
			return(30);
		}
	}
	
	
	
	/**
	 * get pDay , pMonth & pYear in string.
	 * <b>e.g. "13900524"</b>
	 */
	public String toString(){
		String r = "";
		r = Integer.toString(this.pYear);
		
		// Month and day are zero-padded to two digits, while the year is not padded, e.g.
		// 1390/5/24 gives "13900524".
		if(this.pMonth < 10){
			r = r + "0" + Integer.toString(this.pMonth);
		}else {
			r = r + Integer.toString(this.pMonth);
		}
		
		if(this.pDay < 10){
			r = r + "0" + Integer.toString(this.pDay);
		}else {
			r = r + Integer.toString(this.pDay);
		}
		
		return(r);
	}
	
	/**
	 * get pYear , pMonth & pDay in string.
	 * <b>e.g. "1390/5/24"</b>
	 */
	public String toFullString(){
		return(Integer.toString(this.pYear) + "/" + Integer.toString(this.pMonth) + "/" + Integer.toString(this.pDay));
	}
	
	
	public String toFullString(int p_year,int p_month,int p_day){
		return(Integer.toString(p_year) + "/" + Integer.toString(p_month) + "/" + Integer.toString(p_day));
	}
	
	/**
	 * Gets full date in string: day, month name and year.
	 * <b>e.g. "2 خرداد 1390"</b>
	 * 
	 */
	public String toLongString(Context pcontext){
		String r = "";
		r = Integer.toString(this.getDayOfMonth()) + " " + this.getMonthName(pcontext)+ " " + Integer.toString(this.getYear());
		return(r);
		
		
			
	}
	
	/**
	 * get pYear (last 2 char) , pMonth & pDay in string.
	 * <b>e.g. "90/5/24"</b>
	 */
	public String toShortString(){
		
		// Drops the first two characters of the year: 1390 gives 90.
		return(Integer.toString(this.pYear).substring(2) + "/" + Integer.toString(this.pMonth) + "/" + Integer.toString(this.pDay));
		
	}
	
	
	
	/**
	 * Add a day, wrapping to the first day of the same month.
	 */
	public void addDay(){
		
		// The day wraps to 1 within the same month; the month and year never change here.
		if(this.pMonth <= 6){ // bozorg
			if(this.pDay == 31){ 
				this.pDay = 1;
			}else{
				this.pDay++;
			}
		}else if(this.pMonth >= 7 && this.pMonth <= 11){ // kochak
			
			if(this.pDay == 30){
				this.pDay = 1;
			}else{
				this.pDay++;
			}
		}else if(this.pMonth == 12){ // esfand
			
			// In Esfand the last day is 30 in a leap year and 29 otherwise, so day 29 either
			// advances or wraps to 1 depending on the year.
			if(this.pDay == 30){
				this.pDay = 1;
			}else if(this.pDay == 29){
				
				// if current year is leap
				if(PersianCalendarUtils.isLeapYear(this.pYear)){
					this.pDay = 30;
				}else{
					this.pDay = 1;
				}			
			}else{
				this.pDay++;
			}
		}
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
	}
	
	
	/**
	 * sub a day, wrapping to the last day of the same month.
	 */
	public void subtractDay(){
		
		// Day 1 wraps to the last day of the same month instead of moving to the previous month.
		if(this.pDay == 1){
			
			if(this.pMonth <= 6){ // bozorg
				this.pDay = 31;
			}else if(this.pMonth >= 7 && this.pMonth <= 11){ // kochak
				this.pDay = 30;
			}else if(this.pMonth == 12){ // esfand
				
				// if current year is leap
				if(PersianCalendarUtils.isLeapYear(this.pYear)){
					this.pDay = 30;
				}else{
					this.pDay = 29;
				}
			}
			
		}else{ // day > 1
			this.pDay--;
		}
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
	}
	
	/**
	 * Add a pDay.
	 */
	public void justAddDay(){
		
		// Stops at the month's last day: at the end of the month nothing changes, including the
		// weekday.
		int monthLength = this.getCurrentMonthLength();
		
		if(this.pDay < monthLength){
			this.pDay++;
		} else {
			return;
		}
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
	}
	
	
	/**
	 * sub a pDay.
	 */
	public void justSubtractDay(){
		
		if(this.pDay > 1){
			this.pDay--;
		} else {
			return;
		}
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
	}
	
	/**
	 * set , increase pMonth by one , also change pDay if exceeded pMonth length
	 */
	public void justAddMonth(){
		
		// Esfand is the upper limit, so nothing changes there. Shahrivar 31 and non-leap Bahman 30
		// are clamped to fit the next month.
		if(this.pMonth == 12){
			return;
		}else if(this.pMonth == 6){
			
			if(this.pDay == 31){
				this.pDay = 30;
			}
			this.pMonth++;
		}else if(this.pMonth == 11){
			
			// if pDay is 30 & currentyear is not leap change pDay to 29
			if(this.pDay == 30 && (!PersianCalendarUtils.isLeapYear(this.pYear))){
				this.pDay = 29;
			}
			
			this.pMonth++;
		}else{
			
			this.pMonth++;
		}
		
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
	}
	
	
	/**
	 * set decrease pMonth by one , unless it is the first month
	 */
	public void justSubtractMonth(){
		
		if(this.pMonth == 1){
			return;
		}else{
			this.pMonth--;
		}
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
	}
	
	
	
	/**
	 * set , increase pMonth by one , also change pDay if exceeded pMonth length
	 */
	public void addMonth(){
	
		// Esfand wraps to Farvardin without changing the year. Any Esfand day is valid in
		// Farvardin.
		if(this.pMonth == 12){
			this.pMonth= 1;
		}else if(this.pMonth == 6){
			
			if(this.pDay == 31){
				this.pDay = 30;
			}
			this.pMonth++;
		}else if(this.pMonth == 11){
			
			// if pDay is 30 & currentyear is not leap change pDay to 29
			if(this.pDay == 30 && (!PersianCalendarUtils.isLeapYear(this.pYear))){
				this.pDay = 29;
			}
			
			this.pMonth++;
		}else{
			
			this.pMonth++;
		}
		
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
	}
	
	/**
	 * set , decrease pMonth by one , also change pDay if exceeded pMonth length
	 */
	public void subtractMonth(){
		
		// Farvardin wraps to Esfand of the same year, so days 30 and 31 are clamped using this
		// year's leap status.
		if(this.pMonth == 1){ 
			// if day is 30 or 31 must be set to 29 or 30
			if(this.pDay >= 30){
				
				if(PersianCalendarUtils.isLeapYear(this.pYear)){
					this.pDay = 30;
				}else{
					this.pDay = 29;
				}
				
			}
			
			this.pMonth = 12;
		}else{
			this.pMonth--;
		}
		
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
	}
	
	
	/**
	 * add , increase pYear by one , also change pDay if exceeded pMonth length
	 */
	public void addYear(){
		// Only Esfand 30 can become invalid when the year changes.
		this.pYear++;
		
		// if at Esfand and exceeded pMonth length 
		if(this.pMonth == 12
				&& this.pDay == 30
				&& (! PersianCalendarUtils.isLeapYear(this.pYear))){
			this.pDay = 29;
		}
		
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
	}
	
	/**
	 * decrease pYear by one , also change pDay if exceeded pMonth length
	 */
	public void subtractYear(){
		this.pYear--;
		
		// if at Esfand and exceeded pMonth length 
		if(this.pMonth == 12
				&& this.pDay == 30
				&& (! PersianCalendarUtils.isLeapYear(this.pYear))){
			this.pDay = 29;
		}
		
		this.calculateWeekDay(this.pYear, this.pMonth, this.pDay);
		
	}
	
	/**
	 * Builds a new object and leaves this one unchanged. When days fits in the current month, only
	 * the day moves: 5/10 plus 10 gives 5/20. Returns null if the resulting date fails validation.
	 */
	public PersianCalendar AddDays(int days){
		int dayToAdd = days;
		
		int tempDay = this.pDay;
		int tempMonth = this.pMonth;
		int tempYear = this.pYear;
		
		int mItem = 0;
		int mItemCount = 0;
		// AsMonth[0]: days left in the current month
		// AsMonth[1]: remaining 31-day months, AsMonth[2]: remaining 30-day months, AsMonth[3]: 1
		// when a 29-day Esfand is still ahead
		int AsMonth[] = new int[4];
		for(int i=0; i<4; i++)
			AsMonth[i] = 0;
		
		boolean yearLeap = PersianCalendarUtils.isLeapYear(this.pYear);
		
		// Remaining days are tracked as the rest of this month plus counts of whole 31-day and
		// 30-day months still ahead in this year.
		if(this.pMonth < 7){
			// remaining days of current month
			AsMonth[0] = 31 - this.pDay;
			// remaining 31-day months
			AsMonth[1] = 6 - this.pMonth;
			if(yearLeap){
				AsMonth[2] = 6;
				AsMonth[3] = 0;
			}else{ // not leap
				AsMonth[2] = 5;
				AsMonth[3] = 1;
			}
		}else if(this.pMonth == 12 && !yearLeap){
			AsMonth[0] = 29 - this.pDay;
		}else{
			// remaining days of current month
			AsMonth[0] = 30 - this.pDay;
			if(yearLeap){
				AsMonth[2] = 12 - this.pMonth;
				AsMonth[3] = 0;
			}else{ // not leap
				AsMonth[2] = 11 - this.pMonth;
				AsMonth[3] = 1;
			}
		}
		
		if(dayToAdd > AsMonth[0]){
			// The days past this month's end land in a later month: day d of the k-th month ahead,
			// counting d from 1 to the month's length.
			if(dayToAdd <= (AsMonth[0] + (AsMonth[1] * 31))){ // within the 31-day months
				mItemCount = (dayToAdd - AsMonth[0] - 1) / 31 + 1;
				dayToAdd = (dayToAdd - AsMonth[0] - 1) % 31 + 1;
				tempDay = 0;
			}else if(dayToAdd <= (AsMonth[0] + (AsMonth[1] * 31) + (AsMonth[2] * 30) + (AsMonth[3] * 29))){ // within the 30-day months or a 29-day Esfand
				mItem = AsMonth[1];
				mItemCount = (dayToAdd - AsMonth[0] - (AsMonth[1] * 31) - 1) / 30 + 1;
				dayToAdd = (dayToAdd - AsMonth[0] - (AsMonth[1] * 31) - 1) % 30 + 1;
				tempDay = 0;
			}else{ // beyond the current year: date stays unchanged
				dayToAdd = 0;
			}
		}
		
		tempDay += dayToAdd;
		tempMonth += mItem + mItemCount;
		PersianCalendar p = null;
		try {	
			p = new PersianCalendar(tempYear, tempMonth, tempDay, PersianCalendar.PERSIAN_DATE);
		} catch (PersianDateException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	public PersianCalendar getNextDay(){
		
		int tDay = this.pDay;
		int tMonth = this.pMonth;
		int tYear = this.pYear;
		
		// Returns a new object for the following day, rolling over month and year as needed.
		// Returns null if the result fails validation.
		if(this.pMonth <= 6){ // first half of year
			if(this.pDay != 31){ // this.pDay is less then each month
				tDay++;
			}else { // taghir nemikonad , rooz , mah afzayesh peyda mikonad , sal ok
				tDay = 1;
				tMonth++;
			}
		}else if(this.pMonth >= 7 && this.pMonth <= 11){ // 2nd half else esfand
			if(this.pDay != 30){ // this.pDay is less then each month
				tDay++;
			}else { // taghir nemikonad , rooz , mah afzayesh peyda mikonad , sal ok
				tDay = 1;
				tMonth++;
			}
		}else if(this.pMonth == 12){ // month esfand
			if(this.pDay == 30){ // last day of esfand in a leap year
				tDay = 1;
				tMonth = 1;
				tYear++;
			}else if(this.pDay == 29){
				if(PersianCalendarUtils.isLeapYear(this.pYear)){ // leap
					tDay++;
				}else { // non leap
					tYear++;
					tMonth = 1;
					tDay = 1;
				}
			}else{
				tDay++;
			}
		}
		
		PersianCalendar p = null;
		try {	
			p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
		} catch (PersianDateException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	public PersianCalendar getPreviousDay(){
		
		int tDay = this.pDay;
		int tMonth = this.pMonth;
		int tYear = this.pYear;
		
		// On day 1 the result is the last day of the previous month. Farvardin steps back to
		// Esfand, whose length follows the previous year's leap status.
		if(this.pDay == 1){ // first day of a month
			if(this.pMonth == 1){ // first day of year , Farvardin.
				if(PersianCalendarUtils.isLeapYear((this.pYear-1))){
					tDay = 30; // esfand of a leap year has 30 days
				} else {
					tDay = 29; // esfand of a non leap year has 29 days
				}
				tMonth = 12; // month index is 12 in year.
				tYear--; // need to go to previous year.
			} else if (this.pMonth <= 7){ // previous month has 31 days
				tDay = 31;
				tMonth--; 
			} else if (this.pMonth >= 8){
				tMonth--;
				tDay = 30;
			}
		} else {
			tDay--;
		}
		
		PersianCalendar p = null;
		try {	
			p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
		} catch (PersianDateException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	/**
	 * Returns two entries: the first and the last day of the following week.
	 */
	public PersianCalendar[] getNextWeek(){
		PersianCalendar[] two_day_of_week = new PersianCalendar[2];
		PersianCalendar temp = this.getEndOfCurrentWeek().getNextDay();
		two_day_of_week[0] = temp;
		two_day_of_week[1] = temp.getEndOfCurrentWeek();
		return two_day_of_week;
	}
	
	/**
	 * Returns two entries: the first and the last day of the preceding week.
	 */
	public PersianCalendar[] getPreviousWeek(){
		PersianCalendar[] two_day_of_week = new PersianCalendar[2];
		PersianCalendar temp = this.getBeginningOfCurrentWeek().getPreviousDay();
		two_day_of_week[0] = temp.getBeginningOfCurrentWeek();
		two_day_of_week[1] = temp;
		return two_day_of_week;
	}
	
	public PersianCalendar getNextMonth(){
		int tDay = this.pDay;
		int tMonth = this.pMonth;
		int tYear = this.pYear;
		
		// The day carries over unchanged except where the target month is shorter: Shahrivar 31
		// becomes 30, and Bahman 30 becomes 29 in a non-leap year.
		if(this.pMonth == 12){ // Esfand
			// goes to new Farvardin
			tMonth = 1;
			tYear ++;
		} else if (this.pMonth == 6){ // Shahrivar
			if(this.pDay == 31){
				tDay = 30;
			}
			tMonth++;
		} else if (this.pMonth == 11){ // Bahman
			if (this.pDay == 30){
				if (!PersianCalendarUtils.isLeapYear(this.pYear)){
					tDay = 29;
				}
			}
			tMonth++;
		} else {
			tMonth++;
		}
		PersianCalendar p = null;
		try {	
			p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
		} catch (PersianDateException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	public PersianCalendar getPreviousMonth(){
		int tDay = this.pDay;
		int tMonth = this.pMonth;
		int tYear = this.pYear;
		
		// Only Farvardin 30 and 31 need clamping, because every other month is preceded by a month
		// of at least its own length.
		if(this.pMonth == 1){ // Farvardin goes to Esfand of previous year
			if (this.pDay >= 30) {
				tDay = PersianCalendarUtils.isLeapYear(this.pYear-1) ? 30 : 29; // if last year leap : not leap
			}
			tMonth = 12;
			tYear--;
		} else { // else go to prevoius month
			tMonth--;
		}
		PersianCalendar p = null;
		try {	
			p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
		} catch (PersianDateException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	public PersianCalendar getNextYear(){
		int tDay = this.pDay;
		int tMonth = this.pMonth;
		int tYear = this.pYear + 1;
		
		if (this.pMonth == 12){ // Esfand
			if (this.pDay == 30){ // Esfand 30 becomes 29
				tDay = 29;
			}
		}
		
		PersianCalendar p = null;
		try {	
			p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
		} catch (PersianDateException e) {
			e.printStackTrace();
		}
		return p;
	}
	
	public PersianCalendar getPreviousYear(){
		int tDay = this.pDay;
		int tMonth = this.pMonth;
		int tYear = this.pYear - 1;
		
		if (this.pMonth == 12){ // Esfand
			if (this.pDay == 30){ // Esfand 30 becomes 29
				tDay = 29;
			}
		}
		
		PersianCalendar p = null;
		try {	
			p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
		} catch (PersianDateException e) {
			e.printStackTrace();
		}
		return p;
	}
	
		public PersianCalendar getBeginningOfCurrentWeek() {
			int tDay = this.pDay;
			int tMonth = this.pMonth;
			int tYear = this.pYear;
			
			// Day of the month of this week's Shanbeh. If it falls before day 1, it is counted
			// back from the previous month's length. Example: pDay 3, pWeekDay 5 gives shift -2,
			// and when the previous month has 31 days the result is day 29.
			int shift = this.pDay - this.pWeekDay;
			if (shift < 1){ // week starts in the previous month
				
				// Months 1 to 7 have a 31-day month before them, except Farvardin, which steps
				// back to Esfand. Months after 7 follow a 30-day month.
				if (this.pMonth <= 7){ // first half of year
					
					if (this.pMonth == 1){ // first month , goes back to Esfand of previous year
						if (PersianCalendarUtils.isLeapYear(this.pYear-1L)){
							tDay = 30-(-shift);
						} else {
							tDay = 29-(-shift);
						}
						tMonth = 12;
						tYear--;
					} else {
						tDay = 31 - ((-1) *shift);
						tMonth--;
					}
				} else if (this.pMonth > 7) { // second half
					tDay = 30 - ((-1) * shift);
					tMonth--;
				}
			} else { // ok is right (correct) day.
				tDay = shift;
			}
			
			PersianCalendar p = null;
			try {	
				p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
			} catch (PersianDateException e) {
				e.printStackTrace();
			}
			return p;
		}
		
		public PersianCalendar getEndOfCurrentWeek() {
			
			int tDay = this.pDay;
			int tMonth = this.pMonth;
			int tYear = this.pYear;
			
			// Day of the month of this week's last day (index 6). Example: pDay 28 in month 3 with
			// pWeekDay 1 gives shift 33, which becomes day 2 of month 4. Esfand overflows into
			// Farvardin of the next year.
			int shift = this.pDay + (6 - this.pWeekDay);
			if (this.pMonth < 7){ // hmin year
				
				if (shift > 31){
				
					tDay = shift - 31;
					tMonth++;
				} else {
					tDay = shift;
				}
			} else if (this.pMonth > 6 && this.pMonth < 12){ // hmin year
				if (shift > 30){
					tDay = shift - 30;
					tMonth++;
				} else {
					tDay = shift;
				}
			} else if (this.pMonth == 12){
				if (PersianCalendarUtils.isLeapYear(this.pYear)){  // esfand in leap
					if (shift>30){
						tDay = shift - 30;
						tYear ++;
						tMonth = 1;
					} else {
						tDay = shift;
					}
				} else { // esfand in non leap
					if (shift > 29){
						tDay = shift - 29;
						tYear++;
						tMonth = 1;
					} else {
						tDay = shift;
					}
				}
			}
			
			PersianCalendar p = null;
			try {	
				p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
			} catch (PersianDateException e) {
				e.printStackTrace();
			}
			return p;
		}
		
		public PersianCalendar getBeginningOfCurrentMonth(){
			int tDay = this.pDay;
			int tMonth = this.pMonth;
			int tYear = this.pYear;
			
			tDay = 1;
			
			PersianCalendar p = null;
			try {	
				p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
			} catch (PersianDateException e) {
				e.printStackTrace();
			}
			return p;
		}
		
		public PersianCalendar getEndOfCurrentMonth(){
			int tDay = this.pDay;
			int tMonth = this.pMonth;
			int tYear = this.pYear;
			
			if (this.pMonth < 7){ // bozorg
				tDay = 31;
			} else if ( this.pMonth == 12 && !PersianCalendarUtils.isLeapYear(this.pYear)){ // ko-esfand
				tDay = 29;
			} else {
				tDay = 30;
			}
			
			PersianCalendar p = null;
			try {	
				p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
			} catch (PersianDateException e) {
				e.printStackTrace();
			}
			return p;
		}
		
		public PersianCalendar getBeginningOfCurrentYear(){
			
			int tDay = 1;
			int tMonth = 1;
			int tYear = this.pYear;
					
			PersianCalendar p = null;
			try {	
				p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
			} catch (PersianDateException e) {
				e.printStackTrace();
			}
			return p;
		}
		
		public PersianCalendar getEndOfCurrentYear(){
			
			int tDay = this.pDay;
			int tMonth = 12;
			int tYear = this.pYear;
					
			// The last day of the year is Esfand 30 in a leap year and Esfand 29 otherwise.
			if (PersianCalendarUtils.isLeapYear(this.pYear)){ // esfand - leap
				tDay = 30;
			} else { // esfand - non leap
				tDay = 29;
			}
			
			PersianCalendar p = null;
			try {	
				p = new PersianCalendar(tYear, tMonth, tDay, PersianCalendar.PERSIAN_DATE);
			} catch (PersianDateException e) {
				e.printStackTrace();
			}
			return p;
		}
		
		
		/**
		 * example: return 1 means pcal is before this date
		 */
		@Override
		public int compareTo(PersianCalendar pcal) {
			// Returns 1 when this date is later than pcal, -1 when it is earlier and 0 when it is
			// the same day. pcal must not be null.
			int cal = 0;
			
			int mine;
			int his;
			
			// This relies on toString giving yyyyMMdd, so the integer order matches date order.
			// For example, 13900524 < 13900601. That holds only while both years have the same
			// number of digits.
			mine =  Integer.valueOf(this.toString());
			his = Integer.valueOf(pcal.toString());
			
			if( mine > his){
				cal = 1;
			}else if(mine < his){
				cal = -1;
			}else{
				cal = 0;
			}
			
			return cal;
		}
		
		/**
		 * Custom exception
		 */
		public class PersianDateException extends Exception {
			
			private static final long serialVersionUID = 1L;
			
			
			String errorMsg= "unknown";
			
			/**
			 * Leaves errorMsg as "unknown". This is an inner class, so instances need an enclosing
			 * PersianCalendar.
			 */
			PersianDateException(){
				
			}
			
			PersianDateException(String errorMsg){
				super(errorMsg);
				this.errorMsg = errorMsg;
			}
			
			public String getError(){
				return(this.errorMsg);
			}
			
		}

}
