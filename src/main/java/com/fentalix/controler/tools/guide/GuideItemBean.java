package com.fentalix.controler.tools.guide;

/**
 * One page of a GuideBean; no field is read anywhere yet.
 */
public class GuideItemBean {
}
