/*
 * Maps each ProjectStatus.Issue to the error validator that detects it. The one static factory
 * method, createFor, rejects a null issue, switches on the enum constant and returns a newly built
 * validator. Callers therefore get a separate instance on every call, and no state is shared
 * between calls. An issue without a case of its own falls through to DefaultValidator. The class
 * only holds this factory and cannot be instantiated.
 */
package com.obbebex.tessy.model.project.impl.validation.validators.error;

import com.obbebex.tessy.model.project.api.ProjectStatus;

import org.eclipse.core.runtime.Assert;

public final class ErrorValidators {

  /**
   * Private and throwing, so even a reflective call to the constructor fails instead of producing
   * an instance of this static-only holder.
   */
  private ErrorValidators() {
    throw new AssertionError();
  }

  /**
   * Returns a fresh validator owned by the caller; two calls for the same issue yield two distinct
   * objects.
   */
  public static ErrorValidator createFor( ProjectStatus.Issue issue ) {
    // Eclipse's Assert throws an AssertionFailedException naming "issue" here, before the switch,
    // where a null enum would otherwise fail with a NullPointerException.
    Assert.isNotNull( issue, "issue" );
    // Every branch assigns this, default included, which is what lets the return below compile
    // without an initial value.
    ErrorValidator result;
    // Each case ends in break; dropping one would let control fall into the next case and
    // overwrite the result with an unrelated validator.
    switch( issue ) {
    // general failures:
      case TESTAREA_HAS_NO_WRITE_PERMISSIONS:
        result = new TestAreaHasNoWritePermissionsValidator();
        break;
      case VOLUME_NOT_FOUND:
        result = new VolumeNotFoundValidator();
        break;
      case PROJECTFILE_HAS_NO_WRITE_PERMISSIONS:
        result = new ProjectFileHasNoWritePermissionsValidator();
        break;
      // The version and duplicate-identifier validators implement Validator.WithDescriptor and
      // read the project descriptor, while most others here read the configuration.
      case PROJECT_HAS_INCOMPATIBLE_VERSION:
        result = new ProjectHasIncompatibleVersionValidator();
        break;
      case PROJECT_HAS_INCOMPATIBLE_DATABASE:
        result = new ProjectHasIncompatibleDatabaseValidator();
        break;
      case PROJECT_NEEDS_IDENTITY_UPDATE:
        result = new ProjectNeedsIdentityUpdateValidator();
        break;
      case PROJECT_HAS_DUPLICATE_IDENTIFIER:
        result = new ProjectHasDuplicateIdentifierValidator();
        break;
      case PROJECT_NEEDS_DATABASE_UPDATE:
        result = new ProjectNeedsDatabaseUpdateValidator();
        break;
      // Its validator reports an error while service.isOpen is true for the descriptor, so it
      // depends on the project's runtime state rather than on stored settings.
      case PROJECT_MUST_BE_CLOSED:
        result = new ProjectMustBeClosedValidator();
        break;
    // config failures:
      case NAME_IS_MISSING:
        result = new NameIsMissingValidator();
        break;
      case NAME_IS_DUPLICATE:
        result = new NameIsDuplicateValidator();
        break;
      case PROJECTROOT_IS_MISSING:
        result = new ProjectRootIsMissingValidator();
        break;
      case PROJECTROOT_IS_INVALID_PATH:
        result = new ProjectRootIsInvalidPathValidator();
        break;
      case PROJECTROOT_IS_FILE:
        result = new ProjectRootIsFileValidator();
        break;
      case PROJECTROOT_IS_ROOT_DIRECTORY:
        result = new ProjectRootIsRootDirectoryValidator();
        break;
      case PROJECTROOT_IS_WITHIN_TEST_AREA:
        result = new ProjectRootIsWithinTestAreaValidator();
        break;
      case PROJECTROOT_IS_NOT_WITHIN_EXISTING_VOLUME:
        result = new ProjectRootIsNotWithinExistingVolumeValidator();
        break;
      case PROJECTROOT_HAS_NO_WRITE_PERMISSIONS:
        result = new ProjectRootHasNoWritePermissionsValidator();
        break;
      case SOURCEROOT_IS_MISSING:
        result = new SourceRootIsMissingValidator();
        break;
      case SOURCEROOT_IS_INVALID_PATH:
        result = new SourceRootIsInvalidPathValidator();
        break;
      case SOURCEROOT_IS_FILE:
        result = new SourceRootIsFileValidator();
        break;
      case SOURCEROOT_DOES_NOT_EXIST:
        result = new SourceRootDoesNotExistValidator();
        break;
      case SOURCEROOT_IS_ROOT_DIRECTORY:
        result = new SourceRootIsRootDirectoryValidator();
        break;
      case SOURCEROOT_IS_WITHIN_TEST_AREA:
        result = new SourceRootIsWithinTestAreaValidator();
        break;
      case PROJECTLOCATION_IS_INVALID_PATH:
        result = new ProjectLocationIsInvalidPathValidator();
        break;
      case PROJECTLOCATION_IS_FILE:
        result = new ProjectLocationIsFileValidator();
        break;
      case PROJECTLOCATION_IS_NOT_WITHIN_PROJECT_ROOT:
        result = new ProjectLocationIsNotWithinProjectRootValidator();
        break;
      case PROJECTLOCATION_IS_WITHIN_DATABASE_LOCATION:
        result = new ProjectLocationIsWithinDatabaseLocationValidator();
        break;
      case PROJECTLOCATION_IS_WITHIN_TEST_AREA:
        result = new ProjectLocationIsWithinTestAreaValidator();
        break;
      case PROJECTLOCATION_IS_ALREADY_IN_USE:
        result = new ProjectLocationIsAlreadyInUseValidator();
        break;
      case PROJECTLOCATION_IS_DUPLICATE:
        result = new ProjectLocationIsDuplicateValidator();
        break;
      case PROJECTLOCATION_HAS_NO_WRITE_PERMISSIONS:
        result = new ProjectLocationHasNoWritePermissionsValidator();
        break;
      case DATABASELOCATION_IS_INVALID_PATH:
        result = new DatabaseLocationIsInvalidPathValidator();
        break;
      case DATABASELOCATION_IS_FILE:
        result = new DatabaseLocationIsFileValidator();
        break;
      case DATABASELOCATION_IS_NOT_WITHIN_PROJECT_ROOT:
        result = new DatabaseLocationIsNotWithinProjectRootValidator();
        break;
      case DATABASELOCATION_IS_WITHIN_TEST_AREA:
        result = new DatabaseLocationIsWithinTestAreaValidator();
        break;
      case DATABASELOCATION_IS_ALREADY_IN_USE:
        result = new DatabaseLocationIsAlreadyInUseValidator();
        break;
      case DATABASELOCATION_IS_DUPLICATE:
        result = new DatabaseLocationIsDuplicateValidator();
        break;
      case DATABASELOCATION_HAS_NO_WRITE_PERMISSIONS:
        result = new DatabaseLocationHasNoWritePermissionsValidator();
        break;
      case BACKUPLOCATION_IS_INVALID_PATH:
        result = new BackupLocationIsInvalidPathValidator();
        break;
      case BACKUPLOCATION_IS_FILE:
        result = new BackupLocationIsFileValidator();
        break;
      case BACKUPLOCATION_IS_WITHIN_TEST_AREA:
        result = new BackupLocationIsWithinTestAreaValidator();
        break;
      case BACKUPLOCATION_IS_NOT_WITHIN_EXISTING_VOLUME:
        result = new BackupLocationIsNotWithinExistingVolumeValidator();
        break;
      case BACKUPLOCATION_HAS_NO_WRITE_PERMISSIONS:
        result = new BackupLocationHasNoWritePermissionsValidator();
        break;
      case CONFIGURATIONFILE_IS_INVALID_PATH:
        result = new ConfigurationFileIsInvalidPathValidator();
        break;
      case CONFIGURATIONFILE_DOES_NOT_EXIST:
        result = new ConfigurationFileDoesNotExistValidator();
        break;
      case CONFIGURATIONFILE_IS_WITHIN_INSTALL_PATH:
        result = new ConfigurationFileIsWithinInstallPathValidator();
        break;
      case CONFIGURATIONFILE_IS_WITHIN_TEST_AREA:
        result = new ConfigurationFileIsWithinTestAreaValidator();
        break;
      case CONFIGURATIONFILE_IS_INVALID:
        result = new ConfigurationFileIsInvalidValidator();
        break;
      // Reached by any issue constant that has no case above. Such an issue quietly gets a
      // DefaultValidator instead of causing a failure, so a missing mapping does not show up at
      // runtime.
      default:
        result = new DefaultValidator();
    }
    return result;
  }

}
