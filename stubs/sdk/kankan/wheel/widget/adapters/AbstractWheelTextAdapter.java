/*
 * Stand-in for the android-wheel library's AbstractWheelTextAdapter: shows each item as a centred
 * line of text; subclasses give the text and may restyle each TextView.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {
    protected final Context context;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 15, 0, 15);
        view.setTextSize(18);
        view.setTextColor(Color.DKGRAY);
        view.setText(getItemText(index));
        // This hook also gets the item index; the library's configureTextView takes only the
        // TextView.
        configureTextView(view, index);
        return view;
    }

    /** Styles one item's TextView after its text is set. */
    protected void configureTextView(TextView view, int index) {
    }
}
