package com.fourmob.panningview.library;

public final class R {
    public static final class attr {
        public static final int panningDurationInMs = 2130772217;
    }

    public static final class bool {
    	//traktowane jak boolean
        public static final int portrait = 2131361792;
    }

    public static final class styleable {
        public static final int[] PanningView = {attr.panningDurationInMs};
        public static final int PanningView_panningDurationInMs = 0;
    }
}
