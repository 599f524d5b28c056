/*
 * Feeds a wheel picker with a list of dates. Each row is rendered through one SimpleDateFormat,
 * built from the caller's pattern with the China locale. The row at the selected index gets a
 * different colour, and setCurrSelectedIndex redraws the wheel so the colour follows the
 * selection.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.daojia.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 预约时间选择轮的适配器：按给定格式显示日期/时间，选中的一项用深色显示。
 */
public class SelectTimeWheelAdapter extends AbstractWheelTextAdapter {
    private final ArrayList<Date> dates;
    private final SimpleDateFormat format;
    /**
     * Starts at 0, so the first row is coloured as selected until setCurrSelectedIndex is called.
     */
    private int currSelectedIndex;

    public SelectTimeWheelAdapter(Context context, ArrayList<Date> dates, String pattern) {
        super(context);
        this.dates = dates;
        format = new SimpleDateFormat(pattern, Locale.CHINA);
    }

    @Override
    public int getItemsCount() {
        return dates.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return format.format(dates.get(index));
    }

    public Date getItem(int index) {
        return dates.get(index);
    }

    public void setCurrSelectedIndex(int index) {
        currSelectedIndex = index;
        notifyDataChangedEvent();
    }

    @Override
    protected void configureTextView(TextView view, int index) {
        view.setTextColor(ContextCompat.getColor(context,
                index == currSelectedIndex ? R.color.text_1 : R.color.text_hui));
    }
}
