/*
 * Parses flag-style command line arguments with a small state machine and builds a Properties set
 * from a serialized object file, a plain properties file or nothing, adding any description. It
 * then hands host, port, output file and properties to org.obraria.dump.app.JVMDumper, whose
 * dump() does the work. The exit status is 2 for bad arguments, 1 for a properties or dump failure
 * and 0 after a dump returns.
 */
import com.sun.jdi.connect.IllegalConnectorArgumentsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Properties;

import org.obraria.dump.api.DumpMeta;
import org.obraria.dump.impl.ConnectorNotAvailableException;
import org.obraria.dump.impl.DumperException;
import org.obraria.dump.impl.io.writer.DumpWriterException;

/**
 * This class is a hull program around the org.obraria.dump.app.JVMDumper class. <br>
 * 
 * This class parses and validates the command line arguments. If the command line arguments are incorrect, useMessage() is invoked and System.exit() is
 * called. If valid, an org.obraria.dump.app.JVMDumper is invoked to perform the actual dump.
 * 
 */
public final class JVMDumper
{
  /**
   * The name of the JDI connector factory we are interested in.
   */
  final static String CONNECTOR_NAME = "com.sun.jdi.SocketAttach";

  // Suspend wait time in milliseconds
  static final int SUSPEND_WAIT_MSEC = 3000;

  /**
   * Defines correct command line syntax. This is called any time command line arguments are not parsed correctly.
   */
  public static void useMessage()
  {
    // useMessage never returns because it exits with status 2, so any branch that calls it ends
    // the program.
    String USAGE_NOTES = "\nArguments '-host', '-port' and '-output' are required.\nAll text following the '-description' token is unparsed and considered part of the description.";
    System.err
        .println( "Usage: java JVMDumper [-gui] -host hostName -port port [-properties aFileName | -propObj aFileName] -output aFileName [-noprogress] [-description 'text']" );
    System.err.println( USAGE_NOTES );
    System.exit( 2 );
  }

