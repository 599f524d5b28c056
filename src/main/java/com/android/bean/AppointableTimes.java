/*
 * Describes one day of booking availability with its slots, filled by deserialization and read
 * through getters only.
 */
package com.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One bookable day: date (ms), its label, whether the whole day is busy, and its time slots.
 */
public class AppointableTimes implements Serializable {
    private static final long serialVersionUID = 1L;
    private long date;
    private String strDate;
    /**
     * A day-level flag, separate from each slot's busy flag; nothing here derives one from the
     * other.
     */
    private boolean busy;
    /**
     * Null if the day came without slots.
     */
    private ArrayList<MyTimes> times;

    public long getDate() {
        return date;
    }

    public String getStrDate() {
        return strDate;
    }

    public boolean isBusy() {
        return busy;
    }

    public ArrayList<MyTimes> getTimes() {
        return times;
    }

    /**
     * One time slot ("HH:mm") and whether it is taken.
     */
    public static class MyTimes implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * A label string; it is not parsed here.
         */
        private String time;
        private boolean busy;

        public String getTime() {
            return time;
        }

        public boolean isBusy() {
            return busy;
        }
    }
}
