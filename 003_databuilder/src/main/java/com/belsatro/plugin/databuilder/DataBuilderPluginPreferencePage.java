/*
 * Registers a preference page with the platform by supplying the display name "Data Builder", the
 * page ID from DataBuilderConstants, and DataBuilderPreferencePage as its implementing class.
 */
package com.belsatro.plugin.databuilder;

import com.belsatro.platform.api.extension.PluginPreferencePage;

import org.eclipse.jface.preference.PreferencePage;

public class DataBuilderPluginPreferencePage implements PluginPreferencePage {
    @Override
    public String getName() {
        return "Data Builder";
    }

    @Override
    public String getPageId() {
        return DataBuilderConstants.PREF_PAGE_ID;
    }

    @Override
    public Class<? extends PreferencePage> getPreferencePageClass() {
        return DataBuilderPreferencePage.class;
    }
}
