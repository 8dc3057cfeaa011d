/*
 * Decodes a binary dump file of length-prefixed protobuf DumpMessage records and prints each
 * record as a tab-separated row on standard output, with diagnostics going to standard error. main
 * has CliHandler parse the command line, then passes the -i file name to readDump, which walks the
 * file, parses each record with DumpMessage.parseFrom and passes it to PrintTableItem. Print gives
 * a multi-line, labelled view of one message, and testMessageByte feeds it a fixed encoded
 * message.
 */
import com.evrezo.DumpMessageProtos;
import com.evrezo.utils.CliHandler;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class TestProtobuf {
	/**
	 * Writes to standard error, which keeps diagnostics apart from the table rows printed on
	 * standard output.
	 */
	static void log(String log)
	{
		System.err.println(log);
	}

    /**
     * Prints each optional scalar field only when its has-method reports it as set, and each
     * repeated field only when it has entries, so an empty message prints nothing.
     */
    static void Print(DumpMessageProtos.DumpMessage dumpMessage) {
    	if (dumpMessage.hasId()) {
    		System.out.println("Message ID: "+dumpMessage.getId());
        }

    	if (dumpMessage.hasType()) {
    		System.out.println("	Message Type: "+dumpMessage.getType());
        }

        if (dumpMessage.hasTime()) {
        	long timestamp = dumpMessage.getTime();
        	// The time field holds seconds since the epoch while Date takes milliseconds, hence
        	// the factor of 1000.
        	Date d = new Date(timestamp*1000);
        	System.out.println("Message Time: "+ timestamp + " - " + d.toString());
        }

        if (dumpMessage.hasLog()) {
        	System.out.println("Message Log: "+dumpMessage.getLog());
        }

        if (dumpMessage.getDiffCount()!=0)
        {
        	System.out.println("Message Diff:");
            for (int i=0; i < dumpMessage.getDiffCount(); i++)
            {
            	DumpMessageProtos.ElementValue ev = dumpMessage.getDiff(i);
            	System.out.println("[" + ev.getId() + "] = " + ev.getValue());
            }
        }

        if (dumpMessage.getFullCount()!=0)
        {
        	System.out.println("Message Full:");
            for (int i=0; i<dumpMessage.getFullCount(); i++) {
            	DumpMessageProtos.ElementInfo ei = dumpMessage.getFull(i);
            	System.out.println("[" + ei.getId() + "]:");
            	for (DumpMessageProtos.ElementAttr a : ei.getAttrList()) {
            		System.out.println("\"" + a.getName() +"\" = " + a.getValue());
            	}
            }
        }
    }

    static void testMessageByte() {
        try {

        	byte[] log = new byte[] {8, 1, 16, 0, 24, -9, -86, -5, -119, 5, 34, 4, 84, 101, 115, 116};
        	byte[] diff = new byte[] {8, 1, 16, 1, 24, -100, -84, -5, -119, 5, 42, 8, 8, -23, 7, 21, -51, -52, -88, 65, 42, 8, 8, -22, 7, 21, -102, -103, -79, 65, 42, 8, 8, -21, 7, 21, 102, 102, 18, 66, 42, 8, 8, -20, 7, 21, -51, -52, 22, 66};
        	byte[] full = new byte[] {8, 1, 16, 2, 24, -3, -80, -5, -119, 5, 50, 49, 8, -23, 7, 18, 12, 10, 4, 104, 105, 103, 104, 18, 4, 52, 48, 46, 48, 18, 15, 10, 7, 119, 97, 114, 110, 105, 110, 103, 18, 4, 51, 48, 46, 48, 18, 13, 10, 5, 118, 97, 108, 117, 101, 18, 4, 51, 54, 46, 54, 50, 49, 8, -22, 7, 18, 12, 10, 4, 104, 105, 103, 104, 18, 4, 52, 49, 46, 49, 18, 15, 10, 7, 119, 97, 114, 110, 105, 110, 103, 18, 4, 51, 49, 46, 49, 18, 13, 10, 5, 118, 97, 108, 117, 101, 18, 4, 51, 55, 46, 55};
        	// parseFrom throws InvalidProtocolBufferException, a subclass of IOException, on
        	// malformed bytes, and the catch below logs it.
        	DumpMessageProtos.DumpMessage dumpMessage = DumpMessageProtos.DumpMessage.parseFrom(full);
            Print(dumpMessage);
        } catch (IOException e) {
        	log("Caught IOException: "+e.getMessage());
        }
    }

    /**
     * Row layout is id, type and time separated by tabs, with '-' for a missing id or type and an
     * empty time cell; e.g. id 1, type 0 and log "Test" give "1\t0\t[ts] date\tTest". The log, the
     * diff list and the full list each end with their own newline, so a record that has several of
     * them spans several lines.
     */
    static void PrintTableItem(DumpMessageProtos.DumpMessage dumpMessage) {
    	if (dumpMessage.hasId()) {
    		System.out.print(dumpMessage.getId());
        } else System.out.print('-');

    	System.out.print('\t');

    	if (dumpMessage.hasType()) {
    		System.out.print(dumpMessage.getType());
        } else System.out.print('-');

    	System.out.print('\t');

        if (dumpMessage.hasTime()) {
        	long timestamp = dumpMessage.getTime();
        	Date d = new Date(timestamp*1000);
        	System.out.print("["+timestamp + "] " + d.toString());
        }

        System.out.print('\t');

        if (dumpMessage.hasLog()) {
        	System.out.println (dumpMessage.getLog());
        }

        if (dumpMessage.getDiffCount()!=0)
        {
            for (int i=0; i < dumpMessage.getDiffCount(); i++)
            {
            	DumpMessageProtos.ElementValue ev = dumpMessage.getDiff(i);
            	// Diff entries share one line as "[id]=value; ".
            	System.out.print("[" + ev.getId() + "]=" + ev.getValue() + "; ");
            }
        	System.out.println("");
        }

        if (dumpMessage.getFullCount()!=0)
        {
            for (int i=0; i<dumpMessage.getFullCount(); i++) {
            	DumpMessageProtos.ElementInfo ei = dumpMessage.getFull(i);
            	// Each full entry becomes "[id]={name:"value";...}; " on the same line.
            	System.out.print("[" + ei.getId() + "]={");
            	for (DumpMessageProtos.ElementAttr a : ei.getAttrList()) {
            		System.out.print(a.getName() + ":\"" + a.getValue() + "\";");
            	}
            	System.out.print("}; ");
            }

        	System.out.println("");
        }

        // A record with no log, diff or full data still ends its line.
        if (!dumpMessage.hasLog() && dumpMessage.getDiffCount()==0 && dumpMessage.getFullCount()==0) {
        	System.out.println("");
        }
    }

    /**
     * pos counts the bytes consumed from the whole file and is compared with the size to stop the
     * loop, while block_pos is the offset within the current 16384-byte block.
     */
    static void readDump(String FileName) {
		InputStream is = null;
		DataInputStream dis = null;
		log("Filename: "+FileName);

		try {
			int pos, block_pos, block_size;
			int size;
			is = new FileInputStream(FileName);
			dis = new DataInputStream(is);

			pos=0; block_pos = 0; block_size = 16384;
			size=is.available();
			log("File Size: "+size);
			// The file is read in 16384-byte blocks. Each record is a 2-byte little-endian length
			// followed by that many bytes of encoded message.
			while (pos < size) {
				// little-endian 16-bit message length
				int count = dis.readUnsignedByte();
				count = count + (dis.readUnsignedByte() << 8);
				block_pos += 2; pos += 2;
				// A record is accepted only if its length is positive and lies strictly inside
				// what is left of the block; e.g. a prefix at the start of a block leaves
				// block_pos at 2, so a count of 30 passes (30 < 16382) and block_pos becomes 32.
				if (count > 0 && count < block_size-block_pos) {
					byte[] bytes = new byte[count];
					dis.read(bytes);
					block_pos += count; pos += count;
					// The record's bytes are already consumed, so a parse failure only logs the
					// error and the loop goes on with the next prefix.
					try {
						DumpMessageProtos.DumpMessage dumpMessage = DumpMessageProtos.DumpMessage.parseFrom(bytes);
						PrintTableItem(dumpMessage);
					} catch (IOException e) {
						log("Caught IOException: "+e.getMessage());
					}
				} else {
					// bad message - shift pointer for next message
					int shift = block_size - block_pos;
					byte[] bytes = new byte[shift];
					dis.read(bytes);
					block_pos = 0;
					pos += shift;
				}
			}
		} catch (Exception e) {
			log("Caught IOException: "+e.getMessage());
		} finally {
			// Closed here so that a read that fails partway still releases the file.
			try {
				if (is != null) is.close();
				if (dis != null) dis.close();
			} catch (IOException e) {
				log("Caught IOException: "+e.getMessage());
			}
		}
    }


    /**
     * A failed parse, -h, or a missing -i all print the help text and return without reading any
     * file.
     */
    public static void main (String [] args) {
    	CliHandler cliHandler = new CliHandler();
    	try {
    		cliHandler.parse(args);
    	}
    	catch (Exception e) {
    		cliHandler.printHelp();
    		return;
    	}
    	// Read dump file
    	String filename = cliHandler.getParam("i");
    	// parse has already rejected a command line without -i, so the file name passed here is
    	// the -i value.
    	readDump(filename);
    }

}
