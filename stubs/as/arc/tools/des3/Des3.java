package as.arc.tools.des3;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Stand-in for the vendor's Des3 (no public artifact): Triple DES (DESede, CBC, PKCS5 padding) over
 * Base64, with the secret the sibling apps share when they pass sign-in extras to this one.
 * The vendor's own secret is unknown; this one is the stand-in's.
 */
public class Des3 {
    private static final String SECRET = "velveza-aifoto-apk-extra";
    private static final String IV = "01234567";
    private static Key secretKey;

    public static void createSecretKey() throws Exception {
        secretKey = SecretKeyFactory.getInstance("DESede")
                .generateSecret(new DESedeKeySpec(SECRET.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decode(String encryptText) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(encryptText, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    public static String encode(String plainText) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
