package com.obbebex.library.support;

import com.obbebex.library.Activator;
import com.obbebex.library.file.FileUtilities;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A <code>Support</code> object internally stores the current support settings.
 * 
 */
public class Support {

  /**
   * Specifies that the TI_FLAGS environment variable was set to -process.
   */
  public static final String SUPPORT_PROCESS_CREATION = "SUPPORT_PROCESS_CREATION";

  /**
   * Specifies that the TESSY_MAKE_SILENT environment variable was set to -m.
   */
  public static final String SUPPORT_MAKEFILE_COMMANDS = "SUPPORT_MAKEFILE_COMMANDS";

  /**
   * Specifies active import processing.
   */
  public static final String SUPPORT_IMPORT_PROCESSING = "SUPPORT_IMPORT_PROCESSING";

  /**
   * Specifies that the SSDEBUG environment variable was set to 1.
   */
  public static final String SUPPORT_PARSER = "SUPPORT_PARSER";

  /**
   * Specifies that the YYDEBUG environment variable was set to 1.
   */
  public static final String SUPPORT_INSTRUMENTER = "SUPPORT_INSTRUMENTER";

  /**
   * Specifies that the TSLOW_VERBOSE environment variable was set to 2.
   */
  public static final String SUPPORT_LOW_LEVEL_TARGET_COMMUNICATION = "SUPPORT_LOW_LEVEL_TARGET_COMMUNICATION";

  /**
   * Specifies that the TSTCOMM_VERBOSE environment variable was set to 2.
   */
  public static final String SUPPORT_HIGH_LEVEL_TARGET_COMMUNICATION = "SUPPORT_HIGH_LEVEL_TARGET_COMMUNICATION";

  /**
   * Specifies that none of the support settings shall be discarded.
   */
  public static final String SUPPORT_REMEMBER_SETTINGS = "SUPPORT_REMEMBER_SETTINGS";

  /**
   * Lazily created and not synchronized; two threads calling getInstance at once can each build a
   * separate instance.
   */
  private static Support fInstance;

  /**
   * Specifies if the TI_FLAGS environment variable was set to -process.
   */
  private boolean fProcessCreation;

  /**
   * Specifies if the TESSY_MAKE_SILENT environment variable was set to -m.
   */
  private boolean fMakefileCommands;

  /**
   * Specifies if the SSDEBUG environment variable was set to 1.
   */
  private boolean fParser;

  /**
   * Specifies if the YYDEBUG environment variable was set to 1.
   */
  private boolean fInstrumenter;

  /**
   * Specifies that the TSLOW_VERBOSE environment variable was set to 2.
   */
  private boolean fLowLevelTargetCommunication;

  /**
   * Specifies that the TSTCOMM_VERBOSE environment variable was set to 2.
   */
  private boolean fHighLevelTargetCommunication;

  /**
   * Specifies active import processing.
   */
  private boolean fImportProcessing;

  /**
   * Returns a support object with the current support options stored internally.
   * 
   * @return A support object.
   */
  public static Support getInstance() {
    // All flags start false, which assumes none of the environment variables are set at startup;
    // the setters rely on that to detect changes.
    if (fInstance == null) {
      fInstance = new Support();
    }
    return fInstance;
  }

  /**
   * Changes if the TI_FLAGS environment variable will be set to -process.
   * 
   * @param processCreation
   *        If true the TI_FLAGS environment variable will be set to -process. If false the TI_FLAGS environment
   *        variable will be undefined.
   */
  public void setProcessCreation(final boolean processCreation) {
    // Returns early when nothing changes, so an unchanged value is neither logged nor written to
    // the environment again.
    if (processCreation == fProcessCreation) {
      return;
    }
    // The field is updated before callTI runs, so if writing the variable throws, the flag already
    // reports the new value.
    fProcessCreation = processCreation;
    if (processCreation) {
      callTI("TI_FLAGS=-process");
    } else {
      // Passing only the key, without "=", undefines the variable.
      callTI("TI_FLAGS");
    }
  }

  /**
   * Returns if the TI_FLAGS environment variable is set to -process.
   * 
   * @return true if the TI_FLAGS environment variable is set to -process. false hence.
   */
  public boolean getProcessCreation() {
    return fProcessCreation;
  }

  /**
   * Changes if the TESSY_MAKE_SILENT environment variable will be set to -m
   * 
   * @param makefileCommands
   *        If true the TESSY_MAKE_SILENT environment variable will be set to -m. If false the TESSY_MAKE_SILENT
   *        environment variable will be set to --silent.
   */
  public void setMakefileCommands(final boolean makefileCommands) {
    // Returns early when nothing changes; same rule as the other setters.
    if (makefileCommands == fMakefileCommands) {
      return;
    }
    fMakefileCommands = makefileCommands;
    if (makefileCommands) {
      callTI("TESSY_MAKE_SILENT=-m");
    } else {
      // Unlike the other flags, false sets a value (--silent) instead of undefining the variable.
      callTI("TESSY_MAKE_SILENT=--silent");
    }
  }

