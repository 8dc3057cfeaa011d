/*
 * Wraps Apache Commons CLI for the decoder, defining -i/--input with one required argument and
 * -h/--help, parsing the arguments and returning option values. parse must run before getParam,
 * because the parsed command line is stored only there.
 */
package com.evrezo.utils;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;

public class CliHandler {
	private Options options;
    private CommandLine line;

    public CliHandler() {
        options = new Options();
        Option option = new Option("i", "input", true,
            "acmeview dump file for decoding");
        // With exactly one non-optional argument, PosixParser throws when -i has no value, and
        // main turns that into the help text.
        option.setArgs(1);
        option.setOptionalArg(false);
        option.setArgName("dumpfile");
        options.addOption(option);

        option = new Option("h", "help", false, "print this help");
        options.addOption(option);
    }

    public void parse(String[] args) throws Exception {

        CommandLineParser parser = new PosixParser();
        line = parser.parse(options, args);

        // Help requested and a missing input both raise the same exception, so callers cannot tell
        // them apart and show the help for either.
        if (line.hasOption("help") || !line.hasOption("i"))
        	throw new Exception("Print help and exit");
    }
    
    
    /**
     * Returns null when the option is absent; the stored command line is set only by parse.
     */
    public String getParam(String name) {
    	String res = null;
    	if (line.hasOption (name))
    		res = line.getOptionValue(name);
    	return res;
    }

    public void printHelp() {
        HelpFormatter formatter = new HelpFormatter();
        // The first argument is printed as the usage line, followed by the header, the option
        // table and the footer.
        formatter.printHelp("java -jar skydumpdecoder.jar -i <dumpfile>", "Parameters:", options,
            "Developed by acmeview.example, 2013");
    }

}
