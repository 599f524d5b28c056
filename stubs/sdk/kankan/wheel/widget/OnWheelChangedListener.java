/*
 * Stand-in for the android-wheel library's OnWheelChangedListener: the wheel's current item moved.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
