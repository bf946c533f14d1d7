/**
 * Reads '-input path' pairs from the command line, the last one winning. It then runs
 * org.obraria.dump.app.ValidateDump checks in order: basic metadata, extended metadata, then
 * building the reference map.
 */
public class ValidateDump {

	public static void useMessage() {
		System.err.println("Useage: java ValidateDump -input dumpfile.rdm ");
		System.exit(-1);
	}

	public static void main(String[] args) {
		
	    final int FSM_NEXT = -2;
	    final int FSM_DONE = -1;
	    final int FSM_FILE = 1;
		
		String dumpFile = null;
		
		int fsm = FSM_NEXT;
		for( int i = 0; i < args.length; i++ )
		{
		    if( fsm == FSM_NEXT )
		    {
					String key = args[i];
					if( key.equals("-input"))
					{
						fsm = FSM_FILE;
					}
					else
					{
						// Any token other than '-input' where a flag is expected prints usage and
						// exits with status -1.
						useMessage();
					}
		    }
		    else
		    {
						switch ( fsm )
					    {
					    	case FSM_FILE:
					    			dumpFile = args[i];
					    			fsm = FSM_NEXT;
					    			break;
							default:
									useMessage();
									break;
					    }
		    }
		}
		
		
		if (dumpFile == null)
		    useMessage();
		else {		
			try {
				org.obraria.dump.app.ValidateDump vd = new org.obraria.dump.app.ValidateDump(dumpFile);
				vd.validateBasicMeta();
				vd.validateExtendedMeta();
				vd.createReferenceMap();
				
			} catch (Exception e) {
				// An exception in any step ends validation. It is only printed, and main returns
				// normally.
				System.err.println("Exception Validating dump");
				e.printStackTrace();
			}
			
			

		}

	}
}
