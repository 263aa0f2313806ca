package com.pridalio.android.analytics.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * Device 정보를 관리하는 유틸 클래스 입니다.
 * 
 */
public class DeviceInfoUtil
{
    private static final String    TAG = "DeviceInfoUtil";

    private static final String DEVICE_INFO_FILE = "device_info.ta";
    /**
     * Six two-digit hex groups joined by any single non-hex character, for example
     * "0a:1B-2c:3d:4e:5f". String.matches needs the whole string to match, so extra spaces or
     * characters cause a rejection.
     */
    private static final String    MAC_ADDRESS_REG_EXPRESSION = "[0-9a-fA-F]{2}(?:[^0-9a-fA-F][0-9a-fA-F]{2}){5}";
    private static final int    RETRY_INIT_MILLI_SEC = 100;
    private static final String ENCRYPTION_SEED = "ENCRYPTION_SEED_PLACEHOLDER";
    
    private static String mMacAddress = null;

    /**
     * Android Device 식별자 정보를 조회한다.
     *
     * @param context
     * @param toMacAddressUpper
     * @return
     */
    public static String getUdid(Context context, boolean toMacAddressUpper) {
        String strID = null;
        String strMacAddress = null;
        String strDeviceID = null;
        try
        {
            strMacAddress = DeviceInfoUtil.getMacAddress(context, toMacAddressUpper);
            strDeviceID = "";
        } catch (SecurityException e) {
            Tracer.error(TAG, e.toString());
        } catch (Exception e)
        {
            Tracer.error(TAG, "Fail to get Device ID. : " + e.toString());
        }
        Tracer.debug(TAG, "Mac Address : " + strMacAddress);

        // strDeviceID is set to "" only after getMacAddress returns without throwing, so a failure
        // leaves it null and the result null. On success the hash input is the MAC address alone.
        if (TextUtils.isEmpty(strMacAddress) == false && strDeviceID != null)
        {
             strID = DeviceInfoUtil.encryptByteArrayTo20Chars( (strMacAddress + strDeviceID).getBytes());
            Tracer.debug(TAG, "Encrypted String : " + strID);
        }

        return strID;
    }

    /**
     * MAC Address를 암호화하여 반환한다.
     * 
     * @param context
     * @param toMacAddressUpper MAC Address를 대문자로 반환할 것인지?
     * @return
     */
    public static String getEncryptMacAddress(Context context, boolean toMacAddressUpper) {
        // getMacAddress gives null or "" when no valid address is found, and then null is returned.
        String strMacAddress = getMacAddress(context, toMacAddressUpper);
        return TextUtils.isEmpty(strMacAddress) ? null : encryptByteArrayTo20Chars(strMacAddress.getBytes());
    }

    /**
     * MAC Address를 반환한다.
     * 파일안에 MAC Address가 있으면 파일에서 읽어 반환하고 파일이 없으면 장치에서 조회하여 저장하고 반환한다.
     * 
     * @param context
     * @return MAC Address
     */
    public static String getMacAddress(Context context) {
        return getMacAddress(context, false);
    }

