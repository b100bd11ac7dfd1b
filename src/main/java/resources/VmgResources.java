/*
 * Copies each "vmg_" drawable id from R.drawable into a public static final int of the same name.
 * The class holds no logic and no state. The demo screen lists these fields by name, so the field
 * names, not the values, are what it shows.
 */
package resources;

import ru.talvovan.app_288000005793.R;

/**
 * The app's "vmg_" drawables, one field each, for the resource demo (VMGDemoActivity), which
 * lists the fields by name.
 */
public class VmgResources {

    /**
     * Each field must carry exactly its drawable's name, because the demo shows the field name as
     * the drawable's label. A drawable added without a matching field here does not appear in the
     * list.
     */
    public static final int vmg_alarm = R.drawable.vmg_alarm;
    public static final int vmg_alarm_inactive = R.drawable.vmg_alarm_inactive;
    public static final int vmg_arrow_drop_down = R.drawable.vmg_arrow_drop_down;
    public static final int vmg_atton_black = R.drawable.vmg_atton_black;
    public static final int vmg_atton_blue = R.drawable.vmg_atton_blue;
    public static final int vmg_atton_gray = R.drawable.vmg_atton_gray;
    public static final int vmg_atton_green = R.drawable.vmg_atton_green;
    public static final int vmg_atton_red = R.drawable.vmg_atton_red;
    public static final int vmg_atton_yellow = R.drawable.vmg_atton_yellow;
    public static final int vmg_check_in_contacts = R.drawable.vmg_check_in_contacts;
    public static final int vmg_check_not_in_contacts = R.drawable.vmg_check_not_in_contacts;
    public static final int vmg_com_app_icon_inverted = R.drawable.vmg_com_app_icon_inverted;
    public static final int vmg_contact_group_down = R.drawable.vmg_contact_group_down;
    public static final int vmg_contact_group_right = R.drawable.vmg_contact_group_right;
    public static final int vmg_context_menu_common_files_lowered = R.drawable.vmg_context_menu_common_files_lowered;
    public static final int vmg_context_menu_delete = R.drawable.vmg_context_menu_delete;
    public static final int vmg_context_menu_files_of_user = R.drawable.vmg_context_menu_files_of_user;
    public static final int vmg_context_menu_info = R.drawable.vmg_context_menu_info;
    public static final int vmg_context_menu_move_from = R.drawable.vmg_context_menu_move_from;
    public static final int vmg_empty = R.drawable.vmg_empty;
    public static final int vmg_file_archive = R.drawable.vmg_file_archive;
    public static final int vmg_file_doc = R.drawable.vmg_file_doc;
    public static final int vmg_file_image = R.drawable.vmg_file_image;
    public static final int vmg_file_other = R.drawable.vmg_file_other;
    public static final int vmg_file_table = R.drawable.vmg_file_table;
    public static final int vmg_forums_white = R.drawable.vmg_forums_white;
    public static final int vmg_live = R.drawable.vmg_live;
    public static final int vmg_main_menu_item_apps = R.drawable.vmg_main_menu_item_apps;
    public static final int vmg_main_menu_item_apps_inverted = R.drawable.vmg_main_menu_item_apps_inverted;
    public static final int vmg_main_menu_item_marks_group = R.drawable.vmg_main_menu_item_marks_group;
    public static final int vmg_menu_dots_icon = R.drawable.vmg_menu_dots_icon;
    public static final int vmg_menu_warning_yellow = R.drawable.vmg_menu_warning_yellow;
    public static final int vmg_message_menu = R.drawable.vmg_message_menu;
    public static final int vmg_new_messages = R.drawable.vmg_new_messages;
    public static final int vmg_plus_white = R.drawable.vmg_plus_white;
    public static final int vmg_status_message_sending = R.drawable.vmg_status_message_sending;
}
