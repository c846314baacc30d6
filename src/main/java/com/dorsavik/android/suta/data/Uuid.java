package com.dorsavik.android.suta.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Uuid {
	/**
	 * Returns the service UUIDs listed in a scan record. The record is a run of [length, type,
	 * data] structures; types 0x02/0x03 carry 16-bit UUIDs and 0x06/0x07 128-bit ones, both little
	 * endian. A zero length ends the record (the padding after the last structure).
	 */
	public static List<UUID> parseFromAdvertisementData(byte[] advertisedData) {
		List<UUID> uuids = new ArrayList<UUID>();
		int offset = 0;
		while (offset + 1 < advertisedData.length) {
			int length = advertisedData[offset] & 0xFF;
			if (length == 0) {
				break;
			}
			int type = advertisedData[offset + 1] & 0xFF;
			int end = Math.min(offset + 1 + length, advertisedData.length);
			offset += 2;
			if (type == 0x02 || type == 0x03) {
				for (; offset + 2 <= end; offset += 2) {
					int uuid16 = (advertisedData[offset] & 0xFF) | (advertisedData[offset + 1] & 0xFF) << 8;
					uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
				}
			} else if (type == 0x06 || type == 0x07) {
				for (; offset + 16 <= end; offset += 16) {
					ByteBuffer buffer = ByteBuffer.wrap(advertisedData, offset, 16).order(ByteOrder.LITTLE_ENDIAN);
					long leastSignificantBits = buffer.getLong();
					uuids.add(new UUID(buffer.getLong(), leastSignificantBits));
				}
			}
			offset = end;
		}
		return uuids;
	}
}
