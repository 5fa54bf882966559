package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * Stand-in for the key server, which can't be had. It serves one device: a request whose
 * deviceAccessToken does not decrypt to that device's id is refused. It answers /gettmk and
 * /gettpk with its keys encrypted with the terminal's public key, and /getdukpt with three key
 * components and a KSN. Its keys are drawn at random when it starts; a key set to null is
 * refused.
 */
public class KeyServerStandIn extends HttpStandIn {
    public final String tmk = randomHex(16);
    public String tpk = randomHex(16);
    public final String[] dukptComponents = {randomHex(16), randomHex(16), randomHex(16)};
    public final String ksn = randomHex(10);
    private final String deviceId;
    private final Properties keyPair = new Properties();

    public KeyServerStandIn(String deviceId) throws IOException {
        super();
        this.deviceId = deviceId;
        try (InputStream in = KeyServerStandIn.class.getResourceAsStream("/remotekey.properties")) {
            keyPair.load(in);
        }
    }

    @Override
    protected JsonObject answer(String path, JsonObject request) {
        try {
            if (!deviceId.equals(HttpStandIn.text(request, "secureUniqueDeviceId"))
                    || !deviceId.equals(new String(rsa(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text(request, "deviceAccessToken"))), StandardCharsets.UTF_8))) {
                return null;
            }
            JsonObject reply = new JsonObject();
            if (path.endsWith("/gettmk")) {
                reply.addProperty("tmk", encrypt(tmk));
            } else if (path.endsWith("/gettpk")) {
                reply.addProperty("tpk", encrypt(tpk));
            } else if (path.endsWith("/getdukpt")) {
                reply.addProperty("component1", dukptComponents[0]);
                reply.addProperty("component2", dukptComponents[1]);
                reply.addProperty("component3", dukptComponents[2]);
                reply.addProperty("ksn", ksn);
            } else {
                return null;
            }
            return reply;
        } catch (Exception e) {
            return null;
        }
    }

    private String encrypt(String key) throws Exception {
        return Base64.getEncoder().encodeToString(rsa(Cipher.ENCRYPT_MODE, key.getBytes(StandardCharsets.UTF_8)));
    }

    private byte[] rsa(int mode, byte[] data) throws Exception {
        KeyFactory factory = KeyFactory.getInstance("RSA");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        if (mode == Cipher.ENCRYPT_MODE) {
            cipher.init(mode, factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keyPair.getProperty("publicKey")))));
        } else {
            cipher.init(mode, factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(keyPair.getProperty("privateKey")))));
        }
        return cipher.doFinal(data);
    }

    private static String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }
}
