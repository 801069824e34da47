/*
 * Turns a chain of memory-image files into one banked cartridge ROM image. run gets the first file
 * from a command-line path or a file chooser, then reads each follow-on file, drops an optional
 * 128-byte TIFILES header and stops after a file whose first word is zero. convert loads every
 * file's data into a 64K RAM image, tracks what was written in 0x2000–0x3FFF and 0xA000–0xFFFF,
 * and stamps HEADER plus the cart name into every 8K bank. It then packs those two ranges into the
 * banks with writeArea and records where each range sits with writeCopyData.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class EA5ToCart implements Runnable {

	private static final String APPLICATION_NAME = "E/A#5 to Cart 1.2";
	private static final int BANK_SIZE = 8192;
	private static final int BANK_OFFSET = 60;
	private static final int BANK_OFFSET_1ST = 274;
	private static final int HEADER_NAME_LEN_OFFSET = 16;
	private static final int HEADER_NAME_OFFSET = 17;
	private static final int HEADER_DATA_OFFSET = 38;
	private static final int HEADER_START_ADDRESS_OFFSET = 54;
	/**
	 * Copied to offset 0 of every bank, then patched at byte 16 (name length), byte 17 (name),
	 * bytes 38 and 46 (copy descriptors), byte 54 (start address) and byte 0xb2 (bank word). The
	 * patches from 38 onward go into bank 0 only.
	 */
	private static final int[] HEADER = { 0xaa, 0x01, 0x01, 0x00, 0x00, 0x00, 0x60, 0x0c, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x60, 0x38, 0x14, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x58, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0xa0, 0x00, 0xa0, 0x00, 0x07, 0x20, 0x60, 0x00, 0x03, 0x00, 0x00, 0x00, 0x02, 0xe0, 0x83, 0x00, 0x02, 0x00, 0x12, 0x34, 0xc8, 0x00, 0xa0, 0x00, 0x80, 0x20, 0xa0, 0x00, 0x16, 0x32, 0x02, 0x00, 0x83, 0x20, 0x02, 0x01, 0x60, 0x7a, 0x02, 0x02, 0x00, 0x3c, 0xcc, 0x31, 0x06, 0x42, 0x16, 0xfd, 0x02, 0x0c, 0x60, 0x26, 0x06, 0xa0, 0x83, 0x20, 0x02, 0x2c, 0x00, 0x08, 0x06, 0xa0, 0x83, 0x20, 0xc0, 0x20, 0x60, 0x36, 0x04, 0x50, 0xc0, 0xec, 0x00, 0x00, 0x13, 0x18, 0x02, 0x00, 0x60, 0x00, 0xa0, 0x2c, 0x00, 0x02, 0xc1, 0x2c, 0x00, 0x04, 0x02, 0x02, 0x20, 0x00, 0x60, 0xac, 0x00, 0x02, 0xc0, 0x6c, 0x00, 0x06, 0xc4, 0xd3, 0xdc, 0x70, 0x06, 0x04, 0x13, 0x08, 0x06, 0x02, 0x16, 0xfb, 0x05, 0xc3, 0x02, 0x02, 0x1f, 0xc4, 0x02, 0x00, 0x60, 0x3c, 0x10, 0xf4, 0x07, 0x20, 0x60, 0x00, 0x04, 0x5b, 0x02, 0x00, 0x41, 0x60, 0x06, 0xc0, 0xd8, 0x00, 0x8c, 0x02, 0x06, 0xc0, 0xd8, 0x00, 0x8c, 0x02, 0x02, 0x01, 0x60, 0xf2, 0x02, 0x02, 0x00, 0x20, 0xd8, 0x31, 0x8c, 0x00, 0x06, 0x02, 0x16, 0xfc, 0x04, 0xc0, 0x02, 0x0c, 0x00, 0x24, 0x30, 0xc0, 0x02, 0x0c, 0x00, 0x06, 0x36, 0x00, 0x02, 0x40, 0x11, 0x00, 0x16, 0xf6, 0x04, 0xe0, 0x83, 0xc4, 0x04, 0x20, 0x00, 0x00, 0x20, 0x33, 0x32, 0x4b, 0x20, 0x4d, 0x45, 0x4d, 0x4f, 0x52, 0x59, 0x20, 0x45, 0x58, 0x50, 0x41, 0x4e, 0x53, 0x49, 0x4f, 0x4e, 0x20, 0x52, 0x45, 0x51, 0x55, 0x49, 0x52, 0x45, 0x44, 0x2e, 0x20 };

	private String filePath;
	private String cartName;
	private String destBank;
	private int romSize;
	/**
	 * Set from romSize: 2 banks for 16K, 4 for 32K, 8 for 64K.
	 */
	private int nBanks;

	public static void main(String[] args) {
		// Arguments are path, cart name, destination bank and size, and any that are missing
		// become null. run is queued on the Swing event thread because it may open dialogs.
		SwingUtilities.invokeLater(new EA5ToCart(
			args.length > 0 ? args[0] : null,
			args.length > 1 ? args[1] : null,
			args.length > 2 ? args[2] : null,
			args.length > 3 ? args[3] : null));
	}

	private EA5ToCart(String filePath, String cartName, String destBank, String size) {
		this.filePath = filePath;
		this.cartName = cartName;
		this.destBank = destBank;
		// Any other size string, including null, gives 32K.
		this.romSize = "16k".equals(size) ? 0x4000 : "64k".equals(size) ? 0x10000 : 0x8000;
		nBanks = romSize / BANK_SIZE;
	}

	@Override
	public void run() {
		System.out.println(APPLICATION_NAME);
		System.out.println("File path: '" + (filePath != null ? filePath : "") + "'");
		System.out.println("Cart name: '" + (cartName != null ? cartName : "") + "'");
		System.out.println("Dest bank: " + (destBank != null ? destBank : "0"));
		System.out.println("Size: " + romSize);
		try {
			File baseFile = null;
			// With no path the user picks a file. Cancelling leaves baseFile null, so nothing is
			// written and no error is shown.
			if (this.filePath == null) {
				JFileChooser fileChooser = new JFileChooser();
				fileChooser.setMultiSelectionEnabled(false);
				fileChooser.setCurrentDirectory(new File("."));
				if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
					baseFile = fileChooser.getSelectedFile();
				}
			} else {
				// A relative path is resolved against the current directory.
				baseFile = new File(this.filePath).isAbsolute() ? new File(this.filePath) : new File(".", this.filePath);
				if (!baseFile.exists()) {
					throw new Exception("File does not exist: " + baseFile.getPath());
				}
			}
			if (cartName == null) {
				cartName = JOptionPane.showInputDialog("Name of cart?");
			}
			if (baseFile != null) {
				ArrayList<byte[]> files = new ArrayList<>();
				String dir = baseFile.getParent();
				String fileName = baseFile.getName();
				// The base keeps everything but the last character, and a one-character name gives
				// an empty base.
				String baseName = fileName.length() > 1 ? fileName.substring(0, fileName.length() - 1) : "";
				char lastChar = fileName.charAt(fileName.length() - 1);
				boolean lastFile = false;
				// Follow-on files are named by incrementing the last character of the file name
				File file = new File(dir + "/" + baseName + lastChar);
				while (file.exists() && !lastFile) {
					// One read call fills at most 32768 bytes, and anything past that is not read.
					byte[] fileBuffer = new byte[32768];
					FileInputStream fis = new FileInputStream(file);
					int len = fis.read(fileBuffer);
					fis.close();
					int start = 0;
					// Skip a 128-byte TIFILES header if present
					if (len > 128) {
						if (fileBuffer[0] == 0x07 && fileBuffer[1] == 0x54 && fileBuffer[2] == 0x49 && fileBuffer[3] == 0x46 &&
							fileBuffer[4] == 0x49 && fileBuffer[5] == 0x4c && fileBuffer[6] == 0x45 && fileBuffer[7] == 0x53) {
							start = 128;
							len -= 128;
						}
					}
					byte[] fileBytes = new byte[len];
					System.arraycopy(fileBuffer, start, fileBytes, 0, len);
					// A file is accepted only if it has more than 6 bytes and its first word is
					// 0x0000 or 0xFFFF. 0xFFFF lets the chain continue, while 0x0000 ends it after
					// this file.
					if (len <= 6 || (fileBytes[0] != 0 || fileBytes[1] != 0) && (fileBytes[0] != -1 || fileBytes[1] != -1)) {
						throw new Exception("File '" + file.getName() + "' is not an E/A#5 file");
					}
					files.add(fileBytes);
					if (fileBytes[0] == 0 && fileBytes[1] == 0) {
						lastFile = true;
					}
					// For example, GAME1 is followed by GAME2. The loop also stops at the first
					// name that does not exist.
					file = new File(dir + "/" + baseName + (++lastChar));
				}
				// If a name was typed it is used, otherwise the file name. A non-numeric destBank
				// throws NumberFormatException, which is handled by the catch below.
				byte[] rom = convert(files, cartName != null ? cartName : fileName, destBank != null ? Integer.parseInt(destBank) : 0);
				// For example, input GAME1 is written as GAME18.bin in the same directory.
				File outputFile = new File(dir, fileName + "8.bin");
				FileOutputStream fos = new FileOutputStream(outputFile);
				fos.write(rom);
				fos.close();
				System.out.println("Output file written to: " + outputFile.getPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception without a message is reported by its class name. A dialog is used only
			// in chooser mode, the console otherwise, and the exit status is 1.
			String error = e.getMessage();
			if (error == null || error.length() == 0) {
				error = e.getClass().getSimpleName();
			}
			if (filePath == null) {
				JOptionPane.showMessageDialog(null, error, APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
			} else {
				System.err.println(error);
			}
			System.exit(1);
		}
	}

	private byte[] convert(ArrayList<byte[]> files, String cartName, int destBank) throws Exception {
		byte[] rom = new byte[romSize];
		byte[] ram = new byte[65536];
		int startAddress = 0;
		int lowerStart = 0;
		int lowerEnd = 0;
		int upperStart = 0;
		int upperEnd = 0;
		for (int i = 0; i < files.size(); i++) {
			byte[] file =  files.get(i);
			// The load address is the big-endian word at bytes 4–5.
			int loadAddress = ((file[4] & 0xff) << 8) + (file[5] & 0xff);
			// The header's length word counts the 6 header bytes, so padding after the data is not
			// copied. The length is clamped so the copy cannot run past the file or the 64K RAM
			// image. For example, load 0xF000 with 8000 bytes copies 4096.
			int length = Math.min(Math.min(file.length, ((file[2] & 0xff) << 8) + (file[3] & 0xff)) - 6, ram.length - loadAddress);
			System.out.println ("File: " + i + ", Start: " + loadAddress + ", Length: " + length);
			System.arraycopy(file, 6, ram, loadAddress, length);
			// The first file's load address becomes the program start, stored at header byte 54.
			if (i == 0) {
				startAddress = loadAddress;
			}
			// Zero means "not set yet", which is safe because this range cannot start at 0.
			// Example: files at 0xA000 (0x1000 bytes) and 0xB000 (0x800 bytes) give upperStart
			// 0xA000 and upperEnd 0xB7FF. Gaps between files are packed as RAM zeros.
			if (loadAddress >= 0x2000 && loadAddress < 0x4000) {
				if (lowerStart == 0 || loadAddress < lowerStart) {
					lowerStart = loadAddress;
				}
				if (lowerEnd == 0 || loadAddress + length - 1 > lowerEnd) {
					lowerEnd = loadAddress + length - 1;
				}
			}
			if (loadAddress >= 0xa000 && loadAddress < 0x10000) {
				if (upperStart == 0 || loadAddress < upperStart) {
					upperStart = loadAddress;
				}
				if (upperEnd == 0 || loadAddress + length - 1 > upperEnd) {
					upperEnd = loadAddress + length - 1;
				}
			}
		}
		System.out.println("Lower start: " + lowerStart + ", Lower end: " + lowerEnd);
		System.out.println("Upper start: " + upperStart + ", Upper end: " + upperEnd);
		System.out.println("Start address: " + startAddress);
		// The name is cut to 20 characters and uppercased, and each character is stored as its low
		// byte.
		cartName = cartName.substring(0, Math.min(cartName.length(), 20)).toUpperCase();
		for (int i = 0; i < nBanks; i++) {
			for (int j = 0; j < HEADER.length; j++) {
				rom[i * BANK_SIZE + j] = (byte) HEADER[j];
			}
			rom[i * BANK_SIZE + HEADER_NAME_LEN_OFFSET] = (byte) cartName.length();
			for (int n = 0; n < cartName.length(); n++) {
				rom[i * BANK_SIZE + HEADER_NAME_OFFSET + n] = (byte) cartName.charAt(n);
			}
		}
		// The lower range is packed from offset 274 of bank 0. The upper range starts where the
		// lower one ended, and it starts at 274 when the lower one is empty.
		int addr = BANK_OFFSET_1ST;
		// A range only one byte long fails this test and is not packed.
		if (lowerStart != 0 && lowerEnd > lowerStart) {
			writeCopyData(HEADER_DATA_OFFSET, rom, addr, lowerEnd - lowerStart + 1, lowerStart, destBank);
			addr = writeArea(lowerStart, ram, addr, rom, lowerEnd - lowerStart + 1);
		}
		if (upperStart != 0 && upperEnd > upperStart) {
			writeCopyData(HEADER_DATA_OFFSET + 8, rom, addr, upperEnd - upperStart + 1, upperStart, destBank);
			// The returned address is not needed because nothing is packed after the upper range.
			writeArea(upperStart, ram, addr, rom, upperEnd - upperStart + 1);
		}
		// The start address is written big-endian into bank 0 only.
		rom[HEADER_START_ADDRESS_OFFSET] = (byte) (startAddress >> 8);
		rom[HEADER_START_ADDRESS_OFFSET+1] = (byte) (startAddress & 0xff);
		return rom;
	}

	/**
	 * Copies length bytes from RAM into the ROM one at a time and returns the next free ROM
	 * offset. Each time the destination reaches a bank boundary it jumps ahead BANK_OFFSET bytes,
	 * so the start of the next bank's header survives. Example: a byte written at 8191 moves
	 * destAddr to 8192, which becomes 8252. Running past the ROM end throws "Cartridge full".
	 */
	private int writeArea(int sourceAddr, byte[] source, int destAddr, byte[] dest, int length) throws Exception {
		while (length-- > 0) {
			if (destAddr >= dest.length) {
				throw new Exception("Cartridge full");
			}
			dest[destAddr++] = source[sourceAddr++];
			// Skip the header area at the start of each following bank
			if (destAddr % BANK_SIZE == 0) {
				destAddr += BANK_OFFSET;
			}
		}
		return destAddr;
	}

	/**
	 * Writes an 8-byte big-endian record at writeAddr: a bank-select word, the offset inside that
	 * bank, the length and the RAM destination. The bank word is 0x6000 plus twice the sum of the
	 * bank index and destBank. Example: source 9000 with destBank 0 gives bank 1, so the word is
	 * 0x6002 and the offset is 808.
	 */
	private void writeCopyData(int writeAddr, byte[] rom, int sourceAddr, int length, int destAddr, int destBank) {
		int bankSelect = 0x6000 + 2 * (sourceAddr / BANK_SIZE + destBank);
		int bankOffset = sourceAddr % BANK_SIZE;
		rom[writeAddr++] = (byte) (bankSelect >> 8);
		rom[writeAddr++] = (byte) (bankSelect & 0xff);
		rom[writeAddr++] = (byte) (bankOffset >> 8);
		rom[writeAddr++] = (byte) (bankOffset & 0xff);
		rom[writeAddr++] = (byte) (length >> 8);
		rom[writeAddr++] = (byte) (length & 0xff);
		rom[writeAddr++] = (byte) (destAddr >> 8);
		rom[writeAddr] = (byte) (destAddr & 0xff);
		// The word at 0xb2 depends only on destBank, so both calls write the same value.
		bankSelect = 0x6000 + 2 * destBank;
		writeAddr = 0xb2;
		rom[writeAddr++] = (byte) (bankSelect >> 8);
		rom[writeAddr] = (byte) (bankSelect & 0xff);
	}
}
