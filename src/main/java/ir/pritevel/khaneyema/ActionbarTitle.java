/*
 * Plain holder of action bar title settings; every field starts null or zero.
 */
package ir.pritevel.khaneyema;

import android.view.View;

public class ActionbarTitle {

	public String title1 = null;
	public String title2 = null;
    public String subTitle = null;
	public int titleSizeRes = 0;
	public View.OnClickListener onTitleClickListener = null;
}
