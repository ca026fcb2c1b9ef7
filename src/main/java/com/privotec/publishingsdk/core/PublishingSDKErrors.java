/*
 * Defines the SDK's error catalogue as an enum in which each constant pairs a numeric code with a
 * readable message. Codes are built in layers: one core base value, then a block offset for each
 * feature area (runtime config, app shelf, dynamic app expansion, promotion page, Chartboost,
 * interstitial), then a small index within the block. Each constant computes its code from a base
 * constant declared above it. Callers read the pair through getCode and getDescription.
 */
package com.privotec.publishingsdk.core;

public
enum PublishingSDKErrors
{
	/**
	 * The only constant with code 0; every other code is at least the core base 0x01000000.
	 */
	PSDK_NO_ERROR(0, "publishing sdk core, no error"),

	/**
	 * Root of every block; its high byte keeps all feature codes far above PSDK_NO_ERROR and above
	 * the small indexes added to each block.
	 */
	PSDK_CORE_BASE_ERROR(0x01000000, "publishing sdk core, base error"),

	/**
	 * Block base is 0x01000000 + 0x100 = 0x01000100 (16777472); the runtime config entries below
	 * run from this value up to +10, which is 0x0100010A.
	 */
	PSDK_RUNTIME_CONFIG_BASE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 0x100, "publishing sdk runtime config, base error"),
	/**
	 * Uses the block base itself instead of an index, so this constant and
	 * PSDK_RUNTIME_CONFIG_BASE_ERROR carry the same code 0x01000100 and differ only in
	 * description; the app shelf and dynamic app expansion blocks follow the same pattern.
	 */
	PSDK_RUNTIME_CONFIG_UKNOWN_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode(), "unknown exception caught"),
	/**
	 * Indexes start at 1 after the unknown entry. Deriving from the block base's getCode works
	 * only because that constant is declared earlier: Java initialises enum constants in
	 * declaration order and rejects a forward reference.
	 */
	PSDK_RUNTIME_CONFIG_NOT_INITIALIZED_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+1, "RuntimeConfig class wasn't initialize"),
	PSDK_RUNTIME_CONFIG_DETECTING_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+2, "RuntimeConfig call to runConfig() not allowed whilst in 'detecting' state"),
	PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+3, "RuntimeConfig call to runConfig() not allowed whilst in 'downloading' state"),
	PSDK_RUNTIME_CONFIG_INSTALLING_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+4, "RuntimeConfig call to runConfig() not allowed whilst in 'installing' state"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_READ_LOCAL_VERSION_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+5, "RuntimeConfig failed to read the current installed gld version"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_GLD_CONFIG_FILE_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+6, "RuntimeConfig failed to download the configuration file gld.json"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_PARSE_GLD_CONFIG_FILE_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+7, "RuntimeConfig failed to parse the configuration file gld.json"),
	PSDK_RUNTIME_CONFIG_GLD_CONFIG_FILE_MISSING_KEY_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+8, "RuntimeConfig the configuration file gld.json is missing key"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_DOWNLOAD_BUNDLE_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+9, "RuntimeConfig failed to download bundle zip file"),
	PSDK_RUNTIME_CONFIG_FAILED_TO_UNZIP_BUNDLE_ERROR(PSDK_RUNTIME_CONFIG_BASE_ERROR.getCode()+10, "RuntimeConfig failed to unzip bundle zip file"),

	/**
	 * Base 0x01000120, which is 0x20 (32 codes) above the runtime config base, so that block can
	 * use indexes 0 to 0x1F before the two overlap; entries here reach +16, which is 0x01000130.
	 */
	PSDK_APPSHELF_BASE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 0x120, "publishing sdk appshelf, base error"),
	PSDK_APPSHELF_UKNOWN_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode(), "unknown exception caught"),
	PSDK_APPSHELF_PROCESSING_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 1, "AppShelf still processing previous request"),
	PSDK_APPSHELF_FAILED_TO_GET_CONFIGURATION_URLS_FROM_SERVER_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 2, "AppShelf failed to get configuration urls from the server"),
	PSDK_APPSHELF_FAILED_TO_GET_CONFIG_FOR_CONFIGURATION_URLS_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 3, "AppShelf failed to get configuration for given configuration urls from the server"),
	PSDK_APPSHELF_FAILED_PARSE_CONFIGURATION_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 4, "AppShelf failed parse json configuration for given configuration urls from the server"),
	PSDK_APPSHELF_FAILED_PARSE_LOCAL_CONFIGURATION_FILE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 5, "AppShelf failed parse local json configuration file (content.json)"),
	PSDK_APPSHELF_MANDATORY_CONFIGURATION_MISSING_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 6, "AppShelf failed, mandatory paramters in missing fron configuration for given configuration urls"),
	PSDK_APPSHELF_FAILED_TO_DOWNLOAD_SKIN_URL_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 7, "AppShelf failed to download the layout files for given configuration urls"),
	PSDK_APPSHELF_FAILED_TO_UNZIP_LAYOUT_FILE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 8, "AppShelf failed to unzip layout file"),
	PSDK_APPSHELF_CONFIGURATION_NUM_OF_APPS_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 9, "AppShelf failed, less application resources available then the value of numOfApps"),
	PSDK_APPSHELF_FAILED_TO_DOWNLOAD_THUMBNAIL(PSDK_APPSHELF_BASE_ERROR.getCode() + 10, "AppShelf failed to download thumbnail file"),
	PSDK_APPSHELF_THUMBNAIL_CRC_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 11, "AppShelf crc check for thumbnail was failed"),
	PSDK_APPSHELF_FAILED_TO_SAVE_CONFIG_FILE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 12, "AppShelf failed to save configuration file"),
	PSDK_APPSHELF_LOCATION_IS_NOT_READ_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 13, "AppShelf can't be display for the requested location, since it is not ready yet."),
	PSDK_APPSHELF_FAILED_TO_READ_LOCAL_CONFIG_FILE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 14, "AppShelf failed to read current content.json file"),
	PSDK_APPSHELF_FAILED_TO_DOWNLOAD_ADDITIONAL_RESOURCES_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 15, "AppShelf failed to download additional resources"),
	PSDK_APPSHELF_SERVICE_IS_DISABLE_ERROR(PSDK_APPSHELF_BASE_ERROR.getCode() + 16, "AppShelf service is disabled"),

	/**
	 * Base 0x01000140, again 32 codes after the app shelf base, with indexes up to +2 in use.
	 */
	PSDK_DYNAPPEX_BASE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 0x140, "publishing sdk dynamic app expansion, base error"),
	PSDK_ADYNAPPEX_UKNOWN_ERROR(PSDK_DYNAPPEX_BASE_ERROR.getCode(), "unknown exception caught"),
	PSDK_DYNAPPEX_FAILED_TO_DOWNLOAD_ERROR(PSDK_DYNAPPEX_BASE_ERROR.getCode() + 1, "DynamicAppExpansion failed to download"),
	PSDK_DYNAPPEX_FAILED_TO_PARSE_MAIN_JSON_ERROR(PSDK_DYNAPPEX_BASE_ERROR.getCode() + 2, "DynamicAppExpansion failed to parse expansion.json"),

	/**
	 * Base 0x01000160; this block has no separate unknown entry, so its specific codes run from +1
	 * (0x01000161) to +9 (0x01000169).
	 */
	PSDK_PROMOTION_PAGE_BASE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 0x160, "publishing sdk promotion page, base error"),
	PSDK_PROMOTION_PAGE_NO_INTERNET_CONNECTION_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 1, "publishing promotion page not connected to the internet."),
	PSDK_PROMOTION_PAGE_MIN_AD_UNIT_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 2, "publishing promotion page failed to download minimum AdUnits for type"),
	PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_CREATIVESET_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 3, "publishing promotion page failed to download creative set"),
	PSDK_PROMOTION_PAGE_FAILED_TO_DOWNLOAD_JSON_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 4, "publishing promotion page failed to download json"),
	PSDK_PROMOTION_PAGE_FAILED_INVALID_JSON_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 5, "publishing promotion page invalid json"),
	PSDK_PROMOTION_PAGE_USED_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 6, "publishing promotion was used"),
	PSDK_PROMOTION_PAGE_OBSOLETE_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 7, "publishing promotion location is obsolete"),
    PSDK_PROMOTION_PAGE_SERICE_DISABLED_ERROR(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 8, "publishing promotion service disabled"),
    /**
     * Named as a reset after a new session rather than a failure, yet it is numbered inside the
     * promotion error block like the entries above it.
     */
    PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION(PSDK_PROMOTION_PAGE_BASE_ERROR.getCode() + 9, "publishing promotion reset session start location after new session"),
	

	/**
	 * Base 0x01000180, with two entries at +1 and +2.
	 */
	PSDK_CHARTBOOST_SERVICE_CORE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 0x180, "publishing sdk chartboost, base error"),
	PSDK_CHARTBOOST_SERVICE_OBSOLETE_ERROR(PSDK_CHARTBOOST_SERVICE_CORE_ERROR.getCode() + 1, "publishing chartboost obsolete"),
	PSDK_CHARTBOOST_SERVICE_USED_ERROR(PSDK_CHARTBOOST_SERVICE_CORE_ERROR.getCode() + 2, "publishing chartboost used"),

	/**
	 * Base 0x01000200, which is 0x80 above the Chartboost base rather than the 0x20 step used
	 * between the earlier blocks; only +1 is used.
	 */
	PSDK_INTERSTITIAL_SERVICE_CORE_ERROR(PSDK_CORE_BASE_ERROR.getCode() + 0x200, "publishing sdk interstitial, base error"),
	PSDK_INTERSTITIAL_SERVICE_OBSOLETE_ERROR(PSDK_INTERSTITIAL_SERVICE_CORE_ERROR.getCode() + 1, "publishing interstitial obsolete"),

	;

	/**
	 * Set once by the constructor and never reassigned. Compare constants by identity or by this
	 * code, not by ordinal, and note that several constants share a code.
	 */
	private int code;

	/**
	 * Returns the composed number; for example, PSDK_RUNTIME_CONFIG_DOWNLOADING_ERROR gives
	 * 0x01000100 + 3 = 0x01000103 (16777475).
	 */
	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Fixed literal message for the constant, with no arguments formatted into it.
	 */
	private String description;

	/**
	 * Enum constructors are implicitly private, so only the constants listed above can exist. Each
	 * one receives an already resolved int, so the only ordering dependency is on earlier
	 * constants' getCode.
	 */
	PublishingSDKErrors(int code, String description)
	{
		this.code = code;
		this.description = description;
	}
}
