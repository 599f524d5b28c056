/*
 * Computes the earliest bookable time for a service and formats it for display. Starting from now
 * plus the lead hours, it jumps past a vacation span, moves to an allowed weekday, rounds up to a
 * quarter hour, and rolls to the next day's start when past the daily end time. It then rechecks
 * the weekday and vacation and formats the result as today, tomorrow or a date, followed by HH:mm.
 * One Calendar is changed in place by each step, in that order.
 */
package com.android.control.tool;

import android.text.TextUtils;

import com.android.bean.Service1;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * ## 预约时间计算
 */

public class ReservationTimeUtil {

    /**
     * 提前时间需求：开始计算起点为当前计算时间该天完成时间，计算结果需要保证时间能够已达 00:15(最小单位)结尾的点。
     * 前端传递服务的 休假休息日，休假日期，休息时间，服务提前时间，计算当前服务最早预约时间
     *
     * @param service 服务
     */
    public String getEarliestOrderTime(Service1 service) {
        if (service == null) throw new RuntimeException("service can't null");

        int startHour;
        int startMinute;
        int endHour;
        int endMinute;

        String startTime = service.getStartTime(); // 服务时段 开始时间
        String endTime = service.getEndTime();// 服务时段  结束时间
        String vocationDays = service.getAvailableDays();
        boolean vocationDaysEmpty = TextUtils.isEmpty(vocationDays);
        double aheadHour = service.getAheadHours();

        startHour = 0;
        startMinute = 0;
        endHour = 0;
        endMinute = 0;

        Calendar endOfDay = Calendar.getInstance(); //当前 结束日期
        endOfDay.setTime(new Date());

        // If either time is missing or not in "H:mm" form, the empty catch leaves all four values
        // at 0, so the service window collapses to midnight.
        try {
            // 获取 开始时间
            String[] startSplit = startTime.split(":");
            String[] endSplit = endTime.split(":");
            startHour = Integer.parseInt(startSplit[0]); //服务开始
            startMinute = Integer.parseInt(startSplit[1]);
            endHour = Integer.parseInt(endSplit[0]); //服务结束 Hour
            endMinute = Integer.parseInt(endSplit[1]); //服务结束  Minute
        } catch (Exception e) {

        }

        if (aheadHour < 0) aheadHour = 0;

        //求提前时间 day hour min
        int aheadDay = (int) (aheadHour / 24);
        int aheadHourInt = (int) (aheadHour % 24);
        int anInt = (int) aheadHour;
        double aheadHourTemp = (aheadHour - anInt);
        // Example: 26.5 lead hours give aheadDay 1, aheadHourInt 2 (26.5 % 24 = 2.5) and
        // aheadMinInt 30, so now moves forward by 1 day, 2 hours and 30 minutes.
        int aheadMinInt = (int) (60 * aheadHourTemp);

        if (aheadDay > 0) endOfDay.add(Calendar.DATE, aheadDay);
        if (aheadHourInt > 0) endOfDay.add(Calendar.HOUR_OF_DAY, aheadHourInt);
        if (aheadMinInt > 0) endOfDay.add(Calendar.MINUTE, aheadMinInt);

        /**
         * 计算当倍数天休假时间
         */
        long startTimeVacation = service.getStartVacationTime();  //  当前服务休假开始
        long endTimeVacation = service.getEndVacationTime();      //  当前服务休假结束
        long nowTime = endOfDay.getTimeInMillis();
        // The bounds are exclusive epoch millis; a time inside the span moves to the vacation's
        // end date at the service start hour and minute.
        if (nowTime > startTimeVacation && nowTime < endTimeVacation) {
            endOfDay.setTimeInMillis(endTimeVacation);
            endOfDay.set(Calendar.HOUR_OF_DAY, startHour);
            endOfDay.set(Calendar.MINUTE, startMinute);
        }

        //计算工作日 存在工作日计算 继续向下
        if (!vocationDaysEmpty) workdayCalculate(vocationDays, endOfDay, startHour, startMinute);

        //计算 最小单位 00:15处理
        boolean minuteSeparator15 = false;
        // Rounds minutes up to the next quarter: 0 stays 0, 7 becomes 15, 31 becomes 45; 46 to 59
        // match no step and go to the next full hour below. Seconds are left as they are.
        for (int i = 0; i < 4; i++) {
            int mMin = endOfDay.get(Calendar.MINUTE);
            if (mMin <= (i * 15)) {
                endOfDay.set(Calendar.MINUTE, (i * 15));
                minuteSeparator15 = true;
                break;
            }
        }
        if (!minuteSeparator15) {
            endOfDay.set(Calendar.MINUTE, 0);
            endOfDay.add(Calendar.HOUR_OF_DAY, 1);
        }

        //计算休息时段  //计算休息日
        int hourOfDay = endOfDay.get(Calendar.HOUR_OF_DAY);
        int minute = endOfDay.get(Calendar.MINUTE);
        // These comparisons test hours against hours and minutes against minutes; workdayCalculate
        // receives the start minute as its minute argument.
        boolean restIn = (startHour < endHour || (startHour == endHour && startMinute < endMinute));
        boolean restOut = (hourOfDay > endHour || (hourOfDay == endHour && minute >= endMinute));
        // Rolls over only for a window that starts before it ends on the same day: a rounded time
        // at or past the end, such as 18:00 for a 09:00 to 18:00 window, becomes 09:00 the next
        // day, and the weekday is checked again.
        if (restIn && restOut) {
            endOfDay.add(Calendar.DAY_OF_MONTH, 1);
            endOfDay.set(Calendar.HOUR_OF_DAY, startHour);
            endOfDay.set(Calendar.MINUTE, startMinute);
            if (!vocationDaysEmpty) workdayCalculate(vocationDays, endOfDay, startHour, startMinute);
        }
        //计算当倍数天休假时间
        long nowTimeC = endOfDay.getTimeInMillis();

        // Second vacation pass: a time inside the span jumps to the span's end instant, and if
        // that instant is at or after the daily end time the result moves to the next day's start.
        if (nowTimeC > startTimeVacation && nowTimeC < endTimeVacation) {
            endOfDay.setTimeInMillis(endTimeVacation);
            endOfDay.setTimeInMillis(endTimeVacation);
            int hour = endOfDay.get(Calendar.HOUR_OF_DAY);
            int m = endOfDay.get(Calendar.MINUTE);
            if (hour > endHour || (hour == endHour && m >= endMinute)) {
                endOfDay.add(Calendar.DAY_OF_MONTH, 1);
                endOfDay.set(Calendar.HOUR_OF_DAY, startHour);
                endOfDay.set(Calendar.MINUTE, startMinute);
            }
        }

        return getNextTime(endOfDay.getTimeInMillis());
    }

