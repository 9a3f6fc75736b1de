package app.core;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.PropertyResourceBundle;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JOptionPane;

final public class BootLoaderGlobals
{
   // Class Variables:
   // -------------------------------
   private static String buildDate = "09.04.2007";
   public static String version = "1.1e - JRE1.5";

   public static String themeDir = "themes/metal/";
   private static String configFile = "config/rp6loader.cfg";
   private static String filesConfigFile = "config/files.cfg";
   private static String boardsConfigFile = "config/boards.cfg";
   private static SortedProperties config = new SortedProperties();

   public static PropertyResourceBundle messages;
   public static String language = "en_EN";
   private static String i18nDir = "i18n/";
   private static String i18nConfigFile = i18nDir + "i18n.cfg";
   public static Vector languageCodes;
   public static Vector languageNames;

   public static TreeMap boards;

   private static String osKey = "W32";
   public static HexFile serialPort;

   public static SystemLogger log;
   public static Image icon;
   public static MainFrame parentFrame;
   public static HexUploadPanel fileManager;
   public static HexViewPanel hexViewPanel;
   public static TerminalPanel terminalPanel;
   public static LogPanel logPanel;

   private static boolean timingActive = false;
   public static long elapsedTime = 0;

   public static boolean forceLowSpeed = false;
   public static boolean invertReset = false;

   public static String defaultPort = null;
   public static int defaultCategory = -1;
   public static String lastDirectory = System.getProperty("user.dir");

   public static int timeout = 3000;
   public static int retryWrite = 5;

   private static String nativeLib = "RXTX";
   private static String nativeLibWindows = "JD2XX";
   private static String nativeLibLinux = "RXTX";
   private static String nativeLibOther = "RXTX";

   // End of Class Variables.

   // Constructor:
   // --------------------------------
   public BootLoaderGlobals()
   {
      try
      {
         icon = Toolkit.getDefaultToolkit().getImage(
            ClassLoader.getSystemResource("themes/metal/icons/main_icon.gif"));

         log.showLine("Global->Init");

         if (System.getProperty("os.name").toLowerCase().indexOf("windows") !=
            -1)
         {
            osKey = "W32";
         }
         else if (System.getProperty("os.name").toLowerCase().indexOf("xp") !=
            -1)
         {
            osKey = "W32";
         }
         else if (System.getProperty("os.name").toLowerCase().indexOf(
            "microsoft") != -1)
         {
            osKey = "W32";
         }
         else if (System.getProperty("os.name").toLowerCase().indexOf("linux") !=
            -1)
         {
            osKey = "LINUX";
         }
         else if (System.getProperty("os.name").toLowerCase().indexOf("mac") !=
            -1)
         {
            osKey = "MAC";
         }
         else if (System.getProperty("os.name").toLowerCase().indexOf("apple") !=
            -1)
         {
            osKey = "MAC";
         }

         log.flushToFile();

         loadConfig();
         loadLocalizedText();
         loadBoards();
         loadSerialLibrary();
         log.flushToFile();

         log.flushToFile();

         log.showLine("OS:" + osKey);
         log.showLine("Initializing native communication library: " +
            nativeLib);
         
         logPanel = new LogPanel();
         fileManager = new HexUploadPanel();
         hexViewPanel = new HexViewPanel();
         terminalPanel = new TerminalPanel();
         loadFileList();
         log.flushToFile();
      }
      catch (Exception e)
      {
         log.logException(e, "Global->Init");
      }
   }

   // End of Constructor.

