/*
 * Callback contract that receives a file-system watch event's kind and the affected file.
 */
package com.belsatro.plugin.smart_xpath.helpers;

import java.io.File;
import java.nio.file.WatchEvent;

public interface IWatchListener {
	void call(WatchEvent.Kind<?> event, File file);
}
