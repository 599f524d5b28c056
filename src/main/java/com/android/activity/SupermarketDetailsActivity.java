/*
 * Shows a supermarket item on the same details screen as a service price, and reports its own page
 * name.
 */
package com.android.activity;

/**
 * 超市商品详情：与服务项目详情同一页面（ServicePriceDetailsActivity），同样以 extra "id"（项目Id）、
 * "referer"、"isQuick" 打开
 */
public class SupermarketDetailsActivity extends ServicePriceDetailsActivity {

    @Override
    protected String currentActivityName() {
        return SupermarketDetailsActivity.class.getSimpleName();
    }
}
