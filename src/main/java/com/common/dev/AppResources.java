/*
 * Holds fixed integer constants for the module: attribute arrays in Styleable, each paired with
 * index constants that pick out its elements, plus the constants in ArrayIds and Layout. Each
 * index constant must equal the position of its attribute in the array with the same prefix, so
 * reordering or inserting into an array means renumbering every index after that point.
 */
package com.common.dev;

public final class AppResources {

    /** Styleable attributes used by the module. */
    public static final class Styleable {
        /**
         * Indexes the one-element AUTO_FIT array below; 0 is its only valid value.
         */
        public static final int AUTO_FIT_enabled_auto_fit = 0;

        /**
         * Indexes the twelve-element Widget array further down, 0 to 11 in declaration order. For
         * example, Widget_showBord = 11 selects 2130772297, the last entry.
         */
        public static final int Widget_ratioWidth = 0;
        public static final int Widget_ratioHeight = 1;
        public static final int Widget_ratioLeft = 2;
        public static final int Widget_ratioTop = 3;
        public static final int Widget_ratioX = 4;
        public static final int Widget_ratioY = 5;
        public static final int Widget_focusScale = 6;
        public static final int Widget_focusScaleDuration = 7;
        public static final int Widget_shadowDrawable = 8;
        public static final int Widget_shadowRatioWidth = 9;
        public static final int Widget_shadowRatioHeight = 10;
        public static final int Widget_showBord = 11;

        /**
         * Positions in the AbsHListView array. The first six pick framework attributes and the
         * last two pick the module's own values; for example, hlv_stackFromRight = 6 selects
         * 2130771977.
         */
        public static final int AbsHListView_android_listSelector = 0;
        public static final int AbsHListView_android_drawSelectorOnTop = 1;
        public static final int AbsHListView_android_scrollingCache = 2;
        public static final int AbsHListView_android_cacheColorHint = 3;
        public static final int AbsHListView_android_choiceMode = 4;
        public static final int AbsHListView_android_smoothScrollbar = 5;
        public static final int AbsHListView_hlv_stackFromRight = 6;
        public static final int AbsHListView_hlv_transcriptMode = 7;
        /**
         * HAbsListView orders its entries differently from AbsHListView (drawSelectorOnTop is 0
         * here, 1 there), so an index is only valid for the array with its own prefix.
         */
        public static final int HAbsListView_drawSelectorOnTop = 0;
        public static final int HAbsListView_listSelector = 1;
        public static final int HAbsListView_scrollingCache = 2;
        public static final int HAbsListView_textFilterEnabled = 3;
        public static final int HAbsListView_cacheColorHint = 4;
        public static final int HAbsListView_fastScrollEnabled = 5;
        public static final int HAbsListView_smoothScrollbar = 6;
        /**
         * Indexes the six-element HListView array, 0 to 5.
         */
        public static final int HListView_entries = 0;
        public static final int HListView_dividerColor = 1;
        public static final int HListView_dividerWidth = 2;
        public static final int HListView_choiceMode = 3;
        public static final int HListView_footerDividersEnabled = 4;
        public static final int HListView_headerDividersEnabled = 5;
        /**
         * Index 0 is the framework scaleType attribute; indexes 1 to 5 follow the module values in
         * RoundedImageView in the same order.
         */
        public static final int RoundedImageView_android_scaleType = 0;
        public static final int RoundedImageView_corner_radius = 1;
        public static final int RoundedImageView_border_width = 2;
        public static final int RoundedImageView_border_color = 3;
        public static final int RoundedImageView_mutate_background = 4;
        public static final int RoundedImageView_oval = 5;

        /**
         * Indexes the one-element PageScrollGridView array, which is declared further down.
         */
        public static final int PageScrollGridView_numRows = 0;


        /**
         * Order must stay in step with the RoundedImageView_* indexes above. corner_radius = 1
         * reads 2130772094, and oval = 5 reads 2130772098.
         */
        public static final int[] RoundedImageView = new int[] { android.R.attr.scaleType, 2130772094,
            2130772095, 2130772096, 2130772097, 2130772098 };

