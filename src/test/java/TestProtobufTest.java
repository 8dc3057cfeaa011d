/*
 * Tests the TestProtobuf dump decoder by writing length-prefixed DumpMessage records into a
 * temporary file, running main on it, and comparing what it prints. Before each test, standard
 * output and error are swapped for in-memory buffers, and they are restored afterwards. Every
 * assertion reads those buffers, so output is only seen between capture and restore. Other tests
 * call the print helpers directly.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evrezo.DumpMessageProtos.DumpMessage;
import com.evrezo.DumpMessageProtos.ElementAttr;
import com.evrezo.DumpMessageProtos.ElementInfo;
import com.evrezo.DumpMessageProtos.ElementValue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestProtobufTest {
	/**
	 * Block size assumed by the reader test: a dump is read in 16384-byte blocks, and a record may
	 * not cross a block boundary.
	 */
	static final int BLOCK = 16384;
	/**
	 * Seconds since the epoch; the expected text shows it raw and as new Date(TIME * 1000),
	 * because Date takes milliseconds.
	 */
	static final long TIME = 1363072375L;

	@TempDir
	Path dir;

	PrintStream savedOut, savedErr;
	/**
	 * JUnit makes a new instance for each test by default, so both buffers start empty in every
	 * test.
	 */
	ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

	@BeforeEach
	void capture() {
		savedOut = System.out;
		savedErr = System.err;
		// Autoflush makes each println reach the buffer before the assertions read it.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@AfterEach
	void restore() {
		System.setOut(savedOut);
		System.setErr(savedErr);
	}

	static DumpMessage log(int id, String text) {
		return DumpMessage.newBuilder().setId(id).setType(0).setTime(TIME).setLog(text).build();
	}

	/** One record: the 2-byte little-endian length, then the bytes. */
	static byte[] record(byte[] bytes) {
		// The casts keep only the low 8 bits, so 300 bytes gives r[0] = 44 and r[1] = 1; lengths
		// above 65535 would lose their high bits.
		byte[] r = new byte[bytes.length + 2];
		r[0] = (byte) bytes.length;
		r[1] = (byte) (bytes.length >> 8);
		System.arraycopy(bytes, 0, r, 2, bytes.length);
		return r;
	}

	String decode(byte[]... parts) throws Exception {
		ByteArrayOutputStream dump = new ByteArrayOutputStream();
		for (byte[] p : parts)
			dump.write(p);
		// Each call rewrites the same file, because Files.write truncates an existing file by
		// default.
		Path file = dir.resolve("test.dump");
		Files.write(file, dump.toByteArray());
		TestProtobuf.main(new String[] {"-i", file.toString()});
		// Returns everything printed so far in the test, not just this run.
		return out.toString();
	}

	@Test
	void decodesOneLinePerRecord() throws Exception {
		DumpMessage diff = DumpMessage.newBuilder().setId(2).setType(1).setTime(TIME)
			.addDiff(ElementValue.newBuilder().setId(1001).setValue(21.1f))
			.addDiff(ElementValue.newBuilder().setId(1002).setValue(22.2f)).build();
		DumpMessage full = DumpMessage.newBuilder().setId(3).setType(2).setTime(TIME)
			.addFull(ElementInfo.newBuilder().setId(1001)
				.addAttr(ElementAttr.newBuilder().setName("high").setValue("40.0"))
				.addAttr(ElementAttr.newBuilder().setName("value").setValue("36.6"))).build();
		// The fourth record sets only an id; its expected line shows an unset type as "-" and an
		// unset time and log as empty.
		String printed = decode(record(log(1, "Test").toByteArray()), record(diff.toByteArray()),
			record(full.toByteArray()), record(DumpMessage.newBuilder().setId(4).build().toByteArray()));
		String time = "[" + TIME + "] " + new Date(TIME * 1000);
		// Lines are normalized to "\n", so the comparison holds on any platform separator.
		assertEquals("1\t0\t" + time + "\tTest\n"
			+ "2\t1\t" + time + "\t[1001]=21.1; [1002]=22.2; \n"
			+ "3\t2\t" + time + "\t[1001]={high:\"40.0\";value:\"36.6\";}; \n"
			+ "4\t-\t\t\n",
			printed.replace(System.lineSeparator(), "\n"));
	}

	@Test
	void usageIsPrintedAndNoFileRead() {
		// Help, no arguments and an unknown option must each print the usage text.
		for (String[] args : new String[][] {{"-h"}, {}, {"-x"}}) {
			out.reset();
			TestProtobuf.main(args);
			assertTrue(out.toString().contains("java -jar skydumpdecoder.jar -i <dumpfile>"));
		}
		assertEquals("", err.toString());
	}

	@Test
	void fullPrintOfTheEmbeddedMessage() {
		TestProtobuf.testMessageByte();
		String printed = out.toString();
		assertTrue(printed.startsWith("Message ID: 1"));
		assertTrue(printed.contains("Message Type: 2"));
		assertTrue(printed.contains("Message Time: 1363073149 - " + new Date(1363073149000L)));
		assertTrue(printed.contains("Message Full:"));
		assertTrue(printed.contains("[1001]:"));
		assertTrue(printed.contains("\"high\" = 40.0"));
		assertTrue(printed.contains("[1002]:"));
		assertTrue(printed.contains("\"value\" = 37.7"));
		assertEquals("", err.toString());
	}

	@Test
	void readerSkipsFillerAndBadRecords() throws Exception {
		byte[] first = record(log(1, "first").toByteArray());
		// A zero length ends the first block; the rest of it is filler.
		byte[] filler = new byte[BLOCK - first.length];
		// A length that would run past the second block skips to the third.
		byte[] tooLong = new byte[BLOCK];
		// Length 0x7fff is 32767, more than a block; tooLong fills the whole second block, so
		// reading resumes at broken.
		tooLong[0] = (byte) 0xff;
		tooLong[1] = (byte) 0x7f;
		// Tag 8 starts a varint for field 1, but 0x80 asks for another byte that never comes, so
		// parsing fails with an IOException that is logged, and the next record is still read.
		byte[] broken = record(new byte[] {8, (byte) 0x80});
		String printed = decode(first, filler, tooLong, broken, record(log(2, "second").toByteArray()));
		assertTrue(printed.contains("\tfirst"));
		assertTrue(printed.contains("\tsecond"));
		// Only the two log records produce lines.
		assertEquals(2, printed.lines().count());
		assertTrue(err.toString().contains("Caught IOException"));
	}

	@Test
	void missingFileIsLogged() throws Exception {
		TestProtobuf.main(new String[] {"-i", dir.resolve("none.dump").toString()});
		assertEquals("", out.toString());
		assertTrue(err.toString().contains("Caught IOException"));
		// A file cut off inside a length prefix fails the read and is still closed.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();
		// The lone trailing byte is half of a two-byte length prefix.
		decode(record(log(1, "Test").toByteArray()), new byte[] {5});
		assertEquals(open, os.getOpenFileDescriptorCount());
	}

	@Test
	void tableItemMarksAbsentFields() {
		// With no id, type or time set, the header shows "-", "-" and an empty time.
		TestProtobuf.PrintTableItem(DumpMessage.newBuilder().setLog("no header").build());
		assertEquals("-\t-\t\tno header" + System.lineSeparator(), out.toString());
	}

	@Test
	void printShowsLogAndDiff() {
		TestProtobuf.Print(DumpMessage.newBuilder().setLog("Test")
			.addDiff(ElementValue.newBuilder().setId(1001).setValue(21.1f)).build());
		String n = System.lineSeparator();
		assertEquals("Message Log: Test" + n + "Message Diff:" + n + "[1001] = 21.1" + n, out.toString());
	}
}
