// Stand-in for the Kingdee Cosmic platform: hands out encrypters (the stand-in's one is plain Base64).
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class EncrypterFactory {

    private static final Encrypter BASE64 = new Encrypter() {
        @Override
        public String encrypt(String plain) {
            return plain == null ? null : Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public String decrypt(String encrypted) {
            return encrypted == null ? null : new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
        }
    };

    private EncrypterFactory() {
    }

    public static Encrypter getAesEncrypter() {
        return BASE64;
    }
}
