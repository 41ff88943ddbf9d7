/*
 * Gives each view id of the core module's R class a static field that callers read by name, and
 * the values are only read from R. Most fields share the resource's name, but the three menu_
 * fields do not.
 */
package app.resources;

import com.quasatro.quizzer.core.R;

/**
 * Resource ids that callers read by name; each value is aapt's id for the resource.
 */
public abstract class ViewIds {
    public static int action = R.id.action;
    public static int action_dashboard = R.id.action_dashboard;
    public static int actionButton = R.id.actionButton;
    public static int appBar = R.id.appBar;
    /**
     * author_name and authorName below are two separate resources with two separate ids, so a
     * lookup must use the one its layout declares.
     */
    public static int author_name = R.id.author_name;
    public static int authorInfo = R.id.authorInfo;
    public static int authorName = R.id.authorName;
    public static int authorPercentage = R.id.authorPercentage;
    public static int authorPhoto = R.id.authorPhoto;
    public static int avatar = R.id.avatar;
    public static int background = R.id.background;
    public static int change_language = R.id.change_language;
    public static int clickable = R.id.clickable;
    public static int closeButton = R.id.closeButton;
    public static int collapsingToolbar = R.id.collapsingToolbar;
    public static int content = R.id.content;
    public static int contributionList = R.id.contributionList;
    public static int contributorsTitle = R.id.contributorsTitle;
    public static int count = R.id.count;
    public static int date = R.id.date;
    public static int delete = R.id.delete;
    public static int description = R.id.description;
    public static int detail = R.id.detail;
    public static int drawer_layout = R.id.drawer_layout;
    public static int extra = R.id.extra;
    public static int fab = R.id.fab;
    public static int header_layout = R.id.header_layout;
    public static int icon = R.id.icon;
    public static int label = R.id.label;
    public static int menu = R.id.menu;
    /**
     * The field name differs from the resource name: menu_more holds the id of nav_extensions, so
     * a search for nav_extensions does not find this field.
     */
    public static int menu_more = R.id.nav_extensions;
    /**
     * menu_rate holds the id of nav_rate.
     */
    public static int menu_rate = R.id.nav_rate;
    /**
     * menu_send_mail holds the id of nav_contact.
     */
    public static int menu_send_mail = R.id.nav_contact;
    public static int menuCropIcon = R.id.menuCropIcon;
    public static int menuIconUrl = R.id.menuIconUrl;
    public static int menuPickImage = R.id.menuPickImage;
    public static int menuRemoveIcon = R.id.menuRemoveIcon;
    public static int menuShowIcon = R.id.menuShowIcon;
    public static int menuTakePhoto = R.id.menuTakePhoto;
    public static int nav_view = R.id.nav_view;
    public static int overlay = R.id.overlay;
    public static int percentage = R.id.percentage;
    public static int planSwitch = R.id.planSwitch;
    public static int play_mode = R.id.play_mode;
    public static int price = R.id.price;
    public static int priceDecimalPart = R.id.priceDecimalPart;
    public static int priceIntegerPart = R.id.priceIntegerPart;
    public static int pricePeriod = R.id.pricePeriod;
    public static int progress = R.id.progress;
    public static int subject = R.id.subject;
    /**
     * subject_icon and subjectIcon on the next line are two separate ids, and one cannot stand in
     * for the other.
     */
    public static int subject_icon = R.id.subject_icon;
    public static int subjectIcon = R.id.subjectIcon;
    public static int summary = R.id.summary;
    public static int swipeRefresh = R.id.swipeRefresh;
    public static int terms = R.id.terms;
    public static int title = R.id.title;
    public static int toolbar = R.id.toolbar;
    public static int trial = R.id.trial;
}
