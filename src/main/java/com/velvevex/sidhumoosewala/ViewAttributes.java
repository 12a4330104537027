package com.velvevex.sidhumoosewala;

/**
 * The custom views' attribute arrays (res/values/attrs.xml).
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final class Styleable {

        /**
         * Indices: 0 aspectDrive (flags: 1 width drives height, 2 height drives width),
         * 1 heightRatio, 2 parentId (the capping ancestor), 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
