/*
 * Static helper, not instantiable, that tells whether a document is locked and the locking user
 * equals the current user taken from the UserService.
 */
package com.obbebex.ite.reqif.impl;

import com.obbebex.ite.common.util.NullSafeHelper;
import com.obbebex.ite.common.util.ServiceLookup;
import com.obbebex.ite.model.common.api.document.Document;
import com.obbebex.ite.model.user.api.User;
import com.obbebex.ite.model.user.api.UserService;

public class DocumentHelper {

	private DocumentHelper() {
	}

	public static boolean isLockedByCurrentUser(ServiceLookup serviceLookup, Document document) {
		// The service lookup only happens for a locked document. An unlocked document, or one
		// locked by another user, yields false.
		if (document.isLocked()) {
			UserService userService = serviceLookup.requireService(UserService.class);
			User currentUser = userService.getCurrentUser();
			if (NullSafeHelper.areEqual(currentUser, document.getUserWhoLocked())) {
				return true;
			}
		}
		return false;
	}

}
