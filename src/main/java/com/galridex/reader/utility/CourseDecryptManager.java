package com.galridex.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values SessionUtility stores (the password) with AES-GCM under a key made once
 * for this install and kept in the app's private preferences. Output: Base64 of IV then
 * ciphertext.
 */
public class CourseDecryptManager {

    private static final int IV_LENGTH = 12;

    /** The manager of the downloaded course opened last; null until one is. */
    public static CourseDecryptManager instance;
    private File folder;

    /** The manager of the course downloaded in the folder [path] ([courseId] names the course). */
    public static CourseDecryptManager fromPath(String courseId, String path) {
        CourseDecryptManager manager = new CourseDecryptManager();
        manager.folder = new File(path);
        instance = manager;
        return manager;
    }

    /** The encrypted text; "" for null or empty input. */
    public String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text; "" for empty input or text this install did not encrypt. */
    public String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) return "";
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    private static synchronized SecretKey key() throws GeneralSecurityException {
        SharedPreferences prefs = ApplicationLevel.getInstance().getSharedPreferences("course_decrypt", Context.MODE_PRIVATE);
        String stored = prefs.getString("key", "");
        if (stored.isEmpty()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            prefs.edit().putString("key", stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