        /**
         * Indexes 0 and 1 pick framework attributes, and indexes 2 to 5 pick the module values, so
         * layoutManager = 2 selects 2130772083.
         */
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final  int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_stackFromEnd = 5;
        public static final int[] RecyclerView = new int[] { android.R.attr.orientation, android.R.attr.descendantFocusability, 2130772083,
                2130772084, 2130772085, 2130772086 };

        /**
         * Two-element table: definition reads 2130772114 and mark reads 2130772115.
         */
        public static final int ShadowImageView_definition = 0;
        public static final int ShadowImageView_mark = 1;
        public static final int[] ShadowImageView = new int[]{
          2130772114,
          2130772115
        };

        /**
         * Eight entries, matching the AbsHListView_* indexes 0 to 7.
         */
        public static final int AbsHListView[] = new int[] { android.R.attr.listSelector,
                android.R.attr.drawSelectorOnTop, android.R.attr.scrollingCache,
                android.R.attr.cacheColorHint, android.R.attr.choiceMode, android.R.attr.smoothScrollbar,
                2130771977, 2130771978 };
        /**
         * Seven entries, matching the HAbsListView_* indexes 0 to 6.
         */
        public static final int HAbsListView[] = new int[] { 2130772052,
                2130772053, 2130772054,
                2130772055, 2130772056,
                2130772057, 2130772058 };
        /**
         * Six entries, matching the HListView_* indexes 0 to 5.
         */
        public static final int HListView[] = new int[] { 2130772059,
                2130772060, 2130772061,
                2130772062, 2130772063,
                2130772064 };

    /**
     * These two arrays sit inside Styleable despite the shallower indentation. ImageView_autoFitXY
     * and PageScrollGridView_numRows (both 0) index them.
     */
    public static final  int[] ImageView = new int[] { 2130772065 };
    public static final int[] PageScrollGridView = new int[] { 2130772080 };

    /**
         * 自适应属性配置表
         */
        public static final int[] AUTO_FIT = {2130771976};

        /**
         * Only valid value for the one-element ImageView array.
         */
        public static final int ImageView_autoFitXY = 0;
        public static final int[] Widget = {
            2130772286, 2130772287,
                2130772288, 2130772289,
                2130772290, 2130772291,
                2130772292,
                2130772293,
                2130772294,
                2130772295,
                2130772296, 2130772297
        };

        /**
         * Selects the single entry 2130772280 in VST_SHADOW.
         */
        public static final int VST_SHADOW_shadow_src = 0;
        public static final int[] VST_SHADOW = {
            2130772280
        };
    }

    /**
     * These are plain constant values, not positions in any array, so none of the index rules
     * above apply to them.
     */
    public static final class ArrayIds {

        public static final int video_type = 0x7f0c0008;
        public static final int knowledge_stage_help = 0x7f0c0004;

        public static final int knowledge_stage_call_contact_name_no_input_1 = 0x7f0c0001;
        public static final int knowledge_stage_call_contact_name_no_input_2 = 0x7f0c0002;
        public static final int knowledge_stage_call_contact_name_no_input_3 = 0x7f0c0003;
        //输入字母引导
        public static final int input_key_guide = 0x7f0c0000;
        public static final int quality_name = 0x7f0c0005;
        public static final int screen_saver_title = 0x7f0c0006;
    }

    /**
     * Fixed constants, referenced by name; no index constants point into this group.
     */
    public final static class Layout {

        public final static int ly_toast = 0x7f040068;
        public final static int item_interact_lace = 0x7f040049;
        public final static int layout_control_sets = 0x7f040060;
        public final static int dialog_xuanji_item = 0x7f040037;
        public final static int activity_screen_saver = 0x7f040023;

        public final static int dialog_player_plug = 0x7f040035;

        public final static int layout_radio_menu_item = 0x7f040062;
        public final static int layout_tag_finish = 0x7f040064;
    }
}
