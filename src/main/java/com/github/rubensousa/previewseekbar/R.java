package com.github.rubensousa.previewseekbar;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int previewAnimationEnabled = 2130969833;
        public static int previewAutoHide = 2130969834;
        public static int previewEnabled = 2130969835;
        public static int previewFrameLayout = 2130969836;
        public static int previewThumbTint = 2130969837;

        private attr() {
        }
    }

    public static final class dimen {
        public static int previewseekbar_indicator_width = 2131166431;
        public static int previewseekbar_thumb_offset = 2131166432;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int previewseekbar_morph = 2131231828;

        private drawable() {
        }
    }

    public static final class id {
        public static int previewSeekBarMorphViewId = 2131362861;
        public static int previewSeekBarOverlayViewId = 2131362862;

        private id() {
        }
    }

    public static final class styleable {
        public static int[] PreviewSeekBar = {2130969833, 2130969834, 2130969835, 2130969836, 2130969837};
        public static int PreviewSeekBar_previewAnimationEnabled = 0;
        public static int PreviewSeekBar_previewAutoHide = 1;
        public static int PreviewSeekBar_previewEnabled = 2;
        public static int PreviewSeekBar_previewFrameLayout = 3;
        public static int PreviewSeekBar_previewThumbTint = 4;

        private styleable() {
        }
    }
}
