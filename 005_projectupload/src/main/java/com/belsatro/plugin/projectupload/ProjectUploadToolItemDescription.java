/*
 * Describes a toolbar item that opens this plugin's preference page when clicked. The platform
 * reads iconUrl, toolItemId and name to show it, and isItemEnabled keeps it enabled at all times.
 * handleEvent looks up DialogActionService through ApplicationManager and opens the page whose id
 * is PREF_PAGE_ID.
 */
package com.belsatro.plugin.projectupload;

import com.belsatro.platform.api.extension.ToolItemDescription;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.platform.api.ui.DialogActionService;

public class ProjectUploadToolItemDescription implements ToolItemDescription {

	@Override
	public String iconUrl() {
		return "platform:/plugin/com.belsatro.katalon-studio-projectupload-testops-plugin/icons/gitlessupload_32x24.png";
	}

	@Override
	public void handleEvent() {
		DialogActionService diaService = ApplicationManager.getInstance().getUIServiceManager()
				.getService(DialogActionService.class);
		// This id must match the page id registered for the preference page.
		diaService.openPluginPreferencePage(ProjectUploadConstants.PREF_PAGE_ID);
	}

	@Override
	public boolean isItemEnabled() {
		return true;
	}

	@Override
	public String toolItemId() {
		return "com.belsatro.katalon-studio-projectupload-testops-plugin.gitlessUploadToolItem";
	}

	@Override
	public String name() {
		return "Gitless Upload";
	}

}
