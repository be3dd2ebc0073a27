/*
 * Lists the connection modes, each carrying the int code getClient passes to
 * FTPClient.setSecurity.
 */
package com.beldevex.platform.shared.executables.actions.ftp;

public enum FtpConnection {
	FTP(0), FTPS_Implicit(1), FTPS_Explicit(2);

	int connectionSettings;

	FtpConnection(int connectionSettings) {
		this.connectionSettings = connectionSettings;
	}

	int getConnectionSettings() {
		return connectionSettings;
	}
}
