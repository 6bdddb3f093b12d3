// Test helper shared by the parts' page tests: drives SWT widgets on the test thread, answers the
// dialogs that they open and pumps events until a condition holds.
package com.belsatro.stubs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public final class PageDriver {
	public static final Display DISPLAY = Display.getDefault();

	private PageDriver() {
	}

	/** Creates the page's controls in a new shell. */
	public static <T extends PreferencePage> T open(T page) {
		page.createControl(new Shell(DISPLAY));
		return page;
	}

	public static void close(PreferencePage page) {
		page.getShell().dispose();
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		for (Class<?> type = owner.getClass();; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				if (type.getSuperclass() == null) {
					throw e;
				}
			}
		}
	}

	public static void click(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Runs the action, then pumps events until the condition holds or 30 seconds pass; the closer's
	 * timer wakes the loop at least every 50 ms. Each dialog
	 * that opens meanwhile is closed and given back as "title: message", or for a preference
	 * dialog as "title: the selected page's class".
	 */
	public static List<String> run(Runnable action, BooleanSupplier until) {
		List<String> dialogs = new ArrayList<>();
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : DISPLAY.getShells()) {
					if (!shell.isDisposed() && shell.getData() instanceof Window window
							&& (window instanceof IconAndMessageDialog || window instanceof PreferenceDialog)) {
						dialogs.add(shell.getText() + ": " + describe(window));
						window.close();
					}
				}
				DISPLAY.timerExec(50, this);
			}
		};
		DISPLAY.timerExec(50, closer);
		try {
			action.run();
			long end = System.currentTimeMillis() + 30_000;
			while (!until.getAsBoolean() && System.currentTimeMillis() < end) {
				if (!DISPLAY.readAndDispatch()) {
					DISPLAY.sleep();
				}
			}
		} finally {
			DISPLAY.timerExec(-1, closer);
		}
		return dialogs;
	}

	private static String describe(Window window) {
		if (window instanceof PreferenceDialog dialog) {
			return dialog.getSelectedPage().getClass().getSimpleName();
		}
		try {
			Field message = IconAndMessageDialog.class.getDeclaredField("message");
			message.setAccessible(true);
			return (String) message.get(window);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
