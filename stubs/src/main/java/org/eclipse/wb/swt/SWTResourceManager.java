// Stand-in for a UI designer's helper that no registry serves: loads an image resource of a class.
package org.eclipse.wb.swt;

import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	/** A resource that can't be found gives a blank 16x16 image, so that its page still opens. */
	public static Image getImage(Class<?> clazz, String path) {
		// Unlike WindowBuilder's helper, which caches images by class and path, this makes a new
		// Image on every call.
		try (InputStream stream = clazz.getResourceAsStream(path)) {
			if (stream != null) {
				return new Image(Display.getCurrent(), stream);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Image(Display.getCurrent(), 16, 16);
	}
}
