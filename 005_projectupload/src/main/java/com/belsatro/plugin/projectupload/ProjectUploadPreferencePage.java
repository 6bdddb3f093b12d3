/*
 * Builds a preference page that stores the settings for a remote upload server and starts an
 * upload of a zipped project from it. createContents lays out the controls, fills them from the
 * plugin store through initializeInput, and toggleIntegrationFields ties their enabled state to
 * the checkbox. The Upload button runs triggerUploadFunction, which validates the fields and
 * checks ProjectUploadHelper's integration flag. It then reads the texts on the UI thread and
 * hands them to performUpload on a new thread, and results come back through Display.asyncExec.
 * performOk writes the same keys that initializeInput reads, so both must change together.
 */
package com.belsatro.plugin.projectupload;

import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.preference.PluginPreference;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ProjectUploadPreferencePage extends PreferencePage implements ProjectUploadComponent {

    /**
     * Its selection decides which fields are enabled and is saved under
     * PREF_IS_INTEGRATION_ENABLED, but the upload itself checks ProjectUploadHelper's status, not
     * this checkbox.
     */
    private Button chckEnableIntegration;
    // TestOps Fields
    private Text txtTestOpsServerUrl;
    private Text txtTestOpsUsername;
    /**
     * Its text is saved and loaded under the TESTOPS_PASSWORD key and passed as the password
     * argument of the upload.
     */
    private Text txtTestOpsAPIKey;
    private Text txtRepositoryName;
    private Text txtRepositoryDescription;
    private Button btnTriggerFunction;
    /**
     * Hidden until an upload starts, and hidden again when the background thread reports success
     * or failure.
     */
    private Label lblUploadingMessage;
    /**
     * Kept as a field so the asynchronous callbacks can test isDisposed and lay the page out again
     * after an upload.
     */
    private Composite mainContainer;
    private Text txtFilePath;

    @Override
    protected Control createContents(Composite parent) {
        mainContainer = new Composite(parent, SWT.NONE);
        mainContainer.setLayout(new GridLayout(1, false));
        mainContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Enable Integration Checkbox
        chckEnableIntegration = new Button(mainContainer, SWT.CHECK);
        chckEnableIntegration.setText("Enable TestOps Integration");
        chckEnableIntegration.setToolTipText("Enable or disable integration with TestOps.");
        chckEnableIntegration.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        

        // Italicized Note
        Label lblItalicNote = new Label(mainContainer, SWT.NONE);
        lblItalicNote.setText("***This plugin has not been tested with GitHub or SSO login.");
        // Changing these FontData entries does not alter the label's font; a new Font is built
        // from them on the next step.
        FontData[] fontData = lblItalicNote.getFont().getFontData();
        for (FontData fd : fontData) {
            fd.setStyle(SWT.ITALIC);
        }
        // A Font made here holds a system resource that SWT does not free by itself, so the
        // dispose listener below releases it together with the label.
        Font italicFont = new Font(mainContainer.getDisplay(), fontData);
        lblItalicNote.setFont(italicFont);
        lblItalicNote.addDisposeListener(e -> italicFont.dispose());

        // Toggle fields when checkbox state changes
        chckEnableIntegration.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // This listener fires only on user clicks, so the state loaded from the store is
                // applied once, at the end of createContents.
                boolean isEnabled = chckEnableIntegration.getSelection();
                toggleIntegrationFields(isEnabled);
            }
        });

        // TestOps Details Group
        Group grpTestOpsDetails = new Group(mainContainer, SWT.NONE);
        grpTestOpsDetails.setText("TestOps Details");
        grpTestOpsDetails.setLayout(new GridLayout(2, false));
        grpTestOpsDetails.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label lblTestOpsServerUrl = new Label(grpTestOpsDetails, SWT.NONE);
        lblTestOpsServerUrl.setText("Server URL:");
        txtTestOpsServerUrl = new Text(grpTestOpsDetails, SWT.BORDER);
        txtTestOpsServerUrl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label lblTestOpsUsername = new Label(grpTestOpsDetails, SWT.NONE);
        lblTestOpsUsername.setText("Username:");
        txtTestOpsUsername = new Text(grpTestOpsDetails, SWT.BORDER);
        txtTestOpsUsername.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label lblTestOpsPassword = new Label(grpTestOpsDetails, SWT.NONE);
        lblTestOpsPassword.setText("API Key:");
        // SWT.PASSWORD masks the typed key on screen; getText still returns the plain value.
        txtTestOpsAPIKey = new Text(grpTestOpsDetails, SWT.BORDER | SWT.PASSWORD);
        txtTestOpsAPIKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Hyperlink for "Find here"
        org.eclipse.swt.widgets.Link linkFindApiKey = new org.eclipse.swt.widgets.Link(grpTestOpsDetails, SWT.NONE);
        linkFindApiKey.setText("<a>Find here</a>"); // Creates the link text
        linkFindApiKey.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        // Desktop.browse runs on the SWT UI thread; any failure, including a platform without
        // desktop support, is only printed to the error stream.
        linkFindApiKey.addListener(SWT.Selection, e -> {
            try {
                java.awt.Desktop.getDesktop().browse(new java.net.URI("https://docs.belsatro.com/katalon-platform/administer/settings/katalon-api-key-in-katalon-testops"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });

        // Repository Details Group
        Group grpRepositoryDetails = new Group(mainContainer, SWT.NONE);
        grpRepositoryDetails.setText("Repository Details");
        grpRepositoryDetails.setLayout(new GridLayout(2, false));
        grpRepositoryDetails.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label lblRepositoryName = new Label(grpRepositoryDetails, SWT.NONE);
        lblRepositoryName.setText("Name:");
        txtRepositoryName = new Text(grpRepositoryDetails, SWT.BORDER);
        txtRepositoryName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Label lblRepositoryDescription = new Label(grpRepositoryDetails, SWT.NONE);
        lblRepositoryDescription.setText("Description:");
        txtRepositoryDescription = new Text(grpRepositoryDetails, SWT.BORDER);
        txtRepositoryDescription.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        // Browse Project File Group
        Group grpFileSelection = new Group(mainContainer, SWT.NONE);
        grpFileSelection.setText("Browse Project File");
        // Three columns hold the label, the path text and the Browse button in one row.
        grpFileSelection.setLayout(new GridLayout(3, false));
        grpFileSelection.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label lblFilePath = new Label(grpFileSelection, SWT.NONE);
        lblFilePath.setText("Select File:");
        // Read-only so the path can only come from the file dialog; the stored placeholder text
        // fails the .zip check in triggerUploadFunction.
        txtFilePath = new Text(grpFileSelection, SWT.BORDER | SWT.READ_ONLY);
        txtFilePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button btnBrowse = new Button(grpFileSelection, SWT.PUSH);
        btnBrowse.setText("Browse...");
        btnBrowse.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
                // The filter only narrows what the dialog lists; the .zip check in
                // triggerUploadFunction still applies to whatever path ends up here.
                fileDialog.setFilterExtensions(new String[] { "*.zip" });
                String selectedFilePath = fileDialog.open();
                // open returns null when the dialog is cancelled, so the earlier path, or the
                // placeholder, stays in place.
                if (selectedFilePath != null) {
                    txtFilePath.setText(selectedFilePath);
                }
            }
        });

        // TestOps Upload Button
        btnTriggerFunction = new Button(mainContainer, SWT.PUSH);
        btnTriggerFunction.setText("Upload Project");
        btnTriggerFunction.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        btnTriggerFunction.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
					// An IOException here can only come from the part that runs before the thread
					// starts; failures of the upload itself arrive later through asyncExec.
					triggerUploadFunction();
				} catch (IOException ex) {
					MessageDialog.openError(getShell(), "Upload Error", "Failed to upload the project: " + ex.getMessage());
				}
            }
        });

        // Uploading Message Label
        lblUploadingMessage = new Label(mainContainer, SWT.NONE);
        // System colors belong to the Display and need no dispose, unlike the bold Font built
        // next.
        lblUploadingMessage.setForeground(mainContainer.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));

        // Set font to bold
        FontData[] font = lblUploadingMessage.getFont().getFontData();
        for (FontData fd : font) {
            fd.setStyle(SWT.BOLD);
        }
        Font boldFont = new Font(mainContainer.getDisplay(), font);
        lblUploadingMessage.setFont(boldFont);
        lblUploadingMessage.addDisposeListener(e -> boldFont.dispose());

        // Hidden at first, so the label holds its place in the layout without showing text.
        lblUploadingMessage.setVisible(false);

        // Initialize input and toggle fields based on initial checkbox state
        initializeInput();
        toggleIntegrationFields(chckEnableIntegration.getSelection());

        return mainContainer;
    }

    
    
    /**
     * Checks, in order, that server URL, username, API key and repository name are not empty and
     * that the file path names a .zip file, and stops at the first that fails. The description may
     * be empty, and text is not trimmed, so a value of only spaces passes.
     */
    private void triggerUploadFunction() throws IOException {
        // Validate fields
        if (txtTestOpsServerUrl.getText().isEmpty()) {
            MessageDialog.openError(getShell(), "Validation Error", "Server URL is required.");
            return;
        }
        if (txtTestOpsUsername.getText().isEmpty()) {
            MessageDialog.openError(getShell(), "Validation Error", "Username is required.");
            return;
        }
        if (txtTestOpsAPIKey.getText().isEmpty()) {
            MessageDialog.openError(getShell(), "Validation Error", "Password is required.");
            return;
        }
        if (txtRepositoryName.getText().isEmpty()) {
            MessageDialog.openError(getShell(), "Validation Error", "Repository Name is required.");
            return;
        }
        // Lower-casing first lets "Project.ZIP" pass, while the stored placeholder "Select a
        // project ZIP file" fails because it ends in "file".
        if (!txtFilePath.getText().toLowerCase().endsWith(".zip")) {
            MessageDialog.openError(getShell(), "Validation Error", "Please select a .zip file.");
            return;
        }

        // Check for integration status using ProjectUploadHelper
        boolean testOpsIntegrationStatus = Boolean.parseBoolean(ProjectUploadHelper.getTestOpsIntegrationStatus());

        // parseBoolean is true only for "true" in any letter case, so null, "yes" or "1" from the
        // helper all stop the upload here.
        if (!testOpsIntegrationStatus) {
            MessageDialog.openInformation(getShell(), "Information", "TO Integration is disabled. Please enable it to proceed with the upload.");
            return;
        }

        // Display a clear message about the upload
        lblUploadingMessage.setVisible(true);
        String uploadingMessage = "Uploading to TESTOPS project";
        if (testOpsIntegrationStatus) {
            String projectName = ProjectUploadHelper.getProjectName(); // Fetch the dynamic project name
            // The name is upper-cased, so a project called "demo" shows as "DEMO" in the message.
            uploadingMessage += " " + projectName.toUpperCase();
        }
        uploadingMessage += ". Please wait and check the Event Log and TestOps repository";
        lblUploadingMessage.setText(uploadingMessage);
        // layout recomputes sizes so the label, which was hidden and empty until now, gets room
        // for the new text.
        mainContainer.layout(); // Refresh the layout to display the message

        // Capture required inputs
        final String testOpsServerUrl = txtTestOpsServerUrl.getText();
        final String testOpsUsername = txtTestOpsUsername.getText();
        final String repositoryName = txtRepositoryName.getText();
        final String repositoryDescription = txtRepositoryDescription.getText();
        final String testOpsPassword = txtTestOpsAPIKey.getText();
        final String testOpsProjectPath = txtFilePath.getText();

        // Run the upload in a background thread to avoid blocking the main thread
        // The display is taken here, on the UI thread, since getShell() answers only there and a
        // closed page has no display.
        final Display display = mainContainer.getDisplay();
        // Each click on Upload starts its own new thread, which ends after one call to
        // performUpload.
        new Thread(() -> {
            try {
                // Returns only when the upload completes; any IOException, including a wrapped
                // security error, or a RuntimeException goes to the catch below.
                performUpload(testOpsServerUrl, testOpsUsername, testOpsPassword, repositoryName, repositoryDescription, testOpsProjectPath);
                // Notify success on the main thread, unless the page was closed meanwhile
                display.asyncExec(() -> {
                    // The page may be closed while the upload runs, and touching disposed widgets
                    // would throw SWTException, so the callback then does nothing.
                    if (mainContainer.isDisposed()) {
                        return;
                    }
                    MessageDialog.openInformation(getShell(), "Upload Complete", "Your project has been successfully uploaded to TestOps.");
                    lblUploadingMessage.setVisible(false); // Hide the message after success
                    mainContainer.layout(); // Refresh the layout
                });
            } catch (IOException | RuntimeException e) {
                // Notify error on the main thread, unless the page was closed meanwhile
                display.asyncExec(() -> {
                    if (mainContainer.isDisposed()) {
                        return;
                    }
                    // For upload failures e is the wrapper from performUpload, so the dialog reads
                    // "Failed to upload the project: Upload failed due to an error." and not the
                    // cause's text.
                    MessageDialog.openError(getShell(), "Upload Error", "Failed to upload the project: " + e.getMessage());
                    lblUploadingMessage.setVisible(false); // Hide the message after failure
                    mainContainer.layout(); // Refresh the layout
                });
            }
        }).start();
    }


    /**
     * Runs on the background thread, so it must not touch any widget. GeneralSecurityException is
     * wrapped in IOException so the caller handles one checked type; the original stays as the
     * cause, and its stack trace is printed first.
     */
    private void performUpload(String testOpsServerUrl, String testOpsUsername, String testOpsPassword,
                               String repositoryName, String repositoryDescription, String testOpsProjectPath) throws IOException {
        try {
            // Call the static method to start the upload process
            ProjectUploadConnector.startUploadProcess(testOpsServerUrl, testOpsUsername, testOpsPassword, repositoryName, repositoryDescription, testOpsProjectPath);
        } catch (IOException | GeneralSecurityException e) {
            e.printStackTrace();
            throw new IOException("Upload failed due to an error.", e);
        }
    }

 
    /**
     * Defaults: the public TestOps server URL for the server, and a placeholder sentence for the
     * file path, which the upload check refuses.
     */
    private void initializeInput() {
        try {
            PluginPreference pluginStore = getPluginStore();
            // Each getter's second argument is the value used when the key is absent; the key
            // strings must match those written in performOk.
            chckEnableIntegration.setSelection(pluginStore.getBoolean(ProjectUploadConstants.PREF_IS_INTEGRATION_ENABLED, false));
            txtTestOpsServerUrl.setText(pluginStore.getString("TESTOPS_SERVER_URL", "https://testops.katalon.io"));
            txtTestOpsUsername.setText(pluginStore.getString("TESTOPS_USERNAME", ""));
            // The API key is stored under the TESTOPS_PASSWORD key, the same key performOk writes
            // it to.
            txtTestOpsAPIKey.setText(pluginStore.getString("TESTOPS_PASSWORD", ""));
            txtRepositoryName.setText(pluginStore.getString("REPOSITORY_NAME", ""));
            txtRepositoryDescription.setText(pluginStore.getString("REPOSITORY_DESCRIPTION", ""));
            txtFilePath.setText(pluginStore.getString("BROWSE_PROJECT_FILE", "Select a project ZIP file"));
        } catch (ResourceException e) {
            // Fields set before the exception keep their loaded values and the rest stay empty; an
            // unselected checkbox then disables the fields.
            MessageDialog.openWarning(getShell(), "Warning", "Failed to load preferences.");
        }
    }

    /**
     * Only the listed controls change; the checkbox, the Browse button and the link stay usable,
     * so a path can still be chosen while the fields are disabled.
     */
    private void toggleIntegrationFields(boolean isEnabled) {
        // Enable or disable related controls
        txtTestOpsServerUrl.setEnabled(isEnabled);
        txtTestOpsUsername.setEnabled(isEnabled);
        txtTestOpsAPIKey.setEnabled(isEnabled);
        txtRepositoryName.setEnabled(isEnabled);
        txtRepositoryDescription.setEnabled(isEnabled);
        btnTriggerFunction.setEnabled(isEnabled);
        txtFilePath.setEnabled(isEnabled);
    }

    /**
     * Saves the checkbox and all six fields and returns false when the store fails, which keeps
     * the preference dialog open.
     */
    @Override
    public boolean performOk() {
        try {
            PluginPreference pluginStore = getPluginStore();
            pluginStore.setBoolean(ProjectUploadConstants.PREF_IS_INTEGRATION_ENABLED, chckEnableIntegration.getSelection());
            pluginStore.setString("TESTOPS_SERVER_URL", txtTestOpsServerUrl.getText());
            pluginStore.setString("TESTOPS_USERNAME", txtTestOpsUsername.getText());
            pluginStore.setString("TESTOPS_PASSWORD", txtTestOpsAPIKey.getText());
            pluginStore.setString("REPOSITORY_NAME", txtRepositoryName.getText());
            pluginStore.setString("REPOSITORY_DESCRIPTION", txtRepositoryDescription.getText());
            pluginStore.setString("BROWSE_PROJECT_FILE", txtFilePath.getText());
            // Nothing is kept until save runs; a ResourceException from any setter or from save
            // reaches the catch and returns false.
            pluginStore.save();
            return true;
        } catch (ResourceException e) {
            MessageDialog.openWarning(getShell(), "Warning", "Failed to save preferences.");
            return false;
        }
    }
}
