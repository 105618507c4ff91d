/*
 * Gathers details about the installed app and the device, and packs them into request parameters,
 * a query string, a user agent and a troubleshooting text. Values are recomputed on every call
 * from the application instance, the package manager, Build fields or preferences.
 */
package com.welrinix.ifterminal;

import android.os.Build;
import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class TerminalAppInfo {
    /**
     * getInstance returns null before the application object exists, so this class must be created
     * after it.
     */
    protected TerminalApplication _app = TerminalApplication.getInstance();
    
    public String app() {
        return _app.getPackageInfo().packageName + "-android";
    }
    
    /**
     * Hashes the whole APK with SHA-1 and encodes the 20-byte digest as 27 URL-safe Base64
     * characters without padding or line breaks. It returns an empty string on an I/O error or
     * when SHA1 is unavailable.
     */
    public String appSignature() {
        String signature = "";
        try {
            String apkFileName = _app.getPackageCodePath();
            MessageDigest msgDigest = MessageDigest.getInstance("SHA1");
            RandomAccessFile file = new RandomAccessFile(apkFileName, "r");
            // The entire file is read into memory; its long length is cast to int.
            byte[] byteArray = new byte[(int)file.length()];
            file.readFully(byteArray);
            file.close();
            msgDigest.update(byteArray);
            byte[] messageDigest = msgDigest.digest();
            signature = Base64.encodeToString(messageDigest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (IOException e) {
        } catch (NoSuchAlgorithmException e) {            
        }
        return signature;
    }
    
    public String appVersion() {
        // Test builds report a fixed version.
        boolean isTestVersion = _app.getPackageName().endsWith(".test");
        return isTestVersion ? "1.0" : _app.getPackageInfo().versionName; 
    }

    public String deviceFirmware() {
        return Build.VERSION.RELEASE + "/" + Build.VERSION.INCREMENTAL;
    }
    
    public String deviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.BRAND + ")";
    }
    
    public String deviceName() {
        String name = _app.getPrefs().getDeviceName();
        // With no stored name, falls back to the manufacturer followed by "Android".
        if (name == null) {
            name = Build.MANUFACTURER + " Android"; 
        }
        return name;
    }
    
    /**
     * Each call rehashes the APK via appSignature; the device name is not included.
     */
    public Map<String, String> toParameters() {
        return new HashMap<String, String>() {{
            put("app", app());
            put("app_version", appVersion());
            put("app_hash", appSignature());
            put("device_firmware", deviceFirmware());
            put("device_model", deviceModel());
            put("udid", udid());
        }};
    }
    
    public String toQueryString() {
        return new FormData(toParameters()).toString();
    }
    
    public String troubleshootingDescription() {
        return String.format("App = %s\nVersion = %s\nSignature = %s\nFirmware = %s\nModel = %s\nUDID = %s", app(), appVersion(), appSignature(), deviceFirmware(), deviceModel(), udid());
    }
    
    public String udid() {
        return _app.getPrefs().getUdid();
    }
    
    public String userAgentString() {
        return String.format("%s/%s", app(), appVersion());
    }

}
