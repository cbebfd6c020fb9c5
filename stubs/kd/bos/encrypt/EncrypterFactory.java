// Stand-in for the host platform: hands out the platform's encrypters.
package kd.bos.encrypt;

import kd.bos.encrypt.impl.KAESEncrypter;

public class EncrypterFactory {
    public static Encrypter getAesEncrypter() {
        return new KAESEncrypter();
    }
}
