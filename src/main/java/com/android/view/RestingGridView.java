/*
 * Grid whose dispatchTouchEvent swallows every move event, so it never scrolls itself.
 */
package com.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class RestingGridView extends GridView{
    public RestingGridView(Context context){
        super(context);
    }
    
    public RestingGridView(Context context,AttributeSet attrs){
        super(context,attrs);  
    }
    public RestingGridView(Context context,AttributeSet attrs,int defStyle){  
        super(context,attrs,defStyle);  
    }  
    @Override  
    public boolean dispatchTouchEvent(MotionEvent ev) {  
        // Returning true without calling super keeps moves from the grid, while down and up still
        // reach it for taps.
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {  
            return true;  
        }  
       return super.dispatchTouchEvent(ev);
    } 
}
