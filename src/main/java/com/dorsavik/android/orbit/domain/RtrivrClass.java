/*
 * Classifies a scanned Bluetooth Low Energy device into a product record (display name, product
 * type, hardware label, category and an isNetMac flag) from its advertised name, its raw
 * advertisement bytes and its MAC address. The three classifier methods share one flow.
 * bytesToHexString turns the advertisement into lowercase hex, product names and hex markers are
 * read from Android string resources, and an ordered if/else chain fills a fresh BleConnStateData,
 * with the first true test deciding the record. Network-key tests go through getOrbitNet, which
 * needs both a key string and the converted MAC inside the hex. A record whose name is still empty
 * after the chain comes back as null, while checkOrbitNetMac reports only which network key
 * matched.
 */
package com.dorsavik.android.orbit.domain;

import android.content.Context;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.utility.NetworkUtils;

/**
 * All members are static and no method assigns a static field, so each call depends only on its
 * arguments and on the string resources of the Context it is given.
 */
public class RtrivrClass {
	
	private static String TAG = "RtrivrClass";

	private static final String[] ADV_UUID = { "020105030300f0091608f0a0b48bd596e40b094f524249545f74657374","06094f52424954020105030300f0"};

	/**
	 * 根据蓝牙名称和广播数据识别设备
	 * @return 识别出的设备信息，无法识别返回null
	 */
	public static BleConnStateData OrbitNetMac(Context context, String mac, String name, int rssi, byte[] advertisement) {
		// Name matching has priority over the advertisement. A non-null name is compared with
		// fixed lowercase literals first, and only an unmatched name falls back to the network-key
		// and marker checks; a null name goes straight to those checks. Within each chain the
		// first true condition decides the whole record, so the order of the else-if tests is the
		// precedence between products.
		BleConnStateData bleConnState = new BleConnStateData(mac, "");

		// Each advertisement byte becomes two hex characters, e.g. bytes 0x02 0x01 become "0201",
		// so the hex markers read below are searched as substrings of this text with contains and
		// indexOf.
		String advStr = bytesToHexString(advertisement);
		// Lowercasing keeps the text in the same case as the network keys and MAC, which are
		// lowercased before each getOrbitNet call; the product hex markers are passed to contains
		// as stored in the resources.
		advStr = advStr.toLowerCase();
		// Every marker and display name is read from string resources on each call, so the product
		// tables live in the resource files, and the same resource value is written to both name
		// and productName of a record.
		String NORDICKEY = context.getResources().getString(R.string.NORDIC_NETUUID);
		String ORBITKEY = context.getResources().getString(R.string.ORBITKEY);
		// NORDICWALLET serves only as a network key for getOrbitNet; it is never searched with
		// contains on its own.
		String NORDICWALLET = context.getResources().getString(R.string.NORDIC_WALLETNETUUID);
		// ORBITPOWERBANK_HEX is searched in two places per path: inside a NORDICWALLET match,
		// where it is the first marker tried, and in the fallback chain, where it comes after
		// ORBITWALLET_HEX.
		String ORBITPOWERBANK_HEX = context.getResources().getString(R.string.ORBITPOWERBANK_HEX);
		String ORBITPOWERBANK_NAME = context.getResources().getString(R.string.ORBITPOWERBANK_NAME);
		String ORBITWALLET_NAME = context.getResources().getString(R.string.ORBITWALLET_NAME);
		// DIALOGKEY is the third network key tried; a match on it opens a chain that has no
		// default record, unlike the NORDICWALLET chain.
		String DIALOGKEY = context.getResources().getString(R.string.DIALOG_NETUUID);

		// The card, glasses, stick-on and protect markers are searched both after a DIALOGKEY
		// match and in the fallback chains, so a device whose advertisement lacks the MAC can
		// still be classified from the marker alone.
		String ORBITCARD_HEX = context.getResources().getString(R.string.DIALOG_ORBITCARD_HEX);
		String ORBITCARD_NAME = context.getResources().getString(R.string.DIALOG_ORBITCARD);
		String ORBITGLASSES_HEX = context.getResources().getString(R.string.DIALOG_ORBITGLASSES_HEX);
		String ORBITGLASSES_NAME = context.getResources().getString(R.string.DIALOG_ORBITGLASSES);
		String ORBITSTICKON_HEX = context.getResources().getString(R.string.DIALOG_ORBITSTICKON_HEX);
		String ORBITSTICKON_NAME = context.getResources().getString(R.string.DIALOG_ORBITSTICKON);
		String ORBITPROTECT_HEX = context.getResources().getString(R.string.DIALOG_ORBITPROTECT_HEX);
		String ORBITPROTECT_NAME = context.getResources().getString(R.string.DIALOG_ORBITPROTECT);

		// Records built from NORDICORBITLIGHTER_HEX always carry the Nor_002 hardware label,
		// whether the marker is found under NORDICWALLET, under DIALOGKEY or in the fallback
		// chain.
		String NORDICORBITLIGHTER_HEX = context.getResources()
				.getString(R.string.NORDIC_ORBITLIGHTER_HEX);
		String NORDICORBITLIGHTER_NAME = context.getResources()
				.getString(R.string.NORDIC_ORBITLIGHTER);
		// DIALOGORBITLIGHTER_HEX is always tested right after NORDICORBITLIGHTER_HEX, so an
		// advertisement holding both markers becomes the Nor_002 lighter rather than the Dia_001
		// one.
		String DIALOGORBITLIGHTER_HEX = context.getResources()
				.getString(R.string.DIALOG_ORBITLIGHTER_HEX);
		String DIALOG_ORBITLIGHTER_NAME = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER);

