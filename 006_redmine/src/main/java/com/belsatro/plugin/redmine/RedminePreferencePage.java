/*
 * Builds a JFace preference page where the user switches Redmine reporting on or off, enters a
 * server URL, access key and version, and picks a project, assignee, tracker, priority, deadline,
 * four issue statuses and several report options. createContents lays out the SWT widgets,
 * attaches listeners in handleControlModifyEventListeners, then fills the widgets from the plugin
 * preference store in initializeInput. Test Connection starts a worker thread that hands all
 * widget and Redmine work back to the UI thread through syncExec. RedmineUtil.createRedmineManager
 * sets up state that the later argument-less fetches rely on, so the project fetch, which creates
 * it, comes before the priority and status fetches. performOk writes every widget back, storing
 * each entity combo as its selected value plus a '#'-joined list of all items, which
 * loadComboViewerData rebuilds through the model class's List constructor.
 */
package com.belsatro.plugin.redmine;

import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.platform.api.ui.UISynchronizeService;
import com.belsatro.plugin.redmine.model.RedmineIssuePriority;
import com.belsatro.plugin.redmine.model.RedmineIssueStatus;
import com.belsatro.plugin.redmine.model.RedmineMembership;
import com.belsatro.plugin.redmine.model.RedmineProject;
import com.belsatro.plugin.redmine.model.RedmineTracker;
import com.belsatro.plugin.redmine.util.RedmineUtil;
import com.taskadapter.redmineapi.bean.IssuePriority;
import com.taskadapter.redmineapi.bean.IssueStatus;
import com.taskadapter.redmineapi.bean.Membership;
import com.taskadapter.redmineapi.bean.Project;
import com.taskadapter.redmineapi.bean.Tracker;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

/**
 * Every widget is kept in a field so that the listeners, performOk and initializeInput, which all
 * run after createContents, can reach it.
 */
public class RedminePreferencePage extends PreferencePage implements RedmineComponent {
	private Composite container;
	private Button checkUsingRedmine;

	private Group grpAuthientication;
	private Text textRedmineUrl;
	private Text textAccessKey;
	private Text textVersion;
	private Button btnTestConnection;
	private Label lblConnectionStatus;

	private Group grpReport;

	private DateTime calDeadline;
	private Button checkAutoSumitTestResult;
	private Button checkSubmitTSCSummary;
	private Button checkSubmitTSSummary;
	private Button checkAttachScreenshot;
	private Button checkUpdateAuth;
	private Composite compAuth;
	/**
	 * Worker for the latest connection test; each click replaces it, and the button stays disabled
	 * until that worker's finally block re-enables it, so the UI cannot start two overlapping
	 * tests.
	 */
	private Thread thread;
	private Label lblPriority;
	private Button checkAttachVideo;
	private Composite compoStatus;
	private Label lblNew;
	private Label lblReopen;
	private Label lblResolved;
	private Label lblClosed;
	private Label lblStatus;
	/**
	 * Each entity viewer is an anonymous subclass that supplies two preference keys and a model
	 * class: one key holds the selection, the other the full item list, and the class is
	 * instantiated reflectively when the list is reloaded.
	 */
	private RedmineEntityComboViewer comboViewerProject;
	private RedmineEntityComboViewer comboViewerAssignee;
	private RedmineEntityComboViewer comboViewerTracker;
	private RedmineEntityComboViewer comboViewerPriority;
	private RedmineEntityComboViewer comboViewerNEW;
	private RedmineEntityComboViewer comboViewerREOPEN;
	private RedmineEntityComboViewer comboViewerRESOLVED;
	private RedmineEntityComboViewer comboViewerCLOSED;
	private ControlDecoration statusHelp;
	private Label lblServerLog;
	private Text textExecutor;
	private Button btnExecutor;
	private ControlDecoration serverLogHelp;
	private Text textSaveLocation;
	private Button btnSaveLocation;
	private Text textFilename;
	private Button btnCheckUpdateFilename;
	private ControlDecoration controlDecoration;
	private Button btnCheckAttachServerLog;
	private Composite compositeParamerters;
	private Label lblStartTime;
	private Label lblParameters;
	private Label lblEndTime;
	private Button btnAddEndTime;
	private Button btnAddStartTime;
	private CCombo comboStartTime;
	private CCombo comboEndTime;

	/**
	 * Create the preference page.
	 */
	public RedminePreferencePage() {
	}

	/**
	 * Create contents of the preference page.
	 */
	@Override
	protected Control createContents(Composite parent) {
		// Single-column root, so the check box and the two groups below stack vertically.
		container = new Composite(parent, SWT.NONE);
		GridLayout gl_container = new GridLayout(1, false);
		gl_container.horizontalSpacing = 0;
		container.setLayout(gl_container);

		// Master switch. Its listener enables or disables both groups, and initializeInput fires
		// it once so the stored state is applied when the page opens.
		checkUsingRedmine = new Button(container, SWT.CHECK);
		checkUsingRedmine.setText("Using Redmine");
		GridData gd = new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1);
		gd.horizontalSpan = 1;
		checkUsingRedmine.setLayoutData(gd);

