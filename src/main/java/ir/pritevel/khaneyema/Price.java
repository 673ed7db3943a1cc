/*
 * Holds a money amount as a whole number of rials and converts it to and from text in one of three
 * units: rial, toman (10 rials) and hezar toman (10,000 rials). Input strings pass through
 * setAmount, which rounds to the unit's precision and scales up to rials. getAmount divides back
 * down, and groupDigits inserts separators. Text uses '/' as the decimal mark in both directions.
 * Arithmetic works on the rial amounts and tags each result with the static theUnit, not with
 * either operand's unit.
 */
package ir.pritevel.khaneyema;

import android.content.Context;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Locale;

public class Price implements Serializable, Comparable<Price> {
    /**
     * Unit codes. getUnit and getGlobalUnit subtract one from them to index the money_units string
     * array, so they must stay 1 to 3 in this order.
     */
    public static final int rial = 1;
    public static final int toman = 2;
    public static final int hezar_toman = 3;

    /**
     * Shared unit given to every Price made by getPositive, add, _add, subtract and multiply, and
     * read by getGlobalUnit.
     */
    public static int theUnit;

    static NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
    /**
     * Unit used for text in and out by getAmount and setAmount(String); the value itself is kept
     * only in rialAmount.
     */
    private int currentUnit;
    private long rialAmount;

    private static final long serialVersionUID = -8840280040524123617L;

    /**
     * Constructor: sets the rialAmount to the given amount in rials. get current unit
     */
    public Price(long rial_ammount, int currentUnit) {
        this.currentUnit = currentUnit;
        this.rialAmount = rial_ammount;
    }

    /**
     * Constructor: sets the rialAmount from an amount given in the given unit.
     *

     * @param amount
     *            the amount, interpreted in the given unit
     * @param currentUnit the current unit
     */
    public Price(double amount, int currentUnit) {
        this.currentUnit = currentUnit;
        this.setRial(amount, currentUnit);
    }

    /**
     * Returns the amount in rials.
     *
     * @return the current rialAmount
     */
    public long getRial() {
        return rialAmount;
    }

    /**
     * Sets the rialAmount to the given amount.
     *
     * @param rialAmount
     *            new rial to be set
     */
    public void setRial(long rialAmount) {
        this.rialAmount = rialAmount;
    }

    public String toString() {
        // Formats the raw rial amount with US grouping whatever the unit, e.g. 1234567 gives
        // "1,234,567".
        return numberFormat.format(this.rialAmount);
    }

    public boolean isZero() {
        return (this.rialAmount == 0);
    }

    public boolean isNegative() {
    	return (this.rialAmount < 0);
    }
    
    public Price getPositive() {
        return new Price(Math.abs(getRial()), Price.theUnit);
    }

    public void setAmount(String amountStr, int selectedUnit) {
        if(amountStr == null)
            amountStr = "0";

        // Accepts '/' as the decimal mark, matching getAmount's output. Toman keeps one decimal
        // with half-even rounding before scaling, e.g. "12/35" becomes 12.4 and then 124 rials.
        // Hezar toman truncates to three decimals, e.g. "1/2345" becomes 1.234 and then 12340
        // rials. Rial truncates toward zero. An unknown unit leaves rialAmount unchanged.
        amountStr = amountStr.replace('/','.');
        BigDecimal amount = new BigDecimal(amountStr);

        if(selectedUnit == rial)
            this.rialAmount = amount.setScale(0, RoundingMode.DOWN).longValue();
        else if(selectedUnit == toman)
            this.rialAmount = amount.setScale(1, RoundingMode.HALF_EVEN).multiply(new BigDecimal(10)).longValue();
        else if(selectedUnit == hezar_toman)
            this.rialAmount = amount.setScale(3, RoundingMode.DOWN).multiply(new BigDecimal(10000)).longValue();
    }

    public void setAmount(String amountStr) {
        // Same conversion as the two-argument form, but it uses this price's own unit.
        amountStr = amountStr.replace('/', '.');
        BigDecimal amount = new BigDecimal(amountStr);

        if(currentUnit == rial)
            this.rialAmount = amount.setScale(0, RoundingMode.DOWN).longValue();
        else if(currentUnit == toman)
            this.rialAmount = amount.setScale(1, RoundingMode.HALF_EVEN).multiply(new BigDecimal(10)).longValue();
        else if(currentUnit == hezar_toman)
            this.rialAmount = amount.setScale(3, RoundingMode.DOWN).multiply(new BigDecimal(10000)).longValue();
    }

    public String getTrimAmount() {
        // Strips the spaces that groupDigits adds, e.g. "1, 234" becomes "1,234".
        return getAmount().replace(" " , "").trim();
    }

    public String getRoundAmount() {
        // Drops the fraction after '/' without rounding, e.g. "12/5" becomes "12".
        String all = getAmount();
        if(all.contains("/"))
            return  all.substring(0,all.indexOf("/"));
        else
            return all;
    }

