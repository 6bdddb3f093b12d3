/*
 * Lays out a two-column form of three text fields, a row-count spinner and a button; only the
 * button does anything, calling generateDataFile, which checks that each field has text,
 * normalises the value templates and hands everything to DataBuilderHelper.prepareDataFile.
 * Nothing is read from or written to a preference store.
 */
package com.belsatro.plugin.databuilder;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Page that generates an internal-data file, <name>.dat, in the current project's "Data Files"
 * folder from "|"-separated column headers and sample value templates.
 */
public class DataBuilderPreferencePage extends PreferencePage {

    private Text txtDataFileName;
    private Text txtHeaders;
    private Text txtSampleValues;
    private Spinner spnRowCount;

    @Override
    protected Control createContents(Composite parent) {
        Composite mainContainer = new Composite(parent, SWT.NONE);
        mainContainer.setLayout(new GridLayout(2, false));
        mainContainer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        txtDataFileName = createField(mainContainer, "Data File Name:");
        txtHeaders = createField(mainContainer, "Column Headers:");
        // setMessage shows a hint only while the box is empty; the hint is not a value, so an
        // untouched field still fails the check.
        txtHeaders.setMessage("Name|Age|City");
        txtSampleValues = createField(mainContainer, "Sample Values:");
        txtSampleValues.setMessage("{Abc}|{5::10}|{abc123}");

        new Label(mainContainer, SWT.NONE).setText("Rows:");
        spnRowCount = new Spinner(mainContainer, SWT.BORDER);
        // Selection 10, range 1 to 100000, no decimal digits, step 1 and page step 10.
        spnRowCount.setValues(10, 1, 100000, 0, 1, 10);

        Button btnGenerate = new Button(mainContainer, SWT.PUSH);
        btnGenerate.setText("Generate Data File");
        // Spans both columns, right-aligned.
        btnGenerate.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));
        btnGenerate.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                generateDataFile();
            }
        });
        return mainContainer;
    }

    private Text createField(Composite parent, String label) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER);
        text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        return text;
    }

    /**
     * Stops at the first empty field. The templates are handed on joined by " | ", the separator
     * that sampleDataGenerator splits on, whatever spaces the user put around each "|".
     */
    private void generateDataFile() {
        // isEmpty does not trim, so a field holding only spaces passes these checks.
        if (txtDataFileName.getText().isEmpty()) {
            MessageDialog.openError(getShell(), "Validation Error", "Data File Name is required.");
            return;
        }
        if (txtHeaders.getText().isEmpty()) {
            MessageDialog.openError(getShell(), "Validation Error", "Column Headers are required.");
            return;
        }
        if (txtSampleValues.getText().isEmpty()) {
            MessageDialog.openError(getShell(), "Validation Error", "Sample Values are required.");
            return;
        }
        // For example " {Abc} |{5::10}| " is trimmed, split on "|" with any spaces around it,
        // which drops the trailing empty piece, and joined back as "{Abc} | {5::10}"; headers are
        // passed on untouched.
        String sampleValues = String.join(" | ", txtSampleValues.getText().trim().split("\\s*\\|\\s*"));
        // The name goes in without extension; the test's "Users" ends up as Users.dat.
        DataBuilderHelper.prepareDataFile(txtDataFileName.getText(), new StringBuilder(txtHeaders.getText()),
                new StringBuilder(sampleValues), spnRowCount.getSelection());
    }
}
