import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EA5ToCartTest {

	private static final byte[] UPPER = data(1, 9000);
	private static final byte[] LOWER = data(2, 8192);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String stderr;

	@Test
	public void convertsFromCommandLine() throws Exception {
		File dir = writeProgram();
		assertEquals(0, run(dir, new File(dir, "GAME1").getAbsolutePath(), "my game", "1", "64k"));
		byte[] rom = Files.readAllBytes(new File(dir, "GAME18.bin").toPath());
		assertEquals(65536, rom.length);
		for (int bank = 0; bank < 8; bank++) {
			assertEquals(7, rom[bank * 8192 + 16]);
			assertEquals("MY GAME", new String(rom, bank * 8192 + 17, 7, StandardCharsets.ISO_8859_1));
		}
		// Lower area first, right after the 274-byte header; its last 274 bytes go to bank 1 after 60.
		assertArrayEquals(new int[] { 0x6002, 274, 8192, 0x2000 }, words(rom, 38, 4));
		assertArrayEquals(new int[] { 0x6004, 60 + 274, 9000, 0xa000 }, words(rom, 46, 4));
		assertEquals(0xa000, words(rom, 54, 1)[0]);
		assertEquals(0x6002, words(rom, 0xb2, 1)[0]);
		assertArrayEquals(LOWER, stored(rom, 38, 1));
		assertArrayEquals(UPPER, stored(rom, 46, 1));
	}

	@Test
	public void refusesBadInput() throws Exception {
		File dir = writeProgram();
		byte[] bad = new byte[100];
		bad[0] = 0x12;
		Files.write(new File(dir, "BAD1").toPath(), bad);
		assertRefused(dir, "File does not exist: ./NONE1", "NONE1", "x");
		assertRefused(dir, "File 'BAD1' is not an E/A#5 file", "BAD1", "x");
		assertRefused(dir, "Cartridge full", "GAME1", "x", "0", "16k");
		assertRefused(dir, "For input string: \"one\"", "GAME1", "x", "one");
	}

	@Test
	public void convertsThroughDialogs() throws Exception {
		final File first = new File(writeProgram(), "GAME1");
		EA5ToCart.main(new String[0]);
		final JFileChooser chooser = find(JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(first);
			chooser.approveSelection();
		});
		final JOptionPane pane = find(JOptionPane.class, "Name of cart?");
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) search(pane, JTextField.class, null)).setText("Dialog");
			((AbstractButton) search(pane, AbstractButton.class, "OK")).doClick();
		});
		File out = new File(first.getParentFile(), "GAME18.bin");
		for (int i = 0; i < 100 && out.length() < 32768; i++) {
			Thread.sleep(100);
		}
		byte[] rom = Files.readAllBytes(out.toPath());
		assertEquals(32768, rom.length);
		assertEquals(6, rom[16]);
		assertEquals("DIALOG", new String(rom, 17, 6, StandardCharsets.ISO_8859_1));
	}

	private void assertRefused(File dir, String message, String... args) throws Exception {
		assertEquals(1, run(dir, args));
		assertTrue(stderr, stderr.trim().endsWith(message));
		assertFalse(Arrays.toString(dir.list()), Arrays.toString(dir.list()).contains("8.bin"));
	}

	private int run(File dir, String... args) throws Exception {
		String classes = new File(EA5ToCart.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classes, "EA5ToCart"));
		command.addAll(Arrays.asList(args));
		File err = tmp.newFile();
		Process process = new ProcessBuilder(command).directory(dir)
			.redirectOutput(tmp.newFile()).redirectError(err).start();
		int status = process.waitFor();
		stderr = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8);
		return status;
	}

	// GAME1: TIFILES header, "more follows", loaded at >A000; GAME2: last part, loaded at >2000.
	private File writeProgram() throws Exception {
		File dir = tmp.newFolder();
		byte[] tifiles = new byte[128];
		System.arraycopy("\u0007TIFILES".getBytes(StandardCharsets.ISO_8859_1), 0, tifiles, 0, 8);
		Files.write(new File(dir, "GAME1").toPath(), concat(tifiles, part(0xffff, 0xa000, UPPER)));
		Files.write(new File(dir, "GAME2").toPath(), part(0, 0x2000, LOWER));
		return dir;
	}

	// Follows a copy record to its bytes in the ROM, skipping the 60 header bytes of each next bank.
	private static byte[] stored(byte[] rom, int record, int destBank) {
		int[] r = words(rom, record, 3);
		byte[] data = new byte[r[2]];
		int addr = ((r[0] - 0x6000) / 2 - destBank) * 8192 + r[1];
		for (int i = 0; i < data.length; i++) {
			data[i] = rom[addr++];
			if (addr % 8192 == 0) {
				addr += 60;
			}
		}
		return data;
	}

	private static int[] words(byte[] rom, int offset, int count) {
		int[] words = new int[count];
		for (int i = 0; i < count; i++) {
			words[i] = (rom[offset + 2 * i] & 0xff) << 8 | rom[offset + 2 * i + 1] & 0xff;
		}
		return words;
	}

	private static byte[] part(int flag, int loadAddress, byte[] data) {
		int length = data.length + 6;
		byte[] header = { (byte) (flag >> 8), (byte) flag, (byte) (length >> 8), (byte) length, (byte) (loadAddress >> 8), (byte) loadAddress };
		return concat(header, data);
	}

	private static byte[] data(long seed, int length) {
		byte[] data = new byte[length];
		new Random(seed).nextBytes(data);
		return data;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}

	// Waits for a showing window holding a component of the type (and, for an option pane, that message).
	private static <T> T find(Class<T> type, Object message) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window window : Window.getWindows()) {
				Component found = window.isShowing() ? search(window, type, message) : null;
				if (found != null) {
					return type.cast(found);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No showing " + type.getSimpleName());
	}

	private static Component search(Component component, Class<?> type, Object label) {
		if (type.isInstance(component) && (label == null || label.equals(component instanceof JOptionPane
			? ((JOptionPane) component).getMessage() : ((AbstractButton) component).getText()))) {
			return component;
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				Component found = search(child, type, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
