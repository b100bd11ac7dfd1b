package app.adapters;

import java.util.Locale;

/**
 * The icon expression (for ResourceUtils) of an attached file, chosen by the extension of its
 * name: documents, tables, images, archives, anything else.
 */
public class FileIcons {
    public static String iconFor(String fileName) {
        String ext = "";
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0) ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        switch (ext) {
            case "pdf": case "doc": case "docx": case "txt": case "rtf": case "odt":
                return "@drawable;vmg_file_doc";
            case "xls": case "xlsx": case "csv": case "ods":
                return "@drawable;vmg_file_table";
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp":
                return "@drawable;vmg_file_image";
            case "zip": case "rar": case "7z": case "gz":
                return "@drawable;vmg_file_archive";
            default:
                return "@drawable;vmg_file_other";
        }
    }
}
