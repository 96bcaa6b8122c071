/*
 * Maps the names the message views and the help centre use to this library's R.attr and R.color
 * ids, so views refer to one class. Fields bound to R.attr are theme attributes, which must be
 * resolved against the current theme. Fields bound to R.color are fixed colour resources. Mixing
 * the two readers gives wrong colours, because an attribute id is not a colour resource id.
 */
package app.res;

/**
 * The chat messages' colours: theme attributes (read with ColorUtils.getAttrColor) and colour resources (read with ColorUtils.getColor).
 */
public final class ColorRes {
    /**
     * Slider entries: only slider_bubble_color, a few fields down, is a plain colour resource; the
     * other three resolve through the theme.
     */
    public static final int slider_submit_color = R.attr.slider_submit_color;
    public static final int slider_background_color = R.attr.slider_background_color;
    public static final int slider_theme_color = R.attr.slider_theme_color;
    public static final int slider_bubble_color = R.color.slider_bubble_color;
    /**
     * actionBackground is a colour resource, while action_background_color just below is a theme
     * attribute; they are separate ids and cannot be swapped.
     */
    public static final int actionBackground = R.color.actionBackground;
    public static final int action_background_color = R.attr.action_background_color;
    public static final int action_button_background = R.attr.action_button_background;
    public static final int action_icon_color = R.attr.action_icon_color;
    /**
     * A colour resource, read directly rather than through the theme.
     */
    public static final int borderColor = R.color.borderColor;
    /**
     * The dark and light variants are separate theme attributes, so a caller picks one of the pair
     * instead of getting both from one id.
     */
    public static final int bubble_color_dark = R.attr.bubble_color_dark;
    public static final int bubble_color_light = R.attr.bubble_color_light;
    /**
     * The caption_file group mirrors the file_ group below but has its own attributes, so
     * captioned files can be themed apart from plain ones.
     */
    public static final int caption_file_action_background_dark = R.attr.caption_file_action_background_dark;
    public static final int caption_file_action_background_light = R.attr.caption_file_action_background_light;
    public static final int caption_file_background_color = R.attr.caption_file_background_color;
    public static final int caption_file_border_color_dark = R.attr.caption_file_border_color_dark;
    public static final int caption_file_border_color_light = R.attr.caption_file_border_color_light;
    public static final int caption_file_extension_color_dark = R.attr.caption_file_extension_color_dark;
    public static final int caption_file_extension_color_light = R.attr.caption_file_extension_color_light;
    public static final int caption_file_icon_color_dark = R.attr.caption_file_icon_color_dark;
    public static final int caption_file_icon_color_light = R.attr.caption_file_icon_color_light;
    public static final int caption_file_name_color_dark = R.attr.caption_file_name_color_dark;
    public static final int caption_file_name_color_light = R.attr.caption_file_name_color_light;
    public static final int caption_file_size_color_dark = R.attr.caption_file_size_color_dark;
    public static final int caption_file_size_color_light = R.attr.caption_file_size_color_light;
    public static final int caption_text_color_light = R.attr.caption_text_color_light;
    public static final int carousel_close_icon_color = R.attr.carousel_close_icon_color;
    public static final int chip_row_background = R.attr.chip_row_background;
    public static final int chip_secondary_background = R.attr.chip_secondary_background;
    /**
     * Resolves the theme's colorAccent through this library's attribute id, so it follows the
     * current theme rather than a fixed colour.
     */
    public static final int colorAccent = R.attr.colorAccent;
    /**
     * Each file_ dark attribute has a light twin with the same name apart from the suffix.
     */
    public static final int file_action_background_dark = R.attr.file_action_background_dark;
    public static final int file_action_background_light = R.attr.file_action_background_light;
    public static final int file_border_color_dark = R.attr.file_border_color_dark;
    public static final int file_border_color_light = R.attr.file_border_color_light;
    public static final int file_extension_color_dark = R.attr.file_extension_color_dark;
    public static final int file_extension_color_light = R.attr.file_extension_color_light;
    public static final int file_icon_color_dark = R.attr.file_icon_color_dark;
    public static final int file_icon_color_light = R.attr.file_icon_color_light;
    public static final int file_name_color_dark = R.attr.file_name_color_dark;
    public static final int file_name_color_light = R.attr.file_name_color_light;
    public static final int file_size_color_dark = R.attr.file_size_color_dark;
    public static final int file_size_color_light = R.attr.file_size_color_light;
    /**
     * From here to inputBackground, all five are colour resources, not attributes.
     */
    public static final int flagIconTint = R.color.flagIconTint;
    public static final int hintText = R.color.hintText;
    public static final int iconFrameBackground = R.color.iconFrameBackground;
    public static final int iconTint = R.color.iconTint;
    public static final int inputBackground = R.color.inputBackground;
    /**
     * Back to theme attributes, again in dark and light pairs.
     */
    public static final int label_color_dark = R.attr.label_color_dark;
    public static final int label_color_light = R.attr.label_color_light;
    /**
     * The sc_neo entries are theme attributes too, and each is read separately: the selected and
     * unselected widget icons have their own ids.
     */
    public static final int sc_neo_agent_bg = R.attr.sc_neo_agent_bg;
    public static final int sc_neo_chat_submit_bg = R.attr.sc_neo_chat_submit_bg;
    public static final int sc_neo_faded_text = R.attr.sc_neo_faded_text;
    public static final int sc_neo_widget_ic_sel = R.attr.sc_neo_widget_ic_sel;
    public static final int sc_neo_widget_ic_unsel = R.attr.sc_neo_widget_ic_unsel;
    public static final int sc_neo_widget_stroke = R.attr.sc_neo_widget_stroke;
    /**
     * value_text and value_text_next are two separate attributes.
     */
    public static final int value_text = R.attr.value_text;
    public static final int value_text_next = R.attr.value_text_next;
    public static final int widget_background = R.attr.widget_background;
    // help centre
    public static final int chat_button_background = R.attr.chat_button_background;
    /**
     * Like the help-centre entry above it, every colour here is a theme attribute and is read
     * through ColorUtils.getAttrColor.
     */
    public static final int chat_button_icon = R.attr.chat_button_icon;
    public static final int entry_background = R.attr.entry_background;
    public static final int entry_badge_icon = R.attr.entry_badge_icon;
    public static final int sc_neo_bg = R.attr.sc_neo_bg;
    public static final int section_background = R.attr.section_background;
}
