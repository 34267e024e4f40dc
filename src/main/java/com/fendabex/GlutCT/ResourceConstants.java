package com.fendabex.GlutCT;

/**
 * 自定义控件用到的资源
 */
public class ResourceConstants {
    public static class CornerTextViewAttrs {
        //0 边框宽度, 1 背景颜色, 2 圆角半径
        public static final int[] MyCornerTextView = R.styleable.MyCornerTextView;
    }
}
