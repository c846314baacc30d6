/*
 * Acts as the Android application object. On start it sets up logging and crash capture, the
 * Facebook, Zendesk and Branch SDKs, three record database managers and an ObjectBox store, then
 * starts BleProfileService and caches the Bluetooth adapter. It scans bundled assets for firmware
 * update packages (.img files under dialog_image_path and .zip files under nordic_zip_path) and
 * parses a version number from each file name into static fields. getDFUFile, getDFUFileVersion
 * and getDialogFile map a hardware string, a device type and, for Nor_ keys, an old boot version
 * to one of those stored names or versions. Static helpers that read appContext work only after
 * onCreate has run.
 */
package com.dorsavik.android.orbit.application;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.Xutils.CrashHandler;
import com.dorsavik.android.orbit.database.BleConnectedRecordDBManager;
import com.dorsavik.android.orbit.database.BleSettingsRecordDBManager;
import com.dorsavik.android.orbit.database.LostRecordDBManager;
import com.dorsavik.android.orbit.domain.RtrivrClass;
import com.dorsavik.android.orbit.model.MyObjectBox;
import com.dorsavik.android.orbit.service.BleProfileService;
import com.dorsavik.android.orbit.utility.DateUtil;
import com.dorsavik.android.orbit.utility.DeviceUtils;
import com.zendesk.logger.Logger;

import io.branch.referral.Branch;
import io.objectbox.BoxStore;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.xutils.x;

import zendesk.core.JwtIdentity;
import zendesk.core.Zendesk;
import zendesk.support.Support;

/**
 * Extending MultiDexApplication installs multidex support when the base context is attached,
 * before onCreate runs, so classes outside the primary dex file can load during startup.
 */
public class MyApplication extends MultiDexApplication {

    /**
     * Set as the first step of onCreate, so getInstance returns null until the platform has
     * created the application.
     */
    private static MyApplication instance;
    private BoxStore boxStore;
    /**
     * Holds the base context from onCreate. getVersionCode, getVersionInfo, getPhoneName and
     * getUniqueId all dereference it, so they must not be called before onCreate has run.
     */
    private static Context appContext;
    /**
     * Read only once, by loadNordicFiles during onCreate, so changing it later does not rescan the
     * assets.
     */
    public static String nordic_zip_path="";
    /**
     * Asset folder that loadDialogFiles lists for .img packages. It is read only during onCreate.
     */
    public static String dialog_image_path="dialog_img";
    /**
     * Both are filled in onCreate after startBleService has run. BluetoothManager.getAdapter
     * returns null on hardware without Bluetooth, which is why isBLEEnabled checks for null.
     */
    private static BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Asset file names exactly as AssetManager.list returns them, not full paths. Each one stays
     * null until a matching asset is found or its setter is called.
     */
    private static String cardDfuFile;
    private static String glassesDfuFile;
    private static String orbitDfuFile;
    private static String keyDfuFile;
    private static String stickOnDfuFile;
    private static String walletDfuFile;
    private static String powerBankDfuFile;
    private static String protectDfuFile;
    private static String lighterDfuFile;
    private static String stcTrackerDfuFile;
    private static String renaultDfuFile;
    private static String key531DfuFile;
    private static String orbitDcdcDfuFile;
    private static String orbitWalletDfuFile;

    /**
     * These two are filled from the Nordic zip scan; the fields above hold the Dialog .img names
     * and the ORBIT, DCDC and wallet zip names.
     */
    private static String nordicLighterDfuFile;
    private static String nordicPowerBankDfuFile;

    /**
     * A value of -1 means no matching asset was found. The orbit and orbit wallet versions start
     * at 0, but onCreate resets them to -1 before the zip scan; the DCDC and Nordic lighter
     * versions stay 0 when no file matches.
     */
    private static int cardDfuFileVersion=-1;
    private static int glassesDfuFileVersion=-1;
    private static int orbitDfuFileVersion=0;
    private static int keyDfuFileVersion=-1;
    private static int stickOnDfuFileVersion=-1;
    private static int walletDfuFileVersion=-1;
    private static int powerBankDfuFileVersion=-1;
    private static int protectDfuFileVersion=-1;
    private static int lighterDfuFileVersion=-1;
    private static int stcTrackerDfuFileVersion=-1;
    private static int renaultDfuFileVersion=-1;
    private static int key531DfuFileVersion=-1;
    private static int key531R8DfuFileVersion=-1;
    private static int orbitDcdcDfuFileVersion=0;
    private static int orbitWalletDfuFileVersion=0;
    private static int nordicLighterDfuFileVersion=0;

    /**
     * startBleService reads this flag so it does not start the foreground service a second time.
     * onCreate resets it to false only after that call.
     */
    public static boolean isServiceRunning;

    /**
     * Reset to false in onCreate. It can be reached both directly and through isRunning() and
     * setIsRunning().
     */
    public static boolean isRunning;


    /**
     * Cleared by resetToDefaults together with the info strings below.
     */
    public BluetoothDevice device;

