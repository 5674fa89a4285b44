package com.obbebex.helper.commons.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatHelper {

    private DateFormatHelper() {
    }

    /**
     * @return the date in the local time zone as "yyyy-MM-dd HH:mm:ss": date and time split by one
     *         space
     */
    public static String getFormattedLocalDate(final Date date) {
        // A fresh formatter each call, because a SimpleDateFormat must not be shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