		grpAuthientication = new Group(container, SWT.NONE);
		// Two columns: the Update check and Test Connection go in the first, and an empty label
		// and the status label go in the second.
		GridLayout gl_grpAuthientication = new GridLayout(2, false);
		gl_grpAuthientication.horizontalSpacing = 1;
		grpAuthientication.setLayout(gl_grpAuthientication);
		GridData gd_grpAuthientication = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 2);
		// These fixed hints set the group's preferred size, which the final pack of the shell
		// uses.
		gd_grpAuthientication.heightHint = 192;
		gd_grpAuthientication.widthHint = 860;
		grpAuthientication.setLayoutData(gd_grpAuthientication);
		grpAuthientication.setText("Authientication");

		checkUpdateAuth = new Button(grpAuthientication, SWT.CHECK);
		// Checked only until initializeInput overwrites it from the store.
		checkUpdateAuth.setSelection(true);
		checkUpdateAuth.setText("Update");
		new Label(grpAuthientication, SWT.NONE);

		compAuth = new Composite(grpAuthientication, SWT.NONE);
		compAuth.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		compAuth.setLayout(new GridLayout(2, false));
		// This GridData replaces the one set just above, so the span of 2 and these size hints are
		// what apply to compAuth.
		GridData gd_compAuth = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
		gd_compAuth.heightHint = 114;
		gd_compAuth.widthHint = 1085;
		compAuth.setLayoutData(gd_compAuth);

		Label lblRedmineUrl = new Label(compAuth, SWT.NONE);
		lblRedmineUrl.setText("Redmine URL(*)");

		textRedmineUrl = new Text(compAuth, SWT.BORDER);
		GridData gd_textRedmineUrl = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_textRedmineUrl.widthHint = 650;
		textRedmineUrl.setLayoutData(gd_textRedmineUrl);

		Label labelAccessKey = new Label(compAuth, SWT.NONE);
		labelAccessKey.setText("Access Key(*)");

		textAccessKey = new Text(compAuth, SWT.BORDER);
		GridData gd_textAccessKey = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_textAccessKey.widthHint = 650;
		textAccessKey.setLayoutData(gd_textAccessKey);

		Label labelVersion = new Label(compAuth, SWT.NONE);
		labelVersion.setText("Version");

		// Adds an info icon to the Version label and shows the text below on hover. resize needs
		// container to exist already, because it hooks disposal of the scaled image to container.
		controlDecoration = new ControlDecoration(labelVersion, SWT.RIGHT | SWT.BOTTOM);
		controlDecoration.setMarginWidth(5);
		controlDecoration.setImage(resize(
				SWTResourceManager.getImage(RedminePreferencePage.class, "/com/sun/java/swing/plaf/windows/icons/Inform.gif"),
				25, 25));
		controlDecoration.setDescriptionText("If unknown leave blank.");
		// No layout data is given, so this field gets the default grid size instead of the
		// 650-pixel width of the two fields above.
		textVersion = new Text(compAuth, SWT.BORDER);

		btnTestConnection = new Button(grpAuthientication, SWT.NONE);
		btnTestConnection.setText("Test Connection");
		btnTestConnection.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reads the three fields at click time, so the unsaved text is tested rather than
				// the stored settings.
				testRedmineConnection(textRedmineUrl.getText(), RedminePreferencePage.this.textAccessKey.getText(),
						RedminePreferencePage.this.textVersion.getText());
			}
		});

		lblConnectionStatus = new Label(grpAuthientication, SWT.NONE);
		GridData gd_lblConnectionStatus = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_lblConnectionStatus.widthHint = 534;
		gd_lblConnectionStatus.horizontalIndent = 10;
		lblConnectionStatus.setLayoutData(gd_lblConnectionStatus);

		grpReport = new Group(container, SWT.NONE);
		// Four columns, filled as label, combo, label, combo. The empty Labels added later fill
		// unused cells so the next controls start on a new row.
		GridLayout gl_grpReport = new GridLayout(4, false);
		grpReport.setLayout(gl_grpReport);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 1, 2);
		gridData.heightHint = 936;
		gridData.widthHint = 768;
		grpReport.setLayoutData(gridData);
		grpReport.setText("Report");

		Label labelProject = new Label(grpReport, SWT.NONE);
		labelProject.setText("Project(*)");
		// Stores its selection under redmine.project and all its items under redmine.project.list,
		// and rebuilds them as RedmineProject. The other viewers follow the same pattern with
		// their own keys.
		comboViewerProject = new RedmineEntityComboViewer(grpReport, SWT.NONE) {
			@Override
			public String getAllItemsKey() {
				return "redmine.project.list";
			}

			@Override
			public String getSelectedValueKey() {
				return "redmine.project";
			}

			@Override
			public Class<?> getModelClass() {
				return RedmineProject.class;
			}
		};
		// getCombo returns the Combo that the viewer created in its constructor; that creation
		// fixed its grid cell right after the Project label.
		Combo comboProject = comboViewerProject.getCombo();
		GridData gd_comboProject = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_comboProject.widthHint = 266;
		comboProject.setLayoutData(gd_comboProject);

		Label labelAssignee = new Label(grpReport, SWT.NONE);
		labelAssignee.setText("Assignee(*)");

		comboViewerAssignee = new RedmineEntityComboViewer(grpReport, SWT.NONE) {
			@Override
			public String getSelectedValueKey() {
				return "redmine.assignee";
			}

			@Override
			public String getAllItemsKey() {
				return "redmine.assignee.list";
			}

			@Override
			public Class<?> getModelClass() {
				return RedmineMembership.class;
			}
		};
		Combo comboAssignee = comboViewerAssignee.getCombo();
		GridData gd_comboAssignee = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_comboAssignee.widthHint = 266;
		comboAssignee.setLayoutData(gd_comboAssignee);

		Label labelDefaultType = new Label(grpReport, SWT.NONE);
		labelDefaultType.setText("Tracker(*)");

		comboViewerTracker = new RedmineEntityComboViewer(grpReport, SWT.NONE) {
			@Override
			public String getSelectedValueKey() {
				return "redmine.tracker";
			}

			@Override
			public String getAllItemsKey() {
				return "redmine.tracker.list";
			}

			@Override
			public Class<?> getModelClass() {
				return RedmineTracker.class;
			}
		};
		Combo comboTracker = comboViewerTracker.getCombo();
		comboTracker.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		lblPriority = new Label(grpReport, SWT.NONE);
		lblPriority.setText("Priority(*)");

		comboViewerPriority = new RedmineEntityComboViewer(grpReport, SWT.NONE) {
			@Override
			public String getSelectedValueKey() {
				return "redmine.priority";
			}

			@Override
			public String getAllItemsKey() {
				return "redmine.priority.list";
			}

			@Override
			public Class<?> getModelClass() {
				return RedmineIssuePriority.class;
			}
		};
		Combo comboPriority = comboViewerPriority.getCombo();
		GridData gd_comboPriority = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_comboPriority.widthHint = 266;
		comboPriority.setLayoutData(gd_comboPriority);

		Label lblDeadline = new Label(grpReport, SWT.NONE);
		lblDeadline.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblDeadline.setText("Deadline(*)");

		// Calendar widget. performOk saves its year, zero-based month and day as one slash-joined
		// string.
		calDeadline = new DateTime(grpReport, SWT.CALENDAR | SWT.SHORT);
		GridData gd_calDeadline = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_calDeadline.heightHint = 147;
		calDeadline.setLayoutData(gd_calDeadline);
		// These two fillers complete the four-column row after the Deadline label and the
		// calendar.
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);

		compoStatus = new Composite(grpReport, SWT.NONE);
		GridLayout gl_compoStatus = new GridLayout(5, false);
		gl_compoStatus.horizontalSpacing = 15;
		compoStatus.setLayout(gl_compoStatus);
		// Spans all four report columns. Inside its own five columns, the Status label is followed
		// by the NEW and RE-OPEN pairs, and the next row holds the RESOLVED and CLOSED pairs.
		GridData gd_compoStatus = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
		gd_compoStatus.widthHint = 711;
		gd_compoStatus.heightHint = 80;
		compoStatus.setLayoutData(gd_compoStatus);

		lblStatus = new Label(compoStatus, SWT.NONE);
		lblStatus.setText("Status(*) ");

		statusHelp = new ControlDecoration(lblStatus, SWT.RIGHT | SWT.BOTTOM);
		statusHelp.setImage(resize(
				SWTResourceManager.getImage(RedminePreferencePage.class, "/com/sun/java/swing/plaf/windows/icons/Inform.gif"),
				25, 25));
		statusHelp.setDescriptionText(
				"Status of issue will be updated automatically.\r\nPlease set display names of basic statuses in Redmine.");

		lblNew = new Label(compoStatus, SWT.NONE);
		GridData gd_lblNew = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblNew.horizontalIndent = 10;
		lblNew.setLayoutData(gd_lblNew);
		lblNew.setText("NEW");

		comboViewerNEW = new RedmineEntityComboViewer(compoStatus, SWT.NONE) {
			@Override
			public String getSelectedValueKey() {
				return "redmine.status.new";
			}

			@Override
			public String getAllItemsKey() {
				return "redmine.status.new.list";
			}

			@Override
			public Class<?> getModelClass() {
				return RedmineIssueStatus.class;
			}
		};
		Combo comboNew = comboViewerNEW.getCombo();
		comboNew.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		lblReopen = new Label(compoStatus, SWT.NONE);
		lblReopen.setText("RE-OPEN");

		comboViewerREOPEN = new RedmineEntityComboViewer(compoStatus, SWT.NONE) {
			@Override
			public String getSelectedValueKey() {
				return "redmine.status.reopen";
			}

			@Override
			public String getAllItemsKey() {
				return "redmine.status.reopen.list";
			}

			@Override
			public Class<?> getModelClass() {
				return RedmineIssueStatus.class;
			}
		};
		Combo comboReopen = comboViewerREOPEN.getCombo();
		comboReopen.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		// This empty cell sits under the Status label, so RESOLVED lines up beneath NEW.
		new Label(compoStatus, SWT.NONE);

		lblResolved = new Label(compoStatus, SWT.NONE);
		GridData gd_lblResolved = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblResolved.horizontalIndent = 10;
		lblResolved.setLayoutData(gd_lblResolved);
		lblResolved.setText("RESOLVED");

		comboViewerRESOLVED = new RedmineEntityComboViewer(compoStatus, SWT.NONE) {
			@Override
			public String getSelectedValueKey() {
				return "redmine.status.resolved";
			}

			@Override
			public String getAllItemsKey() {
				return "redmine.status.resolved.list";
			}

			@Override
			public Class<?> getModelClass() {
				return RedmineIssueStatus.class;
			}
		};
		Combo comboResolved = comboViewerRESOLVED.getCombo();
		comboResolved.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		lblClosed = new Label(compoStatus, SWT.NONE);
		lblClosed.setText("CLOSED");

		comboViewerCLOSED = new RedmineEntityComboViewer(compoStatus, SWT.NONE) {
			@Override
			public String getSelectedValueKey() {
				return "redmine.status.closed";
			}

			@Override
			public String getAllItemsKey() {
				return "redmine.status.closed.list";
			}

			@Override
			public Class<?> getModelClass() {
				return RedmineIssueStatus.class;
			}
		};
		// These fillers land after the CLOSED combo, because the combo's cell comes from when the
		// viewer was constructed, not from the later getCombo call. Together with the filler
		// further down they make a third row of five empty cells.
		new Label(compoStatus, SWT.NONE);
		new Label(compoStatus, SWT.NONE);
		new Label(compoStatus, SWT.NONE);
		new Label(compoStatus, SWT.NONE);
		Combo comboClosed = comboViewerCLOSED.getCombo();
		comboClosed.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		new Label(compoStatus, SWT.NONE);
		// Four fillers make an empty row after the status block, which spans all four columns.
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);

		checkAutoSumitTestResult = new Button(grpReport, SWT.CHECK);
		// Each option check box spans all four columns, so there is one per row.
		checkAutoSumitTestResult.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));
		checkAutoSumitTestResult.setText("Auto submit issue when execution failed");

		checkSubmitTSCSummary = new Button(grpReport, SWT.CHECK);
		checkSubmitTSCSummary.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));
		checkSubmitTSCSummary.setText("Submit test suite collection summary");

		checkSubmitTSSummary = new Button(grpReport, SWT.CHECK);
		checkSubmitTSSummary.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));
		checkSubmitTSSummary.setText("Submit test suite summary");

		checkAttachScreenshot = new Button(grpReport, SWT.CHECK);
		checkAttachScreenshot.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));
		checkAttachScreenshot.setText("Attach screenshot to issue when execution failed");

		checkAttachVideo = new Button(grpReport, SWT.CHECK);
		checkAttachVideo.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 4, 1));
		checkAttachVideo.setText("Attach video to issue when execution failed");

		btnCheckAttachServerLog = new Button(grpReport, SWT.CHECK);
		GridData gd_btnCheckAttachServerLog = new GridData(SWT.LEFT, SWT.CENTER, false, false, 4, 1);
		// With exclude set, GridLayout gives this control no cell and no size. The same flag is
		// set on every server-log control below, so only the filler labels take cells in those
		// rows.
		gd_btnCheckAttachServerLog.exclude = true;
		btnCheckAttachServerLog.setLayoutData(gd_btnCheckAttachServerLog);
		btnCheckAttachServerLog.setText("Attach server log to issue when execution failed");
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);

		lblServerLog = new Label(grpReport, SWT.NONE);
		GridData gd_lblServerLog = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblServerLog.exclude = true;
		lblServerLog.setLayoutData(gd_lblServerLog);
		lblServerLog.setText("Server Log");

		serverLogHelp = new ControlDecoration(lblServerLog, SWT.RIGHT | SWT.BOTTOM);
		serverLogHelp.setImage(resize(
				SWTResourceManager.getImage(RedminePreferencePage.class, "/com/sun/java/swing/plaf/windows/icons/Warn.gif"),
				25, 25));
		serverLogHelp.setDescriptionText(
				"Server log can be attached to issue automatically.\r\nPlease select executable file to export log, save location and enter file name pattern.");

		textExecutor = new Text(grpReport, SWT.BORDER);
		// Not editable; its text is set only by the Executable File dialog listener.
		textExecutor.setEditable(false);
		GridData gd_textExecutor = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_textExecutor.exclude = true;
		gd_textExecutor.horizontalIndent = 20;
		textExecutor.setLayoutData(gd_textExecutor);

		btnExecutor = new Button(grpReport, SWT.NONE);
		GridData gd_btnExecutor = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnExecutor.exclude = true;
		btnExecutor.setLayoutData(gd_btnExecutor);
		btnExecutor.setText("Executable File");
		new Label(grpReport, SWT.NONE);

		compositeParamerters = new Composite(grpReport, SWT.NONE);
		compositeParamerters.setLayout(new GridLayout(3, false));
		GridData gd_compositeParamerters = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_compositeParamerters.exclude = true;
		gd_compositeParamerters.horizontalIndent = 20;
		gd_compositeParamerters.widthHint = 311;
		compositeParamerters.setLayoutData(gd_compositeParamerters);

		lblParameters = new Label(compositeParamerters, SWT.NONE);
		lblParameters.setText("Parameters:");
		new Label(compositeParamerters, SWT.NONE);
		new Label(compositeParamerters, SWT.NONE);

		lblStartTime = new Label(compositeParamerters, SWT.NONE);
		lblStartTime.setText("[StartTime]");

		comboStartTime = new CCombo(compositeParamerters, SWT.BORDER);
		comboStartTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		btnAddStartTime = new Button(compositeParamerters, SWT.NONE);
		btnAddStartTime.setText("+");

		lblEndTime = new Label(compositeParamerters, SWT.NONE);
		lblEndTime.setText("[EndTime]");

		comboEndTime = new CCombo(compositeParamerters, SWT.BORDER);
		comboEndTime.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

		btnAddEndTime = new Button(compositeParamerters, SWT.NONE);
		btnAddEndTime.setText("+");
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);

		textSaveLocation = new Text(grpReport, SWT.BORDER);
		textSaveLocation.setEditable(false);
		GridData gd_textSaveLocation = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_textSaveLocation.exclude = true;
		gd_textSaveLocation.horizontalIndent = 20;
		textSaveLocation.setLayoutData(gd_textSaveLocation);

		btnSaveLocation = new Button(grpReport, SWT.NONE);
		GridData gd_btnSaveLocation = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnSaveLocation.exclude = true;
		btnSaveLocation.setLayoutData(gd_btnSaveLocation);
		btnSaveLocation.setText("Save Location");
		new Label(grpReport, SWT.NONE);

		textFilename = new Text(grpReport, SWT.BORDER);
		// Hint text shown while the field is empty. It is not a default value, and getText does
		// not return it.
		textFilename.setMessage("Fullname(execution.log) or Pattern(Regex) of output ...");
		GridData gd_textFilename = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_textFilename.exclude = true;
		gd_textFilename.horizontalIndent = 20;
		textFilename.setLayoutData(gd_textFilename);

		btnCheckUpdateFilename = new Button(grpReport, SWT.CHECK);
		GridData gd_btnCheckUpdateFilename = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_btnCheckUpdateFilename.exclude = true;
		btnCheckUpdateFilename.setLayoutData(gd_btnCheckUpdateFilename);
		btnCheckUpdateFilename.setText("Update");
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		new Label(grpReport, SWT.NONE);
		// Listeners are attached before initializeInput so that its notifyListeners calls reach
		// them and apply the stored enabled and editable states.
		handleControlModifyEventListeners();

		initializeInput();

		// pack sizes the parent and then the whole shell to the preferred sizes set by the hints
		// above.
		parent.pack();
		parent.getShell().pack();

		return container;
	}

	private void testRedmineConnection(String redmineUrl, String accessKey, String version) {
		// Disabled first so another click cannot start a second worker while this one runs.
		btnTestConnection.setEnabled(false);
		lblConnectionStatus.setForeground(lblConnectionStatus.getDisplay().getSystemColor(SWT.COLOR_BLACK));
		lblConnectionStatus.setText("Connecting...");
		// The worker only dispatches to the UI thread. The runnable runs there, so the Redmine
		// requests made inside the update methods also run on the UI thread, and the page waits
		// for them.
		thread = new Thread(() -> {
			try {
				// The update methods catch and print their own exceptions. The label shows
				// success unless the project list, the first request, could not be fetched.
				syncExec(() -> {

					lblConnectionStatus.setForeground(lblConnectionStatus.getDisplay().getSystemColor(SWT.COLOR_DARK_GREEN));
					lblConnectionStatus.setText("Connection success");
					updateProjectCombo(redmineUrl, accessKey, version);
					updatePriorityCombo();
					updateStatusCombo();
				});
			} catch (Exception e) {
				e.printStackTrace(System.err);
				// Shows the red failure text with the exception message. defaultString turns a
				// null message into an empty reason.
				syncExec(() -> {
					lblConnectionStatus.setForeground(lblConnectionStatus.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
					lblConnectionStatus.setText("Connection failed. Reason: " + StringUtils.defaultString(e.getMessage()));
				});
			} finally {
				// Re-enables the button after success or failure. If the page has been disposed by
				// then, syncExec skips this.
				syncExec(() -> {
					btnTestConnection.setEnabled(true);
				});
			}
		});
		thread.start();
	}

	/**
	 * Creates the Redmine manager from the given field values, because the priority and status
	 * fetches that follow rely on it. Each Project is then mapped to a RedmineProject of id,
	 * identifier and name. Any failure turns the status label red with its message, overriding the
	 * success text set just before.
	 */
	private void updateProjectCombo(String redmineUrl, String accessKey, String version) {
		try {
			RedmineUtil.createRedmineManager(redmineUrl, accessKey, version);
			List<Project> projects = RedmineUtil.getRelatedProjects();
			List<RedmineProject> projectList = new ArrayList<>();
			for (Project prj : projects) {
				projectList.add(new RedmineProject(prj.getId(), prj.getIdentifier(), prj.getName()));
			}

			updateComboViewer(comboViewerProject, projectList);

		} catch (Exception e) {
			e.printStackTrace();
			lblConnectionStatus.setForeground(lblConnectionStatus.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
			lblConnectionStatus.setText("Connection failed. Reason: " + StringUtils.defaultString(e.getMessage()));
		}
	}

	/**
	 * Reuses the manager if one exists, otherwise builds one from the current field text. So a
	 * project picked from the stored list before any connection test still triggers a member
	 * fetch. Errors are only printed, and the assignee combo is left unchanged when the fetch
	 * throws.
	 */
	private void updateAssigneeCombo(String projectName) {
		try {
			if (!RedmineUtil.isRedmineManagerCreated()) {
				RedmineUtil.createRedmineManager(textRedmineUrl.getText(), textAccessKey.getText(), textVersion.getText());
			}
			List<Membership> members = RedmineUtil.getRelatedMember(projectName);
			List<RedmineMembership> memberList = new ArrayList<>();
			for (Membership mbr : members) {
				memberList.add(new RedmineMembership(mbr.getUserId(), mbr.getUserName()));
			}
			updateComboViewer(comboViewerAssignee, memberList);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles the manager the same way as updateAssigneeCombo. Each Tracker becomes a
	 * RedmineTracker of id and name, and errors are printed with the combo left as it was.
	 */
	private void updateIssueTrackerCombo(String projectName) {
		try {
			if (!RedmineUtil.isRedmineManagerCreated()) {
				RedmineUtil.createRedmineManager(textRedmineUrl.getText(), textAccessKey.getText(), textVersion.getText());
			}
			Collection<Tracker> trackers = RedmineUtil.getTrackers(projectName);

			List<RedmineTracker> trackerList = new ArrayList<>();
			for (Tracker tracker : trackers) {
				trackerList.add(new RedmineTracker(tracker.getId(), tracker.getName()));
			}
			updateComboViewer(comboViewerTracker, trackerList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls RedmineUtil without checking that a manager exists, so it depends on
	 * updateProjectCombo having created one first, as testRedmineConnection orders the calls.
	 */
	private void updatePriorityCombo() {
		try {
			List<IssuePriority> priorities = RedmineUtil.getPriorities();
			List<RedmineIssuePriority> priorityList = new ArrayList<>();
			for (IssuePriority pri : priorities) {
				priorityList.add(new RedmineIssuePriority(pri.getId(), pri.getName()));
			}
			updateComboViewer(comboViewerPriority, priorityList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One fetched status list fills all four status viewers. Each viewer keeps its own selection
	 * if that status is still present, otherwise it falls back to the first entry.
	 */
	private void updateStatusCombo() {
		try {
			List<IssueStatus> statuses = RedmineUtil.getStatus();
			List<RedmineIssueStatus> statusList = new ArrayList<>();
			for (IssueStatus status : statuses) {
				statusList.add(new RedmineIssueStatus(status.getId(), status.getName()));
			}
			updateComboViewer(comboViewerNEW, statusList);
			updateComboViewer(comboViewerREOPEN, statusList);
			updateComboViewer(comboViewerRESOLVED, statusList);
			updateComboViewer(comboViewerCLOSED, statusList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refills a viewer while keeping the user's choice. The selected element is read before
	 * removeAll, then each new item is compared with it by equals. Example: old selection B and
	 * new list [A, B, C]; B is reached while index is still 0, so selectedIndex becomes 1 and B is
	 * reselected. When duplicates exist, the last match wins.
	 */
	private void updateComboViewer(ComboViewer comboViewer, List dataList) {
		Object currentSelectedVaue = "";

		Combo combo = comboViewer.getCombo();
		int curentSelectedIndex = combo.getSelectionIndex();
		if (curentSelectedIndex >= 0) {
			currentSelectedVaue = comboViewer.getElementAt(curentSelectedIndex);
		}

		combo.removeAll();
		boolean existed = false;
		int index = -1;
		int selectedIndex = -1;
		for (Object item : dataList) {
			if (item.equals(currentSelectedVaue)) {
				existed = true;
				// Computed before index is incremented, so it equals this item's position in the
				// list.
				selectedIndex = index + 1;
			}
			index += 1;
			comboViewer.add(item);
		}
		if (existed) {
			combo.select(selectedIndex);
		} else {
			// Select first item and notify listeners
			combo.select(0);
			// Sends an SWT.Selection event so that listeners on the combo react as if the user had
			// made the choice. On an empty list, select(0) is out of range and SWT ignores it, but
			// the event is still sent.
			combo.notifyListeners(SWT.Selection, new Event());

		}
	}

	/**
	 * Plain-Combo twin of updateComboViewer that matches by item text, with the same index
	 * arithmetic and the same fallback to the first item plus an event.
	 */
	private void updateComboData(Combo combo, List<String> dataList) {
		String currentSelectedVaue = "";

		int curentSelectedIndex = combo.getSelectionIndex();
		if (curentSelectedIndex >= 0) {
			currentSelectedVaue = combo.getItem(curentSelectedIndex);
		}

		combo.removeAll();
		boolean existed = false;
		int index = -1;
		int selectedIndex = -1;
		for (String item : dataList) {
			if (item.equals(currentSelectedVaue)) {
				existed = true;
				selectedIndex = index + 1;
			}
			index += 1;
			combo.add(item);
		}
		if (existed) {
			combo.select(selectedIndex);
		} else {
			// Select first item and notify listeners
			combo.select(0);
			combo.notifyListeners(SWT.Selection, new Event());
		}
	}

	/**
	 * Opposite operation of asyncExec. Helps perform tasks sequentially and block
	 * threads until returning results.
	 */
	void syncExec(Runnable runnable) {
		// Does nothing once the status label is disposed, so a worker that finishes after the page
		// closes touches no disposed widgets; its runnable is simply dropped.
		if (lblConnectionStatus != null &&
			!lblConnectionStatus.isDisposed()) {
		    ApplicationManager.getInstance()
		            .getUIServiceManager()
		            .getService(UISynchronizeService.class).syncExec(runnable);
		}
	}

	/**
	 * Returns a new Image built from scaled image data, disposed with the page; the source image is
	 * left unchanged.
	 */
	private Image resize(Image image, int scaledWidth, int scaledHeight) {
		Image scaled = new Image(Display.getCurrent(), image.getImageData().scaledTo(scaledWidth, scaledHeight));
		// Ties the scaled copy to the container's lifetime, so the three icons built in
		// createContents are freed along with the page.
		container.addDisposeListener(e -> scaled.dispose());
		return scaled;
	}

	/**
	 * Sets up the links between widgets. createContents calls it only after every field used here
	 * has been created.
	 */
	private void handleControlModifyEventListeners() {
		checkUsingRedmine.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Both groups follow the master switch. The check box itself sits in container,
				// outside the groups, so it stays usable.
				recursiveSetEnabled(grpAuthientication, checkUsingRedmine.getSelection());
				recursiveSetEnabled(grpReport, checkUsingRedmine.getSelection());

			}
		});

		checkUpdateAuth.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Only the Text fields inside compAuth change: URL, access key and version become
				// read-only when this is unchecked, while Test Connection stays clickable.
				recursiveSetEditable(compAuth, checkUpdateAuth.getSelection());

			}
		});

		comboViewerProject.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Combo combo = comboViewerProject.getCombo();
				// The assignee and tracker fetches receive the selected project's display text,
				// not the model object.
				String projectName = combo.getItem(combo.getSelectionIndex());
				updateAssigneeCombo(projectName);
				updateIssueTrackerCombo(projectName);
			}
		});

		btnExecutor.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The chosen path is built from the dialog's directory and file name; the return
				// value of open only tells a cancel (null) apart from a choice.
				FileDialog fileDialog = new FileDialog(getShell(), SWT.SINGLE);
				fileDialog.setFilterExtensions(new String[] { "*.bat", "*.sh", "*.*" });
				if (fileDialog.open() != null) {
					textExecutor.setText(fileDialog.getFilterPath() + File.separator + fileDialog.getFileName());
				}

			}
		});

		btnSaveLocation.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				DirectoryDialog dirDialog = new DirectoryDialog(getShell(), SWT.SINGLE);
				// After open returns non-null, getFilterPath holds the directory the user picked.
				if (dirDialog.open() != null) {
					textSaveLocation.setText(dirDialog.getFilterPath());
				}
			}
		});
	}

	/**
	 * Walks the control tree depth-first and sets every descendant, each one after its own
	 * subtree. A Composite passed in is not changed itself, only its children.
	 */
	public static void recursiveSetEnabled(Control ctrl, boolean enabled) {
		if (ctrl instanceof Composite) {
			Composite comp = (Composite) ctrl;
			for (Control c : comp.getChildren()) {
				recursiveSetEnabled(c, enabled);
				c.setEnabled(enabled);
			}
		} else {
			ctrl.setEnabled(enabled);
		}
	}

	/**
	 * Only Text widgets change. Combos, buttons and calendars keep their state, and Composites are
	 * only traversed.
	 */
	public static void recursiveSetEditable(Control ctrl, boolean editable) {
		if (ctrl instanceof Composite) {
			Composite comp = (Composite) ctrl;
			for (Control c : comp.getChildren()) {
				recursiveSetEditable(c, editable);
			}
		} else {
			if (ctrl instanceof Text) {
				((Text) ctrl).setEditable(editable);
			}
		}
	}

	/**
	 * Returning true lets the dialog close; returning false after the warning keeps it open. If
	 * the page was never shown, nothing is written and the stored values stay as they were.
	 */
	@Override
	public boolean performOk() {
		if (!isControlCreated()) {
			return true;
		}

		try {
			PluginPreference pluginStore = getPluginStore();

			// These key names must match the ones initializeInput reads, or the setting loads its
			// default instead.
			pluginStore.setBoolean("isRedmineEnabled", checkUsingRedmine.getSelection());
			pluginStore.setBoolean("isRedmineAuthUpdating", checkUpdateAuth.getSelection());
			pluginStore.setString("redmine.url", textRedmineUrl.getText());
			// The access key is stored only in the form RedmineUtil.encode returns, and
			// initializeInput reverses it with decode.
			pluginStore.setString("authentication.token", RedmineUtil.encode(textAccessKey.getText()));
			pluginStore.setString("redmine.version", textVersion.getText());

			saveComboviewerSetting(pluginStore, comboViewerProject);
			saveComboviewerSetting(pluginStore, comboViewerAssignee);
			saveComboviewerSetting(pluginStore, comboViewerTracker);
			saveComboviewerSetting(pluginStore, comboViewerPriority);

			saveComboviewerSetting(pluginStore, comboViewerNEW);
			saveComboviewerSetting(pluginStore, comboViewerREOPEN);
			saveComboviewerSetting(pluginStore, comboViewerRESOLVED);
			saveComboviewerSetting(pluginStore, comboViewerCLOSED);

			// DateTime months are zero-based, and the raw value is stored. initializeInput passes
			// it straight back to setDate, so the two stay consistent, but the stored month is
			// one less than the calendar month.
			pluginStore.setString("redmine.deadline",
					calDeadline.getYear() + "/" + calDeadline.getMonth() + "/" + calDeadline.getDay());

			pluginStore.setBoolean("redmine.auto.submit.issue", checkAutoSumitTestResult.getSelection());
			pluginStore.setBoolean("redmine.submit.test.suite.collection", checkSubmitTSCSummary.getSelection());
			pluginStore.setBoolean("redmine.submit.test.suite", checkSubmitTSSummary.getSelection());
			pluginStore.setBoolean("redmine.attach.screenshot", checkAttachScreenshot.getSelection());
			pluginStore.setBoolean("redmine.attach.video", checkAttachVideo.getSelection());

			// Nothing is kept until save is called. A ResourceException raised anywhere in this
			// block goes to the catch below.
			pluginStore.save();
			return true;
		} catch (ResourceException e) {
			MessageDialog.openWarning(getShell(), "Warning", "Unable to update Redmine Integration Settings.");
			return false;
		}

	}

	/**
	 * Writes two entries per viewer: the selected element's toString under the selection key, and
	 * every element's toString joined by '#' under the list key. Example: items P and Q with Q
	 * selected store Q and "P#Q". loadComboViewerData splits on '#' and then on commas, so a
	 * toString containing '#' would reload as two items.
	 */
	private void saveComboviewerSetting(PluginPreference pluginStore, RedmineEntityComboViewer comboviewer) {
		Combo combo = comboviewer.getCombo();
		// getElementAt(-1) when nothing is selected gives no element, and the stored selection is
		// then kept.
		Object selected = comboviewer.getElementAt(combo.getSelectionIndex());
		if (selected != null) {
			pluginStore.setString(comboviewer.getSelectedValueKey(), selected.toString());
		}
		StringBuilder values = new StringBuilder();
		// With zero items an empty list is stored, which loadComboViewerData treats as nothing to
		// load.
		int itemCount = combo.getItemCount();
		for (int index = 0; index < itemCount; index++) {
			if (index > 0) {
				values.append("#");
			}
			// Elements are read from the viewer, not from the combo's text, so the stored form is
			// each model object's toString.
			String item = comboviewer.getElementAt(index).toString();
			values.append(item);
		}
		pluginStore.setString(comboviewer.getAllItemsKey(), values.toString());
	}

	/**
	 * Comma-joined counterpart for plain combos, paired with loadComboData, which splits the same
	 * list.
	 */
	private void setComboSetting(PluginPreference pluginStore, String selectedValueKey, String itemsKey, Combo combo) {
		pluginStore.setString(selectedValueKey, combo.getItem(combo.getSelectionIndex()));
		int index = 0;
		StringBuilder values = new StringBuilder();
		for (String item : combo.getItems()) {
			if (index > 0) {
				values.append(",");
			}
			values.append(item);
			index += 1;
		}
		pluginStore.setString(itemsKey, values.toString());
	}

	/**
	 * Rebuilds a plain combo from the comma list. If the stored selection is not among the items,
	 * indexOf gives -1, SWT ignores select(-1), and the combo ends with no selection.
	 */
	private void loadComboData(PluginPreference pluginStore, String selectedValueKey, String itemsKey, Combo combo) {
		String[] items = pluginStore.getString(itemsKey, "").split(",");
		String selectedValue = pluginStore.getString(selectedValueKey, "");
		int selectedIndex = Arrays.asList(items).indexOf(selectedValue);
		for (String item : items) {
			combo.add(item);
		}
		combo.select(selectedIndex);
	}

	/**
	 * Restores a viewer without contacting Redmine. Items appear in stored order, and the stored
	 * selection is found by exact string match against the raw '#' pieces. select sends no
	 * selection event, so loading the project does not trigger member or tracker fetches. On any
	 * exception the items added so far stay and the error is printed.
	 */
	private void loadComboViewerData(PluginPreference pluginStore, RedmineEntityComboViewer comboviewer) {
		try {
			String itemString = pluginStore.getString(comboviewer.getAllItemsKey(), "");
			if (itemString.isEmpty()) {
				return;
			}
			String[] items = itemString.split("#");
			String selectedValue = pluginStore.getString(comboviewer.getSelectedValueKey(), "");
			int selectedIndex = Arrays.asList(items).indexOf(selectedValue);

			for (String item : items) {
				Class<?> modelClass = comboviewer.getModelClass();
				// Requires a public constructor taking a List on each model class. It receives the
				// comma-split parts of one stored item, so the model's toString and this
				// constructor must stay in step.
				Constructor<?> contructor = modelClass.getConstructor(List.class);
				Object instance = contructor.newInstance(Arrays.asList(item.split(",")));
				comboviewer.add(instance);
			}
			comboviewer.getCombo().select(selectedIndex);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called once from createContents after the listeners exist. A ResourceException from the
	 * store shows the warning and leaves the remaining widgets at their defaults.
	 */
	private void initializeInput() {

		try {
			PluginPreference pluginStore = getPluginStore();
			checkUsingRedmine.setSelection(pluginStore.getBoolean("isRedmineEnabled", false));
			// setSelection alone sends no event, so firing the listener here is what applies the
			// loaded switch to both groups.
			checkUsingRedmine.notifyListeners(SWT.Selection, new Event());

			checkUpdateAuth.setSelection(pluginStore.getBoolean("isRedmineAuthUpdating", false));
			// Fires the editable toggle in the same way, so a stored false makes the three
			// authentication fields read-only on open.
			checkUpdateAuth.notifyListeners(SWT.Selection, new Event());

			textRedmineUrl.setText(pluginStore.getString("redmine.url", ""));
			textAccessKey.setText(RedmineUtil.decode(pluginStore.getString("authentication.token", "")));
			textVersion.setText(pluginStore.getString("redmine.version", ""));

			loadComboViewerData(pluginStore, comboViewerProject);
			loadComboViewerData(pluginStore, comboViewerAssignee);
			loadComboViewerData(pluginStore, comboViewerTracker);
			loadComboViewerData(pluginStore, comboViewerPriority);

			loadComboViewerData(pluginStore, comboViewerNEW);
			loadComboViewerData(pluginStore, comboViewerREOPEN);
			loadComboViewerData(pluginStore, comboViewerRESOLVED);
			loadComboViewerData(pluginStore, comboViewerCLOSED);

			String deadline = pluginStore.getString("redmine.deadline", "");
			if (!deadline.isEmpty()) {
				// The parts are year, month and day in the order performOk joined them.
				String[] deadlineParts = deadline.split("/");
				if (deadlineParts.length > 0) {
					// Set at once, since each part alone may make an invalid date with the shown
					// one, such as April 31, which DateTime refuses.
					calDeadline.setDate(Integer.parseInt(deadlineParts[0]), Integer.parseInt(deadlineParts[1]),
							Integer.parseInt(deadlineParts[2]));
				}
			}

			pluginStore.getString("redmine.tags", "");

			checkAutoSumitTestResult.setSelection(pluginStore.getBoolean("redmine.auto.submit.issue", false));
			checkSubmitTSCSummary.setSelection(pluginStore.getBoolean("redmine.submit.test.suite.collection", false));
			checkSubmitTSSummary.setSelection(pluginStore.getBoolean("redmine.submit.test.suite", false));
			checkAttachScreenshot.setSelection(pluginStore.getBoolean("redmine.attach.screenshot", false));
			checkAttachVideo.setSelection(pluginStore.getBoolean("redmine.attach.video", false));
			// Lays out all descendants again, because texts and combo items changed after the
			// first layout.
			container.layout(true, true);
		} catch (ResourceException e) {
			MessageDialog.openWarning(getShell(), "Warning", "Unable to update Redmine Integration Settings.");
		}

	}
}