   // Class Methods:
   // ================================
   private static synchronized void loadSerialLibrary()
   {
      if (nativeLib.equals("RXTX"))
      {
         try
         {
            serialPort = new RxtxPort();
         }
         catch (UnsatisfiedLinkError e)
         {
            log.logLinkageError(e,
               "Could not load RXTX libraries!\nIs the driver installed properly and the correct rxtxSerial library file in the RP6Loader ./lib folder?\n\n");
            log.flushToFile();
         }
      }
      else if (nativeLib.equals("JAVACOMM"))
      {
         try
         {
            serialPort = new SerialPortController();
         }
         catch (UnsatisfiedLinkError e)
         {
            log.logLinkageError(
               e,
               "Could not load javax.comm libraries!\nIs the driver installed properly and the correct win32com.dll library file in the RP6Loader ./lib folder?\n\n");
            log.flushToFile();
         }
      }
      else if (nativeLib.equals("JD2XX"))
      {
         try
         {
            serialPort = new UsbSerialPort();
         }
         catch (UnsatisfiedLinkError e)
         {
            log.logLinkageError(
               e,
               "Could not load D2XX libraries!\nIs the driver installed properly and the correct JD2XX.dll file in the RP6Loader ./lib folder?\n\n");

            showErrorDialog(messages.getString("error.loadD2XXfailed"),
               messages.getString("error.msgTitle"), 43);
            log.flushToFile();
            log.showLine("Loading D2XX Drivers failed! --> Trying to use RXTX instead!");
            log.flushToFile();

            try
            {
               serialPort = new RxtxPort();
            }
            catch (UnsatisfiedLinkError e2)
            {
               log.logLinkageError(e2,
                  "Could not load RXTX libraries!\nIs the driver installed properly and the correct rxtxSerial library file in the RP6Loader ./lib folder?\n\n");
               log.showLine("Using RXTX failed!");
               log.flushToFile();
            }
         }
      }
      else
      {
         try
         {
            serialPort = new RxtxPort();
         }
         catch (UnsatisfiedLinkError e)
         {
            log.logLinkageError(e,
               "Could not load RXTX libraries!\nIs the driver installed properly and the correct rxtxSerial library file in the RP6Loader ./lib folder?\n\n");
            log.flushToFile();
         }
      }
   }

   // -------------------------------------------------------------------
   private static synchronized void loadConfig()
   {
      try
      {
         log.showLine("RP6Loader Version: " + version);
         log.showLine("Last build: " + buildDate);
         log.showLine("Global->loadConfig");

         config.loadFile(new File(configFile));
         language = config.getStringProperty("Global.lang", language);

         if (osKey.equals("W32"))
         {
            defaultPort = config.getStringProperty(
               "BootLoader.defaultPort.windows", defaultPort);
         }
         else if (osKey.equals("LINUX"))
         {
            defaultPort = config.getStringProperty(
               "BootLoader.defaultPort.linux", defaultPort);
         }
         else
         {
            defaultPort = config.getStringProperty(
               "BootLoader.defaultPort.other", defaultPort);
         }

         forceLowSpeed = config.getBooleanProperty("BootLoader.forceLowSpeed",
            forceLowSpeed);

         invertReset = config.getBooleanProperty("BootLoader.invertReset",
            invertReset);

         timeout = config.getIntProperty("BootLoader.timeout", timeout);

         if (timeout < 1000)
         {
            timeout = 1000;
         }

         if (timeout > 12000)
         {
            timeout = 12000;
         }

         retryWrite = config.getIntProperty("BootLoader.retryWrite", retryWrite);

         if (retryWrite < 1)
         {
            retryWrite = 1;
         }

         if (retryWrite > 20)
         {
            retryWrite = 20;
         }

         nativeLibWindows = config.getStringProperty(
            "BootLoader.useNativeLib.windows", nativeLibWindows);
         nativeLibLinux = config.getStringProperty(
            "BootLoader.useNativeLib.linux", nativeLibLinux);
         nativeLibOther = config.getStringProperty(
            "BootLoader.useNativeLib.other", nativeLibOther);

         if (osKey.equals("W32"))
         {
            nativeLib = nativeLibWindows;
         }
         else if (osKey.equals("LINUX"))
         {
            nativeLib = nativeLibLinux;
         }
         else
         {
            nativeLib = nativeLibOther;
         }
      }
      catch (Exception e)
      {
         log.logException(e, "Global->loadConfig failed!");
      }
   }

   // -------------------------------------------------------------------
   public static synchronized void saveConfig()
   {
      try
      {
         log.showLine("Global->saveConfig");
         FileOutputStream outStream = new FileOutputStream(configFile);
         config.setProperty("Global.lang", language);

         if (defaultPort != null)
         {
            if (osKey.equals("W32"))
            {
               config.setProperty("BootLoader.defaultPort.windows",
                  defaultPort);
            }
            else if (osKey.equals("LINUX"))
            {
               config.setProperty("BootLoader.defaultPort.linux", defaultPort);
            }
            else
            {
               config.setProperty("BootLoader.defaultPort.other", defaultPort);
            }
         }

         config.setProperty("BootLoader.forceLowSpeed",
            Boolean.toString(forceLowSpeed));

         config.setProperty("BootLoader.invertReset",
            Boolean.toString(invertReset));

         config.setProperty("BootLoader.timeout", Integer.toString(timeout));

         config.setProperty("BootLoader.retryWrite", Integer.toString(retryWrite));

         config.setProperty("BootLoader.useNativeLib.windows", nativeLibWindows);
         config.setProperty("BootLoader.useNativeLib.linux", nativeLibLinux);
         config.setProperty("BootLoader.useNativeLib.other", nativeLibOther);

         config.store(outStream, "This configuration file has been created automatically!");

         outStream.close();
      }
      catch (Exception e)
      {
         log.logException(e, "Global->saveConfig failed!");
      }
   }

