/*
 * Decodes a string whose first three characters are a decimal number, unmasks the rest with XOR
 * into a colon-separated version:id:hash triple, and checks that triple, keeping the parts and
 * outcome in instance fields. decrypt must run first, since it stores the parts and calls verify;
 * isValid then reports the outcome, which stays false until a version-1 triple matches.
 */
package ralnonor.misc;

import java.security.MessageDigest;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

public class Cryptor {
    
    static int uid0 = 482671;
    private String version;
    private String id;
    private String hash;
    private boolean valid = false;
    
    // Base64-decodes everything after the 3-digit prefix and XORs it with the decimal digits of key*iv
    private String deXor(String input, int key, int iv) {
        try {
            byte[] cypher = DatatypeConverter.parseBase64Binary(input.substring(3));
            // With uid0 as key and a prefix up to 999, the product is at most 482671*999 =
            // 482188329, within int range; a prefix such as "-12" gives a negative product whose
            // digit string starts with '-'.
            int derived = key*iv;
            String derivedKey = Integer.toString(derived);
            byte[] asciiBytes = derivedKey.getBytes("ISO-8859-1");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cypher.length; i++) {
                // Key characters repeat cyclically, e.g. with derivedKey "965342" (prefix "002"),
                // byte 7 uses index 7%6 = 1.
                byte[] nextBytes = { (byte)(cypher[i] ^ asciiBytes[i%asciiBytes.length]) };
                sb.append(new String(nextBytes, "ISO-8859-1"));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
    
    public String decrypt(String input) {
        try {
            String ivStr = input.substring(0, Math.min(3,input.length()));
            int iv = Integer.parseInt(ivStr);
            String decrypted = deXor(input, uid0, iv);
            String[] parts = decrypted.split(":");
            // Any other part count leaves the stored fields and valid as an earlier call set them.
            if (parts.length==3) {
                version = parts[0];
                id = parts[1];
                hash = parts[2];
                verify();
            }
            return decrypted;
        } catch (Exception e) {
            return "";
        }
    }
    
    // Version 1: the hash part must equal the first 8 hex digits of the MD5 of the id
    private void verify() {
        if (version.equals("1")) {
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] md5hash = md.digest(id.getBytes("ISO-8859-1"));
                StringBuilder sb = new StringBuilder(2*md5hash.length);
                for (byte b : md5hash)
                    sb.append(String.format("%02x", b & 0xff));
                String md5Sub = sb.toString().substring(0, 8).toLowerCase(Locale.ENGLISH);
                valid = md5Sub.equals(hash);
            } catch (Exception e) {
            }
        }
    }
    
    public boolean isValid() {
        return valid;
    }
}
