// Stand-in for the betterpickers library (its served build needs the old support library): a picked
// time zone, mTzId being its java.util.TimeZone id.
package com.codetroopers.betterpickers.timezonepicker;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneInfo {

    public String mTzId;
    private final long time;

    /** @param time the instant the zone's offset is shown for (epoch ms) */
    public TimeZoneInfo(TimeZone tz, long time) {
        mTzId = tz.getID();
        this.time = time;
    }

    /** The offset at the given instant, e.g. "GMT+5:30", "GMT-8", or "GMT". */
    public String getGmtDisplayName(Context context) {
        int offsetMin = TimeZone.getTimeZone(mTzId).getOffset(time) / 60000;
        if (offsetMin == 0) return "GMT";
        int abs = Math.abs(offsetMin);
        String sign = offsetMin < 0 ? "-" : "+";
        return abs % 60 == 0 ? "GMT" + sign + abs / 60
                : String.format(Locale.US, "GMT%s%d:%02d", sign, abs / 60, abs % 60);
    }
}
