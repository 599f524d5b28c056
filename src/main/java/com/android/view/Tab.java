/*
 * Tab strip that marks direct children selected by view id; setSelected(int) updates every child,
 * and getSelectedView returns the first selected one or null.
 */
package com.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class Tab extends LinearLayout{

	public Tab(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * 设置tab的选择效果
	 * @param resId
	 */
	public void setSelected(int resId){
		for(int i=0;i<getChildCount();i++){
			View v = getChildAt(i);
			// Children sharing the id are all selected; an id matching no child clears every
			// selection.
			if(resId == v.getId()){
				v.setSelected(true);
			}else{
				v.setSelected(false);
			}
		}
	}
	
	/**
	 * 获得tab被选择的view
	 * @return
	 */
	public View getSelectedView(){
		for(int i=0;i<getChildCount();i++){
			View v = getChildAt(i);
			if(v.isSelected()){
				return v;
			}
		}
		return null;
	}

}
