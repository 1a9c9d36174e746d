/*
 * Opens the schema tool's HTML help in the system browser. It takes the directory the system class
 * loader resolves for ".", moves up one level, and expects help/SchemaToolHelp/index.html there.
 * Each failure ends in an error dialog instead of an exception: a path that cannot be resolved, a
 * missing index file, a desktop without browse support, or a failing browse call.
 */
package com.ellefen.schematool.ui;

import java.awt.Desktop;
import java.io.File;
import java.net.URLDecoder;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class HelpLauncher
{
    static String fileSeparator = System.getProperty("file.separator");

    public static void openHelp(String helpFile, String subFolder)
    {
      String helpPath;
      File localPath = null;
      try
      {
        // The resource URL path is percent-decoded so that escapes such as %20 become real
        // characters before the text is used as a file path. For example, a root of /opt/tool/lib/
        // leads to /opt/tool/help/SchemaToolHelp.
        String fullPath = URLDecoder.decode(ClassLoader.getSystemClassLoader().getResource(".").getPath(), "UTF-8");
        localPath = (new File(fullPath).getParentFile());
        helpPath = localPath.getAbsolutePath() + fileSeparator + "help";

        helpPath += fileSeparator + "SchemaToolHelp";
      }
      catch(Exception exx)
      {
        showHelpNotFoundMessage(null);
        return;
      }

      File helpFilePath = new File(helpPath + fileSeparator + "index.html");
      if(!helpFilePath.exists())
      {
        showHelpNotFoundMessage(helpPath);
        return;
      }

      // Browsing needs both a supported Desktop and the BROWSE action; without either, the user is
      // told to open the files by hand.
      Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
      if( desktop != null && desktop.isSupported( Desktop.Action.BROWSE ) )
      {
        try
        {
          desktop.browse(helpFilePath.toURI());
        }
        catch(Exception ex)
        {
          showHelpNotFoundMessage(helpFilePath.getAbsolutePath());
        }
      }
      else
      {
        showBrowserUnsupportedMessage();
      }
    }

    private static void showBrowserUnsupportedMessage()
    {
      JOptionPane.showMessageDialog(
        new JFrame(),
        "Your sytem does not support the automatic opening of HTML in a default browser from java applications. " +
        "Please open the help documents manually.",
        "Help File(s) Not Found!",
        JOptionPane.ERROR_MESSAGE);
    }

    /**
     * A null path means the location could not be resolved, so a generic install-directory hint is
     * shown in its place.
     */
    private static void showHelpNotFoundMessage(String path)
    {
      if(path == null)
        path = "<Driver Installation Directory>"  + fileSeparator + "help" + fileSeparator + "SchemaToolHelp";

      JOptionPane.showMessageDialog(
        new JFrame(),
        "The help files cannot be located. Please ensure that help documentation is installed in the following directory: \n" + path,
        "Help File(s) Not Found!",
        JOptionPane.ERROR_MESSAGE);
    }
}
