package com.android.control;

/**
 * Constants shared by several screens.
 */
public class ConstantValue {

    /**
     * The preset comment tags (each 4 characters, put before the comment text joined by "，"):
     * the six tag buttons of the service comment screen, then the three goods-variant labels.
     */
    public static String[] COMMENT_TAG_STR = {"准时到达", "服务专业", "态度很好", "干净整洁", "手法熟练", "性价比高",
            "质量不错", "成色很好", "物流很快"};
}