  /**
   * Entry point. Parse the arguments. If they are correct create an org.obraria.dump.app.JVMDumper instance and do the dump.
   * 
   * @param args
   *          Command line arguments.
   */
  public static void main( String[] args )
  {
    // FSM states
    final int FSM_NEXT = -2;
    final int FSM_DONE = -1;
    final int FSM_HOST = 0;
    final int FSM_PORT = 1;
    final int FSM_FILE = 2;
    final int FSM_PROP = 4;
    final int FSM_DESC = 5;
    final int FSM_PROPOBJ = 6;
    final int FSM_NOPROGRESS = 7;
    final int FSM_GUI = 8;

    // Arguments
    String host = null;
    int port = -1;
    String dumpFile = null;
    String propFile = null;
    String propFileObj = null;
    StringBuffer description = null;
    boolean showProgress = true;
    boolean gui = false;
    Properties properties = null;

    // fsm is FSM_NEXT while a flag is expected. After a flag is read it holds the state for that
    // flag's value, and FSM_DONE stops the loop.
    int fsm = FSM_NEXT;
    for( int i = 0; fsm != FSM_DONE && i < args.length; i++ )
    {
      if( fsm == FSM_NEXT )
      {
        String key = args[i];
        // Empty tokens are skipped, so fsm stays FSM_NEXT for the next argument.
        if( !"".equals( key ) )
        {
          if( key.equals( "-host" ) )
          {
            fsm = FSM_HOST;
          }
          else if( key.equals( "-port" ) )
          {
            fsm = FSM_PORT;
          }
          else if( key.equals( "-properties" ) )
          {
            fsm = FSM_PROP;
          }
          else if( key.equals( "-propObj" ) )
          {
            fsm = FSM_PROPOBJ;
          }
          else if( key.equals( "-output" ) )
          {
            fsm = FSM_FILE;
          }
          else if( key.equals( "-noprogress" ) )
          {
            // -noprogress and -gui take no value, so fsm stays FSM_NEXT.
            showProgress = false;
          }
          else if( key.equals( "-description" ) )
          {
            fsm = FSM_DESC;
          }
          else if( key.equals( "-gui" ) )
          {
            gui = true;
          }
          else
          {
            // Any other token ends parsing and the remaining arguments are ignored. The
            // required-argument check below still applies to what was read.
            fsm = FSM_DONE;
          }
        }
      }
      else
      {
        switch ( fsm )
        {
          case FSM_HOST:
            host = args[i];
            fsm = FSM_NEXT;
            break;

          case FSM_NOPROGRESS:
            showProgress = false;
            break;

          case FSM_PORT:
            try
            {
              // A non-numeric port prints a message and exits through useMessage. A numeric one,
              // even a negative one, is stored and is rejected below if it is less than zero.
              port = Integer.parseInt( args[i] );
            }
            catch ( NumberFormatException e )
            {
              System.err.println( "JVMDumper: NumberFormatException on port argument." );
              useMessage();
            }
            fsm = FSM_NEXT;
            break;

          case FSM_FILE:
            dumpFile = args[i];
            fsm = FSM_NEXT;
            break;

          case FSM_PROP:
            propFile = args[i];
            fsm = FSM_NEXT;
            break;

          case FSM_PROPOBJ:
            propFileObj = args[i];
            fsm = FSM_NEXT;
            break;

          case FSM_DESC:
            // The description takes this token and every one after it, each followed by one space.
            // For example, '-description leak test' gives 'leak test ' with a trailing space.
            // FSM_DONE then stops the outer loop.
            description = new StringBuffer();
            for( int j = i;  j < args.length; j++ )
            {
              description.append( args[j] + " " );
            }
            fsm = FSM_DONE;
            break;

          default:
            useMessage();
        }
      }
    }

    // fsm >= 0 means a flag was the last argument with no value after it, for example args ending
    // in '-output'. FSM_NEXT and FSM_DONE are both negative and pass. Host, port and output are
    // required.
    if( fsm >= 0 || port < 0 || host == null || dumpFile == null )
    {
      useMessage();
    }
    else
    {
      // -propObj takes precedence: when both it and -properties are given, the plain properties
      // file is not read.
      if( propFileObj != null )
      {
        // Load and delete the properties file.
        try
        {
          File propObj = new File( propFileObj );
          // The file must hold a Java-serialized Properties object. It is deleted only after a
          // successful read. Any failure, including a wrong object type, exits with status 1 and
          // leaves the file in place.
          ObjectInputStream objectInputStream = new ObjectInputStream( new FileInputStream( new File( propFileObj ) ) );
          properties = (Properties) objectInputStream.readObject();
          objectInputStream.close();
          propObj.delete();
        }
        catch ( Exception e )
        {
          System.err.println( "JVMDumper: Error loading properties file. '" + propFileObj + "'" );
          System.exit( 1 );
        }
      }
      else
      {
        // Without -propObj the dump gets a non-null Properties, which stays empty unless
        // -properties names a file in java.util.Properties text format.
        properties = new Properties();
        if( propFile != null )
        {
          // grab the provided properties.
          try
          {
            FileInputStream propertiesStream = new FileInputStream( propFile );
            properties.load( propertiesStream );
            propertiesStream.close();
          }
          catch ( Exception e )
          {
            System.err.println( "JVMDumper: Error using specified properties file. '" + propFile + "'" );
            System.exit( 1 );
          }
        }
      }

      // If a description was provided, record it in the properties set.
      if( description != null )
        properties.setProperty( DumpMeta.META_KEY_DESCRIPTION, description.toString() );
    }

    // Create a JVMDumper and do the dump.
    try
    {
      // Reached only with valid arguments, since useMessage and the properties failures exit
      // first.
      org.obraria.dump.app.JVMDumper dumper = new org.obraria.dump.app.JVMDumper( host, port, new File( dumpFile ), properties, gui );
      dumper.dump();
    }
    catch ( DumpWriterException e )
    {
      // Each failure type is reported with its message and stack trace, then the VM exits with
      // status 1.
      System.err.println( "JVMDumper: DumpWriterException: " + e.getMessage() );
      e.printStackTrace();
      System.exit( 1 );
    }
    catch ( ConnectorNotAvailableException e )
    {
      System.err.println( "JVMDumper: ConnectorNotAvailableException: " + e.getMessage() );
      e.printStackTrace();
      System.exit( 1 );
    }
    catch ( DumperException e )
    {
      System.err.println( "JVMDumper: DumperException: " + e.getMessage() );
      e.printStackTrace();
      System.exit( 1 );
    }
    catch ( IOException e )
    {
      System.err.println( "JVMDumper: IOException: " + e.getMessage() );
      e.printStackTrace();
      System.exit( 1 );
    }
    catch ( IllegalConnectorArgumentsException e )
    {
      System.err.println( "JVMDumper: IllegalConnectorArgumentsException: " + e.getMessage() );
      e.printStackTrace();
      System.exit( 1 );
    }

    // Exits explicitly with 0 once dump() returns, which also ends any non-daemon threads still
    // running.
    System.exit( 0 );
  }
}