		// A hit on DIALOGORBITLIGHTER_HEX2 builds the same record as DIALOGORBITLIGHTER_HEX:
		// DIALOG_ORBITLIGHTER_NAME, type Lighter, hardware Dia_001. Wherever it is tested, it
		// comes after the stcTrackerHex and renaultFinderHex markers.
		String DIALOGORBITLIGHTER_HEX2 = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER_HEX_2);
		String DIALOGORBITLIGHTER_NAME2 = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER_2);

        // Records from stcTrackerHex keep their own product type but are filed under category Key
        // with hardware Dia_001, whether found by marker or by name.
        String stcTrackerHex = context.getResources().getString(R.string.DIALOG_ORBITSTCTRACKER_HEX);
        String stcTrackerName = context.getResources().getString(R.string.DIALOG_ORBITSTCTRACKER);

		// renaultFinderHex works like stcTrackerHex: its own product type, category Key and
		// hardware Dia_001, and it is always tested right after the tracker marker.
		String renaultFinderHex = context.getResources().getString(R.string.DIALOG_RenaultFinder_HEX);
		String renaultFinderName = context.getResources().getString(R.string.DIALOG_RenaultFinder);

		// DIALOGORBIT_HEX is searched only after a DIALOGKEY network match, never in a fallback
		// chain, and it is the last marker tried there, so every other marker in that chain wins
		// over it.
		String DIALOGORBIT_HEX = context.getResources().getString(R.string.DIALOG_ORBIT_HEX);
		String DIALOGORBIT_NAME = context.getResources().getString(R.string.DIALOG_ORBIT);
		// ORBITWALLET_HEX appears only in the fallback chains; within a NORDICWALLET match the
		// wallet record is the default when no other marker is found, so the marker is not needed
		// there.
		String ORBITWALLET_HEX = context.getResources().getString(R.string.ORBITWALLET_HEX);

		// ORBITNAME_HEX is the last test of each fallback chain and maps to the same ORBITKEY Key
		// record with Nor_001 hardware as a NORDICKEY network match.
		String ORBITNAME_HEX = context.getResources().getString(R.string.ORBITNAME_HEX);
		
		// A null name takes the advertisement-only path. An empty or unknown name takes the named
		// path instead, matches no literal there and ends up in the network-key and marker checks
		// that follow the literals.
		if (name == null) {
			// The network keys are tried in a fixed order, NORDICKEY, NORDICWALLET, DIALOGKEY, and
			// each also needs the MAC in the advertisement; a device whose advertisement holds two
			// keys plus its MAC is classified by the earlier one.
			if (getOrbitNet(advStr, mac.toLowerCase(), NORDICKEY.toLowerCase())) {

				// A NORDICKEY match needs no product marker and always yields the ORBITKEY record.
				// Every branch of this null-name path sets isNetMac to 1.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			} else if (getOrbitNet(advStr, mac.toLowerCase(),
					NORDICWALLET.toLowerCase())) {

				// Once NORDICWALLET and the MAC are present, this nested chain always fills the
				// record, because its final else supplies the wallet. Power bank is tested first,
				// so a wallet-key advertisement that also holds ORBITPOWERBANK_HEX becomes a power
				// bank.
				if (advStr.contains(ORBITPOWERBANK_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPOWERBANK_NAME);
					bleConnState.setProductName(ORBITPOWERBANK_NAME);
					bleConnState.setProductType("PowerBank");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("PowerBank");
				} else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				}else if (advStr.contains(stcTrackerHex)) {
				    bleConnState.setIsNetMac(1);
				    bleConnState.setName(stcTrackerName);

				    bleConnState.setProductName(stcTrackerName);
				    bleConnState.setProductType("STC Tracker");
				    bleConnState.setHardware("Dia_001");
				    bleConnState.setCategory("Key");

                }else if (advStr.contains(renaultFinderHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(renaultFinderName);

                    bleConnState.setProductName(renaultFinderName);
                    bleConnState.setProductType("Renault Finder");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                } else {
					// Default wallet: reached when the advertisement holds NORDICWALLET and the
					// MAC but none of the five markers above, e.g. just the key and MAC, giving
					// ORBITWALLET_NAME with Nor_002 hardware.
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITWALLET_NAME);
					bleConnState.setProductName(ORBITWALLET_NAME);
					bleConnState.setProductType("Wallet");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Wallet");
				}
			} else if (getOrbitNet(advStr, mac.toLowerCase(),
					DIALOGKEY.toLowerCase())) {
				// This DIALOGKEY chain has no final else. A DIALOGKEY match without a known marker
				// sets nothing, and the fallback tests further down are skipped because they
				// belong to the same else-if, so the method returns null.
				if (advStr.contains(ORBITCARD_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITCARD_NAME);
					bleConnState.setProductName(ORBITCARD_NAME);
					bleConnState.setProductType("Card");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Card");
				} else if (advStr.contains(ORBITGLASSES_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITGLASSES_NAME);
					bleConnState.setProductName(ORBITGLASSES_NAME);
					bleConnState.setProductType("Glasses");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Glasses");
				} else if (advStr.contains(ORBITSTICKON_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITSTICKON_NAME);
					bleConnState.setProductName(ORBITSTICKON_NAME);
					bleConnState.setProductType("Stick-On");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Stick-On");
				} else if (advStr.contains(ORBITPROTECT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPROTECT_NAME);
					bleConnState.setProductName(ORBITPROTECT_NAME);
					bleConnState.setProductType("Protect");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Protect");
				} else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
					// Even under a DIALOGKEY match the NORDICORBITLIGHTER_HEX marker keeps the
					// Nor_002 hardware label, so the label follows the marker, not the network key
					// that was matched.
					bleConnState.setIsNetMac(1);
					bleConnState.setName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				}else if (advStr.contains(stcTrackerHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(stcTrackerName);

                    bleConnState.setProductName(stcTrackerName);
                    bleConnState.setProductType("STC Tracker");
                    bleConnState.setHardware("Dia_001");
                    // Category is "Key" here, the same as in the matching branches elsewhere,
                    // so category comparisons treat these entries alike.
                    bleConnState.setCategory("Key");

                }else if (advStr.contains(renaultFinderHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(renaultFinderName);

                    bleConnState.setProductName(renaultFinderName);
                    bleConnState.setProductType("Renault Finder");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                }else if (advStr.contains(DIALOGORBITLIGHTER_HEX2)) {
					// The second lighter marker is tested after both tracker markers, so an
					// advertisement carrying stcTrackerHex and DIALOGORBITLIGHTER_HEX2 becomes the
					// tracker record.
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBIT_HEX)) {
					// DIALOGORBIT_HEX produces a Key record named DIALOGORBIT_NAME with Dia_001
					// hardware, distinct from the ORBITKEY record with Nor_001 that NORDICKEY
					// yields.
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOGORBIT_NAME);
					bleConnState.setProductName(DIALOGORBIT_NAME);
					bleConnState.setProductType("Key");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Key");
				}
			}else if (advStr.contains(ORBITWALLET_HEX)) {
				// Fallback chain: none of the three network keys appeared together with the MAC,
				// so the same markers are searched anywhere in the advertisement, wallet first,
				// then power bank, card, glasses, stick-on, protect, the lighters and trackers,
				// and ORBITNAME_HEX last.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITWALLET_NAME);
				bleConnState.setProductName(ORBITWALLET_NAME);
				bleConnState.setProductType("Wallet");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Wallet");
			} else if (advStr.contains(ORBITPOWERBANK_HEX)) {
				// Here the wallet marker outranks the power bank marker, the reverse of the
				// NORDICWALLET chain, where power bank is tested first and wallet is only the
				// default.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPOWERBANK_NAME);
				bleConnState.setProductName(ORBITPOWERBANK_NAME);
				bleConnState.setProductType("PowerBank");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("PowerBank");
			}else if (advStr.contains(ORBITCARD_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITCARD_NAME);
				bleConnState.setProductName(ORBITCARD_NAME);
				bleConnState.setProductType("Card");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Card");
			} else if (advStr.contains(ORBITGLASSES_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITGLASSES_NAME);
				bleConnState.setProductName(ORBITGLASSES_NAME);
				bleConnState.setProductType("Glasses");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Glasses");
			} else if (advStr.contains(ORBITSTICKON_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITSTICKON_NAME);
				bleConnState.setProductName(ORBITSTICKON_NAME);
				bleConnState.setProductType("Stick-On");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Stick-On");
			} else if (advStr.contains(ORBITPROTECT_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPROTECT_NAME);
				bleConnState.setProductName(ORBITPROTECT_NAME);
				bleConnState.setProductType("Protect");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Protect");
			}else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(NORDICORBITLIGHTER_NAME);
				bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Lighter");
			} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			}else if (advStr.contains(stcTrackerHex)) {
                bleConnState.setIsNetMac(1);
                bleConnState.setName(stcTrackerName);

                bleConnState.setProductName(stcTrackerName);
                bleConnState.setProductType("STC Tracker");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");

            }else if (advStr.contains(renaultFinderHex)) {
                bleConnState.setIsNetMac(1);
				bleConnState.setName(renaultFinderName);

				bleConnState.setProductName(renaultFinderName);
				bleConnState.setProductType("Renault Finder");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Key");
            }
			else if (advStr.contains(DIALOGORBITLIGHTER_HEX2)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			} else if (advStr.contains(ORBITNAME_HEX)) {
				// This is the final marker test. If ORBITNAME_HEX is absent too, no setter has
				// run, the name stays empty and the check at the end returns null.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			}
		} else {
			// Lowercasing makes the literal comparisons case-insensitive, but the name is not
			// trimmed, so "Orbit Wallet " with a trailing space matches no literal and is
			// classified from the advertisement instead.
			String nameLower = name.toLowerCase();
			if (nameLower.equals("orbit wallet")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITWALLET_NAME);
				bleConnState.setProductName(ORBITWALLET_NAME);
				bleConnState.setProductType("Wallet");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Wallet");
			} else if (nameLower.equals("orbit powerbank")
					|| nameLower.equals("orbit power bank")) {
				// Both spellings, with and without the space, lead to the same power bank record.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPOWERBANK_NAME);
				bleConnState.setProductName(ORBITPOWERBANK_NAME);
				bleConnState.setProductType("PowerBank");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("PowerBank");
			} else if (nameLower.equals("orbit card")) {
				// Name literals need the exact full string: "orbit card" matches, while "orbit
				// card 2" matches nothing and falls through to the advertisement checks.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITCARD_NAME);
				bleConnState.setProductName(ORBITCARD_NAME);
				bleConnState.setProductType("Card");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Card");
			} else if (nameLower.equals("orbit glasses")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITGLASSES_NAME);
				bleConnState.setProductName(ORBITGLASSES_NAME);
				bleConnState.setProductType("Glasses");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Glasses");
			} else if (nameLower.equals("orbit stick-on")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITSTICKON_NAME);
				bleConnState.setProductName(ORBITSTICKON_NAME);
				bleConnState.setProductType("Stick-On");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Stick-On");
			} else if (nameLower.equals("orbit")) {
				// The bare name "orbit" is one of two branches in this named path that set
				// isNetMac to 0; the other is the ORBITNAME_HEX fallback at the end. All other
				// named-path branches set 1.
				bleConnState.setIsNetMac(0);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			}else if (nameLower.equals("lighter")) {
				// Both "lighter" and "orbit lighter" give the DIALOG_ORBITLIGHTER_NAME record; no
				// name literal leads to the NORDICORBITLIGHTER_NAME record, which only marker
				// matches produce.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			}else if (nameLower.equals("orbit lighter")) {
				bleConnState.setIsNetMac(1);
			    bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
			    bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
			    bleConnState.setProductType("Lighter");
			    bleConnState.setHardware("Dia_001");
			    bleConnState.setCategory("Lighter");
			}else if (nameLower.equals("stc tracker")) {
                // A name match on the tracker literal yields the same record as a stcTrackerHex
                // marker match.
                bleConnState.setIsNetMac(1);
                bleConnState.setName(stcTrackerName);

                bleConnState.setProductName(stcTrackerName);
                bleConnState.setProductType("STC Tracker");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");

            }else if (nameLower.equals("renault")) {
                // This name literal leads to the renaultFinderName record, the same one a
                // renaultFinderHex marker produces.
                bleConnState.setIsNetMac(1);
                bleConnState.setName(renaultFinderName);

                bleConnState.setProductName(renaultFinderName);
                bleConnState.setProductType("Renault Finder");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");

            }
			else if (getOrbitNet(advStr, mac.toLowerCase(), NORDICKEY.toLowerCase())) {

				// An unrecognised name drops into the network-key checks, in the same key order as
				// the null-name path, so a device with an unknown name can still be identified
				// from its advertisement.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			} else if (getOrbitNet(advStr, mac.toLowerCase(),
					NORDICWALLET.toLowerCase())) {

				if (advStr.contains(ORBITPOWERBANK_HEX)) {
					// Like the null-name version, this chain always fills the record thanks to its
					// wallet default; here DIALOGORBITLIGHTER_HEX2 is also tested, after the
					// tracker markers and before that default.
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPOWERBANK_NAME);
					bleConnState.setProductName(ORBITPOWERBANK_NAME);
					bleConnState.setProductType("PowerBank");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("PowerBank");
				} else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				}else if (advStr.contains(stcTrackerHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(stcTrackerName);

                    bleConnState.setProductName(stcTrackerName);
                    bleConnState.setProductType("STC Tracker");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                }else if (advStr.contains(renaultFinderHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(renaultFinderName);

                    bleConnState.setProductName(renaultFinderName);
                    bleConnState.setProductType("Renault Finder");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                }else if (advStr.contains(DIALOGORBITLIGHTER_HEX2)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				} else {
					// Wallet default, e.g. for an advertisement holding only NORDICWALLET and the
					// MAC.
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITWALLET_NAME);
					bleConnState.setProductName(ORBITWALLET_NAME);
					bleConnState.setProductType("Wallet");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Wallet");
				}
			} else if (getOrbitNet(advStr, mac.toLowerCase(),
					DIALOGKEY.toLowerCase())) {
				// In this named path a DIALOGKEY match tests only card, glasses, stick-on, protect
				// and DIALOGORBIT_HEX, so an advertisement with DIALOGKEY, the MAC and only a
				// lighter or tracker marker leaves the name empty and returns null.
				if (advStr.contains(ORBITCARD_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITCARD_NAME);
					bleConnState.setProductName(ORBITCARD_NAME);
					bleConnState.setProductType("Card");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Card");
				} else if (advStr.contains(ORBITGLASSES_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITGLASSES_NAME);
					bleConnState.setProductName(ORBITGLASSES_NAME);
					bleConnState.setProductType("Glasses");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Glasses");
				} else if (advStr.contains(ORBITSTICKON_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITSTICKON_NAME);
					bleConnState.setProductName(ORBITSTICKON_NAME);
					bleConnState.setProductType("Stick-On");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Stick-On");
				} else if (advStr.contains(ORBITPROTECT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPROTECT_NAME);
					bleConnState.setProductName(ORBITPROTECT_NAME);
					bleConnState.setProductType("Protect");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Protect");
				} else if (advStr.contains(DIALOGORBIT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOGORBIT_NAME);
					bleConnState.setProductName(DIALOGORBIT_NAME);
					bleConnState.setProductType("Key");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Key");
				}
			}else if (advStr.contains(ORBITWALLET_HEX)) {
				// Fallback for an unknown name: wallet, power bank, card, glasses, stick-on,
				// protect and ORBITNAME_HEX are searched here, in that order.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITWALLET_NAME);
				bleConnState.setProductName(ORBITWALLET_NAME);
				bleConnState.setProductType("Wallet");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Wallet");
			}else if (advStr.contains(ORBITPOWERBANK_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPOWERBANK_NAME);
				bleConnState.setProductName(ORBITPOWERBANK_NAME);
				bleConnState.setProductType("PowerBank");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("PowerBank");
			}else if (advStr.contains(ORBITCARD_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITCARD_NAME);
				bleConnState.setProductName(ORBITCARD_NAME);
				bleConnState.setProductType("Card");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Card");
			} else if (advStr.contains(ORBITGLASSES_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITGLASSES_NAME);
				bleConnState.setProductName(ORBITGLASSES_NAME);
				bleConnState.setProductType("Glasses");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Glasses");
			} else if (advStr.contains(ORBITSTICKON_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITSTICKON_NAME);
				bleConnState.setProductName(ORBITSTICKON_NAME);
				bleConnState.setProductType("Stick-On");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Stick-On");
			} else if (advStr.contains(ORBITPROTECT_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPROTECT_NAME);
				bleConnState.setProductName(ORBITPROTECT_NAME);
				bleConnState.setProductType("Protect");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Protect");
			}else if (advStr.contains(ORBITNAME_HEX)) {
				// An unknown name plus ORBITNAME_HEX gives the ORBITKEY record with isNetMac 0,
				// the same flag as the exact name "orbit" in this method.
				bleConnState.setIsNetMac(0);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			}
		}
		// An empty name means no branch ran, since every branch sets a name; callers receive null
		// instead of a half-filled record.
		if ("".equals(bleConnState.getName())) {
			return null;
		}

		return bleConnState;
	}

	/**
	 * string转换成int，只保留其中的数字，无数字返回-1
	 * @param str
	 * @return
	 */
	public static int String2Int(String str) {
		// trim is skipped for a null argument, which then falls through to return -1.
		str = (str == null) ? null : str.trim();
		// Only ASCII digits are kept, in their original order; everything else, including signs,
		// dots and spaces inside the text, is dropped.
		String strNum = "";
		if (str != null && !"".equals(str)) {
			for (int i = 0; i < str.length(); i++) {
				// 48 and 57 are the char codes of '0' and '9'. Example: " v1.2.3 " trims to
				// "v1.2.3", keeps "123" and returns 123.
				if (str.charAt(i) >= 48 && str.charAt(i) <= 57) {
					strNum += str.charAt(i);
				}
			}
		}
		// No digit at all, including null or blank input, gives -1. Since a minus sign is dropped
		// ("-1" returns 1), a parsed result is never negative and -1 cannot be confused with one.
		if ("".equals(strNum)) {
			return -1;
		}
		// Integer.valueOf parses the joined digits, so leading zeros vanish ("007" gives 7), and a
		// digit run above 2147483647, such as "12345678901", throws NumberFormatException.
		return Integer.valueOf(strNum);
	}

	/**
	 * byte转换成16进制String，空数组返回null
	 * @param src
	 * @return
	 */
	public static String bytesToHexString(byte[] src) {
		StringBuilder stringBuilder = new StringBuilder("");
		// Null and zero-length input both return null, not an empty string, so callers receive
		// null for an advertisement with no bytes.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xFF maps the signed byte to 0..255; without it (byte)0xF0 would widen
			// to -16 and toHexString would print "fffffff0" instead of "f0".
			int v = src[i] & 0xFF;
			String hv = Integer.toHexString(v);
			// toHexString omits leading zeros, so values below 16 get a '0' first: 0x05 prints as
			// "5" and is stored as "05", keeping exactly two characters per byte.
			if (hv.length() < 2) {
				stringBuilder.append(0);
			}
			stringBuilder.append(hv);
		}
		// The result is twice as long as the array, e.g. {0x0A, (byte)0xF0} gives "0af0".
		return stringBuilder.toString().toLowerCase();
	}

	/**
	 * 根据广播判断设备所属的网络类型
	 * 
	 * @param context
	 * @param mac
	 * @param advertisement
	 * @return 不匹配返回null
	 */
	public static BleConnStateData checkOrbitNetMac(Context context,
			String mac, byte[] advertisement) {
		// Runs only the three network-key tests of the classifiers, in the same order, and reports
		// which one matched as a fixed tag stored in the record's name: "nordickey",
		// "nordicwallet" or "dialogkey". No product name, type, hardware, category or isNetMac is
		// set.
		String NORDICKEY = context.getResources().getString(
				R.string.NORDIC_NETUUID);
		String NORDICWALLET = context.getResources().getString(
				R.string.NORDIC_WALLETNETUUID);
		String DIALOGKEY = context.getResources().getString(
				R.string.DIALOG_NETUUID);
		// advStr is lowercased at each call below before the search, so it matches the lowercased
		// key and MAC.
		String advStr = bytesToHexString(advertisement);

		BleConnStateData bleConnState = new BleConnStateData(mac, "");

		// The first matching key wins: an advertisement with both NORDICKEY and NORDICWALLET plus
		// the MAC is tagged "nordickey".
		if (getOrbitNet(advStr.toLowerCase(), mac.toLowerCase(),
				NORDICKEY.toLowerCase())) {

			bleConnState.setName("nordickey");

		} else if (getOrbitNet(advStr.toLowerCase(), mac.toLowerCase(),
				NORDICWALLET.toLowerCase())) {
			bleConnState.setName("nordicwallet");
		} else if (getOrbitNet(advStr.toLowerCase(), mac.toLowerCase(),
				DIALOGKEY.toLowerCase())) {
			bleConnState.setName("dialogkey");
		}

		// When no key appears together with the MAC, the name stays empty and the method returns
		// null.
		if ("".equals(bleConnState.getName())) {
			return null;
		}

		return bleConnState;
	}

	/**
	 * 广播中是否同时包含网络UUID和MAC
	 * @param advStr
	 * @param mac
	 * @param netuuid
	 * @return
	 */
	private static boolean getOrbitNet(String advStr, String mac, String netuuid) {
		// Two substrings are required: the network key, checked first so the MAC conversion is
		// skipped when the key is absent, and the converted MAC. Matching is plain substring
		// search, so the key may sit anywhere in the advertisement.
		if (advStr.indexOf(netuuid) < 0) {
			return false;
		}
		// The MAC is converted by NetworkUtils.Normal2AdvMac into the form looked for in the hex
		// text; every call in this class passes the MAC already lowercased.
		String advMAC = NetworkUtils.Normal2AdvMac(mac);
		// True only when the advertisement also carries this MAC, tying the network key to the
		// device being scanned.
		if (advStr.contains(advMAC)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 16进制字符串转普通字符串
	 * @param hex
	 * @return
	 */
	public static String hexStr2Str(String hex) {
		// The lookup string maps each hex digit to its value through indexOf; it holds only
		// lowercase digits, so 'A' to 'F' yield -1 rather than 10 to 15.
		String str = "0123456789abcdef";
		char[] hexs = hex.toCharArray();
		// The length is halved with integer division, so a trailing odd character is ignored:
		// "414" decodes only "41".
		byte[] bytes = new byte[hex.length() / 2];
		int n;
		for (int i = 0; i < bytes.length; i++) {
			// The high digit's value times 16 plus the low digit's value gives the byte: "41"
			// gives 4*16 + 1 = 65, and "4f" gives 4*16 + 15 = 79.
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			// For lowercase input n stays in 0..255; & 0xff keeps the low eight bits and the cast
			// stores values above 127 as negative bytes, e.g. 255 becomes -1.
			bytes[i] = (byte) (n & 0xff);
		}
		// new String(bytes) decodes with the platform default charset, so how bytes above 0x7F
		// turn into characters depends on that charset.
		return new String(bytes);

	}

	/**
	 * 识别丢失设备的蓝牙名称和类型
	 * @return 无法识别返回null
	 */
	public static BleConnStateData isLostOrbitNetMac(Context context,
			String mac, String name, byte[] advertisement) {
		// Classifies a device with the same name literals, network keys, markers and branch order
		// as the first OrbitNetMac, but takes no rssi. The chains differ in isNetMac: here the
		// exact name "orbit" sets 1, and the ORBITNAME_HEX fallback sets 0 in the null-name path
		// as well as in the named path. An unmatched device returns null.
		BleConnStateData bleConnState = new BleConnStateData(mac, "");

		String advStr = bytesToHexString(advertisement);
		advStr = advStr.toLowerCase();
		// The resources are read again here rather than shared with the other classifiers, so a
		// marker added to one method's chain has to be added to each classifier separately to keep
		// them in step.
		String NORDICKEY = context.getResources().getString(R.string.NORDIC_NETUUID);
		String ORBITKEY = context.getResources().getString(R.string.ORBITKEY);
		String NORDICWALLET = context.getResources().getString(R.string.NORDIC_WALLETNETUUID);
		String ORBITPOWERBANK_HEX = context.getResources().getString(R.string.ORBITPOWERBANK_HEX);
		String ORBITPOWERBANK_NAME = context.getResources().getString(R.string.ORBITPOWERBANK_NAME);
		String ORBITWALLET_NAME = context.getResources().getString(R.string.ORBITWALLET_NAME);
		String DIALOGKEY = context.getResources().getString(R.string.DIALOG_NETUUID);

		String ORBITCARD_HEX = context.getResources().getString(R.string.DIALOG_ORBITCARD_HEX);
		String ORBITCARD_NAME = context.getResources().getString(R.string.DIALOG_ORBITCARD);
		String ORBITGLASSES_HEX = context.getResources().getString(R.string.DIALOG_ORBITGLASSES_HEX);
		String ORBITGLASSES_NAME = context.getResources().getString(R.string.DIALOG_ORBITGLASSES);
		String ORBITSTICKON_HEX = context.getResources().getString(R.string.DIALOG_ORBITSTICKON_HEX);
		String ORBITSTICKON_NAME = context.getResources().getString(R.string.DIALOG_ORBITSTICKON);
		String ORBITPROTECT_HEX = context.getResources().getString(R.string.DIALOG_ORBITPROTECT_HEX);
		String ORBITPROTECT_NAME = context.getResources().getString(R.string.DIALOG_ORBITPROTECT);
		String NORDICORBITLIGHTER_HEX = context.getResources().getString(R.string.NORDIC_ORBITLIGHTER_HEX);
		String NORDICORBITLIGHTER_NAME = context.getResources().getString(R.string.NORDIC_ORBITLIGHTER);
		String DIALOGORBITLIGHTER_HEX = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER_HEX);
		String DIALOG_ORBITLIGHTER_NAME = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER);

		String stcTrackerHex = context.getResources().getString(R.string.DIALOG_ORBITSTCTRACKER_HEX);
		String stcTrackerName = context.getResources().getString(R.string.DIALOG_ORBITSTCTRACKER);

		String renaultFinderHex = context.getResources().getString(R.string.DIALOG_RenaultFinder_HEX);
		String renaultFinderName = context.getResources().getString(R.string.DIALOG_RenaultFinder);

		String DIALOGORBITLIGHTER_HEX2 = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER_HEX_2);
		String DIALOGORBITLIGHTER_NAME2 = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER_2);
		String DIALOGORBIT_HEX = context.getResources().getString(R.string.DIALOG_ORBIT_HEX);
		String DIALOGORBIT_NAME = context.getResources().getString(R.string.DIALOG_ORBIT);
		String ORBITWALLET_HEX = context.getResources().getString(R.string.ORBITWALLET_HEX);
		String ORBITNAME_HEX = context.getResources().getString(R.string.ORBITNAME_HEX);
		

		// With no name, classification depends wholly on the advertisement bytes and the MAC.
		if (name == null) {
			// NORDICKEY plus the MAC is tested first and, when found, short-circuits every marker
			// test.
			if (getOrbitNet(advStr, mac.toLowerCase(), NORDICKEY.toLowerCase())) {

				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			} else if (getOrbitNet(advStr, mac.toLowerCase(), NORDICWALLET.toLowerCase())) {
				// Power bank first, then the two lighter markers, the tracker markers and finally
				// the wallet default, so this chain can never leave the record empty.
				if (advStr.contains(ORBITPOWERBANK_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPOWERBANK_NAME);
					bleConnState.setProductName(ORBITPOWERBANK_NAME);
					bleConnState.setProductType("PowerBank");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("PowerBank");
				} else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(NORDICORBITLIGHTER_NAME);

					bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");

				}else if (advStr.contains(stcTrackerHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(stcTrackerName);

                    bleConnState.setProductName(stcTrackerName);
                    bleConnState.setProductType("STC Tracker");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                }else if (advStr.contains(renaultFinderHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(renaultFinderName);

                    bleConnState.setProductName(renaultFinderName);
                    bleConnState.setProductType("Renault Finder");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");
                }
				else {
					// Reached with NORDICWALLET and the MAC present but none of the five markers
					// above.
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITWALLET_NAME);
					bleConnState.setProductName(ORBITWALLET_NAME);
					bleConnState.setProductType("Wallet");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Wallet");
				}
			} else if (getOrbitNet(advStr, mac.toLowerCase(), DIALOGKEY.toLowerCase())) {
				// There is no default here: DIALOGKEY and the MAC without a recognised marker
				// returns null, and the fallback tests below are not reached.
				if (advStr.contains(ORBITCARD_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITCARD_NAME);
					bleConnState.setProductName(ORBITCARD_NAME);
					bleConnState.setProductType("Card");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Card");
				} else if (advStr.contains(ORBITGLASSES_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITGLASSES_NAME);
					bleConnState.setProductName(ORBITGLASSES_NAME);
					bleConnState.setProductType("Glasses");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Glasses");
				} else if (advStr.contains(ORBITSTICKON_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITSTICKON_NAME);
					bleConnState.setProductName(ORBITSTICKON_NAME);
					bleConnState.setProductType("Stick-On");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Stick-On");
				} else if (advStr.contains(ORBITPROTECT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPROTECT_NAME);
					bleConnState.setProductName(ORBITPROTECT_NAME);
					bleConnState.setProductType("Protect");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Protect");
				} else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				}else if (advStr.contains(stcTrackerHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(stcTrackerName);

                    bleConnState.setProductName(stcTrackerName);
                    bleConnState.setProductType("STC Tracker");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                }else if (advStr.contains(renaultFinderHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(renaultFinderName);

                    bleConnState.setProductName(renaultFinderName);
                    bleConnState.setProductType("Renault Finder");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");
                 }
				else if (advStr.contains(DIALOGORBITLIGHTER_HEX2)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBIT_HEX)) {
					// DIALOGORBIT_HEX is the last marker of this chain and gives DIALOGORBIT_NAME,
					// not ORBITKEY.
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOGORBIT_NAME);
					bleConnState.setProductName(DIALOGORBIT_NAME);
					bleConnState.setProductType("Key");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Key");
				}
			}else if (advStr.contains(ORBITWALLET_HEX)) {
				// No network key matched together with the MAC, so the markers are now searched
				// without any MAC requirement.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITWALLET_NAME);
				bleConnState.setProductName(ORBITWALLET_NAME);
				bleConnState.setProductType("Wallet");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Wallet");
			}else if (advStr.contains(ORBITPOWERBANK_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPOWERBANK_NAME);
				bleConnState.setProductName(ORBITPOWERBANK_NAME);
				bleConnState.setProductType("PowerBank");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("PowerBank");
			}else if (advStr.contains(ORBITCARD_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITCARD_NAME);
				bleConnState.setProductName(ORBITCARD_NAME);
				bleConnState.setProductType("Card");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Card");
			} else if (advStr.contains(ORBITGLASSES_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITGLASSES_NAME);
				bleConnState.setProductName(ORBITGLASSES_NAME);
				bleConnState.setProductType("Glasses");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Glasses");
			} else if (advStr.contains(ORBITSTICKON_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITSTICKON_NAME);
				bleConnState.setProductName(ORBITSTICKON_NAME);
				bleConnState.setProductType("Stick-On");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Stick-On");
			} else if (advStr.contains(ORBITPROTECT_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPROTECT_NAME);
				bleConnState.setProductName(ORBITPROTECT_NAME);
				bleConnState.setProductType("Protect");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Protect");
			}else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(NORDICORBITLIGHTER_NAME);
				bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Lighter");
			} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			}else if (advStr.contains(stcTrackerHex)) {
                bleConnState.setIsNetMac(1);
                bleConnState.setName(stcTrackerName);

                bleConnState.setProductName(stcTrackerName);
                bleConnState.setProductType("STC Tracker");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");

            }else if (advStr.contains(renaultFinderHex)) {
                bleConnState.setIsNetMac(1);
                bleConnState.setName(renaultFinderName);

                bleConnState.setProductName(renaultFinderName);
                bleConnState.setProductType("Renault Finder");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");
            }
			else if (advStr.contains(DIALOGORBITLIGHTER_HEX2)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			} else if (advStr.contains(ORBITNAME_HEX)) {
				// In this method the null-name ORBITNAME_HEX fallback sets isNetMac to 0, whereas
				// every other branch of the null-name path sets 1.
				bleConnState.setIsNetMac(0);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			}
		} else {
			// Name literals are compared after lowercasing, e.g. "ORBIT CARD" becomes "orbit card"
			// and matches the card record.
			String nameLower = name.toLowerCase();
			if (nameLower.equals("orbit wallet")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITWALLET_NAME);
				bleConnState.setProductName(ORBITWALLET_NAME);
				bleConnState.setProductType("Wallet");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Wallet");
			} else if (nameLower.equals("orbit powerbank") || nameLower.equals("orbit power bank")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPOWERBANK_NAME);
				bleConnState.setProductName(ORBITPOWERBANK_NAME);
				bleConnState.setProductType("PowerBank");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("PowerBank");
			} else if (nameLower.equals("orbit card")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITCARD_NAME);
				bleConnState.setProductName(ORBITCARD_NAME);
				bleConnState.setProductType("Card");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Card");
			} else if (nameLower.equals("orbit glasses")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITGLASSES_NAME);
				bleConnState.setProductName(ORBITGLASSES_NAME);
				bleConnState.setProductType("Glasses");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Glasses");
			} else if (nameLower.equals("orbit stick-on")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITSTICKON_NAME);
				bleConnState.setProductName(ORBITSTICKON_NAME);
				bleConnState.setProductType("Stick-On");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Stick-On");
			} else if (nameLower.equals("orbit")) {
				// The exact name "orbit" sets isNetMac to 1 in this method.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			}else if (nameLower.equals("lighter")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			}else if (nameLower.equals("orbit lighter")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			}else if (nameLower.equals("stc tracker")) {
                bleConnState.setIsNetMac(1);
                bleConnState.setName(stcTrackerName);

                bleConnState.setProductName(stcTrackerName);
                bleConnState.setProductType("STC Tracker");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");

            }else if (nameLower.equals("renault")) {
                bleConnState.setIsNetMac(1);
                bleConnState.setName(renaultFinderName);

                bleConnState.setProductName(renaultFinderName);
                bleConnState.setProductType("Renault Finder");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");

            }
			else if (getOrbitNet(advStr, mac.toLowerCase(), NORDICKEY.toLowerCase())) {

				// An unknown name falls back to the same three network keys in the same order.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			} else if (getOrbitNet(advStr, mac.toLowerCase(), NORDICWALLET.toLowerCase())) {
				// Under a named-path NORDICWALLET match, DIALOGORBITLIGHTER_HEX2 is tested after
				// the tracker markers and before the wallet default.
				if (advStr.contains(ORBITPOWERBANK_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPOWERBANK_NAME);
					bleConnState.setProductName(ORBITPOWERBANK_NAME);
					bleConnState.setProductType("PowerBank");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("PowerBank");
				} else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				}else if (advStr.contains(stcTrackerHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(stcTrackerName);

                    bleConnState.setProductName(stcTrackerName);
                    bleConnState.setProductType("STC Tracker");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                }else if (advStr.contains(renaultFinderHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(renaultFinderName);

                    bleConnState.setProductName(renaultFinderName);
                    bleConnState.setProductType("Renault Finder");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");
                }
				else if (advStr.contains(DIALOGORBITLIGHTER_HEX2)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				} else {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITWALLET_NAME);
					bleConnState.setProductName(ORBITWALLET_NAME);
					bleConnState.setProductType("Wallet");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Wallet");
				}
			} else if (getOrbitNet(advStr, mac.toLowerCase(), DIALOGKEY.toLowerCase())) {
				// The named-path DIALOGKEY chain tests card, glasses, stick-on, protect and
				// DIALOGORBIT_HEX only, and has no default record.
				if (advStr.contains(ORBITCARD_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITCARD_NAME);
					bleConnState.setProductName(ORBITCARD_NAME);
					bleConnState.setProductType("Card");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Card");
				} else if (advStr.contains(ORBITGLASSES_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITGLASSES_NAME);
					bleConnState.setProductName(ORBITGLASSES_NAME);
					bleConnState.setProductType("Glasses");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Glasses");
				} else if (advStr.contains(ORBITSTICKON_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITSTICKON_NAME);
					bleConnState.setProductName(ORBITSTICKON_NAME);
					bleConnState.setProductType("Stick-On");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Stick-On");
				} else if (advStr.contains(ORBITPROTECT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPROTECT_NAME);
					bleConnState.setProductName(ORBITPROTECT_NAME);
					bleConnState.setProductType("Protect");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Protect");
				} else if (advStr.contains(DIALOGORBIT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOGORBIT_NAME);
					bleConnState.setProductName(DIALOGORBIT_NAME);
					bleConnState.setProductType("Key");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Key");
				}
			}else if (advStr.contains(ORBITWALLET_HEX)) {
				// Marker-only fallback for an unknown name, ending with ORBITNAME_HEX.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITWALLET_NAME);
				bleConnState.setProductName(ORBITWALLET_NAME);
				bleConnState.setProductType("Wallet");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Wallet");
			}else if (advStr.contains(ORBITPOWERBANK_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPOWERBANK_NAME);
				bleConnState.setProductName(ORBITPOWERBANK_NAME);
				bleConnState.setProductType("PowerBank");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("PowerBank");
			}else if (advStr.contains(ORBITCARD_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITCARD_NAME);
				bleConnState.setProductName(ORBITCARD_NAME);
				bleConnState.setProductType("Card");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Card");
			} else if (advStr.contains(ORBITGLASSES_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITGLASSES_NAME);
				bleConnState.setProductName(ORBITGLASSES_NAME);
				bleConnState.setProductType("Glasses");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Glasses");
			} else if (advStr.contains(ORBITSTICKON_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITSTICKON_NAME);
				bleConnState.setProductName(ORBITSTICKON_NAME);
				bleConnState.setProductType("Stick-On");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Stick-On");
			} else if (advStr.contains(ORBITPROTECT_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPROTECT_NAME);
				bleConnState.setProductName(ORBITPROTECT_NAME);
				bleConnState.setProductType("Protect");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Protect");
			}else if (advStr.contains(ORBITNAME_HEX)) {
				// isNetMac is 0 for an unknown name whose advertisement holds ORBITNAME_HEX; this
				// is the only named-path branch in this method that sets 0.
				bleConnState.setIsNetMac(0);
				bleConnState.setName(ORBITKEY);
				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");
			}
		}
		// As in the other classifiers, an empty name signals that nothing matched.
		if ("".equals(bleConnState.getName())) {
			return null;
		}

		return bleConnState;
	}

	/**
	 * 传入设备类型，地址，广播进行扫描逻辑处理
	 * @param context
	 * @param mac
	 * @param name
	 * @param rssi
	 * @param advertisement
	 * @param type
	 * @return 无法识别或类型不符返回null
	 */
	public static BleConnStateData OrbitNetMac(Context context, String mac, String name, int rssi, byte[] advertisement, String type) {
		// Classifies the device with branch-for-branch the same chains as the first OrbitNetMac,
		// except that the exact name "orbit" sets isNetMac to 1 here, and then keeps the record
		// only if its product type equals the requested type. Both an unrecognised device and a
		// recognised one of another type come back as null.
		BleConnStateData bleConnState = new BleConnStateData(mac, "");

		String advStr = bytesToHexString(advertisement);
		advStr = advStr.toLowerCase();
		// The same resource keys as in the other classifiers, read again on every call.
		String NORDICKEY = context.getResources().getString(R.string.NORDIC_NETUUID);
		String ORBITKEY = context.getResources().getString(R.string.ORBITKEY);
		String NORDICWALLET = context.getResources().getString(R.string.NORDIC_WALLETNETUUID);
		String ORBITPOWERBANK_HEX = context.getResources().getString(R.string.ORBITPOWERBANK_HEX);
		String ORBITPOWERBANK_NAME = context.getResources().getString(R.string.ORBITPOWERBANK_NAME);
		String ORBITWALLET_NAME = context.getResources().getString(R.string.ORBITWALLET_NAME);
		String DIALOGKEY = context.getResources().getString(R.string.DIALOG_NETUUID);

		String ORBITCARD_HEX = context.getResources().getString(R.string.DIALOG_ORBITCARD_HEX);
		String ORBITCARD_NAME = context.getResources().getString(R.string.DIALOG_ORBITCARD);
		String ORBITGLASSES_HEX = context.getResources().getString(R.string.DIALOG_ORBITGLASSES_HEX);
		String ORBITGLASSES_NAME = context.getResources().getString(R.string.DIALOG_ORBITGLASSES);
		String ORBITSTICKON_HEX = context.getResources().getString(R.string.DIALOG_ORBITSTICKON_HEX);
		String ORBITSTICKON_NAME = context.getResources().getString(R.string.DIALOG_ORBITSTICKON);
		String ORBITPROTECT_HEX = context.getResources().getString(R.string.DIALOG_ORBITPROTECT_HEX);
		String ORBITPROTECT_NAME = context.getResources().getString(R.string.DIALOG_ORBITPROTECT);

		String NORDICORBITLIGHTER_HEX = context.getResources().getString(R.string.NORDIC_ORBITLIGHTER_HEX);
		String NORDICORBITLIGHTER_NAME = context.getResources().getString(R.string.NORDIC_ORBITLIGHTER);
		String DIALOGORBITLIGHTER_HEX = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER_HEX);
		String DIALOG_ORBITLIGHTER_NAME = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER);
		String DIALOGORBITLIGHTER_HEX2 = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER_HEX_2);
		String DIALOGORBITLIGHTER_NAME2 = context.getResources().getString(R.string.DIALOG_ORBITLIGHTER_2);

		String DIALOGORBIT_HEX = context.getResources().getString(R.string.DIALOG_ORBIT_HEX);
		String DIALOGORBIT_NAME = context.getResources().getString(R.string.DIALOG_ORBIT);
		String ORBITWALLET_HEX = context.getResources().getString(R.string.ORBITWALLET_HEX);

		String ORBITNAME_HEX = context.getResources().getString(R.string.ORBITNAME_HEX);

		String stcTrackerHex = context.getResources().getString(R.string.DIALOG_ORBITSTCTRACKER_HEX);
		String stcTrackerName = context.getResources().getString(R.string.DIALOG_ORBITSTCTRACKER);

		String renaultFinderHex = context.getResources().getString(R.string.DIALOG_RenaultFinder_HEX);
		String renaultFinderName = context.getResources().getString(R.string.DIALOG_RenaultFinder);

		// The null-name chain matches the first OrbitNetMac, including isNetMac 1 for the
		// ORBITNAME_HEX fallback.
		if (name == null) {
			if (getOrbitNet(advStr, mac.toLowerCase(), NORDICKEY.toLowerCase())) {

				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);

				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");

			} else if (getOrbitNet(advStr, mac.toLowerCase(),
					NORDICWALLET.toLowerCase())) {

				// Power bank is tested first, and the final else below makes a wallet the default,
				// so a NORDICWALLET match with the MAC always fills the record.
				if (advStr.contains(ORBITPOWERBANK_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPOWERBANK_NAME);

					bleConnState.setProductName(ORBITPOWERBANK_NAME);
					bleConnState.setProductType("PowerBank");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("PowerBank");

				} else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(NORDICORBITLIGHTER_NAME);

					bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				}else if (advStr.contains(stcTrackerHex)) {
				    bleConnState.setIsNetMac(1);
				    bleConnState.setName(stcTrackerName);

				    bleConnState.setProductName(stcTrackerName);
				    bleConnState.setProductType("STC Tracker");
				    bleConnState.setHardware("Dia_001");
				    bleConnState.setCategory("Key");

                }else if (advStr.contains(renaultFinderHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(renaultFinderName);

                    bleConnState.setProductName(renaultFinderName);
                    bleConnState.setProductType("Renault Finder");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");
                } else {
					// Wallet default, reached when none of the five markers above is present.
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITWALLET_NAME);

					bleConnState.setProductName(ORBITWALLET_NAME);
					bleConnState.setProductType("Wallet");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Wallet");

				}
			} else if (getOrbitNet(advStr, mac.toLowerCase(),
					DIALOGKEY.toLowerCase())) {
				// No default in this chain: DIALOGKEY and the MAC without a known marker leave the
				// name empty, so the type test is never reached.
				if (advStr.contains(ORBITCARD_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITCARD_NAME);

					bleConnState.setProductName(ORBITCARD_NAME);
					bleConnState.setProductType("Card");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Card");

				} else if (advStr.contains(ORBITGLASSES_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITGLASSES_NAME);

					bleConnState.setProductName(ORBITGLASSES_NAME);
					bleConnState.setProductType("Glasses");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Glasses");

				} else if (advStr.contains(ORBITSTICKON_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITSTICKON_NAME);

					bleConnState.setProductName(ORBITSTICKON_NAME);
					bleConnState.setProductType("Stick-On");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Stick-On");

				} else if (advStr.contains(ORBITPROTECT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPROTECT_NAME);

					bleConnState.setProductName(ORBITPROTECT_NAME);
					bleConnState.setProductType("Protect");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Protect");

				} else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(NORDICORBITLIGHTER_NAME);

					bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				}else if (advStr.contains(stcTrackerHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(stcTrackerName);

                    bleConnState.setProductName(stcTrackerName);
                    bleConnState.setProductType("STC Tracker");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                }else if (advStr.contains(renaultFinderHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(renaultFinderName);

                    bleConnState.setProductName(renaultFinderName);
                    bleConnState.setProductType("Renault Finder");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                }
				else if (advStr.contains(DIALOGORBITLIGHTER_HEX2)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBIT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOGORBIT_NAME);

					bleConnState.setProductName(DIALOGORBIT_NAME);
					bleConnState.setProductType("Key");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Key");

				}
			}else if (advStr.contains(ORBITWALLET_HEX)) {
				// Reached when no network key appeared with the MAC; from here on only markers are
				// searched.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITWALLET_NAME);

				bleConnState.setProductName(ORBITWALLET_NAME);
				bleConnState.setProductType("Wallet");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Wallet");

			} else if (advStr.contains(ORBITPOWERBANK_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPOWERBANK_NAME);

				bleConnState.setProductName(ORBITPOWERBANK_NAME);
				bleConnState.setProductType("PowerBank");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("PowerBank");

			}else if (advStr.contains(ORBITCARD_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITCARD_NAME);

				bleConnState.setProductName(ORBITCARD_NAME);
				bleConnState.setProductType("Card");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Card");

			} else if (advStr.contains(ORBITGLASSES_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITGLASSES_NAME);

				bleConnState.setProductName(ORBITGLASSES_NAME);
				bleConnState.setProductType("Glasses");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Glasses");

			} else if (advStr.contains(ORBITSTICKON_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITSTICKON_NAME);

				bleConnState.setProductName(ORBITSTICKON_NAME);
				bleConnState.setProductType("Stick-On");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Stick-On");

			} else if (advStr.contains(ORBITPROTECT_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPROTECT_NAME);

				bleConnState.setProductName(ORBITPROTECT_NAME);
				bleConnState.setProductType("Protect");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Protect");

			}else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(NORDICORBITLIGHTER_NAME);

				bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Lighter");
			} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			}else if (advStr.contains(stcTrackerHex)) {
                bleConnState.setIsNetMac(1);
                bleConnState.setName(stcTrackerName);

                bleConnState.setProductName(stcTrackerName);
                bleConnState.setProductType("STC Tracker");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");

            }else if (advStr.contains(renaultFinderHex)) {
                bleConnState.setIsNetMac(1);
                bleConnState.setName(renaultFinderName);

                bleConnState.setProductName(renaultFinderName);
                bleConnState.setProductType("Renault Finder");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");
            }
			else if (advStr.contains(DIALOGORBITLIGHTER_HEX2)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			} else if (advStr.contains(ORBITNAME_HEX)) {
				// In the null-name path every branch, including this last one, sets isNetMac to 1.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);

				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");

			}
		} else {
			// Lowercased but untrimmed, so only an exact literal match takes one of the name
			// branches.
			String nameLower = name.toLowerCase();
			if (nameLower.equals("orbit wallet")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITWALLET_NAME);

				bleConnState.setProductName(ORBITWALLET_NAME);
				bleConnState.setProductType("Wallet");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Wallet");

			} else if (nameLower.equals("orbit powerbank")
					|| nameLower.equals("orbit power bank")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPOWERBANK_NAME);

				bleConnState.setProductName(ORBITPOWERBANK_NAME);
				bleConnState.setProductType("PowerBank");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("PowerBank");

			} else if (nameLower.equals("orbit card")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITCARD_NAME);

				bleConnState.setProductName(ORBITCARD_NAME);
				bleConnState.setProductType("Card");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Card");

			} else if (nameLower.equals("orbit glasses")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITGLASSES_NAME);

				bleConnState.setProductName(ORBITGLASSES_NAME);
				bleConnState.setProductType("Glasses");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Glasses");

			} else if (nameLower.equals("orbit stick-on")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITSTICKON_NAME);

				bleConnState.setProductName(ORBITSTICKON_NAME);
				bleConnState.setProductType("Stick-On");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Stick-On");

			} else if (nameLower.equals("orbit")) {
				// The exact name "orbit" sets isNetMac to 1 in this method.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);

				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");

			}else if (nameLower.equals("lighter")) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

				bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
				bleConnState.setProductType("Lighter");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Lighter");
			}else if (nameLower.equals("orbit lighter")) {
				bleConnState.setIsNetMac(1);
			    bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

			    bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
			    bleConnState.setProductType("Lighter");
			    bleConnState.setHardware("Dia_001");
			    bleConnState.setCategory("Lighter");
			}else if (nameLower.equals("stc tracker")) {
                bleConnState.setIsNetMac(1);
                bleConnState.setName(stcTrackerName);

                bleConnState.setProductName(stcTrackerName);
                bleConnState.setProductType("STC Tracker");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");

            }else if (nameLower.equals("renault")) {
                bleConnState.setIsNetMac(1);
                bleConnState.setName(renaultFinderName);

                bleConnState.setProductName(renaultFinderName);
                bleConnState.setProductType("Renault Finder");
                bleConnState.setHardware("Dia_001");
                bleConnState.setCategory("Key");

            }
			else if (getOrbitNet(advStr, mac.toLowerCase(), NORDICKEY.toLowerCase())) {

				// An unknown name falls back to the network keys, NORDICKEY first.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITKEY);

				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");

			} else if (getOrbitNet(advStr, mac.toLowerCase(),
					NORDICWALLET.toLowerCase())) {

				// This chain always fills the record; DIALOGORBITLIGHTER_HEX2 is tested after the
				// tracker markers and before the wallet default.
				if (advStr.contains(ORBITPOWERBANK_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPOWERBANK_NAME);

					bleConnState.setProductName(ORBITPOWERBANK_NAME);
					bleConnState.setProductType("PowerBank");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("PowerBank");

				} else if (advStr.contains(NORDICORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(NORDICORBITLIGHTER_NAME);

					bleConnState.setProductName(NORDICORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Lighter");
				} else if (advStr.contains(DIALOGORBITLIGHTER_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				}else if (advStr.contains(stcTrackerHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(stcTrackerName);

                    bleConnState.setProductName(stcTrackerName);
                    bleConnState.setProductType("STC Tracker");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");

                }else if (advStr.contains(renaultFinderHex)) {
                    bleConnState.setIsNetMac(1);
                    bleConnState.setName(renaultFinderName);

                    bleConnState.setProductName(renaultFinderName);
                    bleConnState.setProductType("Renault Finder");
                    bleConnState.setHardware("Dia_001");
                    bleConnState.setCategory("Key");
                }
				else if (advStr.contains(DIALOGORBITLIGHTER_HEX2)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOG_ORBITLIGHTER_NAME);

					bleConnState.setProductName(DIALOG_ORBITLIGHTER_NAME);
					bleConnState.setProductType("Lighter");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Lighter");
				} else {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITWALLET_NAME);

					bleConnState.setProductName(ORBITWALLET_NAME);
					bleConnState.setProductType("Wallet");
					bleConnState.setHardware("Nor_002");
					bleConnState.setCategory("Wallet");

				}
			} else if (getOrbitNet(advStr, mac.toLowerCase(),
					DIALOGKEY.toLowerCase())) {
				// Only card, glasses, stick-on, protect and DIALOGORBIT_HEX are tested here; any
				// other DIALOGKEY advertisement with the MAC returns null.
				if (advStr.contains(ORBITCARD_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITCARD_NAME);

					bleConnState.setProductName(ORBITCARD_NAME);
					bleConnState.setProductType("Card");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Card");

				} else if (advStr.contains(ORBITGLASSES_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITGLASSES_NAME);

					bleConnState.setProductName(ORBITGLASSES_NAME);
					bleConnState.setProductType("Glasses");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Glasses");

				} else if (advStr.contains(ORBITSTICKON_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITSTICKON_NAME);

					bleConnState.setProductName(ORBITSTICKON_NAME);
					bleConnState.setProductType("Stick-On");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Stick-On");

				} else if (advStr.contains(ORBITPROTECT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(ORBITPROTECT_NAME);

					bleConnState.setProductName(ORBITPROTECT_NAME);
					bleConnState.setProductType("Protect");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Protect");

				} else if (advStr.contains(DIALOGORBIT_HEX)) {
					bleConnState.setIsNetMac(1);
					bleConnState.setName(DIALOGORBIT_NAME);

					bleConnState.setProductName(DIALOGORBIT_NAME);
					bleConnState.setProductType("Key");
					bleConnState.setHardware("Dia_001");
					bleConnState.setCategory("Key");

				}
			}else if (advStr.contains(ORBITWALLET_HEX)) {
				// Named-path fallback: wallet, power bank, card, glasses, stick-on, protect, then
				// ORBITNAME_HEX.
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITWALLET_NAME);

				bleConnState.setProductName(ORBITWALLET_NAME);
				bleConnState.setProductType("Wallet");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("Wallet");

			}else if (advStr.contains(ORBITPOWERBANK_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPOWERBANK_NAME);

				bleConnState.setProductName(ORBITPOWERBANK_NAME);
				bleConnState.setProductType("PowerBank");
				bleConnState.setHardware("Nor_002");
				bleConnState.setCategory("PowerBank");

			}else if (advStr.contains(ORBITCARD_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITCARD_NAME);

				bleConnState.setProductName(ORBITCARD_NAME);
				bleConnState.setProductType("Card");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Card");

			} else if (advStr.contains(ORBITGLASSES_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITGLASSES_NAME);

				bleConnState.setProductName(ORBITGLASSES_NAME);
				bleConnState.setProductType("Glasses");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Glasses");

			} else if (advStr.contains(ORBITSTICKON_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITSTICKON_NAME);

				bleConnState.setProductName(ORBITSTICKON_NAME);
				bleConnState.setProductType("Stick-On");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Stick-On");

			} else if (advStr.contains(ORBITPROTECT_HEX)) {
				bleConnState.setIsNetMac(1);
				bleConnState.setName(ORBITPROTECT_NAME);

				bleConnState.setProductName(ORBITPROTECT_NAME);
				bleConnState.setProductType("Protect");
				bleConnState.setHardware("Dia_001");
				bleConnState.setCategory("Protect");

			}else if (advStr.contains(ORBITNAME_HEX)) {
				// An unknown name plus ORBITNAME_HEX gives isNetMac 0, the only named-path branch
				// in this method that sets 0.
				bleConnState.setIsNetMac(0);
				bleConnState.setName(ORBITKEY);

				bleConnState.setProductName(ORBITKEY);
				bleConnState.setProductType("Key");
				bleConnState.setHardware("Nor_001");
				bleConnState.setCategory("Key");

			}
		}
		// Returning null here, before the type test, means getProductType is read only for a
		// record that some branch filled, and every branch that sets a name also sets a product
		// type.
		if ("".equals(bleConnState.getName())) {
			return null;
		}
		// Compares productType, not category, with case-sensitive equals. With type "Key", a
		// device classified by stcTrackerHex has product type "STC Tracker" and is rejected even
		// though its category is "Key", and a null type never matches, so the method then returns
		// null.
		if(bleConnState.getProductType().equals(type)){
			return bleConnState;
		}else {
			return null;
		}


	}

}