    public String getAmount() {
        String amountStr = String.valueOf(rialAmount);

        if(currentUnit == rial) {
            return groupDigits(amountStr);

        } else if (currentUnit == toman) {

            BigDecimal amount;
            amount = new BigDecimal(rialAmount);
            // Division by 10 is exact, so the result carries only the digits it needs: 120 rials
            // gives "12" and 125 gives "12/5".
            amount = amount.divide(new BigDecimal(10));
            amount.setScale(0, RoundingMode.HALF_EVEN);
            amountStr = String.valueOf(amount).replace('.','/');
            return groupDigits(amountStr);

        } else if (currentUnit == hezar_toman) {
            BigDecimal amount;
            amount = new BigDecimal(rialAmount);
            amount = amount.divide(new BigDecimal(10000));
            amount.setScale(4, RoundingMode.HALF_EVEN);
            amountStr = String.valueOf(amount).replace('.','/');            

            // Pads the fraction to at least three digits, and len counts the '/' too. E.g. 12300
            // rials divides to 1.23, len is 3, and the text becomes "1/230"; 10000 rials gives
            // "1", which becomes "1/000".
            if(amountStr.contains("/")) {
                int len = amountStr.length() - amountStr.indexOf("/");
                if(len == 2)
                    amountStr = amountStr + "00";
                else if (len == 3)
                    amountStr = amountStr + "0";
            }else
                amountStr = amountStr + "/000";
            return groupDigits(amountStr);
        }

        return "";
    }

    /**
     * Inserts ", " before each group of three integer digits, counted back from the decimal mark
     * ('/' or '.') or from the end. groupsMode is the next insertion index: first the size of the
     * leading group, then plus 5 for three digits and the two inserted characters. E.g. "1234567"
     * has len 7, a leading group of 1 and two separators, giving "1, 234, 567". A leading minus
     * sign is removed first so it is not counted as a digit.
     */
    public String groupDigits(String amountStr) {
        boolean negative = false;

        if(amountStr.startsWith("-"))
        {
            negative = true;
            amountStr = amountStr.substring(1);
        }

        int len = -1;
        if(amountStr.contains("/"))
            len = amountStr.indexOf("/");
        else if(amountStr.contains("."))
            len = amountStr.indexOf(".");

        if(len == -1)
            len = amountStr.length();
        int groups = (len / 3);
        int groupsMode = len % 3;

        // When the length is a multiple of three, the leading group is full and gets no separator
        // before it, so "123456" gets only one.
        if(groupsMode == 0)
        {
            groups--;
            groupsMode = 3;
        }
        
        for(int i = 0 ; i < groups ; i++)
        {
            amountStr = amountStr.substring(0, groupsMode) + ", " + amountStr.substring(groupsMode, amountStr.length());
            groupsMode += 5;
        }

        if (negative)
            return "-" + amountStr;
        else
            return amountStr;
    }

    public String getUnit(Context context) {
        // Label of this price's unit, indexed by the unit minus one.
        String[] money_units = context.getResources().getStringArray(R.array.money_units);
        return money_units[(currentUnit-1)];
    }

    public static String getGlobalUnit(Context context) {
        String[] money_units = context.getResources().getStringArray(R.array.money_units);
        return money_units[(theUnit-1)];
    }
    
    private void setRial(double amount, int selectedUnit) {

        // new BigDecimal(double) keeps the exact binary value, so rounding works on that value.
        // The units then scale as in setAmount.
        BigDecimal amountd = new BigDecimal(amount);
        if(selectedUnit == rial)
            this.rialAmount = amountd.setScale(0, RoundingMode.DOWN).longValue();
        else if(selectedUnit == toman)
            this.rialAmount = amountd.setScale(1, RoundingMode.HALF_EVEN).multiply(new BigDecimal(10)).longValue();
        else if(selectedUnit == hezar_toman)
            this.rialAmount = amountd.setScale(3, RoundingMode.DOWN).multiply(new BigDecimal(10000)).longValue();
    }

    public Price _add(Price right) {

        return new Price((getRial() + right.getRial()), Price.theUnit);
    }

    public Price add(Price addend) {

        return new Price((getRial() + addend.getRial()), Price.theUnit);
    }

    public Price subtract(Price subtrahend) {

        return new Price((getRial() - subtrahend.getRial()), Price.theUnit);
    }

    public Price multiply(float factor) {

        // Multiplies in double and rounds to the nearest rial.
        return new Price(Math.round(getRial() * (double) factor), Price.theUnit);
    }

    public int getPercent(Price total) {
        // Truncates toward zero, e.g. 1 rial of 3 gives 33.
        return (int)((float)this.getRial() / (float)total.getRial() * 100.0f);
    }

    public float getFractionalPercent(Price total) {
        float percent = (float)getRial() / (float)total.getRial() * 100;
        // Rounds up to one decimal, e.g. 33.33 becomes 33.4.
        return new BigDecimal(percent).setScale(1, RoundingMode.CEILING).floatValue();
    }

    /**
     * Checks if the two prices have the same amount.
     *
     * @param right
     *            the Price to compare with
     * @return true if the two amounts are equal
     */
    public boolean equals(Price right) {

        // Compares rial amounts only; the display units are ignored.
        return (getRial() == right.getRial());
    }

    /**
     * <code>compareTo</code> is a function to compare this amount to the given
     * one.
     *
     *
     * @param right the other Price to which the compare is executed.
     * @return 1 if this Price is greater than the given one, 0 is they are equal,
     *         else -1
     */
    public int compareTo(Price right) {
        // Orders by rial amount alone, which matches equals(Price).
        if (this.getRial() > right.getRial())
            return 1;
        if (this.getRial() < right.getRial())
            return -1;
        return 0;
    }
}
