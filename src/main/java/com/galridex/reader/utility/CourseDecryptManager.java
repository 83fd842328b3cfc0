/*
 * Keeps one AES-256 key for each install in the private preferences file course_decrypt; key()
 * creates it on first use, and it is used with AES/GCM, a 12-byte IV and a 128-bit tag. encrypt
 * and decrypt turn short strings into and back from Base64 text. getResponse reads a whole course
 * file from a plain folder or from a document-tree folder, takes off the leading IV and decrypts
 * the rest into a WebView resource. A manager comes from fromPath or fromDocument, and both also
 * store it in the static instance, so the manager made last replaces the earlier one there.
 */
package com.galridex.reader.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import androidx.documentfile.provider.DocumentFile;

import com.galridex.applicationlevel.ApplicationLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the values SessionUtility stores (the password) with AES-GCM under a key made once
 * for this install and kept in the app's private preferences. Output: Base64 of IV then
 * ciphertext. It also reads a downloaded course's files (IV then ciphertext, under the same key)
 * from its folder, a file path or a document tree, for the pages that show them offline.
 */
public class CourseDecryptManager {

    /**
     * GCM nonce size in bytes. Every stored blob starts with exactly this many IV bytes, so data
     * of this length or shorter has no room for ciphertext or tag.
     */
    private static final int IV_LENGTH = 12;

    /** The manager of the downloaded course opened last; null until one is. */
    public static CourseDecryptManager instance;
    /**
     * Each factory sets only one of folder and documentFolder; getResponse checks folder first.
     */
    private File folder;
    /**
     * Only fromDocument sets this, and it stores the application context; it is used to open the
     * document URIs.
     */
    private Context context;
    private DocumentFile documentFolder;

    /** The manager of the course downloaded in the folder [path] ([courseId] names the course). */
    public static CourseDecryptManager fromPath(String courseId, String path) {
        CourseDecryptManager manager = new CourseDecryptManager();
        manager.folder = new File(path);
        instance = manager;
        return manager;
    }

    /** The manager of the course downloaded in [folder] of a document tree. */
    public static CourseDecryptManager fromDocument(Context context, String courseId, DocumentFile folder) {
        CourseDecryptManager manager = new CourseDecryptManager();
        manager.context = context.getApplicationContext();
        manager.documentFolder = folder;
        instance = manager;
        return manager;
    }

    /**
     * The page resource [name] of assessment [assessmentId] (in its folder, else the course's),
     * decrypted, for the WebView asking for [url]; null when the course holds no such file.
     */
    public WebResourceResponse getResponse(String url, String assessmentId, String name)
            throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, IOException {
        // The assessment's subfolder is tried before the course folder, so a file of the same name
        // in the subfolder hides the one in the course folder.
        InputStream in = null;
        if (folder != null) {
            File file = new File(new File(folder, assessmentId), name);
            if (!file.exists()) file = new File(folder, name);
            if (file.exists()) in = new FileInputStream(file);
        } else if (documentFolder != null) {
            DocumentFile dir = documentFolder.findFile(assessmentId);
            DocumentFile file = dir != null ? dir.findFile(name) : null;
            if (file == null) file = documentFolder.findFile(name);
            if (file != null) in = context.getContentResolver().openInputStream(file.getUri());
        }
        if (in == null) return null;
        byte[] data;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole file is read into memory before decrypting, because GCM must check the tag
            // at the end before doFinal gives out any plaintext.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            data = out.toByteArray();
        } finally {
            in.close();
        }
        // A file of 12 bytes or fewer holds only the IV or part of it, with no ciphertext or tag,
        // so it is rejected before the cipher is set up.
        if (data.length <= IV_LENGTH) throw new IOException("Not an encrypted course file: " + name);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            // The IV is the first 12 bytes of the file itself, and the 128-bit tag length must
            // match the one used when the file was written.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            // doFinal checks the tag. A wrong key or a changed byte makes it throw
            // AEADBadTagException, and the GeneralSecurityException catch below turns that into an
            // IOException.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            // The content type comes only from the file name's extension; for example,
            // "index.html" gives text/html, and an unknown extension falls back to
            // application/octet-stream. The encoding is always reported as UTF-8.
            String type = URLConnection.guessContentTypeFromName(name);
            return new WebResourceResponse(type == null ? "application/octet-stream" : type, "UTF-8", new ByteArrayInputStream(plain));
        } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw e;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot decrypt " + name, e);
        }
    }

    /** The encrypted text; "" for null or empty input. */
    public String encrypt(String plain) {
        if (plain == null || plain.isEmpty()) return "";
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call gets a new random IV, so encrypting the same text twice gives different
            // output; GCM must never reuse an IV under the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the ciphertext with its 16-byte tag appended. For
            // example, a 5-byte password gives 12+5+16 = 33 bytes, which is 44 Base64 characters.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // The caller cannot recover from an algorithm error here, so it becomes an unchecked
            // exception rather than an empty string.
            throw new IllegalStateException(e);
        }
    }

    /** The plain text; "" for empty input or text this install did not encrypt. */
    public String decrypt(String encrypted) {
        if (encrypted == null || encrypted.isEmpty()) return "";
        try {
            // Base64.decode throws IllegalArgumentException on malformed text; the catch below
            // turns that into "".
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) return "";
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Synchronized so that two threads reaching first use together do not each make and store a
     * different key; later calls only decode the stored key.
     */
    private static synchronized SecretKey key() throws GeneralSecurityException {
        SharedPreferences prefs = ApplicationLevel.getInstance().getSharedPreferences("course_decrypt", Context.MODE_PRIVATE);
        String stored = prefs.getString("key", "");
        if (stored.isEmpty()) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            stored = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
            // commit writes at once, so the key is saved before any text encrypted with it is
            // returned.
            prefs.edit().putString("key", stored).commit();
        }
        return new SecretKeySpec(Base64.decode(stored, Base64.NO_WRAP), "AES");
    }
}
