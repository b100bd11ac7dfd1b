/*
 * Writes every stored settings section as an INI text and shows it under the title INI. Each
 * section gets a [name] header, then key=value lines and a blank line.
 */
package ru.talvovan.app_288000005793;

import android.os.Bundle;

import java.util.Map;
import java.util.TreeMap;

import app.animation.PreferenceStore;

/**
 * Shows the stored settings (the INI): each section with its keys and values.
 */
public class IniContentsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Map<String, ?>> section : PreferenceStore.getAll().entrySet()) {
            sb.append('[').append(section.getKey()).append("]\n");
            // Copying the section into a TreeMap sorts its keys, so each section's lines come out
            // in key order.
            for (Map.Entry<String, ?> value : new TreeMap<String, Object>(section.getValue()).entrySet())
                sb.append(value.getKey()).append('=').append(value.getValue()).append('\n');
            sb.append('\n');
        }
        AndroidDatabaseManager.showText(this, sb.toString(), "INI");
    }
}
