// Stand-in for the host platform: its JFace preference dialog, holding a node per registered page.
package com.belsatro.platform.api.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Display;

import com.belsatro.platform.api.extension.PluginPreferencePage;

public class DialogActionService {
	private final List<PluginPreferencePage> pages = new ArrayList<>();

	public void addPreferencePage(PluginPreferencePage page) {
		pages.add(page);
	}

	/** Opens the dialog on the page with this id, or on the first page when no page has it. */
	public void openPluginPreferencePage(String pageId) {
		PreferenceManager manager = new PreferenceManager();
		for (PluginPreferencePage page : pages) {
			manager.addToRoot(new PreferenceNode(page.getPageId()) {
				@Override
				public void createPage() {
					try {
						PreferencePage preferencePage = page.getPreferencePageClass().getDeclaredConstructor().newInstance();
						preferencePage.setTitle(page.getName());
						setPage(preferencePage);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException("Unable to create the page " + page.getPageId(), e);
					}
				}

				@Override
				public String getLabelText() {
					return page.getName();
				}
			});
		}
		PreferenceDialog dialog = new PreferenceDialog(Display.getDefault().getActiveShell(), manager);
		dialog.setSelectedNode(pageId);
		dialog.open();
	}
}
