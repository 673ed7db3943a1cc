/*
 * Static helpers that read and write simple values in one private SharedPreferences file named by
 * PREF_NAME, which each call opens again. Writers commit at once. Readers fall back to the
 * supplied default when the key is absent and also when the read throws. The string constants are
 * the keys callers pass in, so a stored value is found only under the same constant it was written
 * with.
 */
package ir.pritevel.khaneyema;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingHelper {

    private static final String PREF_NAME = "Settings";
    /**
     * Key names stored in the preferences file. Changing a string here makes any value saved under
     * the old name unreachable.
     */
    public static String PASS = "key", GCM_TOKEN = "token", FIRST_RUN = "first_run", PASS_ON = "pass_on",
                         DEAFULT_INCOME_ACCOUNT_ID = "default_income_account_id", DEAFULT_EXPENSE_ACCOUNT_ID = "default_expense_account_id",
                         DEAFULT_BANK_ACCOUNT_ID = "default_main_account_id", LAST_SYNC = "last_sync",
                         CUSTOM_REMINDER_ALARM_STATUS = "custom_reminder_alarm_status", TRANSACTION_REMINDER_ALARM_STATUS = "transaction_reminder_alarm_status",
                         RECURRING_TRANSACTION_REMINDER_ALARM_STATUS = "recurring_transaction_alarm_status", CURRENCY_UNIT = "currency_unit",
                         AUTO_BACKUP_ALARM_STATUS = "auto_backup_alarm_status", LAST_QUICK_REPORT_DATE_FROM = "last_quick_report_date_from",
                         LAST_QUICK_REPORT_DATE_TO = "last_quick_report_date_to", LAST_QUICK_REPORT_DATE_TYPE = "last_quick_report_date_type",
                         LAST_QUICK_REPORT_ACCOUNT_ID = "last_quick_report_account_id", GCM_REGISTERED = "gcm_registered",
                         ACCOUNTS_HINT_GOT_IT = "accounts_hint_got", CATEGORIES_HINT_GOT_IT = "categories_hint_got";

    public static void putString(Context actContext, String key, String value)
    {
        SharedPreferences settings = actContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit saves to disk before returning, unlike apply, so the write is complete when this
        // method ends.
        editor.putString(key, value);
        editor.commit();
    }

    public static void putInt(Context actContext, String key, int value)
    {
        SharedPreferences settings = actContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(Context actContext, String key, long value)
    {
        SharedPreferences settings = actContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    public static void putBoolean(Context actContext, String key, boolean value)
    {
        SharedPreferences settings = actContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getString(Context actContext, String key,
            String defaultValue)
    {
        SharedPreferences settings = actContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String res = null;
        try
        {
            // SharedPreferences throws ClassCastException when the key holds a value of another
            // type; the catch then returns defaultValue.
            res = settings.getString(key, defaultValue);
        }
        catch (Exception ex)
        {
            res = defaultValue;
        }
        return res;
    }

    public static int getInt(Context actContext, String key, int defaultValue)
    {
        SharedPreferences settings = actContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Starting from defaultValue lets the empty catch return it when the stored value is not
        // an int.
        int res = defaultValue;
        try
        {
            res = settings.getInt(key, defaultValue);
        }
        catch (Exception e)
        {
        }

        return res;
    }

    public static long getLong(Context actContext, String key, long defaultValue)
    {
        SharedPreferences settings = actContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Same fallback as getInt when the value is stored under another type.
        long res = defaultValue;
        try
        {
            res = settings.getLong(key, defaultValue);
        }
        catch (Exception e)
        {
        }

        return res;
    }
    
    public static boolean getBoolean(Context actContext, String key, boolean defaultValue)
    {
        SharedPreferences settings = actContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Same fallback as getInt when the stored value is not a boolean.
        boolean res = defaultValue;
        try
        {
            res = settings.getBoolean(key, defaultValue);
        }
        catch (Exception e)
        {
        }

        return res;
    }

    public static void remove(Context actContext, String key)
    {
        SharedPreferences settings = actContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // After removal, each getter here returns its defaultValue for this key.
        editor.remove(key);
        editor.commit();
    }

}
