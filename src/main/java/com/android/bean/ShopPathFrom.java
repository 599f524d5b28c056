package com.android.bean;

/**
 * 门店路径分析枚举
 */
public enum ShopPathFrom {

    /**
     * Values are passed along to record which screen opened a shop. Their ordinal depends on
     * declaration order, so add new entries at the end.
     */
    SHOP_HOME, // 首页周边门店
    SHOP_NEAR, // 大家都在点+附近服务节点
    SHOP_SEARCH, // 搜索门店
    SHOP_CLASSIFY, //分类
    SHOP_BANNER, // 首页轮播图banner门店
    SHOP_EVENT, // 活动-->商品--->门店 商品详情
    SHOP_INDENT, // 订单跳门店
    SHOP_CHAT,  //订单跳店家
    SHOP_PURCHASE_AGAIN, // 再次购买
    SHOP_COLLECTION, // 我的收藏
    SHOP_OFTEN_BUY, // 常去
    SHOP_OTHER, // 其他情况
    SHOP_START, //全城搜索列表点击跳转门店
    SHOP_COLLECT, //展会动态收藏跳转门店
    SHOP_ORDER_RECOMMEND,//订单为你推荐
    SHOP_DISCOUNT,//特惠列表
    SHOP_CART,

}