   // -------------------------------------------------------------------
   private static synchronized void loadBoards()
   {
      log.showLine("Global->loadBoardLibrary");
      SortedProperties boardOptions = null;
      BoardInfo info = null;

      try
      {
         boardOptions = new SortedProperties();
         boardOptions.loadFile(new File(boardsConfigFile));
         int boardCount = boardOptions.getIntProperty("Boards.count", 0);
         boards = new TreeMap();

         for (int i = 0; i < boardCount; i++)
         {
            info = new BoardInfo();
            info.name = boardOptions.getStringProperty("Boards." + i + ".name",
               null);
            info.id = boardOptions.getIntProperty("Boards." + i + ".id", 0);
            info.processor = boardOptions.getStringProperty("Boards." + i + ".processor",
               null);
            info.memStart = boardOptions.getIntProperty("Boards." + i + ".memStart",
               0);
            info.memEnd = boardOptions.getIntProperty("Boards." + i + ".memEnd",
               0);
            info.highspeed = boardOptions.getBooleanProperty("Boards." + i + ".highspeed",
               false);
            boards.put(info.id, info);
         }
      }
      catch (Exception e)
      {
         log.logException(e, "Could not open File: " + boardsConfigFile);
      }
   }

   // -------------------------------------------------------------------
   private static synchronized void loadFileList()
   {
      log.showLine("Global->loadFileList");
      SortedProperties fileOptions = null;
      File tmpFile = null;
      int catCount = 0;
      int count = 0;

      try
      {
         fileOptions = new SortedProperties();
         fileOptions.loadFile(new File(filesConfigFile));

         lastDirectory = fileOptions.getStringProperty("Files." + osKey +
            ".lastDirectory", lastDirectory);
         fileManager.fileChooser.setCurrentDirectory(new File(lastDirectory));

         catCount = fileOptions.getIntProperty("Files." + osKey + ".categories",
            0);
         defaultCategory = fileOptions.getIntProperty(
            "Files." + osKey + ".categories.default", 0);

         String s = null;

         fileManager.hexNames = new Vector();
         fileManager.categoryCombo.removeAllItems();

         fileManager.categorySelectedIndices = new Vector();

         if (catCount == 0)
         {
            fileManager.categoryCombo.addItem(messages.getString(
               "mod.loader.dialog.addCatFirst"));
         }

         for (int i = 0; i < catCount; i++)
         {
            s = fileOptions.getStringProperty(
               "Files." + osKey + ".cat." + i, null);
            fileManager.categorySelectedIndices.add(i, Integer.valueOf(
               fileOptions.getIntProperty(
               "Files." + osKey + ".cat." + i + ".default", 0)));

            if (s != null)
            {
               fileManager.categories.add(s);
               fileManager.categoryCombo.addItem(s);
               fileManager.hexNames.add(i, new Vector());
               fileManager.hexFiles.add(i, new Vector());
            }
            else
            {
               continue;
            }

            count = fileOptions.getIntProperty(
               "Files." + osKey + ".cat." + i + ".count", 0);

            for (int j = 0; j < count; j++)
            {
               s = fileOptions.getStringProperty(
                  "Files." + osKey + ".cat." + i + ".list." + j, null);

               if (s != null)
               {
                  tmpFile = new File(s);
                  ((Vector) (fileManager.hexFiles.get(i))).add(tmpFile);
                  ((Vector) (fileManager.hexNames.get(i))).add(tmpFile.getName());
               }
            }
         }

         if (catCount > 0)
         {
            fileManager.hexFileList.setListData((Vector) fileManager.hexNames.
               get(defaultCategory));
            fileManager.hexFileList.setSelectedIndex(((Integer) fileManager.
               categorySelectedIndices.get(defaultCategory)).intValue());
            fileManager.categoryCombo.setSelectedIndex(defaultCategory);
         }
      }
      catch (Exception e)
      {
         log.logException(e, "Could not open File: " + filesConfigFile);
      }
   }

