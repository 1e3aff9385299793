package com.calnetor.confluence.plugins.confiforms.util;

import com.calnetor.confluence.plugins.confiforms.service.ConfiFormsAppSettingsManager;

import org.apache.commons.codec.binary.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Encrypts the secret values the plug-in stores (DB, web-service and variable configs) with
 * AES/GCM. The key is random, made once and kept in the plug-in settings (without the plug-in's
 * container, in memory for this run). Text is Base64 of IV + cipher text; the IV is taken from an
 * HMAC of the value, so the same value always gives the same text (callers compare a stored
 * password's encoded form with the one sent back). Null comes back when a value cannot be processed.
 */
public class CryptoTools {

    private static final String KEY_SETTING = "confiform_crypto_key";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static SecretKeySpec key;

    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(getKey());
            // The IV is the first 12 bytes of an HMAC-SHA256 of the value under the AES key, so
            // equal values give equal IVs and equal output text.
            byte[] iv = Arrays.copyOf(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)), IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // With a 128-bit tag, doFinal appends 16 tag bytes, so the encrypted part is the
            // value's UTF-8 length plus 16.
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Layout is IV then cipher text and tag: a 5-byte value gives 12 + 5 + 16 = 33 bytes
            // before Base64.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeBase64String(result);
        } catch (GeneralSecurityException | RuntimeException e) {
            ConfiLogger.logWarn("Could not encrypt a value", e);
            return null;
        }
    }

    public static String decrypt(String value) {
        // Null and empty text pass through unchanged instead of failing to decode.
        if (value == null || value.isEmpty()) {
            return value;
        }
        try {
            byte[] data = Base64.decodeBase64(value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV; shorter or altered input throws here or in doFinal,
            // and null is returned.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            ConfiLogger.logWarnOnDebug("Could not decrypt a value", e);
            return null;
        }
    }

    /**
     * Synchronized so concurrent first calls settle on one key within this class loader.
     */
    private static synchronized SecretKeySpec getKey() {
        if (key == null) {
            PluginContainerManager containerManager = PluginContainerManagerImpl.getInstance();
            ConfiFormsAppSettingsManager settings = containerManager == null ? null : containerManager.getComponent("confiFormsAppSettingsManager", ConfiFormsAppSettingsManager.class);
            Object stored = settings == null ? null : settings.getValue(KEY_SETTING);
            // No stored key: 32 random bytes make an AES-256 key. Without settings it lives only
            // in memory, so text encrypted now cannot be decrypted after a restart.
            if (stored == null) {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                stored = Base64.encodeBase64String(bytes);
                if (settings != null) {
                    settings.setValue(KEY_SETTING, stored.toString());
                }
            }
            // Surrounding whitespace in the stored Base64 is ignored.
            key = new SecretKeySpec(Base64.decodeBase64(stored.toString().trim()), "AES");
        }
        return key;
    }
}
