/*
 * Base for report views that write into a TextReportView's StyledText. Each text-writing method
 * checks that a view is set and that its widget is not disposed before touching it. Subclasses
 * decide how the report is built and shown through updateReportView and showView.
 */
package com.obbebex.tessy.coverageviewer.controller;

import com.obbebex.tessy.coverageviewer.misc.Helper;
import com.obbebex.tessy.coverageviewer.views.TextReportView;

import org.eclipse.ui.PlatformUI;

public abstract class TextReportViewController {

  private TextReportView trv = null;

  public TextReportViewController( TextReportView trv ) {
    this.trv = trv;
  }

  public TextReportView getTextReportView() {
    return trv;
  }
  public void setTextReportView( TextReportView trv ) {
    this.trv = trv;
  }
  public boolean hasView() {
    if( trv != null ) {
      return true;
    }
    return false;
  }

  public abstract void updateReportView(boolean reportModeDefected);

  public void setText( String text ) {
    if( trv != null ) {
      if( trv.getStyledText().isDisposed()== false) {
        trv.getStyledText().setText( text );
      }
    }
  }

  /**
   * Each call adds the text followed by a newline at the end.
   */
  public void append( String text ) {
    if( trv != null ) {
      if( trv.getStyledText().isDisposed() == false ) {
        trv.getStyledText().append( text + "\n");
      }
    }
  }

  public String getText() {
    if( trv != null ) {
      return trv.getStyledText().getText();
    }
    return null;
  }
  public void clearView() {
    setText( "" );
  }
  /**
   * A missing view or a disposed widget counts as empty, as does empty text.
   */
  public boolean isEmpty() {
    if( trv != null ) {
      if( trv.getStyledText().isDisposed() == false ) {
        if( trv.getStyledText().getText().length() == 0 ) {
          return true;
        }
      } else {
        return true;
      }
    } else {
      return true;
    }
    return false;
  }

  public abstract void showView();


  /**
   * A file that cannot be read clears the view and returns false; otherwise the whole file
   * replaces the text.
   */
  public boolean openReportFile( String fileName ) {
    String fileString = Helper.openFileAsString( fileName );
    if( fileString != null ) {
      setText( fileString );
      return true;
    } else {
      setText( "" );
      return false;
    }
  }

  /**
   * Hides the view through the active workbench page; nothing happens when no view is set.
   */
  public void hideView() {
    if( trv != null ) {
      PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView( trv );
    }
  }

}
