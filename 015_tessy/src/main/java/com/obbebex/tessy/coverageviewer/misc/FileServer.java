/*
 * Runs a command server on the loopback address at a system-chosen port, whose number is stored in
 * the preferences. One background thread accepts one connection at a time, reads a command line
 * and, for payload commands, the following lines up to a '.' line into the static fXML. The work
 * is then queued on the SWT display thread with asyncExec, each task taking its own copy of the
 * payload. CHECKFLOW and SHOWFLOW keep their connection open, and their task replies "1" or "0"
 * through sendAnswer once FlowTester has run. The socket, thread and payload are static, so a
 * process holds at most one server.
 */
package com.obbebex.tessy.coverageviewer.misc;

import com.obbebex.tessy.coverageviewer.core.Activator;
import com.obbebex.tessy.coverageviewer.core.ApplicationWorkbenchWindowAdvisor;
import com.obbebex.tessy.coverageviewer.managers.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

public class FileServer
{
  static ServerSocket fServerSocket;
  static Thread fThread;
  static String fXML;
  private Socket client = null;

  /**
   * Snapshot of the last payload taken when DEACTIVATE arrives.
   */
  static String oldXml;

  /**
   * Port 0 lets the system pick a free port and 50 is the accept backlog; any failure is rethrown
   * as a RuntimeException carrying only the message.
   */
  public FileServer()
  {
    if (fServerSocket != null) {
      throw new RuntimeException("FileServer already created");
    }

    try
    {
      fServerSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      PreferenceManager.getInstance().putServerPort(fServerSocket.getLocalPort());
      System.out.println("cv server init...");
    }
    catch (Throwable e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Starts the server of this process unless one runs already: the viewer's application starts it,
   * inside the desktop program the function view of the viewer's perspective does.
   */
  public static synchronized void createFileServer()
  {
    // Checked under the class lock, and the constructor sets fServerSocket, so concurrent callers
    // create at most one server.
    if (fServerSocket == null) {
      new FileServer().start();
    }
  }

  public void start()
  {
    // The loop never ends; a Throwable from one connection is logged and the next connection is
    // accepted.
    fThread = new Thread("File Server")
    {
      public void run() {
        System.out.println("cv server started, listening at Port " + FileServer.fServerSocket.getLocalPort());
        Activator.logInfo("File server started!");

        while (true)
        {
          // Reset for each connection so only the flow commands skip the close below.
          boolean dontClose = false;
          try {
            // The current connection is kept in a field; a flow command hands it to its UI task,
            // which replies on it later.
            client = FileServer.fServerSocket.accept();

            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String inputLine = in.readLine();
            System.out.println("Received Command: " + inputLine);

            if (inputLine != null)
            {
              // Commands are matched case-insensitively; an unknown command or an empty stream
              // just closes the connection.
              if (inputLine.toUpperCase().equals("EXIT")) {
                FileServer.this.processExit();

              }
              else
              {
                if (inputLine.toUpperCase().equals("SHOWFLOW"))
                {
                  Activator.logInfo("testing and showing");
                  // The payload is read before the command is handed to the UI thread, which gets
                  // it as it is in fXML then.
                  FileServer.this.readStream(inputLine, in);
                  dontClose = true;
                  FileServer.this.testFlow(true);

                } else if (inputLine.toUpperCase().equals("CHECKFLOW"))
                {
                  Activator.logInfo("testing flow");
                  FileServer.this.readStream(inputLine, in);
                  dontClose = true;
                  FileServer.this.testFlow(false);

                }
                else if (inputLine.toUpperCase().equals("DATAFLOW"))
                {
                  System.out.println("dataflow");
                  Activator.logInfo("Signal: DATAFLOW");
                  FileServer.this.readStream(inputLine, in);
                  // DATAFLOW passes false so the window is reopened first, while REPORT passes
                  // true and only loads the data.
                  FileServer.this.processXML(false);

                } else if (inputLine.toUpperCase().equals("REPORT"))
                {
                  Activator.logInfo("Signal: REPORT");
                  System.out.println("report");
                  FileServer.this.readStream(inputLine, in);
                  FileServer.this.processXML(true);

                }
                else if (inputLine.toUpperCase().equals("CHECKTREE"))
                {
                  Activator.logInfo("Signal: CHECKTREE");
                  System.out.println("checktree");
                  FileServer.this.reflowOldData();

                } else if (inputLine.toUpperCase().equals("DEACTIVATE"))
                {
                  Activator.logInfo("Signal: DEACTIVATE");
                  System.out.println("deactivate");
                  // The UI changes below must run on the display thread, so they are queued rather
                  // than run here.
                  FileServer.oldXml = FileServer.fXML;
                  Display.getDefault().asyncExec(new Runnable()
                  {
                    public void run() {
                      SysWrap.setBackgroundMode(true);
                      ApplicationWorkbenchWindowAdvisor.getInstance().minimizeToTray(null);
                      ApplicationWorkbenchWindowAdvisor.deactivateTrayIcon();
                    }
                  });
                }
                else if (inputLine.toUpperCase().equals("ACTIVATE"))
                {
                  Activator.logInfo("Signal: ACTIVATE");
                  System.out.println("activate");
                  Display.getDefault().asyncExec(new Runnable()
                  {
                    public void run() {
                      SysWrap.setBackgroundMode(false);

                      ApplicationWorkbenchWindowAdvisor.activateTrayIcon();
                    }
                  });
                }
              }

            }

            // flow commands keep the connection open until sendAnswer replies
            if (!dontClose)
              close();
          }
          catch (Throwable e) {
            Activator.logError("An error occured in FileServer", e);
          }
        }
      }
    };
    fThread.start();
  }

  /**
   * Closes only the connection held in the field and clears it, so a second call does nothing.
   */
  private void close() {
    System.out.println("closing ");
    if (client != null) {
      try {
        client.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      client = null;
    }
  }

  /**
   * Writes the reply on the given connection and always closes it afterwards, even when writing
   * fails.
   */
  public synchronized void sendAnswer(Socket client, String msg)
  {
    if (client != null)
      try {
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));

        out.write(msg);

        out.flush();
        System.out.println("Send Message: " + msg);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          client.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
  }

  /**
   * fXML is reset first, so a stream that ends early or fails leaves only the lines read so far.
   */
  void readStream(String inputLine, BufferedReader in) {
    String line = null;
    fXML = "";
    try
    {
      // the payload ends with a line starting with '.'
      while (((line = in.readLine()) != null) && !line.startsWith(".")) {
        // Lines are joined without separators, e.g. "<a>" and "</a>" become "<a></a>".
        fXML += line;
      }
      System.out.println(fXML);
    } catch (IOException e) {
      Activator.logError("Error", e);
      e.printStackTrace();
    }
  }

  /**
   * The JVM exit sits in finally, so the process ends even if closing the views or workbench
   * throws.
   */
  void processExit() {
    Runnable run2 = new Runnable()
    {
      public void run()
      {
        try
        {
          Helper.closeViews();
          PlatformUI.getWorkbench().close();
        }
        finally
        {
          Activator.logInfo("Shutting down!");
          System.exit(0);
        }
      }
    };
    Display.getDefault().asyncExec(run2);
  }

  void reflowOldData() {
    Runnable run2 = new Runnable()
    {
      public void run()
      {
        try
        {
          // Runs with a null reader, so no new payload is passed for this command.
          Helper.setUpNewData(null, false, false);
        } catch (Exception e) {
          Activator.logError("Error", e);
          e.printStackTrace();
        }
      }
    };
    Display.getDefault().asyncExec(run2);
  }

  void processXML(final boolean bCleanOnFail) {
    // the server may read the next command's payload before this runs
    final String xml = fXML;
    Runnable run2 = new Runnable()
    {
      public void run()
      {
        try
        {
          // bCleanOnFail is handed on to Helper.setUpNewData, and only the false case reopens the
          // window first.
          if (!bCleanOnFail) {
            ApplicationWorkbenchWindowAdvisor.reopen();
            // inside the desktop program the viewer is its perspective, brought to the front as the
            // window is (else its views would open in the perspective the user is in)
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // Any perspective whose id starts with the plugin id counts as the viewer's own, so no
            // switch happens then.
            if (!window.getActivePage().getPerspective().getId().startsWith(Activator.PLUGIN_ID)) {
              PlatformUI.getWorkbench().showPerspective("com.obbebex.tessy.perspective.cv", window);
            }
          }

          Helper.setUpNewData(new StringReader(xml), bCleanOnFail);
        } catch (Exception e) {
          Activator.logError("Error", e);
          e.printStackTrace();
        }
      }
    };
    Display.getDefault().asyncExec(run2);
  }

  /**
   * bActivate is true for SHOWFLOW and false for CHECKFLOW and is passed on to FlowTester.
   */
  void testFlow(final boolean bActivate) {
    // the server may take the next connection, and read its payload, before the answer is sent
    final Socket flowClient = client;
    final String xml = fXML;
    Runnable run2 = new Runnable()
    {
      public void run() {
        try {
          FlowTester.setUpNewData(xml, bActivate);
        } catch (Exception e1) {
          Activator.logError("Error while testing flow", e1);
          e1.printStackTrace();
        } finally {
          // The reply is sent in finally, so the client gets "0" or "1" even if FlowTester throws;
          // "1" only when Activator's error list is empty.
          if (!Activator.getErrorList().isEmpty()) {
            FileServer.this.sendAnswer(flowClient, "0");
          } else
            FileServer.this.sendAnswer(flowClient, "1");
        }
      }
    };
    Display.getDefault().asyncExec(run2);
  }
}
