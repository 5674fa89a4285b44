/*
 * Describes the outcome of a project action, most likely the value returned by the validate and
 * execute methods of TessyProjectService. Each outcome holds the action, an optional descriptor, a
 * severity, an issue and a set of flags. Instances come only from the static factories, and every
 * factory asserts that the action is non-null. Only error outcomes carry an issue, which supplies
 * the user-facing message. Only the flagged variant of ok attaches flags. toStatus converts the
 * outcome into an Eclipse IStatus for platform APIs.
 */
package com.obbebex.tessy.model.project.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public final class ProjectStatus {

    /**
     * Kind of outcome; each of isOK, isNoop, isCanceled and isError tests for exactly one of these
     * values.
     */
    public enum Severity {

        OK,
        NOOP,
        CANCEL,
        ERROR;

    }

    /**
     * Markers that callers check with hasFlag; only the varargs ok factory can attach them.
     */
    public enum Flag {

        RESTART;

    }

    public enum Issue {

        /**
         * Each constant pairs a Category with the message text that getMessage and toStatus report
         * for an error status, so editing a message changes what the user sees.
         */
        INTERNAL_ERROR(Category.EXCEPTION, "An internal error has occurred. Please refer to the log file for more information."),
        TESTAREA_HAS_NO_WRITE_PERMISSIONS(Category.STATE, "You do not have write permissions for the test area."),
        VOLUME_NOT_FOUND(Category.STATE, "The volume does not exist or is not connected."),
        PROJECTFILE_HAS_NO_WRITE_PERMISSIONS(Category.STATE, "You do not have write permissions for the project file."),
        PROJECT_HAS_INCOMPATIBLE_VERSION(Category.STATE, "The project is not compatible with this TESSY version."),
        PROJECT_HAS_INCOMPATIBLE_DATABASE(Category.STATE, "The project database is not compatible with this TESSY version."),
        PROJECT_NEEDS_IDENTITY_UPDATE(Category.STATE, "The project has been copied or moved from its original location."),
        PROJECT_HAS_DUPLICATE_IDENTIFIER(Category.STATE, "Another project with the same project identifier exists in the project list."),
        PROJECT_NEEDS_DATABASE_UPDATE(Category.STATE, "The project database needs to be updated."),
        PROJECT_MUST_BE_CLOSED(Category.STATE, "The project must be closed first."),
        NAME_IS_MISSING(Category.CONFIGURATION, "No name specified."),
        NAME_IS_DUPLICATE(Category.CONFIGURATION, "Another project with the same name exists in the project list."),
        PROJECTROOT_IS_MISSING(Category.CONFIGURATION, "No project root specified."),
        PROJECTROOT_IS_INVALID_PATH(Category.CONFIGURATION, "The project root file path is not valid or contains illegal characters."),
        PROJECTROOT_IS_FILE(Category.CONFIGURATION, "The project root is not a directory."),
        PROJECTROOT_IS_ROOT_DIRECTORY(Category.CONFIGURATION, "The root directory is not allowed as project root."),
        PROJECTROOT_IS_WITHIN_TEST_AREA(Category.CONFIGURATION, "The project root must not be within the test area."),
        PROJECTROOT_IS_NOT_WITHIN_EXISTING_VOLUME(Category.CONFIGURATION, "The volume specified for the project root does not exist or is not connected."),
        PROJECTROOT_HAS_NO_WRITE_PERMISSIONS(Category.CONFIGURATION, "You do not have write permissions for the project root."),
        SOURCEROOT_IS_MISSING(Category.CONFIGURATION, "No source root specified."),
        SOURCEROOT_IS_INVALID_PATH(Category.CONFIGURATION, "The source root file path is not valid or contains illegal characters."),
        SOURCEROOT_IS_FILE(Category.CONFIGURATION, "The source root is not a directory."),
        SOURCEROOT_DOES_NOT_EXIST(Category.CONFIGURATION, "The source root must be an existing directory."),
        SOURCEROOT_IS_ROOT_DIRECTORY(Category.CONFIGURATION, "The root directory is not allowed as source root."),
        SOURCEROOT_IS_WITHIN_TEST_AREA(Category.CONFIGURATION, "The source root must not be within the test area."),
        PROJECTLOCATION_IS_INVALID_PATH(Category.CONFIGURATION, "The project location file path is not valid or contains illegal characters."),
        PROJECTLOCATION_IS_FILE(Category.CONFIGURATION, "The project location is not a directory."),
        PROJECTLOCATION_IS_NOT_WITHIN_PROJECT_ROOT(Category.CONFIGURATION, "The project location must be a subdirectory of the project root."),
        PROJECTLOCATION_IS_WITHIN_DATABASE_LOCATION(Category.CONFIGURATION, "The project location must not be a subdirectory of the database location."),
        PROJECTLOCATION_IS_WITHIN_TEST_AREA(Category.CONFIGURATION, "The project location must not be within the test area."),
        PROJECTLOCATION_IS_ALREADY_IN_USE(Category.CONFIGURATION, "The project location is already in use."),
        PROJECTLOCATION_IS_DUPLICATE(Category.CONFIGURATION, "Another project with the same project location exists in the project list."),
        PROJECTLOCATION_HAS_NO_WRITE_PERMISSIONS(Category.CONFIGURATION, "You do not have write permissions for the project location."),
        DATABASELOCATION_IS_INVALID_PATH(Category.CONFIGURATION, "The database location file path is not valid or contains illegal characters."),
        DATABASELOCATION_IS_FILE(Category.CONFIGURATION, "The database location is not a directory."),
        DATABASELOCATION_IS_NOT_WITHIN_PROJECT_ROOT(Category.CONFIGURATION, "The database location must be a subdirectory of the project root."),
        DATABASELOCATION_IS_WITHIN_TEST_AREA(Category.CONFIGURATION, "The database location must not be within the test area."),
        DATABASELOCATION_IS_ALREADY_IN_USE(Category.CONFIGURATION, "The database location is already in use."),
        DATABASELOCATION_IS_DUPLICATE(Category.CONFIGURATION, "Another project with the same database location exists in the project list."),
        DATABASELOCATION_HAS_NO_WRITE_PERMISSIONS(Category.CONFIGURATION, "You do not have write permissions for the database location."),
        BACKUPLOCATION_IS_INVALID_PATH(Category.CONFIGURATION, "The backup location file path is not valid or contains illegal characters."),
        BACKUPLOCATION_IS_FILE(Category.CONFIGURATION, "The backup location is not a directory."),
        BACKUPLOCATION_IS_WITHIN_TEST_AREA(Category.CONFIGURATION, "The backup location must not be within the test area."),
        BACKUPLOCATION_IS_NOT_WITHIN_EXISTING_VOLUME(Category.CONFIGURATION, "The volume specified for the backup location does not exist or is not connected."),
        BACKUPLOCATION_HAS_NO_WRITE_PERMISSIONS(Category.CONFIGURATION, "You do not have write permissions for the backup location."),
        CONFIGURATIONFILE_IS_INVALID_PATH(Category.CONFIGURATION, "The configuration file path is not valid or contains illegal characters."),
        CONFIGURATIONFILE_DOES_NOT_EXIST(Category.CONFIGURATION, "The configuration file does not exist."),
        CONFIGURATIONFILE_IS_WITHIN_INSTALL_PATH(Category.CONFIGURATION, "The configuration file must not be located within the TESSY install path."),
        CONFIGURATIONFILE_IS_WITHIN_TEST_AREA(Category.CONFIGURATION, "The configuration file must not be within the test area."),
        CONFIGURATIONFILE_IS_INVALID(Category.CONFIGURATION, "The configuration file is not valid.");

        /**
         * Groups issues: EXCEPTION is used only by INTERNAL_ERROR, STATE by conditions of an
         * existing project or volume, and CONFIGURATION by problems with entered names, paths and
         * files.
         */
        public enum Category {
            CONFIGURATION,
            EXCEPTION,
            STATE;
        }

        private final Category category;
        private final String message;

        Issue(Category category, String message) {
            this.category = category;
            this.message = message;
        }

        public Category getCategory() {
            return category;
        }

        public String getMessage() {
            return message;
        }

    }

    private final ProjectAction action;
    private final ProjectDescriptor descriptor;
    /**
     * Null for OK, CANCEL and NOOP statuses; only the error factory sets it.
     */
    private final Issue issue;
    private final Severity severity;
    /**
     * Never null; it is empty when no flags were passed.
     */
    private final Set<Flag> flags;

    private ProjectStatus(final ProjectAction action, final ProjectDescriptor descriptor, final Issue issue, final Severity severity, final Flag... flags) {
        this.action = action;
        this.descriptor = descriptor;
        this.issue = issue;
        this.severity = severity;
        // EnumSet.copyOf throws IllegalArgumentException for an empty non-EnumSet collection
        // because it cannot infer the enum type, so the empty case needs noneOf. Duplicates
        // collapse, so passing RESTART, RESTART stores one flag.
        if(flags.length == 0) {
            this.flags = EnumSet.noneOf(Flag.class);
        }
        else {
            this.flags = EnumSet.copyOf(Arrays.asList(flags));
        }
    }

    public ProjectAction getAction() {
        return action;
    }

    public Issue getIssue() {
        return issue;
    }

    public Severity getSeverity() {
        return severity;
    }

    /**
     * Meaningful only for error statuses, the only ones that carry an issue. For any other
     * severity the issue is null, and dereferencing it throws a NullPointerException.
     */
    public String getMessage() {
        return issue.getMessage();
    }

    public boolean isOK() {
        if(severity == Severity.OK) {
            return true;
        }
        return false;
    }

    public boolean isCanceled() {
        if(severity == Severity.CANCEL) {
            return true;
        }
        return false;
    }

    public boolean isNoop() {
        if(severity == Severity.NOOP) {
            return true;
        }
        return false;
    }

    public boolean isError() {
        if(severity == Severity.ERROR) {
            return true;
        }
        return false;
    }

    /**
     * Compares by identity, which is exact for enums. Passing null matches every non-error status,
     * because their issue is null.
     */
    public boolean isIssue(final Issue issue) {
        if(this.issue == issue) {
            return true;
        }
        return false;
    }

    /**
     * May be null, since no factory checks the descriptor.
     */
    public ProjectDescriptor getResult() {
        return descriptor;
    }

    /**
     * Read-only view, so callers cannot change the flags; changes to the backing set would still
     * show through.
     */
    public Set<Flag> getFlags() {
        return Collections.unmodifiableSet(flags);
    }

    public boolean hasFlag(final Flag flag) {
        return flags.contains(flag);
    }

    /**
     * ERROR builds a new Status with the plug-in id "tessy.common.model" and the issue message.
     * NOOP and CANCEL both become the shared CANCEL_STATUS, so the IStatus cannot tell them apart.
     * The default branch is unreachable with the four current severities, and the factories never
     * pass a null severity.
     */
    public IStatus toStatus() {
        switch(severity) {
            case ERROR:
                return new Status(IStatus.ERROR, "tessy.common.model", issue.getMessage());
            case NOOP:
            case CANCEL:
                return Status.CANCEL_STATUS;
            case OK:
            default:
                return Status.OK_STATUS;
        }
    }

    /**
     * Passes no flags, so the varargs array is empty and the constructor takes the noneOf branch.
     */
    public static ProjectStatus ok(final ProjectAction action, final ProjectDescriptor descriptor) {
        Assert.isNotNull(action, "action");
        return new ProjectStatus(action, descriptor, null, Severity.OK);
    }

    public static ProjectStatus ok(final ProjectAction action, final ProjectDescriptor descriptor, final Flag... flags) {
        Assert.isNotNull(action, "action");
        // A null array would otherwise fail in the constructor at flags.length; with zero flags
        // this behaves like the two-argument ok.
        Assert.isNotNull(flags, "flags");
        return new ProjectStatus(action, descriptor, null, Severity.OK, flags);
    }

    /**
     * The descriptor may be null; the status has no issue and toStatus yields CANCEL_STATUS.
     */
    public static ProjectStatus cancel(final ProjectAction action, final ProjectDescriptor descriptor) {
        Assert.isNotNull(action, "action");
        return new ProjectStatus(action, descriptor, null, Severity.CANCEL);
    }

    /**
     * Signals that nothing needed doing. Callers must test isNoop, because toStatus reports it the
     * same way as a cancel.
     */
    public static ProjectStatus noop(final ProjectAction action, final ProjectDescriptor descriptor) {
        Assert.isNotNull(action, "action");
        return new ProjectStatus(action, descriptor, null, Severity.NOOP);
    }

    /**
     * The only factory that requires and stores an issue, so isError statuses are the only ones
     * with a usable getMessage.
     */
    public static ProjectStatus error(final ProjectAction action, final ProjectDescriptor descriptor, final Issue issue) {
        Assert.isNotNull(action, "action");
        Assert.isNotNull(issue, "issue");
        return new ProjectStatus(action, descriptor, issue, Severity.ERROR);
    }
}
