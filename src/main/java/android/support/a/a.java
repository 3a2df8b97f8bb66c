/*
 * Declares integer resource tables as static constants. Nested class b pairs per-attribute index
 * constants with int arrays that those indices select into. Nested class a_2 holds one int
 * constant per named view element.
 */
package android.support.a;

public final class a {

    /**
     * Each index constant below gives a position in the array of the same prefix. For example,
     * FontFamily_fontProviderFetchStrategy is 2, so it selects the third element of FontFamily.
     */
    public static final class b {
        public static final int FontFamily_fontProviderAuthority = 0x00000000;
        public static final int FontFamily_fontProviderCerts = 0x00000001;
        public static final int FontFamily_fontProviderFetchStrategy = 0x00000002;
        public static final int FontFamily_fontProviderFetchTimeout = 0x00000003;
        public static final int FontFamily_fontProviderPackage = 0x00000004;
        public static final int FontFamily_fontProviderQuery = 0x00000005;
        /**
         * Array order must match the index constants above; reordering elements here without
         * renumbering them makes each index read a different attribute.
         */
        public static final int[] FontFamily = {
            0x7f020084, 0x7f020085, 0x7f020086, 0x7f020087, 0x7f020088, 0x7f020089
        };

        public static final int FontFamilyFont_android_font = 0x00000000;
        /**
         * The indices here are not in declaration order. android_fontStyle is 2 and
         * android_fontWeight is 1, so fontWeight reads the second element and fontStyle the third.
         */
        public static final int FontFamilyFont_android_fontStyle = 0x00000002;
        public static final int FontFamilyFont_android_fontWeight = 0x00000001;
        public static final int FontFamilyFont_font = 0x00000003;
        public static final int FontFamilyFont_fontStyle = 0x00000004;
        public static final int FontFamilyFont_fontWeight = 0x00000005;
        /**
         * Six elements, matching the index constants 0 through 5 declared above.
         */
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x7f020082, 0x7f02008a, 0x7f02008b
        };
    }

    /**
     * Plain int constants with no array; each value is used directly by name.
     */
    public static final class a_2 {
        public static final int action_container = 0x7f070010;
        public static final int action_divider = 0x7f070012;
        public static final int action_image = 0x7f070013;
        public static final int action_text = 0x7f070019;
        public static final int actions = 0x7f07001a;
        public static final int async = 0x7f070028;
        public static final int blocking = 0x7f07002d;
        public static final int chronometer = 0x7f070045;
        public static final int forever = 0x7f07005b;
        public static final int icon = 0x7f070060;
        public static final int icon_group = 0x7f070061;
        public static final int info = 0x7f07006c;
        public static final int italic = 0x7f07006d;
        public static final int line1 = 0x7f070070;
        public static final int line3 = 0x7f070071;
        public static final int normal = 0x7f070093;
        public static final int notification_background = 0x7f070094;
        public static final int notification_main_column = 0x7f070095;
        public static final int notification_main_column_container = 0x7f070096;
        public static final int right_icon = 0x7f0700a6;
        public static final int right_side = 0x7f0700a7;
        public static final int tag_transition_group = 0x7f0700cb;
        public static final int text = 0x7f0700cc;
        public static final int text2 = 0x7f0700cd;
        public static final int time = 0x7f0700fc;
        public static final int title = 0x7f0700fd;
    }
}
