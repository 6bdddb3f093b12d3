// Stand-in for the host platform: runs a task on the SWT display's thread and waits for it.
package com.belsatro.platform.api.ui;

import org.eclipse.swt.widgets.Display;

public class UISynchronizeService {
	public void syncExec(Runnable runnable) {
		Display.getDefault().syncExec(runnable);
	}
}
