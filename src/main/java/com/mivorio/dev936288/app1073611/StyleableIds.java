package com.mivorio.dev936288.app1073611;

public class StyleableIds {
    public static class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
