/*
 * Loads a .bin file from a path, pads its length up to a multiple of 16 bytes and splits it into
 * 18-byte packets. Each packet is a two-byte packet index, low byte first, followed by 16 data
 * bytes. All of this happens in the path constructor. The getters then expose the padded size, the
 * packet count, the number taken from the file name and the packets, and getSend_package returns
 * one packet by index.
 */
package com.belterix.treeswitch.bean;

import android.text.TextUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ReceiveDataDeal {
	private final int UUID = 0xffc1;
	private byte[] Send_package;
	private byte[][] Send_data;
	private byte[] Receive_data;
	private int Filesize;
	private String FileName;
	private int Filenum;
	private int send_packageNum;
	private final int single_package_size = 16;
	private String selected;

	/**
	 * Filesize starts as the raw length from File.length, which is 0 for a missing file, and is
	 * later replaced by the padded length.
	 */
	public ReceiveDataDeal(String selected) {
		this.selected = selected;
		File file = new File(this.selected);
		this.Filesize = (int) file.length();
		this.FileName = file.getName();
		// Only names ending in lowercase ".bin" are loaded and packetised. For any other name,
		// Receive_data and Send_data stay null, and for a file that cannot be read Send_data does.
		if (this.FileName.endsWith(".bin")) {
			if (!TextUtils.isEmpty(this.FileName)) {
				// Strips the extension: "1.003A.bin" becomes "1.003A.BIN" and then "1.003A", so
				// the A or B test looks at the character just before the extension.
				String baseName = this.FileName.replace(".bin", ".BIN");
				baseName = baseName.replace(".BIN", "");
				if (baseName.toUpperCase().endsWith("A")) {
					// Read from the name's first digit and its digits 3 to 5: "1.003A.bin" gives
					// 1 + 3 * 256 = 769. For a name without them, for B, and for any other name,
					// Filenum stays 0.
					try {
						int lowPart = Integer.parseInt(this.FileName.substring(0, 1));
						int highPart = Integer.parseInt(this.FileName.substring(2, 5));
						this.Filenum = lowPart + highPart * 256;
					} catch (NumberFormatException | IndexOutOfBoundsException e) {
					}
				} else if (baseName.toUpperCase().endsWith("B")) {
					;
				}
			}

			// 按16字节分包，不足一包的补齐
			if (this.Filesize % single_package_size == 0) {
				this.send_packageNum = this.Filesize / single_package_size;
			} else {
				this.send_packageNum = this.Filesize / single_package_size + 1;
			}

			// From here on Filesize is the padded size, 48 in the 33-byte example, not the file's
			// length.
			this.Filesize = this.send_packageNum * single_package_size;
			this.Receive_data = new byte[this.Filesize];

			DataInputStream inputStream = null;
			try {
				inputStream = new DataInputStream(
						new FileInputStream(new File(this.selected)));
				// A single read into the zero-filled array; any bytes it does not fill, including
				// the padding, stay 0.
				inputStream.read(this.Receive_data);
			} catch (Exception e) {
				System.out.println("读取文件内容出错");
				e.printStackTrace();
				return;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException ignored) {
					}
				}
			}

			this.create_Targete_Package();
		}
	}

	public ReceiveDataDeal() {
	}

	public String getFileName() {
		// A null FileName, as left by the no-argument constructor, is reported as an empty string.
		return this.FileName == null ? "" : this.FileName;
	}

	public void setFileName(String fileName) {
		this.FileName = fileName;
	}

	public int getFilesize() {
		return this.Filesize;
	}

	public void setFilesize(int filesize) {
		this.Filesize = filesize;
	}

	public int getFilenum() {
		return this.Filenum;
	}

	public void setFilenum(int filenum) {
		this.Filenum = filenum;
	}

	public int getSend_packageNum() {
		return this.send_packageNum;
	}

	public void setSend_packageNum(int send_packageNum) {
		this.send_packageNum = send_packageNum;
	}

	public int getUUID() {
		return UUID;
	}

	public byte[] getReceive_data() {
		return this.Receive_data;
	}

	public void setReceive_data(byte[] receive_data) {
		this.Receive_data = receive_data;
	}

	public byte[][] getSend_data() {
		return this.Send_data;
	}

	public void setSend_data(byte[][] send_data) {
		this.Send_data = send_data;
	}

	/**
	 * Also stores the returned row in Send_package; throws if Send_data is null or if index is
	 * outside 0 to send_packageNum - 1.
	 */
	public byte[] getSend_package(int index) {
		this.Send_package = this.Send_data[index];
		return this.Send_package;
	}

	public void setSend_package(byte[] send_package) {
		this.Send_package = send_package;
	}

	@Override
	public String toString() {
		return "ReceiveDataDeal [Receive_data=" + Arrays.toString(Receive_data) + "]";
	}

	// 每包：2字节包序号（低位在前）+ 16字节数据
	private void create_Targete_Package() {
		// Each row holds 2 index bytes plus 16 data bytes, 18 in all.
		this.Send_data = new byte[this.send_packageNum][18];

		for (int i = 0; i < this.send_packageNum; ++i) {
			// Index bytes, low first: packet 300 gives 300 % 256 = 44, then 300 / 256 = 1. The
			// casts keep only 8 bits each, so the two bytes repeat after index 65535.
			this.Send_data[i][0] = (byte) (i % 256);
			this.Send_data[i][1] = (byte) (i / 256);

			for (int k = 0; k < single_package_size; ++k) {
				// Copies bytes i * 16 to i * 16 + 15; the padded length of Receive_data keeps
				// these indices in range.
				this.Send_data[i][k + 2] = this.Receive_data[i * single_package_size + k];
			}
		}

	}
}
