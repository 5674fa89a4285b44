package com.obbebex.ite.model.common.api.document;

import com.obbebex.ite.model.common.api.IteTreeItem;
import com.obbebex.ite.model.common.api.NameProvider;
import com.obbebex.ite.model.common.api.attributes.AttributeProvider;
import com.obbebex.ite.model.common.api.file.AttachedFileHierarchy;
import com.obbebex.ite.model.common.api.service.IdProvider;
import com.obbebex.ite.model.user.api.User;

/**
 * A document of a project: a tree of chapters and items that one user can lock for editing.
 */
public interface Document extends IteTreeItem, NameProvider, IdProvider, AttributeProvider {

	/**
	 * Only one user can hold the lock; getUserWhoLocked names that user, or gives null when the
	 * document is unlocked.
	 */
	boolean isLocked();

	/**
	 * Returns the user holding the lock, or null.
	 */
	User getUserWhoLocked();

	VersioningState getVersioningState();

	AttachedFileHierarchy getAttachedFiles();
}