    public String getNextTime(long millis) {
        // A zero time gives an empty string.
        if (millis == 0) return "";
        Date nowDate = new Date(millis);
        StringBuffer sb = new StringBuffer();
        SimpleDateFormat sdf1 = new SimpleDateFormat("M月d日(E)");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        Calendar instanceC = Calendar.getInstance();
        String curday1 = sdf1.format(instanceC.getTime());
        String day2 = sdf1.format(nowDate);
        // The labels compare formatted day strings, so the prefix depends only on the calendar
        // date; tomorrow at 9:15 becomes "明天 09:15", and a later day shows its month, day and
        // weekday.
        if (TextUtils.equals(curday1, day2)) {
            sb.append("今天");
        } else {
            instanceC.add(Calendar.DAY_OF_MONTH, 1);
            String tomorrow = sdf1.format(instanceC.getTime());
            if (TextUtils.equals(tomorrow, day2)) {
                sb.append("明天");
            } else {
                sb.append(day2);
            }
        }
        return sb.append(" ").append(sdf2.format(nowDate)).toString();
    }

    /**
     * 计算工作日
     *
     * @param vocationDays 可服务的星期几
     * @param endOfDay     当前赋值
     */
    private void workdayCalculate(String vocationDays, Calendar endOfDay, int startHour, int startMinute) {
        // 当前探索时间 星期几[0-6]
        int  dayOfWeek = getTimeDayOfWeek(endOfDay);

        // Weekdays are matched by digit containment, Monday 0 to Sunday 6 (see getTimeDayOfWeek).
        // A day not listed moves to the next day at the start time and recurses, so the search
        // walks forward day by day until it reaches a listed weekday.
        if (!vocationDays.contains(String.valueOf(dayOfWeek))) {
            endOfDay.add(Calendar.DAY_OF_MONTH, 1);
            endOfDay.set(Calendar.HOUR_OF_DAY, startHour);
            endOfDay.set(Calendar.MINUTE, startMinute);
            if (!vocationDays.contains(String.valueOf(dayOfWeek))) {
                workdayCalculate(vocationDays, endOfDay, startHour, startMinute);
            }

        } else if (endOfDay.get(Calendar.HOUR_OF_DAY) < startHour) {
            // On a listed day, a time before the start is raised to the start; later times are
            // kept.
            endOfDay.set(Calendar.HOUR_OF_DAY, startHour);
            endOfDay.set(Calendar.MINUTE, startMinute);
        } else if (endOfDay.get(Calendar.HOUR_OF_DAY) == startHour && endOfDay.get(Calendar.MINUTE) < startMinute) {
            endOfDay.set(Calendar.MINUTE, startMinute);
        }
    }

    private int getTimeDayOfWeek(Calendar endOfDay) {
        int dayOfWeek = endOfDay.get(Calendar.DAY_OF_WEEK); //为了与容器匹配 次操作
        // Maps Calendar's Sunday=1 to Saturday=7 onto Monday=0 to Sunday=6: Sunday 1 becomes 8
        // then 6, Monday 2 becomes 0, and Saturday 7 becomes 5.
        dayOfWeek = (dayOfWeek == 1 ? 8 : dayOfWeek);
        dayOfWeek -= 2;
        return dayOfWeek;
    }
}