    /**
     * Substrings looked for in Dialog asset names, compared in lower case. imageExtension is
     * matched case-sensitively and also marks where the three version digits end.
     */
    private final String orbitType="orbit";
    private final String cardType="card";
    private final String glassesType="glasses";
    private final String stickOnType="stickon";
    private final String walletType="wallet";
    private final String powerBankType="powerbank";
    private final String lighterType="lighter";
    private final String stcTrackerType="stctracker";
    private final String renaultType="renault";
    private final String key531Type="key531";
    private final String imageExtension=".img";


    /**
     * Default to "Unknown"; resetToDefaults restores these same values.
     */
    public String infoManufacturer = "Unknown";
    public String infoModelNumber = "Unknown";
    public String infoFirmwareVersion = "Unknown";
    public String infoSoftwareRevision = "Unknown";

    /**
     * Returns the object stored by onCreate, or null if called earlier.
     */
    public static MyApplication getInstance(){
        return  instance;
    }

    /**
     * Chooses how BleProfileService is launched. From API 26 (Android 8.0) on, it uses
     * startForegroundService only when the stored background-run flag is on. With the flag off, or
     * on older releases, it uses a plain startService.
     */
    private void startBleService() {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        //Oreo, API 26, Version8.0

        try {
            // From API 26 the platform limits background starts, so a service meant to keep
            // running must be started as a foreground service.
            if (currentAPIVersion >= android.os.Build.VERSION_CODES.O) {
                boolean isBackgroundScanEnable = DateUtil.readRunBackgroundFlag(appContext);

                if (isBackgroundScanEnable) {
                    // Skips the start when the flag says the service is already up, so it is not
                    // started as foreground twice.
                    if(!isServiceRunning){
                        Intent intent = new Intent(appContext, BleProfileService.class);
                        startForegroundService(intent);
                    }
                } else {
                    // With background scanning off, a plain start is used even on API 26 and
                    // later; any exception the platform throws here is caught below, and onCreate
                    // carries on.
                    Intent intent = new Intent(appContext, BleProfileService.class);
                    startService(intent);
                }
            }else {
                Intent intent = new Intent(appContext, BleProfileService.class);
                startService(intent);
            }
        } catch (Exception e) { }
    }

    /**
     * Zendesk.INSTANCE.init must run before Support.INSTANCE.init, because Support is initialised
     * from that configured instance. The URL, app id and OAuth client id all come from string
     * resources.
     */
    private void initZendesk(){

        Zendesk.INSTANCE.init(this,
                getResources().getString(R.string.zd_url),
                getResources().getString(R.string.zd_appid),
                getResources().getString(R.string.zd_oauth));

        // Sets a JWT identity built from a fixed address, so every user of the app gets the same
        // identity in the Zendesk SDK.
        Zendesk.INSTANCE.setIdentity(new JwtIdentity("tester@mail.example"));
        Support.INSTANCE.init(Zendesk.INSTANCE);

        // Turns on the Zendesk logger output.
        Logger.setLoggable(true);
    }

    /**
     * Builds a text of the phone brand, SDK level, model and release, in that order. For example,
     * brand X, SDK 33, model Y and release 13 give "mobileVersion brand:X,33,Y,13".
     */
    private void logMobileVersion(){
        String brand = android.os.Build.BRAND;
        String phone = android.os.Build.MODEL;
        int phoneVersion = android.os.Build.VERSION.SDK_INT;
        String androidRelease = android.os.Build.VERSION.RELEASE;

        StringBuilder debugTxt=new StringBuilder();
        debugTxt.append("mobileVersion brand:");
        debugTxt.append(brand);
        debugTxt.append(",");
        debugTxt.append(phoneVersion);
        debugTxt.append(",");
        debugTxt.append(phone);
        debugTxt.append(",");
        debugTxt.append(androidRelease);
    }

    @Override
    public void onCreate() {
        // The superclass call comes first so that multidex and the platform setup are done before
        // any SDK or database here starts.
        super.onCreate();
        // Stored before the SDKs and database managers start, so any of them that call getInstance
        // during their own setup get this object.
        instance=this;
        // Starts the xUtils framework with debug logging turned on.
        x.Ext.init(this);
        x.Ext.setDebug(true); // 输出debug日志
        // Registers the crash handler early, so that failures in the SDK and database setup below
        // are also caught.
        CrashHandler.getInstance().init(getApplicationContext()); // debug 异常捕获
        FacebookSdk.sdkInitialize(getApplicationContext());
        initZendesk(); // ZenDesk Service
        // Each record database manager is given the application context, not an activity, so it
        // can live as long as the process.
        BleConnectedRecordDBManager.initializeInstance(getApplicationContext());
        BleSettingsRecordDBManager.initializeInstance(getApplicationContext());
        LostRecordDBManager.initializeInstance(getApplicationContext());

        // appContext must be set before startBleService, because that method builds its Intent and
        // reads the background flag from appContext.
        appContext = getBaseContext();
        // The service is started before the Bluetooth adapter is fetched, so the service cannot
        // count on getBTAdapter() being set while it starts.
        startBleService();
        // Runs after the service start; see the note above. bluetoothAdapter is null on devices
        // without Bluetooth.
        bluetoothManager=(BluetoothManager)appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter=bluetoothManager.getAdapter();
        StringBuilder debugTxt=new StringBuilder();
        debugTxt.append("Application Oncreate: ");
        debugTxt.append(getBaseContext());
        // Resets both orbit versions to -1 before the zip scan, so after loadNordicFiles a value
        // of -1 means that no matching ORBIT _v1. or Orbit Wallet asset exists.
        setOrbitDfuFileVersion(-1);
        //orbit wallet
        setOrbitWalletDfuFileVersion(-1);
        // The asset scans run on the main thread during startup and fill the static DFU fields
        // before any activity can call getDFUFile or getDFUFileVersion.
        loadNordicFiles();
        loadDialogFiles();
        // Both flags are cleared here, after startBleService has already read isServiceRunning.
        isRunning=false;
        isServiceRunning=false;
        logMobileVersion();
        // Builds the ObjectBox store once at startup; getBoxStore only builds another if this
        // field is null.
        boxStore = MyObjectBox.builder().androidContext(MyApplication.this).build();
        Branch.enableLogging();
        // Starts the Branch SDK with automatic instance creation; logging is enabled on the line
        // before.
        Branch.getAutoInstance(this);

    }

