/*
 * Holds drawable resource ids as public static int fields, mixing fixed literals with two fields
 * copied from R.drawable when the class initializes.
 */
package app.res2;

import com.quasatro.quizzer.core.R;

public abstract class DrawableRes
{
	/**
	 * Literal ids are fixed numbers that do not follow resource rebuilds, unlike the R-backed
	 * swipe fields below, which stay in step with R.
	 */
	public static int ic_add_circle_white_18dp = 2131230934;
    public static int abc_ic_menu_moreoverflow_mtrl_alpha = 2131231003;
    public static int ic_content_content_copy_gray_24dp = 2131231187;
    public static int ic_action_crop_free = 2131231188;
    public static int ic_content_clear_white_24dp = 2131231205;
    public static int ic_content_clear_gray_24dp = 2131231206;
    public static int ic_action_view_grid = 2131231215;
    public static int ic_action_view_list = 2131231218;
    public static int catalog_category_background_active = 2131231322;
    public static int catalog_category_background = 2131231323;
    public static int catalog_category_background_comparison_active = 2131231324;

    // Named resources read by callers: values from aapt's R.
    public static int quasatro_swipe_active = R.drawable.quasatro_swipe_active;
    public static int quasatro_swipe_idle = R.drawable.quasatro_swipe_idle;
    // End of named resources.
}
