/*
 * Attaches to a running VM through org.obraria.dump.app.LeakPeek and lets an operator steer it
 * from the console. main reads a host, a port and an optional interval in minutes. The constructor
 * builds the app object with the current directory as output target. It then starts a daemon
 * console thread that forwards typed commands to that object, and finally calls the object's
 * start().
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * <p>
 * This class is a command line interface to attach to a running VM through
 * org.obraria.dump.app.LeakPeek.
 * 
 */
public final class LeakPeek
{
  /**
   * Shared by the constructor and the console thread. It is set before the thread starts, so
   * commands reach an existing instance.
   */
  org.obraria.dump.app.LeakPeek leakPeek;

  /**
   * Command line syntax help message.
   */
  public static void useMessage()
  {
    System.out.println( "Usage: java LeakPeek host port [ interval_min ]" );
    System.out.println( "Example: java LeakPeek localhost 8000 10\n" );
    // This does not exit; main calls System.exit(1) after it.
    consoleUseMessage();
  }

  /**
   * Console command help.
   */
  public static void consoleUseMessage()
  {
    System.out.println( "\nConsole commands:" );
    System.out.println( "exit       - Terminate LeakPeek, resume subject JVM." );
    System.out.println( "t0         - Reestablish 'time zero'." );
    System.out.println( "delay mm   - Set the delay interval to 'mm' minutes." );
    System.out.println( "oat nn     - Set the Object Accumulation Threshold to 'nn'." );
    System.out.println( "?          - Console command help." );
    System.out.println( "\nNote: Commands are effective when LeakPeek quiesces from current activity.\n" );
  }

  /**
   * Constructor. Make an instance of org.obraria.dump.app.LeakPeek and start it.
   * 
   * @param host
   *          Host name or number of subject JVM
   * @param port
   *          JDWP port number
   * @param interval
   *          Delay interval in minutes
   * @param target
   *          Output directory for dump files
   */
  private LeakPeek( String host, int port, int interval, String target )
  {
    try
    {
      leakPeek = new org.obraria.dump.app.LeakPeek( host, port, interval, target );

      // Start the console processor in its own thread. We do this thread as daemon so it won't keep the JVM alive.
      Thread console = new Thread( "LeakPeek Console Thread" )
      {
        public void run()
        {
          try
          {
            System.out.println( "LeakPeek: Console thread running." );
            BufferedReader br = new BufferedReader( new InputStreamReader( System.in ) );
            boolean done = false;
            while( !done )
            {
              System.out.print( "> " );
              String cmd = br.readLine();
              // readLine returns null at end of input, for example when stdin is closed. The
              // thread then ends without calling terminate.
              if( cmd == null )
              {
                // End of console input.
                done = true;
              }
              else if( cmd.equals( "exit" ) )
              {
                // Requests termination, after which the loop stops reading commands.
                leakPeek.terminate();
                System.out.println( "Termination processing starting." );
                done = true;
              }
              else if( cmd.equals( "?" ) )
              {
                consoleUseMessage();
              }
              else if( cmd.equals( "t0" ) )
              {
                leakPeek.resetTimeZero();
                System.out.println( "'time zero' reset." );
              }
              else if( cmd.startsWith( "oat " ) )
              {
                try
                {
                  // 'oat 25' gives substring(4) = '25'. A non-numeric value throws
                  // NumberFormatException, which is printed, and the command is ignored while the
                  // loop continues.
                  leakPeek.setObjectAccumulationThreshold( Integer.parseInt( cmd.substring( 4 ).trim() ) );
                  System.out.println( "Object accumulation threshold reset." );
                }
                catch ( Exception e )
                {
                  e.printStackTrace();
                  System.out.println( "Command input ignored." );
                }
              }
              else if( cmd.startsWith( "delay " ) )
              {
                try
                {
                  // 'delay 15' sets the interval to 15 minutes via substring(6). Plain 'delay'
                  // with no trailing space does not match and falls to the unknown-command branch.
                  leakPeek.setInterval( Integer.parseInt( cmd.substring( 6 ).trim() ) );
                  System.out.println( "Delay interval reset." );
                }
                catch ( Exception e )
                {
                  e.printStackTrace();
                  System.out.println( "Command input ignored." );
                }
              }
              else if( cmd.equals( "" ) )
              {
                // Empty input is ignored.
              }
              else
              {
                System.out.println( " Unknown cmd: '" + cmd + "'" );
                consoleUseMessage();
              }
            }
          }
          catch ( IOException e )
          {
            System.out.println( "Exception in LeekPeek console thread." );
            e.printStackTrace();
          }

          System.out.println( "LeakPeek: Console thread ends." );
        }
      };

      // A daemon console blocked in readLine does not keep the JVM alive once the other threads
      // finish. setDaemon must come before start(), or Thread throws IllegalThreadStateException.
      console.setDaemon( true );
      console.start();

      leakPeek.start();
    }
    catch ( Exception e )
    {
      // Any failure while building or starting the app object ends the VM with status 1.
      System.out.println( "An exception occured while leak peeking." );
      e.printStackTrace();
      System.exit( 1 );
    }
  }

  /**
   * Main entry point and command line parsing.
   */
  public static void main( String[] args )
  {
    final int FSM_COMPLETE = 99;
    final int FSM_HOST = 1;
    final int FSM_PORT = 2;
    final int FSM_INTERVAL = 3;

    String host = null;
    // The port default is always replaced, since the check below requires a port argument. The
    // interval stays 10 minutes when it is omitted, and the target is fixed at the current
    // directory.
    int port = 8000;
    int interval = 10;
    String target = ".";

    try
    {
      int fsm = FSM_HOST;
      for( int i = 0; i < args.length; i++ )
      {
        String arg = args[i];
        switch ( fsm )
        {
          case FSM_HOST:
            host = arg;
            fsm = FSM_PORT;
            break;
          case FSM_PORT:
            // A non-numeric port or interval throws NumberFormatException, which is caught below
            // and reported with exit status 1.
            port = Integer.parseInt( arg );
            fsm = FSM_INTERVAL;
            break;
          case FSM_INTERVAL:
            interval = Integer.parseInt( arg );
            fsm = FSM_COMPLETE;
            break;
          // A fourth argument reaches here and ends the program with status 1.
          default:
            useMessage();
            System.exit( 1 );
        }
      }

      // fsm below FSM_INTERVAL means fewer than two arguments. 'localhost 8000' leaves fsm at
      // FSM_INTERVAL and passes with interval 10, while 'localhost' alone leaves FSM_PORT and
      // fails.
      if( fsm < FSM_INTERVAL )
      {
        useMessage();
        System.exit( 1 );
      }

      // The instance is not kept, because the constructor itself starts the console thread and the
      // app object.
      new LeakPeek( host, port, interval, target );
    }
    catch ( Exception e )
    {
      System.out.println( "An exception occured while parsing leak peek parms." );
      e.printStackTrace();
      System.exit( 1 );
    }
  }
}
