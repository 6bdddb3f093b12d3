package com.belsatro.plugin.redmine;

import com.belsatro.plugin.redmine.model.RedmineEntity;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo of Redmine entities, each shown by its name. Each viewer names its own store keys and
 * the model class whose List constructor rebuilds its items from the store.
 */
public abstract class RedmineEntityComboViewer extends ComboViewer {

	public RedmineEntityComboViewer(Composite parent, int style) {
		super(parent, style);
		// Items must be RedmineEntity objects; any other element fails the cast in getText.
		setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((RedmineEntity) element).getName();
			}
		});
	}

	/** The key under which all items are stored, joined by "#". */
	public abstract String getAllItemsKey();

	/** The key under which the selected item is stored. */
	public abstract String getSelectedValueKey();

	/**
	 * Its List constructor turns one stored item's comma-split fields back into an entity.
	 */
	public abstract Class<?> getModelClass();
}
