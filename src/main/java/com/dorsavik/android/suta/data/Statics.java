package com.dorsavik.android.suta.data;

import java.util.UUID;

/**
 * UUIDs of the SUOTA service (16-bit 0xFEF5) and of the standard descriptor and Device
 * Information characteristics. The SPOTA_* fields without a suffix are the ones in use; Callback
 * points them at the _OLD or the _NEW set, whichever the device offers. Both sets hold the values
 * of the published SUOTA service.
 */
public class Statics {
	public static final UUID SPOTA_SERVICE_UUID_OLD = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
	public static final UUID SPOTA_MEM_DEV_UUID_OLD = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
	public static final UUID SPOTA_GPIO_MAP_UUID_OLD = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
	public static final UUID SPOTA_MEM_INFO_UUID_OLD = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
	public static final UUID SPOTA_PATCH_LEN_UUID_OLD = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
	public static final UUID SPOTA_PATCH_DATA_UUID_OLD = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
	public static final UUID SPOTA_SERV_STATUS_UUID_OLD = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");

	public static final UUID SPOTA_SERVICE_UUID_NEW = SPOTA_SERVICE_UUID_OLD;
	public static final UUID SPOTA_MEM_DEV_UUID_NEW = SPOTA_MEM_DEV_UUID_OLD;
	public static final UUID SPOTA_GPIO_MAP_UUID_NEW = SPOTA_GPIO_MAP_UUID_OLD;
	public static final UUID SPOTA_MEM_INFO_UUID_NEW = SPOTA_MEM_INFO_UUID_OLD;
	public static final UUID SPOTA_PATCH_LEN_UUID_NEW = SPOTA_PATCH_LEN_UUID_OLD;
	public static final UUID SPOTA_PATCH_DATA_UUID_NEW = SPOTA_PATCH_DATA_UUID_OLD;
	public static final UUID SPOTA_SERV_STATUS_UUID_NEW = SPOTA_SERV_STATUS_UUID_OLD;

	public static UUID SPOTA_SERVICE_UUID = SPOTA_SERVICE_UUID_NEW;
	public static UUID SPOTA_MEM_DEV_UUID = SPOTA_MEM_DEV_UUID_NEW;
	public static UUID SPOTA_GPIO_MAP_UUID = SPOTA_GPIO_MAP_UUID_NEW;
	public static UUID SPOTA_MEM_INFO_UUID = SPOTA_MEM_INFO_UUID_NEW;
	public static UUID SPOTA_PATCH_LEN_UUID = SPOTA_PATCH_LEN_UUID_NEW;
	public static UUID SPOTA_PATCH_DATA_UUID = SPOTA_PATCH_DATA_UUID_NEW;
	public static UUID SPOTA_SERV_STATUS_UUID = SPOTA_SERV_STATUS_UUID_NEW;

	// Client Characteristic Configuration descriptor of SPOTA_SERV_STATUS
	public static final UUID SPOTA_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Device Information service strings
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MANUFACTURER_NAME_STRING = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_MODEL_NUMBER_STRING = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_FIRMWARE_REVISION_STRING = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	public static final UUID ORG_BLUETOOTH_CHARACTERISTIC_SOFTWARE_REVISION_STRING = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
}
