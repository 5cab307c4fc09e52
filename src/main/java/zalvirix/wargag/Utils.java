/*
 * Formats Unix timestamps as date strings using the R.string.date_format_common pattern, which it
 * reads through Resource, so Resource.init must have run first.
 */
package zalvirix.wargag;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

public class Utils {

    public static String stringDateFromTimestampInSeconds(int timestamp){
        // Widening to long before multiplying avoids int overflow: for example, 1,500,000,000 ×
        // 1000 exceeds the int range.
        long timestampLong = ((long)timestamp)*1000;
        return stringDateFromTimestampInMilliseconds(timestampLong);
    }

    public static String stringDateFromTimestampInMilliseconds(long timestamp){
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp);
        return DateFormat.format(Resource.get().getResources().getString(R.string.date_format_common), cal).toString();
    }

}
