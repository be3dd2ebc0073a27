/*
 * Seventy-seven named constants, each carrying an integer code that value() hands out. Codes run
 * from 0 to 76 in declaration order, so today value() equals ordinal(). The explicit field keeps
 * each code fixed if constants are ever inserted or reordered.
 */
package com.beldevex.platform.shared.util.windows.enums;

public enum Win32_WellknownSid {
		/**
		 * Code 0; each following constant adds one.
		 */
		WinNullSid(0),
		WinWorldSid(1),
		WinLocalSid(2),
		WinCreatorOwnerSid(3),
		WinCreatorGroupSid(4),
		WinCreatorOwnerServerSid(5),
		WinCreatorGroupServerSid(6),
		WinNtAuthoritySid(7),
		WinDialupSid(8),
		WinNetworkSid(9),
		WinBatchSid(10),
		WinInteractiveSid(11),
		WinServiceSid(12),
		WinAnonymousSid(13),
		WinProxySid(14),
		WinEnterpriseControllersSid(15),
		WinSelfSid(16),
		WinAuthenticatedUserSid(17),
		WinRestrictedCodeSid(18),
		WinTerminalServerSid(19),
		WinRemoteLogonIdSid(20),
		WinLogonIdsSid(21),
		WinLocalSystemSid(22),
		WinLocalServiceSid(23),
		WinNetworkServiceSid(24),
		WinBuiltinDomainSid(25),
		WinBuiltinAdministratorsSid(26),
		WinBuiltinUsersSid(27),
		WinBuiltinGuestsSid(28),
		WinBuiltinPowerUsersSid(29),
		WinBuiltinAccountOperatorsSid(30),
		WinBuiltinSystemOperatorsSid(31),
		WinBuiltinPrintOperatorsSid(32),
		WinBuiltinBackupOperatorsSid(33),
		WinBuiltinReplicatorSid(34),
		WinBuiltinPreWindows2000CompatibleAccessSid(35),
		WinBuiltinRemoteDesktopUsersSid(36),
		WinBuiltinNetworkConfigurationOperatorsSid(37),
		WinAccountAdministratorSid(38),
		WinAccountGuestSid(39),
		WinAccountKrbtgtSid(40),
		WinAccountDomainAdminsSid(41),
		WinAccountDomainUsersSid(42),
		WinAccountDomainGuestsSid(43),
		WinAccountComputersSid(44),
		WinAccountControllersSid(45),
		WinAccountCertAdminsSid(46),
		WinAccountSchemaAdminsSid(47),
		WinAccountEnterpriseAdminsSid(48),
		WinAccountPolicyAdminsSid(49),
		WinAccountRasAndIasServersSid(50),
		WinNTLMAuthenticationSid(51),
		WinDigestAuthenticationSid(52),
		WinSChannelAuthenticationSid(53),
		WinThisOrganizationSid(54),
		WinOtherOrganizationSid(55),
		WinBuiltinIncomingForestTrustBuildersSid(56),
		WinBuiltinPerfMonitoringUsersSid(57),
		WinBuiltinPerfLoggingUsersSid(58),
		WinBuiltinAuthorizationAccessSid(59),
		WinBuiltinTerminalServerLicenseServersSid(60),
		WinBuiltinDCOMUsersSid(61),
		WinBuiltinIUsersSid(62),
		WinIUserSid(63),
		WinBuiltinCryptoOperatorsSid(64),
		WinUntrustedLabelSid(65),
		WinLowLabelSid(66),
		WinMediumLabelSid(67),
		WinHighLabelSid(68),
		WinSystemLabelSid(69),
		WinWriteRestrictedCodeSid(70),
		WinCreatorOwnerRightsSid(71),
		WinCacheablePrincipalsGroupSid(72),
		WinNonCacheablePrincipalsGroupSid(73),
		WinEnterpriseReadonlyControllersSid(74),
		WinAccountReadonlyControllersSid(75),
		/**
		 * Code 76, the highest; a new constant needs its own explicit code rather than relying on
		 * its position.
		 */
		WinBuiltinEventLogReadersGroup(76);
		/**
		 * Immutable per constant, set once by the constructor.
		 */
		private final int value;

		/**
		 * Enum constructors are private, so only the listed constants exist.
		 */
		Win32_WellknownSid(int value)
		{
			this.value = value;
		}

		/**
		 * Returns the stored code, never the ordinal; for example WinBuiltinAdministratorsSid
		 * gives 26 and WinLocalSystemSid gives 22.
		 */
		public int value()
		{
			return value;
		}
	}
