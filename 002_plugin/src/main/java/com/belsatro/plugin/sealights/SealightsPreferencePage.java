/*
 * Builds an SWT form with an enable checkbox, a group of six labelled text boxes and a listener
 * checkbox, loads it from the current project's store, and writes it back when the dialog is
 * confirmed. The widget fields are the state shared by createContents, which creates and fills
 * them, and performOk, which reads them, so performOk relies on createContents having run. A
 * failure to load or save only shows a warning dialog.
 */
package com.belsatro.plugin.sealights;

import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.plugin.restclient.ValidationException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Preference page for the settings that the activation listener and the connector read from the
 * plugin store. When the integration is enabled, performOk checks them with SealightsHelper before
 * saving.
 */
public class SealightsPreferencePage extends PreferencePage implements SealightsComponent {

    /**
     * Gates the three checks in performOk, and is itself saved as the enabled flag either way.
     */
    private Button chckEnableIntegration;
    private Text txtUrl;
    private Text txtAgentToken;
    private Text txtLabId;
    private Text txtTestStage;
    private Text txtBuildSessionId;
    private Text txtSessionTimeout;
    private Button chckEnableListener;

    @Override
    protected Control createContents(Composite parent) {
        Composite mainContainer = new Composite(parent, SWT.NONE);
        // One column stacks the enable checkbox, the details group and the listener checkbox from
        // top to bottom.
        mainContainer.setLayout(new GridLayout(1, false));
        mainContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        chckEnableIntegration = new Button(mainContainer, SWT.CHECK);
        chckEnableIntegration.setText("Enable Sealights Integration");

        Group grpSealightsDetails = new Group(mainContainer, SWT.NONE);
        grpSealightsDetails.setText("Sealights Details");
        // Two columns let each label from createField sit on the same row as its text box.
        grpSealightsDetails.setLayout(new GridLayout(2, false));
        grpSealightsDetails.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        txtUrl = createField(grpSealightsDetails, "URL:", SWT.BORDER);
        // SWT.PASSWORD masks the token on screen only; it is stored as plain text.
        txtAgentToken = createField(grpSealightsDetails, "Agent Token:", SWT.BORDER | SWT.PASSWORD);
        txtLabId = createField(grpSealightsDetails, "Lab ID:", SWT.BORDER);
        txtTestStage = createField(grpSealightsDetails, "Test Stage:", SWT.BORDER);
        txtBuildSessionId = createField(grpSealightsDetails, "Build Session ID:", SWT.BORDER);
        txtSessionTimeout = createField(grpSealightsDetails, "Session Timeout:", SWT.BORDER);

        chckEnableListener = new Button(mainContainer, SWT.CHECK);
        chckEnableListener.setText("Write the test session and the excluded tests to the project's Sealights folder");

        initializeInput();
        return mainContainer;
    }

    /**
     * Adds a label and then a text box to the parent; in a two-column grid they fill one row, and
     * the box stretches horizontally.
     */
    private Text createField(Composite parent, String label, int style) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, style);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    /**
     * The session timeout defaults to 14400, as in the activation listener and the connector.
     */
    private void initializeInput() {
        // If loading fails partway, fields already set keep their loaded values, the rest stay
        // empty or unchecked, and only a warning is shown.
        try {
            PluginPreference pluginStore = getPluginStore();
            chckEnableIntegration.setSelection(pluginStore.getBoolean(SealightsContains.PREF_SEALIGHTS_ENABLED, false));
            txtUrl.setText(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_URL, ""));
            txtAgentToken.setText(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_AGENT_TOKEN, ""));
            txtLabId.setText(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_LAB_ID, ""));
            txtTestStage.setText(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_TEST_STAGE, ""));
            txtBuildSessionId.setText(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_BUILD_SESSION_ID, ""));
            txtSessionTimeout.setText(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_SESSION_TIMEOUT, "14400"));
            chckEnableListener.setSelection(pluginStore.getBoolean(SealightsContains.PREF_SEALIGHTS_LISTENER_ENABLED, false));
        } catch (ResourceException e) {
            MessageDialog.openWarning(getShell(), "Warning", "Failed to load preferences.");
        }
    }

    /**
     * Returns false, which keeps the preference dialog open, when a check fails or the store
     * fails.
     */
    @Override
    public boolean performOk() {
        // With integration off nothing is checked, so for example a URL of "no url" is still saved
        // and true is returned.
        if (chckEnableIntegration.getSelection()) {
            try {
                // The first failing check throws, so with both URL and token invalid only the URL
                // error is shown; lab id, test stage and build session id are never checked.
                SealightsHelper.checkUrlIsValid(txtUrl.getText());
                SealightsHelper.checkAgentTokenIsValid(txtAgentToken.getText());
                SealightsHelper.checkSessionTimeoutIsValid(txtSessionTimeout.getText());
            } catch (ValidationException e) {
                MessageDialog.openError(getShell(), "Validation Error", e.getMessage());
                return false;
            }
        }
        try {
            PluginPreference pluginStore = getPluginStore();
            // All eight values are written even when the integration is off, so they survive until
            // it is turned on again.
            pluginStore.setBoolean(SealightsContains.PREF_SEALIGHTS_ENABLED, chckEnableIntegration.getSelection());
            pluginStore.setString(SealightsContains.PREF_SEALIGHTS_URL, txtUrl.getText());
            pluginStore.setString(SealightsContains.PREF_SEALIGHTS_AGENT_TOKEN, txtAgentToken.getText());
            pluginStore.setString(SealightsContains.PREF_SEALIGHTS_LAB_ID, txtLabId.getText());
            pluginStore.setString(SealightsContains.PREF_SEALIGHTS_TEST_STAGE, txtTestStage.getText());
            pluginStore.setString(SealightsContains.PREF_SEALIGHTS_BUILD_SESSION_ID, txtBuildSessionId.getText());
            // Only the timeout is trimmed, so " 600 ", which checkSessionTimeoutIsValid accepts,
            // is stored as "600"; other text is saved as typed.
            pluginStore.setString(SealightsContains.PREF_SEALIGHTS_SESSION_TIMEOUT, txtSessionTimeout.getText().trim());
            pluginStore.setBoolean(SealightsContains.PREF_SEALIGHTS_LISTENER_ENABLED, chckEnableListener.getSelection());
            // save writes the values to the project's settings file, which a fresh
            // PluginPreference reads back as the tests' savedStore does.
            pluginStore.save();
            return true;
        } catch (ResourceException e) {
            MessageDialog.openWarning(getShell(), "Warning", "Failed to save preferences.");
            return false;
        }
    }
}
