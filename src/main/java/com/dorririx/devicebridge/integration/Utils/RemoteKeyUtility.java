package com.dorririx.devicebridge.integration.Utils;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * RSA for the key download: the device's token is encrypted with the public key, and the keys the
 * key server sends are decrypted with the private key. The key pair ships in remotekey.properties.
 */
public class RemoteKeyUtility {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private Context context;

    public RemoteKeyUtility(Context context) {
        this.context = context;
    }

    public String encryptTokenWithPublicKey(String token) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(keyMaterial("publicKey"))));
        return Base64.encodeToString(cipher.doFinal(token.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    // Gives "" for a token that does not decrypt.
    public String decryptToken(String token) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(keyMaterial("privateKey"))));
            return new String(cipher.doFinal(Base64.decode(token, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.d("RemoteKeyUtility", "token does not decrypt: " + e.getMessage());
            return "";
        }
    }

    private static byte[] keyMaterial(String name) throws Exception {
        Properties keys = new Properties();
        try (InputStream in = RemoteKeyUtility.class.getResourceAsStream("/remotekey.properties")) {
            keys.load(in);
        }
        return Base64.decode(keys.getProperty(name), Base64.NO_WRAP);
    }
}