  /**
   * Returns if the TESSY_MAKE_SILENT environment variable is set to -m.
   * 
   * @return true if the TESSY_MAKE_SILENT environment variable is set to -m. false hence.
   */
  public boolean getMakefileCommands() {
    return fMakefileCommands;
  }

  /**
   * Changes if the SSDEBUG environment variable will be set to 1.
   * 
   * @param parser
   *        If true the SSDEBUG environment variable will be set to 1. If false the SSDEBUG environment variable will be
   *        undefined.
   */
  public void setParser(final boolean parser) {
    // Returns early when nothing changes.
    if (parser == fParser) {
      return;
    }
    fParser = parser;
    if (parser) {
      callTI("SSDEBUG=1");
    } else {
      callTI("SSDEBUG");
    }
  }

  /**
   * Returns if the SSDEBUG environment variable is set to 1.
   * 
   * @return true if the SSDEBUG environment variable is set to 1. false hence.
   */
  public boolean getParser() {
    return fParser;
  }

  /**
   * Changes if the YYDEBUG environment variable will be set to 1.
   * 
   * @param instrumenter
   *        If true the YYDEBUG environment variable will be set to 1. If false the YYDEBUG environment variable will be
   *        undefined.
   */
  public void setInstrumenter(final boolean instrumenter) {
    // Returns early when nothing changes.
    if (instrumenter == fInstrumenter) {
      return;
    }
    fInstrumenter = instrumenter;
    if (instrumenter) {
      callTI("YYDEBUG=1");
    } else {
      callTI("YYDEBUG");
    }
  }

  /**
   * Returns if the YYDEBUG environment variable is set to 1.
   * 
   * @return true if the YYDEBUG environment variable is set to 1. false hence.
   */
  public boolean getInstrumenter() {
    return fInstrumenter;
  }

  /**
   * Changes if the TSLOW_VERBOSE environment variable will be set to 2.
   * 
   * @param lowLevelTargetCommunication
   *        If true the TSLOW_VERBOSE environment variable will be set to 2. If false the TSLOW_VERBOSE environment
   *        variable will be undefined.
   */
  public void setLowLevelTargetCommunication(final boolean lowLevelTargetCommunication) {
    // Returns early when nothing changes.
    if (lowLevelTargetCommunication == fLowLevelTargetCommunication) {
      return;
    }
    fLowLevelTargetCommunication = lowLevelTargetCommunication;
    if (lowLevelTargetCommunication) {
      callTI("TSLOW_VERBOSE=2");
    } else {
      callTI("TSLOW_VERBOSE");
    }
  }

  /**
   * Returns if the TSLOW_VERBOSE environment variable is set to 2.
   * 
   * @return true if the TSLOW_VERBOSE environment variable is set to 2. false hence.
   */
  public boolean getLowLevelTargetCommunication() {
    return fLowLevelTargetCommunication;
  }

  /**
   * Changes if the TSTCOMM_VERBOSE environment variable will be set to 2.
   * 
   * @param highLevelTargetCommunication
   *        If true the TSTCOMM_VERBOSE environment variable will be set to 2. If false the TSTCOMM_VERBOSE environment
   *        variable will be undefined.
   */
  public void setHighLevelTargetCommunication(final boolean highLevelTargetCommunication) {
    // Returns early when nothing changes.
    if (highLevelTargetCommunication == fHighLevelTargetCommunication) {
      return;
    }
    fHighLevelTargetCommunication = highLevelTargetCommunication;
    if (highLevelTargetCommunication) {
      callTI("TSTCOMM_VERBOSE=2");
    } else {
      callTI("TSTCOMM_VERBOSE");
    }
  }

  /**
   * Returns if the TSTCOMM_VERBOSE environment variable is set to 2.
   * 
   * @return true if the TSTCOMM_VERBOSE environment variable is set to 2. false hence.
   */
  public boolean getHighLevelTargetCommunication() {
    return fHighLevelTargetCommunication;
  }

  /**
   * Changes if the import processing option is active.
   * 
   * @param importProcessing
   *        If true the import processing option is active. If false the import processing option is inactive.
   */
  public void setImportProcessing(final boolean importProcessing) {
    // Kept only in memory; nothing is logged or written to the environment.
    fImportProcessing = importProcessing;
  }

  /**
   * Returns if the import processing option is active.
   * 
   * @return true if the import processing option is active. false hence.
   */
  public boolean getImportProcessing() {
    return fImportProcessing;
  }

  /**
   * Private so the only instance is the one getInstance creates.
   */
  private Support() {
  }

  /**
   * Writes the new support setting both to the log file and tries to change the environment variable.
   * 
   * @param variable
   *        The assignment KEY=VALUE, or just the KEY to undefine the environment variable.
   */
  private void callTI(final String variable) {
    // Logged before the write, so the log records the attempt even when setting the variable
    // fails.
    Activator.getDefault().getLog().log(new Status(IStatus.INFO, "com.obbebex.library", variable)); // Log the new
                                                                                                    // support setting
    FileUtilities.setEnvironmentVariable(variable); // Write a new system entry
  }
}
