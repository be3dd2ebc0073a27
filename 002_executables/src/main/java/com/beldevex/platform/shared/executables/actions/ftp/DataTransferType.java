/*
 * Maps each transfer mode to the int code that the download actions pass to FTPClient.setType.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

public enum DataTransferType {
	Auto_Detect(0), Text(1), Binary(2);

	int type;

	DataTransferType(int type) {
		this.type = type;
	}

	int getTransferType() {
		return type;
	}
}
