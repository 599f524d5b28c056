/*
 * Plain holder for a list of GuideItemBean entries.
 */
package com.fentalix.controler.tools.guide;

import java.util.ArrayList;
import java.util.List;

public class GuideBean {
	
	/**
	 * Starts as an empty list, so the getter returns null only after setGuideItemBeans(null).
	 */
	private List<GuideItemBean> guideItemBeans = new ArrayList<GuideItemBean>();

	public List<GuideItemBean> getGuideItemBeans() {
		return guideItemBeans;
	}

	public void setGuideItemBeans(List<GuideItemBean> guideItemBeans) {
		this.guideItemBeans = guideItemBeans;
	}

}