    /**
     * MAC Address를 반환한다.
     * 파일안에 MAC Address가 있으면 파일에서 읽어 반환하고 파일이 없으면 장치에서 조회하여 저장하고 반환한다.
     * 
     * @param context
     * @param toMacAddressUpper MAC Address를 대문자로 반환할 것인지?
     * @return MAC Address
     */
    public static String getMacAddress(Context context, boolean toMacAddressUpper)
    {
        String strAdressMAC = null;
        try
        {
        	// 메모리에 있는 mac address가 있으면 사용한다. 
            if(StringUtil.isEmpty(mMacAddress) == false) { 
                strAdressMAC = mMacAddress;
            }

            // 로컬파일에 있는 MAC Address가 있으면 사용한다.
            else if(existFile(context) ) {

                Tracer.debug(TAG, "Device info file exists.");

                strAdressMAC = getStringFromFile(context);
            }
            
            // 위의 둘중에 하나를 선택했을시 유효성 검증.
            strAdressMAC = changeMacAddressByServiceDomainRule(strAdressMAC, toMacAddressUpper);

            // 위에서 MacAddress를 얻지 못하면 디바이스에서 직접 조회한다.
            if (strAdressMAC == null) {

                Tracer.debug(TAG, "Correct device info does not exists.");

                // 로컬 파일에 저장 , 
                strAdressMAC = getMacAddressFromDevice(context);

                // 메모리에 저장
                mMacAddress = strAdressMAC;

                // 디바이스로 부터 새롭게 가져왔을 시 유효성 검증.
                strAdressMAC = changeMacAddressByServiceDomainRule(strAdressMAC, toMacAddressUpper);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            // SecurityException is re-thrown so a missing Wi-Fi permission reaches the caller
            // instead of becoming an empty result.
            throw e;
        } catch (Exception e) {
            Tracer.error(TAG, e.toString());
            // Errors other than SecurityException give "" rather than null, and callers check for
            // this with isEmpty.
            strAdressMAC = "";
        }
        return strAdressMAC;
    }

    /**
     * 서비스 도메인에서 규정한 MAC Address의 형식으로 변화하여 그에 대한 값을 반환한다.
     * 
     * @param addressMAC
     * @param toUpperCase
     * @return
     */
    private static String changeMacAddressByServiceDomainRule(String addressMAC, boolean toUpperCase) {
        String macAddress = null;

        if (addressMAC != null)
        {
            Tracer.debug(TAG, "get String = " + addressMAC);

            if (addressMAC.matches(MAC_ADDRESS_REG_EXPRESSION) == true)
            {
                macAddress = toUpperCase ? addressMAC.toUpperCase() : addressMAC;

                Tracer.debug(TAG, "RESULT MACADDRESS : " + macAddress + " toUpperCase : " + toUpperCase);

            }
            else
            {
                Tracer.error(TAG, "MacAddress Format Error.");
            }
        }
        return macAddress;
    }

    /**
     * 전달된 Context 객체를 이용하여 Mac Address를 Device로 부터 load 한다.
     * 새로운 쓰레드를 release한 이후에 작업을 수행하고 결과값은 리턴하지 않습니다.
     * 
     * @param context
     */
    public static void loadMacAddressFromDevice(final Context context)
    {
        // The result is ignored. The call is made for its side effect of saving a valid address to
        // the file, and it may toggle Wi-Fi off the calling thread. A missing Wi-Fi permission is
        // logged, as nothing on this thread could catch it.
        new Thread() {
            public void run() {
                try {
                    getMacAddressFromDevice(context);
                } catch (SecurityException e) {
                    Tracer.error(TAG, e.toString());
                }
            }
        }.start();
    }

    /**
     * Network Type을 반환한다.
     *
     * @param context
     * @return Network Type 문자열 (Network 측정에 필요하다.)
     */
    public static String getNetworkType(Context context)
    {
        String strNetworkType = "unknown";

        try
        {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network; the
            // NullPointerException that follows is caught, and "unknown" is returned.
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            
            // Mobile Network
            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                strNetworkType = "3g";
            }
            // Wi-Fi
            else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                strNetworkType = "wifi";
            }
            // others
            else {
                strNetworkType = networkInfo.getTypeName().toString();
            }
        } catch (Exception e)
        {
            Tracer.error(TAG, "getNetworkType Error " + e.toString());
        }
        return strNetworkType;
    }
    
    /**
     * 에뮬레이터 여부를 체크한다.
     *
     * @return
     */
    private static boolean isRunningOnEmulator() {
    	String fingerprint = fingerprinting();
    	
    	// at least one indicator of emulator
    	if (fingerprint.contains("generic")) {
    		if (fingerprint.contains("sdk") || fingerprint.contains("x86")) {
    			return true;
    		}
    	}
    	
    	return false;
    }

    private static String fingerprinting() {
    	// When FINGERPRINT is empty, a "DEVICE:MODEL:PRODUCT" string is built so the substring
    	// checks still have something to test.
    	if (TextUtils.isEmpty(Build.FINGERPRINT)) {
    		return buildFingerprint();
    	} else {
    		return Build.FINGERPRINT;
    	}
    }

    private static String buildFingerprint() {
    	StringBuilder sb = new StringBuilder();
    	
    	sb.append(Build.DEVICE).append(":");
    	sb.append(Build.MODEL).append(":");
    	sb.append(Build.PRODUCT);
    	
    	return sb.toString();
    }

    /**
     * Mac Address를 생성한다.
     *
     * @return
     */
    private static String generateMacAddress() {
        return generateMacAddress("ff:ff:ff:00:00:00", "ff:ff:ff:ff:ff:ff");
    }

    /**
     * Mac Address를 생성한다.
     *
     * @return
     */
    private static String generateMacAddress(String min, String max) {
        String[] minMac = min.split(":");
        String[] maxMac = max.split(":");
        StringBuilder sb = new StringBuilder();
        Random rand = new Random();
        int n = 0;
        
        for (int i = 0; i < 6; i++) {
          // Each octet is picked uniformly from min to max inclusive, hence the +1 for nextInt's
          // exclusive bound. With the default range the first three octets are always ff and the
          // last three random, for example ff:ff:ff:3c:07:a1.
          n = Integer.valueOf(minMac[i], 16) + rand.nextInt((Integer.valueOf(maxMac[i], 16) - Integer.valueOf(minMac[i], 16)) + 1);
          sb.append(String.format("%02x", n));
          if (i != 5) sb.append(":");
        }
        
        return sb.toString();
    }

    /**
     * 장치로 부터 MAC Address 값을 가져온다.
     * 실패하면 대기 시간을 두 배씩 늘려가며 재시도한다.
     *
     * @return MAC Address
     */
    static String getMacAddressFromDevice(Context context)
    {
        boolean bSetWifiEnable = false;
        String macAddress = null;

        // Retry delays double from 100 ms: sleeps of 100, 200, 400, 800 and 1600 ms for retries 1,
        // 2, 4, 8 and 16, then the loop ends after retry 32 fails its check. Any path that does
        // not reach continue falls through to the break at the bottom, so an exception ends the
        // loop at once.
        for (int nCurRetry = 1; nCurRetry <= 32; )
        {
            try
            {
                // MAC Address를 가져온다.
                macAddress = getMacAddrByWifiManager(context);

                // MAC Address에 대한 유효성 검증.
                if (macAddress != null && macAddress.matches(MAC_ADDRESS_REG_EXPRESSION))
                {
                    // The address is written to the file only after it matches the MAC pattern, so
                    // a later getMacAddress can reuse it without touching Wi-Fi.
                    saveMacAddressToFile(context, macAddress);

                    // Wi-Fi is switched back off only when this method switched it on, so the
                    // user's own setting is left as it was. On the give-up paths Wi-Fi stays on.
                    if (bSetWifiEnable)
                    {
                        setWifiMode(context, false);
                    }
                    break;
                }
                else
                {
                    try
                    {
                        // Only the first failure decides: if Wi-Fi is off it is switched on and
                        // the read retried; if Wi-Fi is already on, retrying cannot help and the
                        // loop stops with macAddress still holding the bad or null value.
                        if (nCurRetry == 1 && !isWifiOn(context) )
                        {
                            bSetWifiEnable = true;
                            setWifiMode(context, true);
                        }
                        else if (nCurRetry == 1 && isWifiOn(context) == true)
                        {
                            Tracer.error(TAG, "Fail to get MAC Address cause of unknown error.");

                            break; // 알수 없는 에러로 맥어드레스 정보를 얻지 못한다.
                        }

                        Thread.sleep(nCurRetry * RETRY_INIT_MILLI_SEC);
                        nCurRetry *= 2;

                        continue;

                    } catch (InterruptedException e)
                    {
                        Tracer.error(TAG, "Fail to retry to get MAC Address.");

                    } catch (Exception e)
                    {
                        Tracer.error(TAG, "Fail to set enable wifi.");
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                throw e;
            } catch (Exception e) {
                Tracer.error(TAG, "Fail to get MAC Address.");
            }
            break;
        } // for
        return macAddress;
    }

    /**
     * Byte 배열의 암호화 된 문자열을 리턴한다.
     * 암호화 방식은 SHA1 을 사용하여 데이터의 Hash 값을 생성하고 생성된 값을 반으로 나누어 XOR 연산을 처리하여 10byte로 생성하고
     * 이를 다시 hex string으로 변환하여 20자 문자열을 생성 리턴한다.
     *
     * @param plain
     * @return
     */
    public static String encryptByteArrayTo20Chars(byte[] plain)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] result = digest.digest(plain);

            StringBuilder strBuf = new StringBuilder();

            // The 20-byte SHA-1 digest is folded in half by XOR of bytes i and i+10, and each of
            // the 10 results is written as two lowercase hex digits, which always gives exactly 20
            // characters.
            for (int i = 0; i < 10; i++)
            {
                // Java bytes are signed, so adding 256 maps -128..-1 to 128..255 before the XOR;
                // for example -1 becomes 255.
                int nA = result[i];
                int nB = result[i + 10];

                if (nA < 0)
                {
                    nA += 256;
                }

                if (nB < 0)
                {
                    nB += 256;
                }

                int nC = nA ^ nB;

                // Writing each nibble separately keeps a leading zero: 0x0a gives "0" then "a",
                // while Integer.toHexString(0x0a) alone would give only "a".
                strBuf.append(Integer.toHexString(nC >> 4));
                strBuf.append(Integer.toHexString(nC & 0x0f));
            }

            return strBuf.toString();
        } catch (NoSuchAlgorithmException e)
        {
            throw new InternalError("SHA-1 not supported");
        }
    }


    /**
     * 저장된 Mac Address File이 있는지 유무 반환
     * 
     * @param context
     * @return boolean
     */
    static boolean existFile(Context context)
    {
        boolean isExist = false;
        File file = context.getFileStreamPath(DEVICE_INFO_FILE);

        try
        {
            isExist = file.exists();
        } catch(Exception e)
        {
            Tracer.error(TAG, "Fail to check existFile.");
        }
        return isExist;
    }

    /**
     * Mac Address File로 부터 읽어 들인 string 값을 반환
     * 
     * @param context
     * @return String
     */
    static String getStringFromFile(Context context)
    {
        BufferedReader bufferReader = null;
        FileInputStream in = null;
        String text = null;

        try
        {
            in = context.openFileInput(DEVICE_INFO_FILE);
            bufferReader = new BufferedReader(new InputStreamReader(in));
            // Only the first line of the file is decrypted, which matches writeToFile storing a
            // single encrypted value with no line break.
            text = AES128.decrypt(ENCRYPTION_SEED, bufferReader.readLine());
        } catch(Exception e)
        {
            Tracer.debug(TAG, "Fail to read file.");
            // Any read or decrypt failure, including a missing file, returns null so the caller
            // falls back to reading the device.
            return null;
        } finally
        {
            try
            {
                if (in != null)
                {
                    // The stream is closed before the reader; closing the reader afterwards closes
                    // the same stream again.
                    in.close();
                }
                if (bufferReader != null)
                {
                    bufferReader.close();
                }
            } catch(IOException e)     {
                Tracer.error(TAG, "Fail to close file stream.");
            }
        }
        Tracer.debug(TAG, "Finished file reading.");
        return text;
    }

    /**
     * 내부 파일에 Mac Address를 저장한다.
     * 
     * @param context
     * @param text    저장할 Mac Address
     */
    static void saveMacAddressToFile(Context context, String text)
    {
        if (writeToFile(context, text))
        {
            Tracer.debug(TAG, "Success to save device info file");
        }
        else
        {
            Tracer.error(TAG, "Fail to save device info file");
        }
    }


    /**
     * 지정한 string 값을 해당 File에 기록
     * 
     * @param context
     * @param text
     * @return boolean
     */
    private static boolean writeToFile(Context context, String text)
    {
        boolean result = false;

        File f = context.getFileStreamPath(DEVICE_INFO_FILE);

        try
        {
            // FileWriter replaces any earlier file content, so only the latest address is kept.
            FileWriter stream = new FileWriter(f);

            stream.append(AES128.encrypt(ENCRYPTION_SEED, text));
            stream.flush();
            stream.close();
            result = true;
        } catch (Exception e)
        {
            Tracer.error(TAG, "Fail to write file.");
        }
        return result;
    }

    /**
     * 와이파이 상태를 설정
     * 
     * @param context
     * @param bEnable
     * @throws Exception
     */
    private static void setWifiMode(Context context, boolean bEnable) throws Exception
    {
        // 장치가 Wifi를 Mac Address를 읽어 들이기 위해서 임시적으로 WiFi를 Enable시킨다.
        WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wManager.setWifiEnabled(bEnable);

        Tracer.debug(TAG, "Enable WifiMode : " + bEnable);
    }


    private static boolean isWifiOn(Context context) throws Exception {
        WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        return wManager.isWifiEnabled();
    }

    /**
     * WiFi Service 객체를 생성하여 Mac Address를 읽어 들인다.
     * 
     * @param context
     * @return MacAddress
     * @throws Exception
     */
    private static String getMacAddrByWifiManager(Context context) throws Exception
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        String strMacAddress = null;

        if (info != null && info.getMacAddress() != null)
        {
            strMacAddress = info.getMacAddress();
        }
        
        Tracer.debug(TAG, "MAC Address : " + strMacAddress);

        if (strMacAddress != null)
        {
            // Every character that is not a hex digit or a colon becomes a colon, so addresses
            // with other separators still reach the pattern check in a colon-separated form.
            strMacAddress = strMacAddress.replaceAll("[^0-9a-fA-F:]", ":");
        }

        Tracer.debug(TAG, "MAC Address2 : " + strMacAddress);
        return strMacAddress;
    }

    /**
     * 사용자의 전화번호를 가져온다.
     *
     * @param context
     * @return
     */
    public static String getPhoneNumber(Context context)
    {
        Tracer.debug(TAG, "getPhoneNumber");

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String myPhoneNumber = null;

        try
        {
            // getLine1Number may return null or an empty string when the SIM does not supply a
            // number; the permission exception is logged and null is returned.
            myPhoneNumber = tm.getLine1Number();
            Tracer.debug(TAG, "myPhoneNumber=" + myPhoneNumber);
        } catch (Exception e)
        {
            Tracer.debug(TAG, "" + e);
        }
        return myPhoneNumber;
    }
}