   // -------------------------------------------------------------------
   public static synchronized void saveFileList()
   {
      log.showLine("Global->saveFileList");

      if ((fileManager == null) || (fileManager.hexFiles == null) ||
            (fileManager.categories == null))
      {
         return;
      }

      SortedProperties fileOptions = null;

      try
      {
         fileOptions = new SortedProperties();
         fileOptions.setProperty("Files." + osKey + ".lastDirectory", lastDirectory);
         fileOptions.setProperty("Files." + osKey + ".categories", "" +
            fileManager.categories.size());
         fileOptions.setProperty("Files." + osKey + ".categories.default", "" +
            defaultCategory);

         for (int i = 0; i < fileManager.categories.size(); i++)
         {
            fileOptions.setProperty("Files." + osKey + ".cat." + i,
               (String) fileManager.categories.get(i));
            fileOptions.setProperty("Files." + osKey + ".cat." + i + ".count",
               "" + ((Vector) (fileManager.hexFiles.get(i))).size());

            fileOptions.setProperty("Files." + osKey + ".cat." + i + ".default",
               "" + fileManager.categorySelectedIndices.get(i));

            for (int j = 0; j < ((Vector) (fileManager.hexFiles.get(i))).size();
               j++)
            {
               fileOptions.setProperty("Files." + osKey + ".cat." + i +
                  ".list." + j, ((File) ((Vector) (fileManager.hexFiles.get(i))).get(
                  j)).getPath());
            }
         }

         FileOutputStream outStream = new FileOutputStream(filesConfigFile);
         fileOptions.store(outStream, "This configuration file has been created automatically! DO NOT EDIT!");
         outStream.close();
      }
      catch (Exception e)
      {
         log.logException(e, "Could not open File: " + filesConfigFile);
      }
   }

   // -------------------------------------------------------------------
   public static synchronized void startTimer()
   {
      timingActive = true;
      elapsedTime = System.currentTimeMillis();
   }

   // -------------------------------------------------------------------
   public static synchronized void stopTimer()
   {
      if (timingActive == true)
      {
         elapsedTime = System.currentTimeMillis() - elapsedTime;
         timingActive = false;
      }
   }

   // -------------------------------------------------------------------
   private static void loadLocalizedText()
   {
      log.showLine("Global->loadLocalizedText");

      try
      {
         SortedProperties langList = new SortedProperties();
         URL url = ClassLoader.getSystemResource(i18nConfigFile);
         InputStream reader = url.openStream();
         langList.load(reader);
         reader.close();

         int langCount = langList.getIntProperty("Lang.count", 0);
         languageCodes = new Vector();
         languageNames = new Vector();

         for (int i = 0; i < langCount; i++)
         {
            languageCodes.add(langList.getStringProperty("Lang." + i + ".code",
               null));
            languageNames.add(langList.getStringProperty("Lang." + i + ".name",
               null));
         }
      }
      catch (Exception e)
      {
         log.logException(e, "Error while loading language pack list...");
      }

      try
      {
         InputStream reader = ClassLoader.getSystemResource(i18nDir +
            language + ".i18n").openStream();
         messages = new PropertyResourceBundle(reader);
         reader.close();
      }
      catch (Exception e)
      {
         log.logException(
            e,
            "Global->loadLocalizedText failed! Message File \"" + i18nDir +
            language + ".i18n" + "\" could not be found! Terminating...");
         log.flushToFile();
         System.exit(0);
      }
   }

   // -------------------------------------------------------------------
   public static void showErrorDialog(String msg, String title, int errorCode)
   {
      log.showColored(title +
         " (" + errorCode + ") " + " ||| " + msg, Color.RED);

      log.flushToFile();

      Object[] options = {messages.getString("dialog.ok")};

      JOptionPane.showOptionDialog(parentFrame,
         "ERRORCODE " + errorCode + ": " + msg, title + " (" + errorCode + ")",
         JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
         null, options, options[0]);
   }

   // -------------------------------------------------------------------
   public static void showMessageDialog(String msg, String title)
   {
      log.showColored(title + " ||| " + msg, Color.BLUE);

      log.flushToFile();

      Object[] options = {messages.getString("dialog.ok")};

      JOptionPane.showOptionDialog(parentFrame,
         msg, title,
         JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE,
         null, options, options[0]);
   }

   // -------------------------------------------------------------------
   // End of Methods.
}
