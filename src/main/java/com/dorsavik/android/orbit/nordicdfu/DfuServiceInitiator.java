package com.dorsavik.android.orbit.nordicdfu;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceController;

/**
 * Starts a Nordic DFU update of one device with a firmware file from the app's assets, through
 * the DfuServiceInitiator of Nordic's DFU library.
 */
public class DfuServiceInitiator {
	private final String deviceAddress;
	private String deviceName;
	private boolean disableNotification;
	private String fileName;
	private int fileType;
	private String mimeType;

	public DfuServiceInitiator(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public DfuServiceInitiator setDeviceName(String deviceName) {
		this.deviceName = deviceName;
		return this;
	}

	public DfuServiceInitiator setDisableNotification(boolean disableNotification) {
		this.disableNotification = disableNotification;
		return this;
	}

	/** Name of the firmware file in the assets. */
	public DfuServiceInitiator setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	/** DfuBaseService.TYPE_*; a zip ("application/zip") names its parts in its manifest instead. */
	public DfuServiceInitiator setFileType(int fileType) {
		this.fileType = fileType;
		return this;
	}

	public DfuServiceInitiator setMimeType(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	/**
	 * The library reads files, not assets, so the asset is copied to the cache folder first; if
	 * that fails the library reports the missing file as an error. The service runs in the
	 * background (no foreground notification), as notifications are off.
	 */
	public DfuServiceController start(Context context, Class<? extends DfuBaseService> service) {
		File file = new File(context.getCacheDir(), fileName);
		try (InputStream in = context.getAssets().open(fileName);
			 OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[4096];
			for (int count; (count = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
		}
		no.nordicsemi.android.dfu.DfuServiceInitiator starter = new no.nordicsemi.android.dfu.DfuServiceInitiator(deviceAddress)
				.setDeviceName(deviceName)
				.setDisableNotification(disableNotification)
				.setForeground(false);
		if (DfuBaseService.MIME_TYPE_ZIP.equals(mimeType)) {
			starter.setZip(file.getPath());
		} else {
			starter.setBinOrHex(fileType, file.getPath());
		}
		return starter.start(context, service);
	}
}