    /**
     * Lists the Dialog image assets and, for each name that contains a type word
     * (case-insensitive) and ".img", takes the three characters before ".img" as the version. For
     * example, "orbit_key_105.img" has endpos 13, so the version text is "105", stored as the key
     * version along with the file name. A name can match several blocks: "orbit_wallet_010.img"
     * fills both the key and the wallet fields. When several files match one type, the last one
     * listed wins.
     */
    private void loadDialogFiles(){
        String[] nFiles=null;
        AssetManager assetManager = getAssets();
        try {
            // AssetManager.list returns the entries of the named folder as bare names, which are
            // then passed straight to the setters.
            nFiles = assetManager.list(dialog_image_path);
        } catch (IOException e) {
            String error=e.getMessage();
        }
        for (int i = 0; i < nFiles.length; i++) {
            // The "orbit" type word fills the key fields, not a separate orbit field; getDFUFile
            // returns them for Dia_001 Key devices.
            if (nFiles[i].toLowerCase().contains(orbitType.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                // Needs at least three characters before ".img" so that substring(endpos - 3,
                // endpos) does not start at a negative index. "ab.img" has endpos 2 and is
                // skipped.
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    // The three characters are converted by RtrivrClass.String2Int; what it
                    // returns for non-digit text depends on that method.
                    setDialogKeyDfuFileVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogKeyDfuFile(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" key DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" key DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
            if (nFiles[i].toLowerCase().contains(cardType.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    setDialogCardDfuFileVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogCardDfuFile(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" card DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" card DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
            if (nFiles[i].toLowerCase().contains(glassesType.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    setDialogGlassesDfuFileVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogGlassesDfuFile(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" glasses DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" glasses DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
            if (nFiles[i].toLowerCase().contains(stickOnType.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    setDialogStickOnDfuFileVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogStickOnDfuFile(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" StickOn DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" StickOn DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
            if (nFiles[i].toLowerCase().contains(walletType.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    setDialogWalletDfuFileVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogWalletDfuFile(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" wallet DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" wallet DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
            if (nFiles[i].toLowerCase().contains(powerBankType.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    setDialogPowerBankDfuFileVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogPowerBankDfuFile(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" PowerBank DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" PowerBank DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
            // Files with "lighter" feed the Dialog lighter fields, which getDFUFile and
            // getDFUFileVersion return for Dia_001 Lighter devices.
            if (nFiles[i].toLowerCase().contains(lighterType.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    setDialogSTDupontLighterVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogSTDupontLighter(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" Lighter DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" Lighter DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
            // The debug text here reuses the Lighter label, but the values go to the STC tracker
            // fields.
            if (nFiles[i].toLowerCase().contains(stcTrackerType.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    setDialogSTCTrackerVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogSTCTracker(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" Lighter DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" Lighter DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
            if (nFiles[i].toLowerCase().contains(renaultType.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    setDialogRenaultDfuFileVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogRenaultDfuFile(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" Renault DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" Renault DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
            // A name such as "orbit_key531_102.img" also contains "orbit", so it updates the plain
            // key fields in the first block as well as the key531 fields.
            if (nFiles[i].toLowerCase().contains(key531Type.toLowerCase()) && nFiles[i].contains(imageExtension)) {
                int endpos = nFiles[i].indexOf(imageExtension);
                if(endpos>=3) {
                    endpos = nFiles[i].indexOf(imageExtension);
                    setDialogKey531DfuFileVersion(RtrivrClass.String2Int(nFiles[i].substring(endpos - 3, endpos)));
                    setDialogKey531DfuFile(nFiles[i]);
                    StringBuilder debugTxt = new StringBuilder();
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" Key531 DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("dialog");
                    debugTxt.append(orbitType);
                    debugTxt.append(" Key531 DUF version: ");
                    debugTxt.append(nFiles[i].substring(endpos - 3, endpos));
                }
            }
        }

    }

    /**
     * Lists the zip assets and parses versions from three name patterns. "ORBIT" names with "_v1."
     * give 1 followed by the two characters before ".zip". "ORBIT" names with "_v2." give those
     * two characters alone, as the DCDC version. "Orbit Wallet" and "Orbit Lighter" names give all
     * the characters between the first "_v" and ".zip". The version text must be digits, because
     * Integer.valueOf throws NumberFormatException otherwise. The last matching file in the list
     * wins.
     */
    private void loadNordicFiles(){
        String[] nFiles=null;
        AssetManager assetManager = getAssets();
        try {
            nFiles = assetManager.list(nordic_zip_path);
        } catch (IOException e) {
            String error=e.getMessage();
        }

        for (int i = 0; i < nFiles.length; i++) {
            //key orbit
            if (nFiles[i].contains("ORBIT") && nFiles[i].contains(".zip")) {
                int beposition=0,endposition=0;
                beposition = nFiles[i].indexOf("_v1.");
                endposition=nFiles[i].indexOf(".zip");
                // Requires "_v1." after the first character and before ".zip". A name with "_v1."
                // but no ".zip" index cannot reach this point, because the outer check demands
                // ".zip".
                if (beposition>0 && beposition<endposition) {
                    StringBuilder debugTxt=new StringBuilder();
                    debugTxt.append("ORBIT DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("ORBIT DUF version: 1");
                    debugTxt.append(nFiles[i].substring(endposition-2,endposition));
                    // Example: for "ORBIT_v1.23.zip", endposition is 11 and substring(9, 11) is
                    // "23", so the stored version is Integer.valueOf("123") = 123.
                    setOrbitDfuFileVersion(Integer.valueOf("1"+nFiles[i].substring(endposition-2,endposition)));
                    setOrbitDfuFile(nFiles[i]);
                }

                // The same name is checked for both markers, so a name containing both "_v1." and
                // "_v2." sets both the plain and the DCDC fields.
                beposition = nFiles[i].indexOf("_v2.");
                endposition=nFiles[i].indexOf(".zip");
                if (beposition>0 && beposition<endposition) {
                    StringBuilder debugTxt=new StringBuilder();
                    debugTxt.append("ORBIT DUF DCDC : ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("ORBIT DUF DCDC version: 2");
                    debugTxt.append(nFiles[i].substring(endposition-2,endposition));
                    // Unlike the _v1. case, no leading digit is added: "ORBIT_v2.23.zip" stores
                    // 23.
                    setOrbitDCDCDfuFileVersion(Integer.valueOf(nFiles[i].substring(endposition-2,endposition)));
                    setOrbitDCDCDfuFile(nFiles[i]);
                }
            }
            //orbit Wallet
            if (nFiles[i].contains("Orbit Wallet") && nFiles[i].contains(".zip")) {
                int beposition=0,endposition=0;
                // indexOf finds the first "_v", so any "_v" earlier in the name would move the
                // start of the version text.
                beposition = nFiles[i].indexOf("_v");
                endposition=nFiles[i].indexOf(".zip");
                if (beposition>0 && beposition<endposition) {
                    StringBuilder debugTxt=new StringBuilder();
                    debugTxt.append("Orbit_Wallet DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("Orbit_Wallet DUF version: ");
                    debugTxt.append(nFiles[i].substring(beposition+2,endposition));
                    // Example: "Orbit Wallet_v105.zip" has "_v" at 12 and ".zip" at 17, so
                    // substring(14, 17) is "105" and the version stored is 105.
                    setOrbitWalletDfuFileVersion(Integer.valueOf(nFiles[i].substring(beposition+2,endposition)));
                    setOrbitWalletDfuFile(nFiles[i]);
                }
            }
            //orbit Lighter
            if (nFiles[i].contains("Orbit Lighter") && nFiles[i].contains(".zip")) {
                int beposition=0,endposition=0;
                beposition = nFiles[i].indexOf("_v");
                endposition=nFiles[i].indexOf(".zip");
                if (beposition>0 && beposition<endposition) {
                    StringBuilder debugTxt=new StringBuilder();
                    debugTxt.append("Orbit_Lighter DUF: ");
                    debugTxt.append(nFiles[i]);
                    debugTxt.append("Orbit_Lighter DUF version: ");
                    debugTxt.append(nFiles[i].substring(beposition+2,endposition));
                    // Parsed the same way as the wallet: "Orbit Lighter_v7.zip" stores version 7.
                    setNordicSTDUPONLighterVersion(Integer.valueOf(nFiles[i].substring(beposition+2,endposition)));
                    setNordicSTDUPONLighterDfuFile(nFiles[i]);
                }
            }
        }
    }

    /**
     * Returns the MD5 digest as lowercase hex, two characters per byte, giving 32 characters for
     * the 16-byte digest. The message is encoded with the platform default charset.
     */
    private static String md5Hex(String message) throws NoSuchAlgorithmException {
        String algorithm = "MD5";
        byte[] b = MessageDigest.getInstance(algorithm).digest(message.getBytes());
        StringBuilder hex = new StringBuilder();
        for (byte aB : b) {
            // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1 becomes "ff"
            // rather than a sign-extended "ffffffff".
            String h = Integer.toHexString(0xFF & aB);
            // Single-digit values are padded, so 0x0A is written as "0a" and every byte takes
            // exactly two characters.
            if (h.length() < 2)
                hex.append(0);
            hex.append(h);
        }
        return hex.toString();
    }


    /**
     * Returns false when there is no adapter, either on hardware without Bluetooth or before
     * onCreate has fetched it.
     */
    public static boolean isBLEEnabled() {
        if(bluetoothAdapter != null)
            return bluetoothAdapter.isEnabled();
        return false;
    }

    /**
     * Returns 0 when the package lookup fails. The lookup uses the package's own name, so it
     * normally succeeds.
     */
    public static int getVersionCode() {
        String pkName = appContext.getPackageName();
        PackageManager pm = appContext.getPackageManager();
        int versionCode = 0;
        try{
            // The GET_CONFIGURATIONS flag only adds configuration data; versionCode is filled in
            // whatever flag is used.
            PackageInfo p = pm.getPackageInfo(pkName, PackageManager.GET_CONFIGURATIONS);
            versionCode = p.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionCode;
    }

    /**
     * Returns "" when the lookup throws; otherwise it returns the versionName as the PackageInfo
     * holds it.
     */
    public static String getVersionInfo() {
        String pkName = appContext.getPackageName();
        PackageManager pm = appContext.getPackageManager();
        String versionName = "";
        try{
            PackageInfo p = pm.getPackageInfo(pkName, PackageManager.GET_CONFIGURATIONS);
            versionName = p.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Joins brand and model with one space, so brand X and model Y give "X Y". If either is null
     * it returns "".
     */
    public static String getPhoneModel() {
        String phoneBrand = Build.BRAND;
        String phoneModel = Build.MODEL;
        if(phoneBrand == null || phoneModel == null )
            return "";
        String phoneModelStr = phoneBrand + " " + phoneModel;
        return phoneModelStr;
    }

    /**
     * Returns the Bluetooth adapter's name. From API 31 on, reading that name requires the
     * BLUETOOTH_CONNECT runtime permission, so without it the method returns "".
     */
    public static String getPhoneName() {
        String phoneName="";
        // Build.VERSION_CODES.S is API 31, the level at which BLUETOOTH_CONNECT became a runtime
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(appContext,
                    Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                phoneName =BluetoothAdapter.getDefaultAdapter().getName();
            }else{
                String modelName=DeviceUtils.getSystemModel();
            }
        }else{
            phoneName =BluetoothAdapter.getDefaultAdapter().getName();
        }

        return phoneName;
    }

    /**
     * Hashes ANDROID_ID followed by Build.SERIAL into 32 hex characters. If the MD5 algorithm
     * cannot be found, it returns the unhashed concatenation instead.
     */
    public static String getUniqueId() {
        String serial= Build.SERIAL;
        String androidID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Concatenating a String with a null reference appends the text "null", so a missing value
        // still yields a string to hash.
        String random=androidID+serial;
        try {
            return md5Hex(random);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return random;
    }

    /**
     * The get and set pairs below only read and write the static fields. loadDialogFiles and
     * loadNordicFiles fill them during onCreate, and any later setter call replaces what the asset
     * scan found for the whole process.
     */
    public static String getDialogKeyDfuFile() {
        return keyDfuFile;
    }
    public static void setDialogKeyDfuFile(String keyDfuFile) {
        MyApplication.keyDfuFile = keyDfuFile;
    }

    public static String getDialogCardDfuFile() {
        return cardDfuFile;
    }
    public static void setDialogCardDfuFile(String cardDfuFile) {
        MyApplication.cardDfuFile = cardDfuFile;
    }

    public static String getDialogGlassesDfuFile() {
        return glassesDfuFile;
    }
    public static void setDialogGlassesDfuFile(String glassesDfuFile) {
        MyApplication.glassesDfuFile = glassesDfuFile;
    }

    public static String getOrbitDfuFile() {
        return orbitDfuFile;
    }
    public static void setOrbitDfuFile(String orbitDfuFile) {
        MyApplication.orbitDfuFile = orbitDfuFile;
    }

    public static String getDialogStickOnDfuFile() {
        return stickOnDfuFile;
    }
    public static void setDialogStickOnDfuFile(String stickOnDfuFile) {
        MyApplication.stickOnDfuFile = stickOnDfuFile;
    }

    public static String getDialogWalletDfuFile() {
        return walletDfuFile;
    }
    public static void setDialogWalletDfuFile(String walletDfuFile) {
        MyApplication.walletDfuFile = walletDfuFile;
    }

    public static String getDialogPowerBankDfuFile() {
        return powerBankDfuFile;
    }
    public static void setDialogPowerBankDfuFile(String powerBankDfuFile) {
        MyApplication.powerBankDfuFile = powerBankDfuFile;
    }

    public static String getDialogProtectDfuFile() {
        return protectDfuFile;
    }
    public static void setDialogProtectDfuFile(String protectDfuFile) {
        MyApplication.protectDfuFile = protectDfuFile;
    }

    public static String getDialogSTDupontLighter() {
        return lighterDfuFile;
    }
    public static void setDialogSTDupontLighter(String lighterDfuFile) {
        MyApplication.lighterDfuFile = lighterDfuFile;
    }

    public static String getDialogSTCTracker() {
        return stcTrackerDfuFile;
    }
    public static void setDialogSTCTracker(String stcTrackerDfuFile) {
        MyApplication.stcTrackerDfuFile = stcTrackerDfuFile;
    }

    public static String getDialogRenaultDfuFile() {
        return renaultDfuFile;
    }
    public static void setDialogRenaultDfuFile(String renaultDfuFile) {
        MyApplication.renaultDfuFile = renaultDfuFile;
    }

    public static String getNordicSTDUPONLighterDfuFile() {
        return nordicLighterDfuFile;
    }
    public static void setNordicSTDUPONLighterDfuFile(String nordicLighterDfuFile) {
        MyApplication.nordicLighterDfuFile = nordicLighterDfuFile;
    }

    public static String getOrbitDCDCDfuFile() {
        return orbitDcdcDfuFile;
    }
    public static void setOrbitDCDCDfuFile(String orbitDCDCDfuFile) {
        MyApplication.orbitDcdcDfuFile = orbitDCDCDfuFile;
    }

    public static String getOrbitWalletDfuFile() {
        return orbitWalletDfuFile;
    }
    public static void setOrbitWalletDfuFile(String orbitWalletDfuFile) {
        MyApplication.orbitWalletDfuFile = orbitWalletDfuFile;
    }

    public static String getDialogKey531DfuFile() {
        return key531DfuFile;
    }
    public static void setDialogKey531DfuFile(String key531DfuFile) {
        MyApplication.key531DfuFile = key531DfuFile;
    }

    /**
     * Version accessors follow the same pattern. A value of -1 (or 0 for the DCDC and Nordic
     * lighter versions) means no asset set it.
     */
    public static void setDialogCardDfuFileVersion(int cardDfuFileVersion) {
        MyApplication.cardDfuFileVersion = cardDfuFileVersion;
    }

    public static int getDialogCardDfuFileVersion() {
        return cardDfuFileVersion;
    }

    public static void setDialogGlassesDfuFileVersion(int glassesDfuFileVersion) {
        MyApplication.glassesDfuFileVersion = glassesDfuFileVersion;
    }

    public static int getDialogGlassesDfuFileVersion() {
        return glassesDfuFileVersion;
    }

    public static void setOrbitDfuFileVersion(int orbitDfuFileVersion) {
        MyApplication.orbitDfuFileVersion = orbitDfuFileVersion;
    }

    public static int getOrbitDfuFileVersion() {
        return orbitDfuFileVersion;
    }

    public static void setDialogKeyDfuFileVersion(int keyDfuFileVersion) {
        MyApplication.keyDfuFileVersion = keyDfuFileVersion;
    }

    public static int getDialogKeyDfuFileVersion() {
        return keyDfuFileVersion;
    }

    public static void setDialogStickOnDfuFileVersion(int stickOnDfuFileVersion) {
        MyApplication.stickOnDfuFileVersion = stickOnDfuFileVersion;
    }

    public static int getDialogStickOnDfuFileVersion() {
        return stickOnDfuFileVersion;
    }

    public static void setDialogWalletDfuFileVersion(int walletDfuFileVersion) {
        MyApplication.walletDfuFileVersion = walletDfuFileVersion;
    }

    public static int getDialogWalletDfuFileVersion() {
        return walletDfuFileVersion;
    }

    public static void setDialogPowerBankDfuFileVersion(int powerBankDfuFileVersion) {
        MyApplication.powerBankDfuFileVersion = powerBankDfuFileVersion;
    }

    public static int getDialogPowerBankDfuFileVersion() {
        return powerBankDfuFileVersion;
    }

    public static void setDialogProtectDfuFileVersion(int protectDfuFileVersion) {
        MyApplication.protectDfuFileVersion = protectDfuFileVersion;
    }

    public static int getDialogProtectDfuFileVersion() {
        return protectDfuFileVersion;
    }

    /**
     * Returns true below API 22 (LOLLIPOP_MR1), that is, on Android 5.0 and earlier.
     */
    public boolean isLowAnadroid_L(){
        boolean lowAndroid_L = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1;
        return lowAndroid_L;
    }

    public static void setDialogSTDupontLighterVersion(int lighterDfuFileVersion) {
        MyApplication.lighterDfuFileVersion = lighterDfuFileVersion;
    }

    public static int getDialogSTDupontLighterVersion() {
        return lighterDfuFileVersion;
    }

    public static void setDialogSTCTrackerVersion(int stcTrackerDfuFileVersion) {
        MyApplication.stcTrackerDfuFileVersion = stcTrackerDfuFileVersion;
    }

    public static int getDialogSTCTrackerVersion() {
        return stcTrackerDfuFileVersion;
    }

    public static void setIsRunning(boolean isRunning){
        MyApplication.isRunning=isRunning;
    }

    public static boolean isRunning(){
        return isRunning;
    }

    public static void setNordicSTDUPONLighterVersion(int nordicLighterDfuFileVersion) {
        MyApplication.nordicLighterDfuFileVersion = nordicLighterDfuFileVersion;
    }

    public static int getNordicSTDUPONLighterVersion() {
        return nordicLighterDfuFileVersion;
    }

    public static int getOrbitDCDCDfuFileVersion() {
        return orbitDcdcDfuFileVersion;
    }

    public static void setOrbitDCDCDfuFileVersion(int orbitDcdcDfuFileVersion) {
        MyApplication.orbitDcdcDfuFileVersion = orbitDcdcDfuFileVersion;
    }

    public static int getOrbitWalletDfuFileVersion() {
        return orbitWalletDfuFileVersion;
    }

    public static void setOrbitWalletDfuFileVersion(int orbitWalletDfuFileVersion) {
        MyApplication.orbitWalletDfuFileVersion = orbitWalletDfuFileVersion;
    }

    public static int getDialogRenaultDfuFileVersion() {
        return renaultDfuFileVersion;
    }

    public static void setDialogRenaultDfuFileVersion(int renaultDfuFileVersion) {
        MyApplication.renaultDfuFileVersion = renaultDfuFileVersion;
    }

    public static int getDialogKey531DfuFileVersion() {
        return key531DfuFileVersion;
    }

    public static void setDialogKey531DfuFileVersion(int key531DfuFileVersion) {
        MyApplication.key531DfuFileVersion = key531DfuFileVersion;
    }

    public static void setDialogKey531_r8DfuFileVersionDfuFileVersion(int key531_r8DfuFileVersion) {
        MyApplication.key531R8DfuFileVersion = key531_r8DfuFileVersion;
    }

    /**
     * Falls back to building the store only if onCreate has not set it yet; otherwise every caller
     * shares the one store built at startup.
     */
    public BoxStore getBoxStore(){
        if(boxStore==null){
            boxStore = MyObjectBox.builder().androidContext(MyApplication.this).build();
        }
        return boxStore;
    }

    /**
     * Returns -1 when no branch matches: an unknown hardware or type, a boot version missing
     * from the switch, and every device name that passes the name check at the top. deviceName
     * must not be null.
     */
    public static int getDFUFileVersion(String hardware, String deviceType, int oldBootVersion,String deviceName){
        int dfuFileVersion=-1;
        // contains is case-sensitive, so only names with "Renault" spelled this way skip the
        // lookups below.
        if(deviceName.contains("Renault")){
        }else {
            // Both hardware ids use the same lookups. The constant-first equals lets a null
            // hardware or device type fall through without an exception.
            if ("Nor_001".equals(hardware) || "Nor_002".equals(hardware)) {
                if ("Key".equals(deviceType)) {
                    // the old boot version selects the plain or the DCDC firmware
                    switch (oldBootVersion) {
                        case 6:
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                        case 64:
                        case 65:
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 107:
                        case 108:
                        case 109:
                        case 110:
                        case 111:
                            // Example: with the asset "ORBIT_v1.23.zip", a Key on boot version 61
                            // gets 123. getDFUFile lists the same boot versions, so any case added
                            // here must be added there too, or the name and version will disagree.
                            dfuFileVersion = MyApplication.getOrbitDfuFileVersion();
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 210:
                            // These boot versions read the DCDC version parsed from the "_v2."
                            // zip, for example 23 from "ORBIT_v2.23.zip". It stays 0 when no such
                            // asset exists.
                            dfuFileVersion = MyApplication.getOrbitDCDCDfuFileVersion();
                            break;
                    }
                } else if ("Wallet".equals(deviceType)) {
                    // Reads the Orbit Wallet zip version, which is -1 when no wallet zip was
                    // found, since onCreate resets it.
                    dfuFileVersion = MyApplication.getOrbitWalletDfuFileVersion();
                } else if ("Lighter".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getNordicSTDUPONLighterVersion();
                }
                // The debug text is built only for the Nor_ hardware branch and records the chosen
                // version twice.
                StringBuilder debug = new StringBuilder();
                debug.append("DFU getDFUFileVersion: ");
                debug.append(dfuFileVersion);
                debug.append("DFU broadcast dfu old: ");
                debug.append(dfuFileVersion);
            } else if ("Dia_001".equals(hardware)) {
                if ("Key".equals(deviceType)) {
                    // Dia_001 types read the versions parsed from the three digits before ".img".
                    // Each one is -1 when no asset with that type word exists.
                    dfuFileVersion = MyApplication.getDialogKeyDfuFileVersion();
                } else if ("Wallet".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getDialogWalletDfuFileVersion();
                } else if ("Card".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getDialogCardDfuFileVersion();
                } else if ("Glasses".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getDialogGlassesDfuFileVersion();
                } else if ("Stick-On".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getDialogStickOnDfuFileVersion();
                } else if ("PowerBank".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getDialogPowerBankDfuFileVersion();
                } else if ("Protect".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getDialogProtectDfuFileVersion();
                } else if ("Lighter".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getDialogSTDupontLighterVersion();
                } else if ("STC Tracker".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getDialogSTCTrackerVersion();
                } else if ("Renault Finder".equals(deviceType)) {
                    dfuFileVersion = MyApplication.getDialogRenaultDfuFileVersion();
                }
            } else if ("orbit531".equals(hardware)) {
                // orbit531 hardware resolves only the Key type, which reads the key531 .img
                // version.
                if ("Key".equals(deviceType)) {
                    dfuFileVersion =MyApplication.getDialogKey531DfuFileVersion();
                }
            } else if ("r801-531-0x75".equals(hardware)) {
                // Card devices on this hardware keep -1.
                if ("Card".equals(deviceType)) {
                }
            }
        }
        return dfuFileVersion;
    }

    /**
     * Uses the same dispatch as getDFUFileVersion but returns the stored asset file name. It
     * returns null for any unmatched hardware, type or boot version, and also when the matching
     * asset was never found. A null hardware or device type is allowed here.
     */
    public static String getDFUFile(String hardware,String deviceType,int oldBootVersion){
        String dfuFile=null;
        if("Nor_001".equals(hardware) || "Nor_002".equals(hardware)){
            if("Key".equals(deviceType)){
                // the old boot version selects the plain or the DCDC firmware
                switch (oldBootVersion){
                    case 6:
                    case 60:
                    case 61:
                    case 62:
                    case 63:
                    case 64:
                    case 65:
                    case 66:
                    case 67:
                    case 68:
                    case 69:
                    case 107:
                    case 108:
                    case 109:
                    case 110:
                    case 111:
                        dfuFile = MyApplication.getOrbitDfuFile();
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 210:
                        dfuFile = MyApplication.getOrbitDCDCDfuFile();
                        break;
                }
            }else if("Wallet".equals(deviceType)){
                dfuFile = MyApplication.getOrbitWalletDfuFile();
            }
            else if ("PowerBank".equals(deviceType)) {
                // This is the only lookup that reads a field directly instead of through a getter;
                // the Nordic power bank name is whatever was last assigned to that field.
                dfuFile = nordicPowerBankDfuFile;
            }
            else if("Lighter".equals(deviceType)){
                dfuFile = MyApplication.getNordicSTDUPONLighterDfuFile();
            }
        }else if("Dia_001".equals(hardware)){
            if("Key".equals(deviceType)){
                dfuFile = MyApplication.getDialogKeyDfuFile();
            }else if("Wallet".equals(deviceType)){
                dfuFile = MyApplication.getDialogWalletDfuFile();
            }else if("Card".equals(deviceType)){
                dfuFile = MyApplication.getDialogCardDfuFile();
            }else if("Glasses".equals(deviceType)){
                dfuFile = MyApplication.getDialogGlassesDfuFile();
            }else if("Stick-On".equals(deviceType)){
                dfuFile = MyApplication.getDialogStickOnDfuFile();
            }else if("PowerBank".equals(deviceType)){
                dfuFile = MyApplication.getDialogPowerBankDfuFile();
            }else if("Protect".equals(deviceType)){
                dfuFile = MyApplication.getDialogProtectDfuFile();
            }else if("Lighter".equals(deviceType)){
                dfuFile = MyApplication.getDialogSTDupontLighter();
            }else if("STC Tracker".equals(deviceType)){
                dfuFile = MyApplication.getDialogSTCTracker();
            }else if("Renault Finder".equals(deviceType)){
                dfuFile = MyApplication.getDialogRenaultDfuFile();
            }
        }else if("orbit531".equals(hardware)){
            if("Key".equals(deviceType)){
                dfuFile = MyApplication.getDialogKey531DfuFile();
            }
        }

        return dfuFile;
    }

    /**
     * Returns the MIME type for zip archives; the Nordic packages scanned in loadNordicFiles are
     * .zip files.
     */
    public static String getFileFormate(){
        return "application/zip";
    }

    /**
     * Checks the default locale's language code at the time of the call, so a locale change while
     * the app runs changes the result.
     */
    public static boolean isESLanguage(){
        String languageCode = Locale.getDefault().getLanguage();
        if(languageCode.equals("es")){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Looks up only Dialog .img names. deviceType must not be null, because it is the receiver of
     * equals. The result starts as "", which is returned for unlisted types such as PowerBank or
     * Lighter, but a matched getter returns null when its asset was never found.
     */
    public static String getDialogFile(String hardware,String deviceType){
        String dfuFile="";
        // For Key, hardware decides between the key531 file (for orbit531) and the plain key file
        // (for any other hardware string, including null).
        if (deviceType.equals("Key")) {
            if ("orbit531".equals(hardware)) {
                dfuFile = MyApplication.getDialogKey531DfuFile();
            } else {
                dfuFile = MyApplication.getDialogKeyDfuFile();
            }
        } else if (deviceType.equals("Card")) {
            dfuFile = MyApplication.getDialogCardDfuFile();
        } else if (deviceType.equals("Glasses")) {
            dfuFile = MyApplication.getDialogGlassesDfuFile();
        } else if (deviceType.equals("Stick-On")) {
            dfuFile = MyApplication.getDialogStickOnDfuFile();
        } else if (deviceType.equals("Wallet")) {
            dfuFile = MyApplication.getDialogWalletDfuFile();
        } else if (deviceType.equals("STC Tracker")) {
            dfuFile = MyApplication.getDialogSTCTracker();
        } else if (deviceType.equals("Renault Finder")) {
            dfuFile = MyApplication.getDialogRenaultDfuFile();
        }
       return dfuFile;
    }

    /**
     * Returns the adapter cached in onCreate: null before then, or on hardware without Bluetooth.
     */
    public static BluetoothAdapter getBTAdapter() {
        return bluetoothAdapter;
    }

    /**
     * Restores the per-device info to the same values the field initializers set, and drops the
     * device reference.
     */
    public void resetToDefaults() {
        device = null;
        infoManufacturer = "Unknown";
        infoModelNumber = "Unknown";
        infoFirmwareVersion = "Unknown";
        infoSoftwareRevision = "Unknown";
    }
}
