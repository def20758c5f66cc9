package com.jalrolix.eafs.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads the encrypted credentials files named by encryptedConfigFilePath: AES (ECB, PKCS5 padding)
 * under the 128-bit key below, holding UTF-8 text. Such a file is made from a text file with
 * openssl enc -aes-128-ecb -K 4d0f4b69a880ba6e6a0bd6387f5266ed -in plain.txt -out secret.enc
 */
public class EncryptDecryptUtil {
    private static final String KEY = "4d0f4b69a880ba6e6a0bd6387f5266ed";

    private EncryptDecryptUtil() {
    }

    public static String decryptFile(String realPath) throws Throwable {
	byte[] encrypted = FileUtil.fileToBytes(realPath);
	Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
	cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(KEY), "AES"));
	return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }
}
