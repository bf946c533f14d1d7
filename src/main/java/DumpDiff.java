import java.util.ArrayList;
import java.util.List;

/**
 * This class is a command line interface to performing a diff of two memory dumps.
 */
public final class DumpDiff
{
  /**
   * Command line syntax help message.
   */
  public static void useMessage()
  {
    // Exit status -1 marks a usage error; nothing after a call to useMessage runs.
    System.out.println( "Usage: java DumpDiff [-v | -V] older.rdm newer.rdm [regexp regexp ...]" );
    System.out.println( "Example: java DumpDiff -v manager.rdm manager2.rdm com.ibm.hwmca*" );
    System.exit( -1 );
  }
  
  /**
   * Launch the diff tool. 
   * 
   * Arguments are as follows:
   * -v or -V
   * First dump, older in time relevant to the second
   * Second dump, newer in time relevant to the first
   * regular expressions which act as filters on the diff.  You can pass as many 
   *   expressions as you want.
   * 
   * @param args argumemts, see above
   */
  public static void main( String[] args )
  {
    final int FSM_DONE = -1;
    final int FSM_OLDER = 0;
    final int FSM_NEWER = 1;
    final int FSM_COMPLETE = 2;

    String older = null;
    String newer = null;
    boolean verbose = false;
    boolean veryVerbose = false;
    List regExpressions = new ArrayList();
    
    //
    // Parse the arguments
    //

    int fsm = FSM_OLDER;
    // Flags are recognized at any position, even among the filters. Every other argument is taken
    // in order as older dump, newer dump, then filters, so 'a.rdm -v b.rdm x' gives older a.rdm,
    // newer b.rdm, filter x and verbose on.
    for( int i = 0; i < args.length; i++ )
    {
      String arg = args[i];
      if( "-v".equals( arg ) ) verbose = true;
      else if( "-V".equals( arg ) )
      {
        verbose = true;
        veryVerbose = true;
      }
      else switch ( fsm )
      {
        case FSM_OLDER:
          older = arg;
          fsm = FSM_NEWER;
          break;
        case FSM_NEWER:
          newer = arg;
          fsm = FSM_COMPLETE;
          break;
        case FSM_COMPLETE:
          regExpressions.add( arg );
          break;

        default:
          useMessage();

      }
    }

    
    
    // Fewer than two non-flag arguments leaves the state at older or newer, and the program exits
    // with usage.
    if( fsm != FSM_COMPLETE ) useMessage();

    
    //
    // Perform the diff
    //
    
    try
    {
      // With no filters given, the single expression ".*" is passed, so the list handed on is never
      // empty and every type is examined.
      if( regExpressions.isEmpty() ) regExpressions.add( ".*" );
      org.obraria.dump.app.DumpDiff dd = new org.obraria.dump.app.DumpDiff( veryVerbose, verbose, older, newer, regExpressions );
      dd.diff();
    }
    catch ( Exception e )
    {
      System.out.println( "An exception occured while diffing the dumps" );
      e.printStackTrace();
      System.exit( -1 );
    }
  }
}
