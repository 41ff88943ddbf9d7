package resources;

import com.quasatro.quizzer.core.R;

/**
 * Layout ids that callers read by name. The layouts come with the screens that inflate them.
 */
public abstract class Layouts {
    public static int activity_qcm_file = com.quasatro.quizzer.core.R.layout.activity_qcm_file;
    public static int activity_reader = com.quasatro.quizzer.core.R.layout.activity_reader;
    public static int activityPluginStore = com.quasatro.quizzer.core.R.layout.activity_plugin_store;
    public static int setting_activity = com.quasatro.quizzer.core.R.layout.setting_activity;
    public static int splash_layout = com.quasatro.quizzer.core.R.layout.splash_layout;
    public static int tos = com.quasatro.quizzer.core.R.layout.tos;
    public static int activityMigration = com.quasatro.quizzer.core.R.layout.activity_migration;
    // Named resources read by callers: values from aapt's R.
    public static int activityPreviewer = R.layout.activity_previewer;
    public static int activity_activation_code_shop = R.layout.activity_activation_code_shop;
    public static int item_activation_code_pack = R.layout.item_activation_code_pack;
    // End of named resources.
}
