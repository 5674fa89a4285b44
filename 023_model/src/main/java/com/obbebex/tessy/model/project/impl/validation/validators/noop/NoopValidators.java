/*
 * Maps each ProjectAction to the NoopValidator that decides whether that action would change
 * anything. Callers get a new instance on each call and must set its context, such as the
 * descriptor or configuration, before calling isNoop.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.noop;

import com.obbebex.tessy.model.project.api.ProjectAction;

import org.eclipse.core.runtime.Assert;

public final class NoopValidators {

   /**
    * The utility class has no instances, and the thrown error also stops reflective construction.
    */
   private NoopValidators() {
      throw new AssertionError();
   }

   public static NoopValidator createFor(ProjectAction action) {
      // A null action fails fast with an Eclipse assertion instead of reaching the switch.
      Assert.isNotNull(action, "action");

      switch (action) {
      case CLONE:
         return new CloneValidator();
      case CLOSE:
         return new CloseValidator();
      case CREATE:
         return new CreateValidator();
      case DELETE:
         return new DeleteValidator();
      case EDIT:
         return new EditValidator();
      case IMPORT:
         return new ImportValidator();
      case LIST:
         return new ListValidator();
      case OPEN:
         return new OpenValidator();
      case REMOVE:
         return new RemoveValidator();
      case SELECT:
         return new SelectValidator();
      case TOGGLE_TEMPLATE:
         return new ToggleTemplateValidator();
      case UPDATE:
         return new UpdateValidator();
      // Any action without its own case falls back to a validator that never reports a no-op.
      default:
         return new DefaultValidator();
      }
   }

}
