package com.dalvolor.mfp;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * @brief KMPFCrypt クラス
 * @name  KMPFCrypt
 *
 * @details ハッシュ作成機能を提供する
 *
 */
public class KMPFCrypt {
    private static final String logTag = KMPFCrypt.class.getSimpleName();

    /**
     * @brief	MD5ハッシュの作成
     *
     * @param[in]	value 元になる値
     * @param[out]	result 変換後の値
     *
     * @see　MessageDigest
     *
     */
    public byte[] createMD5(byte[] value){
        return createDigest(value, "MD5");
    }

    /**
     * @brief	SHA1ハッシュの作成
     *
     * @param[in]	value 元になる値
     * @param[out]	result 変換後の値
     *
     * @see　MessageDigest
     *
     */
    public byte[] createSHA1(byte[] value){
        return createDigest(value, "SHA-1");
    }

    public byte[] createDigest(byte[] value, String algorithm){
        byte []result = value;

        if((value != null) && (result.length != 0)) {
            MessageDigest md;

            try {
                md = MessageDigest.getInstance(algorithm);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return result;
            }
            md.update(value);
            result = md.digest();
        }else{
            Log.e(logTag, "value is empty.");
        }

        return result;
    }
}
